/*
 * Signs a user in against the direct entitlement endpoint and returns the server's reply as a
 * DirectEntitlementResponse. getToken reads the protocol version and host from SettingsService. It
 * adds device identity parameters from DeviceUtils and opens the request through HttpUtils. On a
 * successful status code it hands the body to DirectEntitlementParser.
 */
package com.ey.performance.android.entitlement;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.HttpUtils;
import com.ey.performance.android.utils.UriUtils;
import com.google.common.base.Strings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * performs sign-in requests against the direct entitlement server.
 */
@Singleton
public class DirectEntitlementService {
    private DirectEntitlementParser _xmlParser;
    private DeviceUtils _deviceUtils;
    private HttpUtils _httpUtils;
    private SettingsService _settingsService;

    @Inject
    public DirectEntitlementService(final SignalFactory signalFactory,
            final HttpUtils httpUtils, final SettingsService settingsService,
            final DeviceUtils deviceUtils,
            final DirectEntitlementParser xmlParser) {
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _xmlParser = xmlParser;
    }

    /**
     * signs in a user with the provided credentials.
     * 
     * @param user
     *            user's username
     * @param password
     *            user's password
     * @return result from the direct entitlement server
     * @throws Exception
     */
    public DirectEntitlementResponse getToken(final String user,
            final String password) throws Exception {
        HttpURLConnection connection = null;
        DirectEntitlementResponse directEntitlementResponse = new DirectEntitlementResponse();

        // Empty credentials are logged and no request is made, so the caller gets the default
        // response with httpResponseCode -1.
        if (Strings.isNullOrEmpty(user) || Strings.isNullOrEmpty(password)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT,
                    "username or password was null or empty");
        } else {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String payload = null;
            String method = "GET";

            // The version chooses how credentials travel. With 1 they go as GET parameters. With 2
            // they go as a POST body of escaped XML. Any other value sends no credentials, only
            // the device parameters, with GET.
            int version = _settingsService
                    .getInteger("Endpoints/DirectEntitlementVersion");

            if (version == 1) {
                params.add(new BasicNameValuePair("emailAddress", user));
                params.add(new BasicNameValuePair("password", password));
            } else if (version == 2) {
                method = "POST";
                payload = _xmlParser.createCredentialsPayload(user, password);
            }

            // These device parameters are added for every version, after any credential
            // parameters.
            params.add(new BasicNameValuePair("appId", _deviceUtils
                    .getApplicationId()));
            params.add(new BasicNameValuePair("appVersion", _deviceUtils
                    .getMarketingVersion()));
            params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));

            try {
                String host = _settingsService
                        .getString("Endpoints/DirectEntitlement");
                if (!Strings.isNullOrEmpty(host)) {
                    // ask the server for an XML response
                    List extraHeaders = new ArrayList();
                    extraHeaders.add(new BasicHeader("Accept",
                            "application/xml"));

                    // Combines the host with /SignInWithCredentials. payload is null unless
                    // version is 2, and the final 0L argument is passed as it stands.
                    connection = _httpUtils.createConnection(
                            UriUtils.combinePathParts(host,
                                    "/SignInWithCredentials"), params, payload,
                            extraHeaders, "application/xml", method,
                            0L);

                    if (connection != null) {
                        connection.connect();

                        final int httpResponseCode = connection
                                .getResponseCode();
                        // On a successful status the response is replaced by the parsed body.
                        // Otherwise only the status code is recorded, and the token and errorCode
                        // stay null.
                        if (HttpUtils.isHttpSuccessful(httpResponseCode)) {
                            directEntitlementResponse = _xmlParser
                                    .parseSignInResponse(connection
                                            .getInputStream());
                        } else {
                            directEntitlementResponse.httpResponseCode = httpResponseCode;
                            DpsLog.e(DpsLogCategory.ENTITLEMENT,
                                    "Unsuccessful response code [%d] received from direct entitlement server.",
                                    httpResponseCode);
                        }

                    } else {
                        DpsLog.e(DpsLogCategory.ENTITLEMENT,
                                "no connection available for host: %s", host);
                    }
                } else {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT,
                            "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
                }
            } finally {
                // The connection is released even when connect, getResponseCode or parsing throws;
                // those exceptions still propagate to the caller.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Guards the return value so that callers always receive a response object rather than
            // null.
            if (directEntitlementResponse == null) {
                directEntitlementResponse = new DirectEntitlementResponse();
            }
        }

        return directEntitlementResponse;
    }
}
