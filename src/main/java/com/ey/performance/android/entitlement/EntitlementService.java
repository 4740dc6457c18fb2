/*
 * Keeps this device's registration and the user's login state with an entitlement server, and
 * performs receipt, entitlement and login requests over HTTP. The ticket, token, user name, login
 * flag and three queued-action flags are each cached in a field and persisted in the
 * "EntitlementPrefs" shared preferences; the first read of each loads it from there. getTicket is
 * the hub: it loads a ticket or obtains one through registerDevice, then replays any queued
 * reregistration, logout or authentication. Most request methods call getTicket first to fill
 * their "ticket" query parameter. Parsed server replies pass through updateFromTicketResponse,
 * which updates the login flag and stored ticket and fires the authentication signal when the flag
 * changes.
 */
package com.ey.performance.android.entitlement;

import android.content.SharedPreferences;

import com.ey.performance.android.ViewerExceptionCode;
import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.entitlement.exceptions.EntitlementException;
import com.ey.performance.android.entitlement.exceptions.EntitlementsRetrievalException;
import com.ey.performance.android.library.model.Marketplace;
import com.ey.performance.android.logging.LoggingService;
import com.ey.performance.android.purchasing.Receipt;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.HttpUtils;
import com.ey.performance.android.utils.SharedPreferencesFactory;
import com.ey.performance.android.utils.UriUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class EntitlementService implements AuthenticationProvider {

    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntitlementXmlParser _xmlParser;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    DirectEntitlementService _directEntitlementService;

    @Inject
    LoggingService _loggingService;

    /**
     * A null in any of these cached values means "not yet read from preferences". The matching
     * getter loads the value on first use.
     */
    private String _ticket = null;
    private Boolean _logoutQueued = null;
    private Boolean _authenticateQueued = null;
    private Boolean _reregisterQueued = null;
    private Boolean _isAuthenticated = null;
    /**
     * Both signals are created in the constructor, and the same instances are returned to
     * listeners for the life of this object.
     */
    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
    private SignalFactory.SignalImpl<String> _tokenChangedSignal = null;
    private String _token = null;
    private String _userName = null;
    SignalFactory _signalFactory;
    BackgroundExecutor _backgroundExecutor;
    SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public EntitlementService(SignalFactory signalFactory, BackgroundExecutor backgroundExecutor, SharedPreferencesFactory sharedPreferencesFactory) {

        _sharedPreferencesFactory = sharedPreferencesFactory;
        _signalFactory = signalFactory;
        _backgroundExecutor = backgroundExecutor;
        // The signals are created before the seeding task below is scheduled, so they exist before
        // any code can dispatch through them.
        _authenticationChangedSignal = _signalFactory.createSignal();
        _tokenChangedSignal = _signalFactory.createSignal();
        // The login flag is seeded on the background executor. If isAuthenticated is called before
        // that task runs, it seeds the flag itself.
        _backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {

                seedAuthenticationValue();
            }
        });
    }

    /**
     * Gets the entitlement ticket. If the entitlement ticket does not exist, it will attempt to
     * fetch it from the remote server.
     *
     * @return a string representation of an entitlement ticket. Note that on registration failure,
     * a null value is returned.
     */
    public synchronized String getTicket() {

        // The persisted ticket is read only while the field is empty, so later calls skip
        // preferences.
        if (_ticket == null) {
            _ticket = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0)
                    .getString("entitlementTicket", null);
        }
        // When no ticket is stored, a fresh registration is made. On failure registerDevice
        // returns null, setTicket rejects null with IllegalArgumentException, and the catch leaves
        // _ticket null, which is what this method then returns.
        if (_ticket == null) {
            try {
                setTicket(registerDevice(null));
            } catch (IllegalArgumentException e) {
                _ticket = null;
            }
        } else if (isReregisterQueued()) {
            setTicket(registerDevice(_ticket));
        }

        // A queued logout is replayed once a ticket exists. Without a ticket the queue is simply
        // dropped. logout clears the queued flag before it calls getTicket again, so this
        // reentrant call does not loop.
        if (isLogoutQueued()) {
            if (_ticket != null) {
                logout();
            } else {
                setLogoutQueued(false);
            }
        }

        // A queued authentication waits until no reregistration is pending. If the user is no
        // longer logged in there is nothing to resend, so the queue is cleared. Failures are
        // printed and swallowed so the ticket is still returned.
        if (isAuthenticateQueued() && !isReregisterQueued()) {
            if (isAuthenticated()) {
                try {
                    authenticate(getToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                setAuthenticateQueued(false);
            }
        }

        return _ticket;
    }

    private void setToken(String token) {
        // A null current value always counts as a change. Calling setToken(null) while _token is
        // null still persists null and dispatches it on the token signal.
        if (_token == null || !_token.equals(token)) {
            _token = token;
            SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0).edit();
            editor.putString("entitlementToken", token);
            editor.apply();
            _tokenChangedSignal.dispatch(_token);
        }
    }

    private void setUserName(String userName) {
        // Same change check as setToken, but no signal is fired.
        if (_userName == null || !_userName.equals(userName)) {
            _userName = userName;
            SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0).edit();
            editor.putString("entitlementLoginName", userName);
            editor.apply();
        }
    }

    public String getToken() {
        // The stored token is exposed only while the login flag is true. Otherwise this returns
        // null even if a token is still persisted.
        if (isAuthenticated()) {
            if (_token == null) {
                _token = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0).getString("entitlementToken", null);
            }
            return _token;
        }
        return null;
    }

    public String getUserName() {
        // Like getToken, this returns null whenever the user is not logged in.
        if (isAuthenticated()) {
            if (_userName == null) {
                _userName = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0).getString("entitlementLoginName", null);
            }
            return _userName;
        }
        return null;
    }

    /**
     * Registers a purchase receipt for a product with the entitlement server.
     *
     * @throws EntitlementException
     * @throws IOException
     */
    public void registerReceipt(String productId, Receipt receipt) throws EntitlementException, IOException {

        HttpURLConnection conn = null;

        List<NameValuePair> queryParams = new ArrayList<>();
        List<NameValuePair> formParams = new ArrayList<>();

        // getTicket may itself contact the server to register before this request is built, and
        // its result can be null.
        queryParams.add(new BasicNameValuePair("ticket", getTicket()));
        formParams.add(new BasicNameValuePair("receipt", receipt.toString()));

        try {
            // The final path is origin + "/accounts/" + AccountId + "/issues/" + productId +
            // "/receipt". With account A and product P it ends in accounts/A/issues/P/receipt.
            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            conn = _httpUtils.createConnection(url + _settingsService.getString("AccountId")
                    + "/issues/" + productId + "/receipt", queryParams, formParams, "POST");

            // A null connection makes the method return without contacting the server and without
            // throwing.
            if (conn != null) {
                conn.connect();
                if (HttpUtils.isHttpSuccessful(conn.getResponseCode())) {
                    updateFromTicketResponse(_xmlParser.parseTicketResponse(conn.getInputStream()));
                } else {
                    // A non-success status passes the error stream to the parser's receipt error
                    // path.
                    _xmlParser.throwReceiptRegistrationError(conn.getErrorStream());
                }
            }
        } catch (EntitlementParserException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
            LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
            payload.message = e.getMessage();
            // Reading the ticket for the payload goes through getTicket again, so it may run
            // queued actions.
            payload.entitlementTicket = getTicket();

            _loggingService
                    .createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                    .setPayload(payload)
                    .send();
        } finally {
            // The connection is released on every path, including thrown exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Registers a subscription receipt with the entitlement server.
     *
     * @throws EntitlementException
     * @throws IOException
     */
    public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException, IOException {

        HttpURLConnection conn = null;

        List<NameValuePair> queryParams = new ArrayList<>();
        List<NameValuePair> formParams = new ArrayList<>();

        queryParams.add(new BasicNameValuePair("ticket", getTicket()));
        formParams.add(new BasicNameValuePair("receipt", receipt.toString()));

        try {
            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            // The path is the account-level origin/accounts/AccountId/receipt, with no product
            // segment. Unlike registerReceipt, parse errors here are only logged locally, with no
            // client event.
            conn = _httpUtils.createConnection(url + _settingsService.getString("AccountId")
                    + "/receipt", queryParams, formParams, "POST");

            if (conn != null) {
                conn.connect();
                if (HttpUtils.isHttpSuccessful(conn.getResponseCode())) {
                    updateFromTicketResponse(_xmlParser.parseTicketResponse(conn.getInputStream()));
                } else {
                    _xmlParser.throwReceiptRegistrationError(conn.getErrorStream());
                }
            }
        } catch (EntitlementParserException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Get a list of all of an account's entitlements
     *
     * @return the entitlements, or null if no connection could be created
     * @throws EntitlementException
     */
    public List<Entitlement> getEntitlements() throws EntitlementException {
        // An empty id list adds no productId form fields, so the request covers every entitlement
        // of the account.
        return _getEntitlements(new ArrayList<String>());
    }

    /**
     * Get the account's entitlements for the given product ids
     *
     * @return the entitlements, an empty list for no product ids, or null if no connection could be created
     * @throws EntitlementException
     */
    public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException {
        // An empty list must return here. Passed on to _getEntitlements it would ask for all
        // entitlements instead of none.
        if (productIds.isEmpty()) {
            return new ArrayList<>();
        }

        return _getEntitlements(productIds);
    }

    /**
     * Returns true if the user is logged on, false otherwise.
     */
    @Override
    public boolean isAuthenticated() {
        // Covers calls made before the constructor's background seeding task has run. The unboxed
        // field is never null after seeding.
        if (_isAuthenticated == null) {
            seedAuthenticationValue();
        }
        return _isAuthenticated;
    }

    /**
     * Event for when a user logs on and logs off.
     */
    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    /**
     * Event for when token changes after a user has logged into an authenticated session.
     */
    public Signal<String> getTokenChangedChangedSignal() {
        return _tokenChangedSignal;
    }

    /**
     * Logout the current user.
     */
    @Override
    public void logout() {

        HttpURLConnection conn = null;

        // Runs when the user is logged in, or when an earlier logout is still queued, for example
        // after a failed attempt.
        if (isAuthenticated() || isLogoutQueued()) {
            // Local state is cleared before the server call, so the user appears logged out even
            // if the request fails. Clearing the queued flag before getTicket keeps getTicket from
            // replaying this logout again.
            setAuthenticationValue(false);
            setToken(null);
            setUserName(null);
            setLogoutQueued(false);

            List<NameValuePair> queryParams = new ArrayList<>();
            queryParams.add(new BasicNameValuePair("ticket", getTicket()));

            try {
                String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/user/logout");
                conn = _httpUtils.createConnection(url, queryParams, null, "POST");

                if (conn != null) {
                    conn.connect();

                    if (HttpUtils.isHttpSuccessful(conn.getResponseCode())) {
                        // A reply that reports the user as logged out also clears the queued
                        // logout inside updateFromTicketResponse.
                        updateFromTicketResponse(_xmlParser.parseTicketResponse(conn.getInputStream()));
                    } else {
                        _xmlParser.throwTicketParseError(conn.getErrorStream());
                    }
                }
            } catch (Exception e) {
                // Any failure re-queues the logout so the next getTicket retries it. Only the
                // three listed exception types are logged; anything else is swallowed silently.
                setLogoutQueued(true);
                if (e instanceof IOException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while authenticating.");
                } else if (e instanceof EntitlementParserException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while parsing authentication response.");
                } else if (e instanceof EntitlementException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Unsuccessful response from the entitlement server.");
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    @Override
    public boolean authenticate(String username, String password, String token) throws Exception {

        boolean result = false;

        // A token alone is enough. Without a token, both username and password are required: for
        // example an empty token with username "u" and an empty password throws here.
        if (Strings.isNullOrEmpty(token) && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password))) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
        } else if (Strings.isNullOrEmpty(token)) {
            // Exchanges the credentials for a token. On success the user name and token are stored
            // right away.
            DirectEntitlementResponse response = _directEntitlementService.getToken(username, password);

            if (HttpUtils.isHttpSuccessful(response.httpResponseCode) && !Strings.isNullOrEmpty(response.token)) {
                setUserName(username);
                setToken(response.token);
            } else {
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
            }
            // The fetched token replaces the argument, so the setToken call below finds no change
            // and does nothing.
            token = response.token;
        }

        setToken(token);
        // The result depends on the login flag that the server's ticket response set during the
        // call to the private authenticate.
        authenticate(token);
        result = isAuthenticated();

        return result;
    }

    public void queueReregisterDevice() {
        // Persisted, so the next getTicket, even after a restart, registers again while sending
        // the current ticket.
        setReregisterQueued(true);
    }

    public void queueAuthenticate() {
        // The next getTicket will resend the stored token if the user is still logged in.
        setAuthenticateQueued(true);
    }

    protected synchronized void setTicket(String ticket) {
        // An equal ticket is a no-op. A null or empty one is rejected, which getTicket relies on
        // to turn a failed registration into a null result.
        if (_ticket == null || !_ticket.equals(ticket)) {
            if (!Strings.isNullOrEmpty(ticket)) {
                _ticket = ticket;
                SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0).edit();
                editor.putString("entitlementTicket", _ticket);
                editor.apply();
            } else {
                throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + ticket);
            }
        }
    }

    protected String registerDevice(String ticket) {

        HttpURLConnection conn = null;

        String result = null;

        List<NameValuePair> queryParams = new ArrayList<>();

        // The store name defaults to "android" and becomes "amazon" or "samsung" only for those
        // marketplaces.
        String store = "android";
        Marketplace marketplace = _settingsService.getMarketplace();
        if (marketplace == Marketplace.AMAZON) {
            store = "amazon";
        }else if (marketplace == Marketplace.SAMSUNG) {
            store = "samsung";
        }

        queryParams.add(new BasicNameValuePair("store", store));
        queryParams.add(new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId()));

        // renditions the device supports, or "all" when none are configured
        String formats = _settingsService.getSupportedRenditionsAsServerString();
        if (formats != null) {
            queryParams.add(new BasicNameValuePair("targetDimension", formats));
        } else {
            queryParams.add(new BasicNameValuePair("targetDimension", "all"));
        }

        // A ticket is sent only when re-registering. A first registration passes null and omits
        // it.
        if (!Strings.isNullOrEmpty(ticket)) {
            queryParams.add(new BasicNameValuePair("ticket", ticket));
        }

        try {
            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/ticket");
                conn = _httpUtils.createConnection(url, queryParams);
                if (conn != null) {
                    conn.connect();
                    if (HttpUtils.isHttpSuccessful(conn.getResponseCode())) {
                        // The result is the ticket from the server's reply, which can still be
                        // null if the reply carries none.
                        result = updateFromTicketResponse(_xmlParser.parseTicketResponse(conn.getInputStream()));
                    } else {
                        // A non-success status is reported with its HTTP code, and the result
                        // stays null.
                        LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                        payload.httpStatusCode = Integer.toString(conn.getResponseCode());

                        _loggingService
                                .createLogBuilder()
                                .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                                .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                                .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                                .setPayload(payload)
                                .send();
                    }
                }
            } catch (IOException e) {
                // I/O and parse failures are reported and swallowed. This method never throws them
                // and returns null instead.
                _loggingService
                        .createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                        .send();

                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while registering the device.");
            } catch (EntitlementParserException e) {
                _loggingService
                        .createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                        .send();

                DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

        // The reregistration queue is cleared only on success, so a failed reregistration is
        // retried on the next getTicket.
        if (result != null) {
            setReregisterQueued(false);
        }
        return result;
    }

    protected String updateFromTicketResponse(TicketResponse ticketResponse) {
        // The server saying the user is logged out means no queued logout is left to send.
        if (!ticketResponse.isLoggedIn) {
            setLogoutQueued(false);
        }
        // The local login flag follows the server. setAuthenticationValue fires the signal only if
        // the value changes.
        setAuthenticationValue(ticketResponse.isLoggedIn);
        // A reply without a ticket keeps the stored one. The null is still returned, which
        // registerDevice treats as failure.
        if (ticketResponse.ticket != null) {
            setTicket(ticketResponse.ticket);
        }
        return ticketResponse.ticket;
    }

    protected void updateFromIntegratorDetailsResponse(List<IntegratorDetails> integratorDetails) {
        String token = null;

        // Only the first integrator's authToken is used. A missing or empty token leaves the
        // current token untouched.
        if (integratorDetails != null && integratorDetails.size() > 0) {
            IntegratorDetails id = integratorDetails.get(0);
            token = id.authToken;

            if (!Strings.isNullOrEmpty(token)) {
                setToken(token);
            }
        }
    }

    private void seedAuthenticationValue() {
        // When nothing has been stored yet, the default is false (logged out).
        _isAuthenticated = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0)
                .getBoolean("entitlementLoggedIn", false);
    }

    private void setAuthenticationValue(boolean authenticated) {
        // The comparison goes through isAuthenticated so the flag is seeded first. Preferences are
        // written and listeners notified only on a real change.
        if (authenticated != this.isAuthenticated()) {
            _isAuthenticated = authenticated;
            SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0).edit();
            editor.putBoolean("entitlementLoggedIn", _isAuthenticated);
            editor.apply();
            _authenticationChangedSignal.dispatch(_isAuthenticated);
        }
    }

    private boolean isLogoutQueued() {
        // Same lazy pattern as the other flags: the persisted value, default false, is read once
        // and then served from the field.
        if (_logoutQueued == null) {
            _logoutQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0)
                    .getBoolean("entitlementLogoutQueued", false);
        }
        return _logoutQueued;
    }

    private void setLogoutQueued(boolean queued) {
        // Comparing through the getter loads the persisted value first, so an unchanged flag
        // causes no write.
        if (queued != this.isLogoutQueued()) {
            _logoutQueued = queued;
            SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0).edit();
            editor.putBoolean("entitlementLogoutQueued", _logoutQueued);
            editor.apply();
        }
    }

    private boolean isAuthenticateQueued() {
        if (_authenticateQueued == null) {
            _authenticateQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0)
                    .getBoolean("entitlementAuthenticateQueued", false);
        }
        return _authenticateQueued;
    }

    private void setAuthenticateQueued(boolean queued) {
        // Same change-only write as setLogoutQueued, for the authentication queue.
        if (queued != this.isAuthenticateQueued()) {
            _authenticateQueued = queued;
            SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0).edit();
            editor.putBoolean("entitlementAuthenticateQueued", _authenticateQueued);
            editor.apply();
        }
    }

    private boolean isReregisterQueued() {
        if (_reregisterQueued == null) {
            _reregisterQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0)
                    .getBoolean("entitlementReregisterQueued", false);
        }
        return _reregisterQueued;
    }

    private void setReregisterQueued(boolean queued) {
        // Same change-only write, for the reregistration queue.
        if (queued != this.isReregisterQueued()) {
            _reregisterQueued = queued;
            SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0).edit();
            editor.putBoolean("entitlementReregisterQueued", _reregisterQueued);
            editor.apply();
        }
    }

    private List<Entitlement> _getEntitlements(List<String> productIds) throws EntitlementException {
        List<Entitlement> entitlements = null;
        HttpURLConnection conn = null;

        List<NameValuePair> queryParams = new ArrayList<>();
        List<NameValuePair> formParams = new ArrayList<>();

        queryParams.add(new BasicNameValuePair("ticket", getTicket()));

        // Each id becomes its own repeated "productId" form field. An empty list sends none, which
        // the server receives as a request for all entitlements.
        for (String productId : productIds) {
            formParams.add(new BasicNameValuePair("productId", productId));
        }

        try {
            List<Header> additionalHeaders = new LinkedList<>();
            // This header pins the entitlement API version the parser expects.
            additionalHeaders.add(new BasicHeader("x-api-version", "201402"));

            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            conn = _httpUtils.createConnection(url + _settingsService.getString("AccountId"), queryParams, formParams, additionalHeaders, "POST");

            if (conn != null) {
                conn.connect();
                if (HttpUtils.isHttpSuccessful(conn.getResponseCode())) {
                    EntitlementsResponse response = _xmlParser.parseEntitlementsResponse(conn.getInputStream());
                    // The response also carries login state and integrator tokens. Both are
                    // applied before the list is returned, so a retrieval can change the login
                    // flag and token.
                    updateFromTicketResponse(response.ticketResponse);
                    updateFromIntegratorDetailsResponse(response.integrators);
                    entitlements = response.entitlements;
                    DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", entitlements);
                } else {
                    // A non-success status passes the error stream to the parser's retrieval error
                    // path.
                    _xmlParser.throwEntitlementsRetrievalError(conn.getErrorStream());
                }
            }
        } catch (EntitlementParserException e) {
            // Parse and I/O failures are both wrapped as EntitlementsRetrievalException with
            // UNKNOWN_ERROR. The result is null only when no connection could be created.
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "unable to parse entitlements response.", e);
        } catch (IOException e) {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "IOException while trying to connect to communicate with entitlement server.", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return entitlements;
    }

    private boolean authenticate(String token) throws Exception {
        boolean result = false;
        HttpURLConnection conn = null;
        // An empty token makes no request and returns false.
        if (Strings.isNullOrEmpty(token)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
        } else {
            List<NameValuePair> queryParams = new ArrayList<>();
            List<NameValuePair> formParams = new ArrayList<>();

            // while an authentication is queued, getTicket() would trigger it again
            if (isAuthenticateQueued()) {
                // The ticket may be null here if none has been loaded yet.
                queryParams.add(new BasicNameValuePair("ticket", _ticket));
            } else {
                queryParams.add(new BasicNameValuePair("ticket", getTicket()));
            }
            formParams.add(new BasicNameValuePair("authToken", token));
            formParams.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            formParams.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));

            try {
                try {
                    String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/integrators/");
                    // The path is origin/integrators/IntegratorId/accounts/AccountId/tickets.
                    conn = _httpUtils.createConnection(url + _settingsService.getString("IntegratorId")
                            + "/accounts/" + _settingsService.getString("AccountId")
                            + "/tickets", queryParams, formParams, "POST");
                } catch (Exception e) {
                    // Failures while creating or opening the connection are wrapped as
                    // EntitlementException. Errors from reading the status or parsing the reply
                    // propagate unwrapped.
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                }

                if (conn != null) {
                    try {
                        conn.connect();
                    } catch (Exception e) {
                        throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                    }

                    if (HttpUtils.isHttpSuccessful(conn.getResponseCode())) {
                        updateFromTicketResponse(_xmlParser.parseTicketResponse(conn.getInputStream()));
                    } else {
                        _xmlParser.throwTicketParseError(conn.getErrorStream());
                    }
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Reached only when no exception escaped above, so a failed attempt keeps the queue
            // set and getTicket retries it.
            if (this.isAuthenticateQueued()) {
                this.setAuthenticateQueued(false);
            }

            // The outcome is the login flag as the server's ticket response left it, not whether
            // the request itself succeeded.
            result = this.isAuthenticated();
        }

        return result;
    }
}
