/*
 * Lazily builds one purchasing service chosen by the marketplace in the injected settings and
 * caches it for later calls. Because the getter is synchronized, concurrent callers share a single
 * instance. For a marketplace other than Google or Amazon, nothing is built and null is returned,
 * so the check runs again on the next call.
 */
package com.ey.performance.android.purchasing;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.model.Marketplace;
import com.ey.performance.android.logging.LoggingService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurchasingServiceFactory
{
	@Inject
	LoggingService _loggingService;
	
	@Inject
	SettingsService _settingsService;

	/**
	 * Stays null until the first call that finds a Google or Amazon marketplace.
	 */
	private PurchasingService enabledPurchasingService = null;
	
	@Inject
	public PurchasingServiceFactory()
	{
		
	}

	public synchronized PurchasingService getPurchasingService() {
	
		if (enabledPurchasingService == null)
		{
			if (_settingsService.getMarketplace() == Marketplace.GOOGLE)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
				enabledPurchasingService = new GooglePurchasingService(_loggingService);
			} 
			else if (_settingsService.getMarketplace() == Marketplace.AMAZON)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
				enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
			}
		}
		
		return enabledPurchasingService;
	}
}
