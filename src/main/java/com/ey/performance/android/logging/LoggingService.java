/*
 * Reports client events to a remote logging endpoint over HTTP. The logClientEvent overloads
 * flatten their arguments into space-separated key=value strings; the longer overload folds its
 * extra fields into data and then calls the shorter one, which passes code, description and data
 * to sendClientEventInBackground. That method queues sendClientEvent on the BackgroundExecutor.
 * sendClientEvent builds the query from default device and account parameters plus the non-empty
 * event fields, then sends it to the endpoint chosen by getServiceUrl. Request errors are logged
 * rather than thrown.
 */
package com.ey.performance.android.logging;

import android.os.Build;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.HttpUtils;
import com.ey.performance.android.utils.UriUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One instance per object graph, so all callers share the injected executor and HTTP helper.
 */
@Singleton
public class LoggingService {
    /**
     * Optional request details that are appended to the event data; null fields are dropped when
     * the details are flattened.
     */
    public static class ClientEventPayload {
        public String requestUrl;
        public String entitlementTicket;
        public String httpStatusCode;
        public String httpStatusString;
        public String message;

        /**
         * Returns a new map on each call; null values stay in the map here and are skipped later
         * by getKeyValuePairsString.
         */
        public Map<String, String> getPropertiesMap() {
            Map<String, String> map = new HashMap<String, String>();

            map.put("httpStatusCode", httpStatusCode);
            map.put("httpStatusString", httpStatusString);
            map.put("message", message);
            map.put("requestUrl", requestUrl);
            map.put("entitlementTicket", entitlementTicket);
            
            return map;
        }
    }

    /**
     * Each constant's toString gives the string sent as the underlayingReason value in the event
     * data.
     */
    public enum ClientEventUnderlyingReason
    {
        CANNOT_PARSE_RESPONSE       ("CannotParseResponse"),
        REQUEST_FAILED              ("RequestFailed"),
        MD5_MISMATCH                ("MD5Mismatch"),
        ARTICLE_SIZE_MISMATCH       ("ArticleSizeMismatch"),
        CANNOT_OPEN_ARCHIVE         ("CannotOpenArchive"),
        ARCHIVE_UNPACKING_FAILED    ("ArchiveUnpackingFailed"),
        FILE_SYSTEM_ERROR           ("AccessFilesystemFailed"),
        ARTICLE_DOWNLOAD_FAILED     ("ArticleDownloadFailed"),
        CANNOT_ADD_RECEIPT          ("CannotAddReceipt"),
        PURCHASE_FAILED             ("PurchaseFailed"),
        CANNOT_OPEN_PURCHASE_DIALOG ("CannotOpenPurchaseDialog"),
        MISSING_PURCHASE_INFO       ("MissingPurchaseInfo"),
        WRONG_USER_SIGNED_IN        ("WrongUserSignedIn"),
        USER_NOT_SIGNED_IN          ("UserNotSignedIn"),
        PUBLISHER_QUOTA_EXCEEDED	("PublisherQuotaExceeded"),
        CANNOT_CONTACT_STORE        ("CannotContactStore"),
        CANNOT_LOAD_ARTICLE         ("CannotLoadArticle"),
        CANNOT_FIND_RECEIPT			("CannotFindReceipt"),
        BILLING_SERVICE_FAILURE     ("BillingServiceFailure"),    
		INVALID_BROKER              ("InvalidBroker"),
		ENTITLEMENT_SERVICE_UNAVAILABLE ("EntitlementServiceUnavailable"),
		PUBLICATION_CONFIGURATION	("PublicationConfiguration"),
        UNKNOWN                     ("unknown"),
        INVALID_PURCHASE            ("InvalidPurchase");
        		
        private String _reason;

        private ClientEventUnderlyingReason(String reason)
        {
            _reason = reason;
        }

        @Override
        public String toString() {
            return _reason;
        }
    }

    /**
     * toString gives the errorType value placed in the event description.
     */
    public enum ClientEventErrorType
    {   
        XML_PARSE ("xmlParse"),
        JSON_PARSE("jsonParse"),
        INCOMPLETE_DOWNLOAD("jsonParse"),
        ENTITLEMENT ("entitlement"),
        FAILURE_RESPONSE ("failureResponse"),
        MISSING_DATA ("missingData"),
        EXTRACTION ("extraction"),
        VALIDATE("validate"),
        UNAVAILABLE("unavailable"),
        UNCATELOGED("uncateloged"), 
        REGISTER_DEVICE("registerDevice");

        private String _type;

        private ClientEventErrorType(String type)
        {
            _type = type;
        }

        @Override
        public String toString() {
            return _type;
        }
    }
    
	/**
	 * toString gives the value sent as the code query parameter.
	 */
	public enum ClientEvent
    {
        VIEWER_ISSUELIST_ERROR("ViewerIssueListError"),
        VIEWER_CATALOG_ERROR("ViewerCatalogError"),
        VIEWER_MANIFEST_ERROR("ViewerManifestError"),
        VIEWER_ARTICLE_ERROR("ViewerArticleError"),
        VIEWER_ENTITLEMENT_REJECTION("ViewerEntitlementRejection"),
        VIEWER_LIBRARYUPDATE_FAILED("ViewerLibraryUpdateFailed"),
        VIEWER_FOLIOPURCHASE_ERROR("ViewerFolioPurchaseError"),
        VIEWER_RECEIPT_ERROR("ViewerReceiptError"),
        ISSUE_DOWNLOAD_STARTED("IssueDownloadStarted");
        
        private String _event;
        
        private ClientEvent(String event) {
        	_event = event;
        }
        
        @Override
        public String toString() {
        	return _event;
        }
    }

    @Inject BackgroundExecutor _backgroundExecutor;
    @Inject DeviceUtils _deviceUtils;
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;

    @Inject
    public LoggingService() {}

    public void logClientEvent(String issueId, ClientEvent event, String externalErrorCode, ClientEventErrorType errorType, String data)
    {    		
        // A null event yields a null code, which sendClientEvent leaves out of the request.
        String code = event != null ? event.toString() : null;

        String description = "";
        // Null entries vanish when flattened; for example, externalErrorCode "E1" with a null
        // errorType gives the description "externalErrorCode=E1".
        Map<String, String> descriptionMap = new HashMap<String, String>() {{
            put("externalErrorCode", externalErrorCode);
            put("errorType", errorType != null ? errorType.toString() : null);
        }};
        description = getKeyValuePairsString(descriptionMap);

        sendClientEventInBackground(issueId, code, description, data);
    }
    
    public void logClientEvent(String issueId, ClientEvent event, String externalErrorCode, ClientEventErrorType errorType, String integratorId, String articleId, String responseSizeExpected, String responseSizeActual, ClientEventUnderlyingReason reason, ClientEventPayload payload) {
        String data = "";
        // The order of pairs in the result follows HashMap iteration, not the order of these puts.
        Map<String, String> dataMap = new HashMap<String, String>() {{
            put("articleId", articleId);
            put("integratorId", integratorId);
            put("responseSizeActual", responseSizeActual);
            put("responseSizeExpected", responseSizeExpected);
            put("underlayingReason", reason != null ? reason.toString() : null);
        }};
        data = getKeyValuePairsString(dataMap);

        // Payload pairs follow the other pairs after a single space, for example "articleId=a1
        // message=timeout".
        if(payload != null) {
            data += " " + getKeyValuePairsString(payload.getPropertiesMap());
        }

        logClientEvent(issueId, event, externalErrorCode, errorType, data);
    }
    
    public LoggingServiceParameterBuilder createLogBuilder() {
    	return new LoggingServiceParameterBuilder(this);
    }

    /**
     * Returns at once while the request runs later on the BackgroundExecutor, so callers on the UI
     * thread do not block on network I/O.
     */
    public void sendClientEventInBackground(final String issueId, final String code, final String description, final String data)
    {
        Runnable logRunnable = new Runnable() {
            @Override
            public void run() {
                sendClientEvent(issueId, code, description, data);
            }
        };

        _backgroundExecutor.execute(logRunnable);
    }
    
    public void sendClientEvent(String issueId, String code, String description, String data)
    {
        // If no endpoint is configured, nothing is sent and nothing is logged.
        String serviceUrl = getServiceUrl();
        if(!Strings.isNullOrEmpty(serviceUrl))
        {
            // Default parameters come first, and each event field is added only when it is
            // non-empty.
            List<NameValuePair> params = getDefaultQueryParams();
            HttpURLConnection connection = null;
            
            if(!Strings.isNullOrEmpty(issueId))
            {
                params.add(new BasicNameValuePair("issueId", issueId));
            }
            if(!Strings.isNullOrEmpty(code))
            {
                params.add(new BasicNameValuePair("code", code));
            }
            if(!Strings.isNullOrEmpty(description))
            {
                params.add(new BasicNameValuePair("description", description));
            }
            if(!Strings.isNullOrEmpty(data))
            {
                params.add(new BasicNameValuePair("data", data));
            }
            
            try
            {
                String url = UriUtils.combinePathParts(serviceUrl, "/logClientEvent");
                // A null connection from createConnection skips the request without logging
                // anything.
                connection = _httpUtils.createConnection(url, params);
                if(connection != null)
                {
                    // The read timeout is 5000 ms; a timeout surfaces as an IOException and is
                    // logged below.
                    connection.setReadTimeout(5000);
                    connection.connect();

                    if(HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                        DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", connection.getURL().toString());
                    } else {
                        DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s", connection.getResponseCode(), connection.getURL().toString());
                    }
                }
            }
            catch(IOException e)
            {
                DpsLog.e(DpsLogCategory.LOGGING, e, "Error while logClientEvent");
            }
            finally
            {
                // Runs on every exit, including after an IOException or an unsuccessful response
                // code.
                if(connection != null)
                {
                    connection.disconnect();
                }
            }
        }
    }

    protected String getClientVersion() {
        return _deviceUtils.getClientVersion();
    }

    /**
     * Builds a fresh list on each call, because sendClientEvent appends the event fields to it.
     */
    protected List<NameValuePair> getDefaultQueryParams() {
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
    	params.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
    	params.add(new BasicNameValuePair("clientVersion", getClientVersion()));
    	// The Android release string of the running OS.
    	params.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
    	params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
    	
    	return params;
    }

    /**
     * Prefers the LoggingService endpoint, joined with "loggingservice" unless it already ends
     * with that; otherwise falls back to the FulfillmentOrigin endpoint unchanged. The result can
     * be null or empty, in which case sendClientEvent sends nothing.
     */
    protected String getServiceUrl() {
        String serviceUrl = _settingsService.getString("Endpoints/LoggingService");
        if(Strings.isNullOrEmpty(serviceUrl)) {
            serviceUrl = _settingsService.getString("Endpoints/FulfillmentOrigin");
        }
        else if (!serviceUrl.endsWith("loggingservice")) {
            serviceUrl = UriUtils.combinePathParts(serviceUrl, "loggingservice");
        }

        return serviceUrl;
    }
    
    /**
     * Joins non-null entries as key=value separated by single spaces, in the map's iteration
     * order; for example, {a=1, b=null, c=3} gives "a=1 c=3". An empty map, or one whose values
     * are all null, gives "".
     */
    protected String getKeyValuePairsString(Map<String, String> data) {
    	String str = "";
        for(Map.Entry<String, String> entry : data.entrySet()) {
    		str += entry.getValue() != null ? String.format("%s=%s", entry.getKey(), entry.getValue()) + " " : "";
    	}

        if(!Strings.isNullOrEmpty(str)) {
            // Drops the trailing space added after the last pair.
            str = str.substring(0, str.length() - 1);
        }
        
    	return str;
    }
    
}
