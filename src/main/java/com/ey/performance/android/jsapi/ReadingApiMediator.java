/*
 * A JsApiMediator for a WebView that registers seven injected services and names its ready and
 * actions events after the reading API.
 */
package com.ey.performance.android.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator {
	/**
	 * References to managed services
	 */
	@Inject TransactionApi _transactionApi;
	@Inject DialogApi _dialogApi;
	@Inject DeviceApi _deviceApi;
	@Inject ConfigurationApi _configurationApi;
	@Inject AnalyticsApi _analyticsApi;
	@Inject ReadingApi _readingApi;
	@Inject FolioDataApi _folioDataApi;
	
	
	public ReadingApiMediator(WebView webView) {
		super(webView);
		
		// Each service is registered in the inherited _services under the key that its own
		// getName() returns.
		_services.put(_readingApi.getName(), _readingApi);
		_services.put(_transactionApi.getName(), _transactionApi);
		_services.put(_dialogApi.getName(), _dialogApi);
		_services.put(_deviceApi.getName(), _deviceApi);
		_services.put(_configurationApi.getName(), _configurationApi);
		_services.put(_analyticsApi.getName(), _analyticsApi);
		_services.put(_folioDataApi.getName(), _folioDataApi);
	}
	
	@Override
	protected String getJsApiReadyEventType()
	{
		return "ReadingAPIReady";
	}
	@Override
	protected String getJsApiActionsEventType()
	{
		return "ReadingAPIActions";
	}

}
