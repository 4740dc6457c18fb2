package com.ey.performance.android.utils;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.net.HttpUrlConnectionFactory;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Builds and configures HttpURLConnection instances from the injected factory; the status helpers
 * are static and need no instance.
 */
@Singleton
public class HttpUtils
{
    @Inject
    HttpUrlConnectionFactory _httpFactory;

    @Inject
    public HttpUtils()
    {}

    /**
     * Any 2xx status counts, e.g. both 200 and 206.
     */
    public static boolean isHttpSuccessful(int responseCode)
    {
        return (responseCode >= 200) && (responseCode < 300);
    }

    public static boolean isHttpError(int responseCode)
    {
        // Covers 4xx and 5xx; 1xx and 3xx count as neither success nor error.
        return (responseCode >= 400) && (responseCode < 600);
    }

    public static boolean canSupportRange(int responseCode)
    {
        // 206 Partial Content means the server honored the Range header.
        return responseCode == 206;
    }

    /**
     * Creates a GET connection to a URL with parameters, always sending a Range header.
     * 
     * @param url The url to create the connection for (without parameters)
     * @param params A list of parameters to append to the URL
     * @param startPos The start position in bytes to start downloading the requested resource
     * @return An HttpUrlConnection
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> params, long startPos)
    {

        // forceRangeEnabled sends "Range: bytes=0-" even when startPos is 0.
        return createConnection(url, params, null, null, null, "GET", startPos, true);
    }

    public HttpURLConnection createConnection(String apiUrl, List<NameValuePair> bodyParams)
    {
        // With GET, bodyParams end up in the query string, not in a request body.
        return createConnection(apiUrl, null, bodyParams, "GET");
    }

    public HttpURLConnection createConnection(String apiUrl, List<NameValuePair> queryParams, List<NameValuePair> bodyParams, List<Header> headers, String httpMethod)
    {
        return createConnection(apiUrl, queryParams, bodyParams, headers, httpMethod, 0);
    }

    public HttpURLConnection createConnection(String apiUrl, List<NameValuePair> queryParams, List<NameValuePair> bodyParams, String httpMethod)
    {
        return createConnection(apiUrl, queryParams, bodyParams, httpMethod, 0);
    }

    public HttpURLConnection createConnection(String apiUrl, List<NameValuePair> queryParams, List<NameValuePair> bodyParams, String httpMethod, long startPos)
    {
        return createConnection(apiUrl, queryParams, bodyParams, null, httpMethod, startPos);
    }

    public HttpURLConnection createConnection(String apiUrl, List<NameValuePair> queryParams, List<NameValuePair> bodyParams, List<Header> headers, String httpMethod, long startPos)
    {
        HttpURLConnection connection;

        // httpMethod must be non-null, and the match is case-sensitive, so "post" takes this
        // branch. POST requests and null or empty bodyParams go to the else branch, where null
        // encodes to "" and no body is written.
        if (!httpMethod.equals("POST")
                && bodyParams != null && !bodyParams.isEmpty())
        {
            // Converting post request to get request
            List<NameValuePair> combinedParamsList =
                    new ArrayList<NameValuePair>();
            // Body params come first, then query params: body a=1 and query b=2 give "?a=1&b=2".
            // The empty postData passed below means no body is sent.
            combinedParamsList.addAll(bodyParams);
            if (queryParams != null)
            {
                combinedParamsList.addAll(queryParams);
            }

            connection =
                    createConnection(apiUrl, combinedParamsList, "", headers, httpMethod,
                            startPos);
        }
        else
        {
            // Normal post request.. don't touch anything
            connection =
                    createConnection(apiUrl, queryParams, encodeUrlParameters(bodyParams),
                            headers, httpMethod, startPos);
        }

        return connection;
    }

    public HttpURLConnection createConnection(String apiUrl, List<NameValuePair> queryParams, String postData, List<Header> headers, String httpMethod, long startPos)
    {
        return createConnection(apiUrl, queryParams, postData, headers,
                //The default MIME type for everything but multipart POST
                "application/x-www-form-urlencoded",
                httpMethod, startPos);
    }

    public HttpURLConnection createConnection(String apiUrl, List<NameValuePair> queryParams, String postData, List<Header> headers, String mimeType, String httpMethod, long startPos)
    {
        return createConnection(apiUrl, queryParams, postData, headers, mimeType, httpMethod, startPos, false);
    }

    /**
     * Creates an HTTP connection to a URL with parameters and configures it (timeouts, method, range, headers and
     * body) before it is returned to the caller.
     * 
     * @param baseUrl The url to create the connection for (without parameters)
     * @param queryParams A list of parameters to append to the URL
     * @param postData The POST data to create a body for. Can be null. Can be empty
     * @param headers
     *            The HTTP Headers (e.g. cookies, credentials, tokens, session
     *            info, etc.)
     * @param startPos The start position in bytes to start downloading the requested resource
     * @param forceRangeEnabled This argument will include Range header starting at
     * {@code startPos}
     * @return An HttpUrlConnection
     */
    private HttpURLConnection createConnection(String baseUrl, List<NameValuePair> queryParams, String postData, List<Header> headers, String mimeType, String httpMethod, long startPos, boolean forceRangeEnabled)
    {
        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", baseUrl);

        // Build the URL. This represents where we are sending the request.
        String queryString = encodeUrlParameters(queryParams);

        // The "?" is added only for a non-empty query, so baseUrl must not carry one already; a=1
        // and b=2 give baseUrl + "?a=1&b=2".
        String fullURL = baseUrl + (queryString == null || queryString.isEmpty() ? "" : "?" + queryString);

        // If the factory returns null, nothing is configured and null is returned.
        HttpURLConnection connection = _httpFactory.createConnection(fullURL);

        OutputStream os = null;
        // If we have a connection, we are good, configure it
        if (connection != null)
        {
            try
            {
                // 10 seconds to connect and 60 seconds between reads, both in milliseconds.
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(60 * 1000);
                connection.setRequestMethod(httpMethod);

                // Handle Range header for partial download
                if (startPos > 0 || forceRangeEnabled)
                {
                    // Open-ended range to the end of the resource: startPos 1024 gives
                    // "bytes=1024-".
                    connection.addRequestProperty("Range", "bytes=" + startPos + "-");
                }

                if (headers != null)
                {
                    for (Header header : headers)
                    {
                        // addRequestProperty appends, so a header given twice is sent with both
                        // values.
                        connection.addRequestProperty(header.getName(), header.getValue());
                    }
                }

                // For POST, do this
                if (!Strings.isNullOrEmpty(postData))
                {
                    // Setup the mime type if not passed in
                    if (Strings.isNullOrEmpty(mimeType))
                    {
                        // Defaulting to x-www-form-urlencoded
                        mimeType = "application/x-www-form-urlencoded";
                    }

                    // Every request property has to be set before getOutputStream, which connects
                    // and fixes the headers.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", mimeType);
                    // The length is the byte count of the same getBytes() written below: "a=1"
                    // gives 3.
                    connection.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));

                    os = connection.getOutputStream();
                    os.write(postData.getBytes());
                    os.flush();
                }
            }
            catch (IOException io)
            {
                // On failure the connection is still returned, configured only up to the step that
                // threw.
                DpsLog.e(DpsLogCategory.DISTRIBUTION, io);

                if (os != null)
                {
                    try
                    {
                        os.close();
                    }
                    catch (IOException closeErr)
                    {
                        DpsLog.e(DpsLogCategory.DISTRIBUTION, io);
                    }
                }
            }
        }

        return connection;
    }

    /**
     * Converts the values in the list of {@link NameValuePair} into a
     * url-encoded string using UTF-8 character set.
     * 
     * @param parameters The parameters that need to be encoded.
     * @return The url-encoded string.
     */
    public String encodeUrlParameters(List<NameValuePair> parameters)
    {
        // if parameters are present then attach it
        return parameters != null ? URLEncodedUtils.format(parameters, "utf-8")
                : "";
    }
}
