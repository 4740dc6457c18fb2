package com.ey.performance.android.configuration;

import com.ey.performance.android.configuration.exceptions.ConfigParserException;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.utils.HttpUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The configuration retriever will connect to the Configuration Service and attempt to retrieve data for the Viewer role.
 */
@Singleton
class ConfigService {
	private ConfigXmlParser _configParser;
	private HttpUtils _httpUtils;
	/**
	 * Set only after a 2xx response whose body parsed without error. It is never reset, so a later
	 * failed or 304 fetch leaves it true.
	 */
	private boolean _hasRetrievedEndpoints = false;
	
	@Inject
	public ConfigService(final ConfigXmlParser configParser, final HttpUtils httpUtils) {
		_configParser = configParser;
		_httpUtils = httpUtils;
	}
	
	/**
	 * Contains the endpoint information returned from an attempt to fetch Viewer Role endpoints.
	 */
	class ViewerRoleResponse {
		/**
		 * This will be populated from the Last-Modified response header. It stays null unless the Config Service responded successfully.
		 */
		String lastModifiedDate = null;
		
		/**
		 * This is the set of endpoints detailed in the response. It will be empty if no endpoint data was returned.
		 */
		Map<String, String> endpoints = new HashMap<String, String>(0);
	}
	
	/**
	 * Retrieve Viewer role endpoints.
	 * @param baseUrl The base URL of the Config Service to use.
	 * @param accountId The account ID to use. Optional.
	 * @param integratorId The integrator ID to use. Optional.
	 * @param ifModifiedSince The value for the If-Modified-Since request header. Optional.
	 * @return A ViewerRoleResponse detailing the result of this operation.
	 */
	public ViewerRoleResponse getViewerRoleEndpoints(String baseUrl, String accountId, String integratorId, String ifModifiedSince) {
		// Never throws for I/O or parse errors; they are logged and the response is returned as it
		// stands. A 304, a failure and a null connection all give empty endpoints and a null
		// lastModifiedDate.
		HttpURLConnection connection = null;
		ViewerRoleResponse response = new ViewerRoleResponse();
		List<NameValuePair> standardParams = new ArrayList<NameValuePair>();
		
		standardParams.add(new BasicNameValuePair("role", "viewer"));
		if (!Strings.isNullOrEmpty(integratorId)) {
			standardParams.add(new BasicNameValuePair("integratorId", integratorId));
		}

		try {
			// The path becomes base/1 or base/1/accounts/<id>. For example, base "X" with
			// accountId "42" becomes "X/1/accounts/42".
			baseUrl += "/1";
			if (!Strings.isNullOrEmpty(accountId)) {
				baseUrl += "/accounts/" + accountId;
			}
			
			// createConnection may return null, in which case nothing is fetched and the empty
			// response is returned.
			connection = _httpUtils.createConnection(baseUrl, standardParams);
			if (connection != null) {
				// 5000 ms read timeout. A timeout surfaces as an IOException and is caught below.
				connection.setReadTimeout(5000);
				if (!Strings.isNullOrEmpty(ifModifiedSince)) {
					connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
				}
				connection.connect();
				
				final int responseCode = connection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode)) {
					response.lastModifiedDate = connection.getHeaderField("Last-Modified");
					
					InputStream inputStream = connection.getInputStream();
					response.endpoints = _configParser.parseViewerRoles(inputStream);
					// Reached only if parsing did not throw, so a malformed body never sets the
					// flag.
					_hasRetrievedEndpoints = true;
				}
				else if (HttpStatus.SC_NOT_MODIFIED == responseCode) {
					DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
				}
			}
		}
		catch (IOException e) {
			DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
		} catch (ConfigParserException e) {
			DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
		} finally {
			// Runs on every path, including exceptions, so the connection is always released.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return response;
	}
	
	/**
	 * Looks to see if endpoints have been retrieved.
	 * @return true if endpoints have previously been retrieved successfully.
	 */
	public boolean hasRetrievedEndpoints() {
		return _hasRetrievedEndpoints;
	}
}
