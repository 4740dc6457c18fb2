/*
 * Opens an HttpURLConnection for a URL string. When the URL is malformed or opening fails, it logs
 * the error and returns null instead of throwing, so callers must null-check the result.
 */
package com.ey.performance.android.net;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates URL connections; returns null when the connection cannot be created.
 */

@Singleton
public class HttpUrlConnectionFactory {
	
    @Inject
    public HttpUrlConnectionFactory() {
    }

	public HttpURLConnection createConnection(final String url) {

        URL newUrl = null;
        HttpURLConnection httpConnection = null;
		try {
			newUrl = new URL(url);
			// openConnection only builds the connection object and does not contact the server.
			// The cast expects an http or https URL.
			httpConnection = (HttpURLConnection) newUrl.openConnection();
		}
		catch (final MalformedURLException e) {
			DpsLog.e(DpsLogCategory.NETWORK, e);
		}
		catch (final IOException e) {
			DpsLog.e(DpsLogCategory.NETWORK, e);
		}
		return httpConnection;
	}
}
