package com.ey.performance.android.configuration;

import android.net.NetworkInfo;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.TargetDimension;
import com.ey.performance.android.library.model.Marketplace;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.NetworkUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton holding the settings read locally; the endpoint keys in _endpointMap are overwritten
 * with config service values once those have been fetched.
 */
@Singleton
public class SettingsService{

	/* Maps setting keys to the config service endpoint names that override them */
	static Map <String, String> _endpointMap = new HashMap<String, String>();
	static {
		_endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
		_endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
		_endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
		_endpointMap.put("Endpoints/FulfillmentEdge", "edge");
		_endpointMap.put("Endpoints/FulfillmentOrigin", "origin");
		_endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");
		_endpointMap.put("Endpoints/LoggingService", "logging");
	}
	
	private ConfigService _configService;
	private LocalSettingsReader _localSettingsReader;
	private BackgroundExecutor _backgroundExecutor;
	private NetworkUtils _networkUtils;
	private Map<String, Object> _settings;
	
	@Inject
	public SettingsService(ConfigService configService,
							LocalSettingsReader localSettingsReader,
							BackgroundExecutor backgroundExecutor,
							NetworkUtils networkUtils) {
		_configService = configService;
        _localSettingsReader = localSettingsReader;
        _backgroundExecutor = backgroundExecutor;
        _networkUtils = networkUtils;
		// Service overrides are written into this same map, so it holds local and merged values
		// side by side.
		_settings = _localSettingsReader.getSettings();
		
		/* Acquire config service endpoints for later merge with existing settings */
		if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin"))) {
			// Offline at startup, the fetch waits for a network change instead of failing now.
			if (_networkUtils.isOnline()) {
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			}
			else {
				_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
			}
		}
		else {
			DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
		}
	}
	
	/**
	 * Tests the serviceValue.  If not a valid Url, returns the settingValue.
	 * Tests the settingValue.  If not a valid Url, returns the settingValue.
	 * If both are valid Urls, composes a new Url based on the serviceValue's
	 * protocol, host, port, and path followed by the settingValue's path.</br></br>
	 * 
	 * Typical of 2 valid Urls will look like the following:</br></br>
	 * 	1. serviceValue - http://service.example/root</br>
	 * 	2. settingValue - http://settings.example/path</br>
	 * 	composed result - http://service.example/root/path</br>
	 * @param serviceValue the endpoint or url defined by the configuration service 
	 * @param settingValue the endpoint or url defined in the settings.txt
	 * @return the composed Url, the settingValue if either value is invalid,
	 * or the serviceValue if composing fails.
	 */
	private String replaceRootPath(String serviceValue, String settingValue){
		URL serviceUrl;
		URL settingUrl;
		try {
			serviceUrl = new URL(serviceValue);
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + serviceValue);
			return settingValue;
		}
		
		try {
			settingUrl = new URL(settingValue);
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + settingValue);
			return settingValue;
		}

		try {
			// The service URL's scheme, host and port are kept, and the two paths are joined;
			// "/root" + "/path" gives "/root/path". Any query or fragment of either URL is
			// dropped. A port of -1 means none was given, and the scheme's default is used.
			URL urlWithRoot = new URL(serviceUrl.getProtocol(), serviceUrl.getHost(), serviceUrl.getPort(), serviceUrl.getPath() + settingUrl.getPath());
			return urlWithRoot.toString();
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
			// Composing failed, so the bare service URL is returned, not the setting.
			return serviceUrl.toString();
		}
	}
	
	/**
	 * Refreshes the endpoint settings in the background once the network is online.
	 */
	private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(NetworkInfo param) {
			if (_networkUtils.isOnline() == true) {
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			}
		}
	};

	/**
	 * Executes the getViewerRoleEndpoints and applies its response to the settings.
	 */
	private Runnable _endpointSettingsRefresher = new Runnable() {
		@Override
		public synchronized void run() {
			if (!_configService.hasRetrievedEndpoints()) {
				ConfigService.ViewerRoleResponse endpoints = _configService.getViewerRoleEndpoints(
						getString("Endpoints/ConfigurationServiceOrigin"),
						getString("AccountId"),//AccountId
						getString("IntegratorId"), 
						null);
				
				
				// Checked again because the fetch itself may not succeed; then nothing is merged
				// and the handler stays registered, so the next network change retries.
				if (_configService.hasRetrievedEndpoints()) {
					DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
					for (Map.Entry<String, String> endpoint : _endpointMap.entrySet()) {
						DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + endpoint.getKey() + " : " + endpoints.endpoints.get(endpoint.getValue()));
						String serviceValue = endpoints.endpoints.get(endpoint.getValue());
						// Only keys already present locally are composed; other keys take the
						// service value as is.
						if(_settings.containsKey(endpoint.getKey())){
							serviceValue= replaceRootPath(serviceValue, _settings.get(endpoint.getKey()).toString());
						}
						_settings.put(endpoint.getKey(), serviceValue);
					}
					// Removed only after success, so this handler keeps firing until a fetch
					// works.
					_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
				}
			}
		}
	};
	
	
	public String getString(String key) {
		// Reading an endpoint key before the fetch has succeeded runs the fetch on the caller's
		// thread when online. This does not recurse: the keys read here and in the refresher are
		// not in _endpointMap.
		if (_endpointMap.containsKey(key) && !Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin")) && (_configService.hasRetrievedEndpoints() == false) && (_networkUtils.isOnline() == true)) {
			_endpointSettingsRefresher.run();
		}
		// Values that are not strings, such as SupportedRenditions, throw ClassCastException here.
		return (String)_settings.get(key);
	}
	
	public Integer getInteger(String key) {
		String result = getString(key);
		// Null for a missing or unparseable value.
		return (result != null ? Ints.tryParse(result) : null);
	}
	
	public Float getFloat(String key) {
		String result = getString(key);
		return (result != null ? Floats.tryParse(result) : null);
	}
	
	public Boolean getBoolean(String key) {
		Boolean returnValue = null;
		String result = getString(key);
		if (result != null) {
			// Case-insensitive; any value other than true or false gives null, not false.
			if ("true".equalsIgnoreCase(result)) {
				returnValue = true;
			} else if ("false".equalsIgnoreCase(result)) {
				returnValue = false;
			}
		}
		return returnValue;
	}
	
	public Marketplace getMarketplace() {
		Marketplace marketplace = Marketplace.NONE;
		try {
			// A missing Marketplace throws NullPointerException, which is caught and gives NONE.
			marketplace = getString("Marketplace").equals("GooglePlay") ? 
					Marketplace.GOOGLE : 
						getString("Marketplace").equals("Amazon") ? Marketplace.AMAZON :
						getString("Marketplace").equals("Samsung") ? 
								Marketplace.SAMSUNG : 
									Marketplace.NONE;
		} catch (Throwable ex) {
			return Marketplace.NONE;
		}
		return marketplace;
	}
	
	public Collection<TargetDimension> getSupportedRenditions() {
		return (Collection<TargetDimension>) _settings.get("SupportedRenditions");
	}
	
	public String getSupportedRenditionsAsServerString() {
		String supportedRenditions = null;
		Collection<TargetDimension> renditionSizes = getSupportedRenditions();
		// Null for both a missing and an empty collection; each element is written by its
		// toString, comma-separated.
		if((renditionSizes != null) && (renditionSizes.size() > 0)) {
			supportedRenditions = Joiner.on(",").join(renditionSizes);
			
		}
		return supportedRenditions;
	}
	
	/**
	 * Returns true when no AccountId is configured.
	 */
	public boolean isAdobeContentViewer(){
		return Strings.isNullOrEmpty(getString("AccountId"));
	}
	
}
