/*
 * Talks to a fulfillment server over HTTP. It lists folios, fetches a single folio, downloads
 * preview images and folio parts, reads metadata and manifests, checks download permission and
 * entitlement, and reports finished downloads. Each request method builds a name/value list, and
 * createQueryParams appends the cached device debug parameters to it. The method then opens a
 * connection through HttpUtils against an edge or origin base URL taken from settings, parses XML
 * replies with DistributionXmlParser, and reports failures to LoggingService. In content-viewer
 * mode it is also the AuthenticationProvider: authenticate stores a ticket and credentials in
 * memory and in the DistributionPrefs shared preferences, addTicketParameter attaches that ticket
 * to requests, and renewTicketIfNecessary renews it once it is older than five minutes.
 */
package com.ey.performance.android.distribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.ViewerExceptionCode;
import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.entitlement.exceptions.EntitlementException;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.library.operation.exceptions.ManifestRetrievalFailedException;
import com.ey.performance.android.library.operation.exceptions.MetadataRetrievalFailedException;
import com.ey.performance.android.logging.LoggingService;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.FolioPart;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.HttpUtils;
import com.ey.performance.android.utils.SharedPreferencesFactory;
import com.ey.performance.android.utils.TimeUtils;
import com.ey.performance.android.utils.UriUtils;
import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Singleton scope means the ticket, the credentials and the debug parameters cached in fields are
 * shared by every caller of this graph.
 */
@Singleton
public class DistributionService implements AuthenticationProvider {

	/**
	 * These fields are filled after construction, so none of them may be used from the
	 * constructor.
	 */
	@Inject HttpUtils _httpUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject DeviceUtils _deviceUtils;
	@Inject SettingsService _settingsService;
	@Inject EntitlementService _entitlementService;
	@Inject SharedPreferencesFactory _sharedPreferencesFactory;
	@Inject TimeUtils _timeUtils;
	@Inject LoggingService _loggingService;

	/**
	 * Built once, on first use, by getDebugParams and reused for every request after that.
	 */
	private List<NameValuePair> _debugParams = null;
	/**
	 * In-memory copy of the ticket. Null means it has not yet been loaded from preferences, or it
	 * was cleared by logout.
	 */
	private String _ticket = null;
	/**
	 * The username and password are cached the same way as the ticket and reloaded from
	 * preferences while null. authenticate() reuses them to sign in again.
	 */
	private String _username;
	private String _password;
	private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
	/**
	 * Time of the last setTicket call in milliseconds, taken from TimeUtils. It starts at 0, so a
	 * ticket loaded only from preferences counts as older than five minutes and is renewed on the
	 * first check.
	 */
	protected long _ticketTimestamp = 0;

	@Inject
	public DistributionService(SignalFactory signalFactory) {
		// Created from the constructor argument, so the signal exists before field injection runs.
		// getAuthenticationChangedSignal returns this same object.
		_authenticationChangedSignal = signalFactory.createSignal();
	}

	/** Represents a response to the GetFolios Web Service. */
	public static class GetFoliosResponse {
		/**
		 * The HTTP response code received from the request.
		 */
		public int responseCode;

		/**
		 * The "Last-Modified" header from the HTTP response.
		 */
		public String lastModified;

		/**
		 * The list of returned folio descriptors.
		 */
		public List<FolioDescriptor> descriptors;

		/**
		 * Set only in content-viewer mode, when both ticket renewal and re-authentication fail. In
		 * that case responseCode stays 0 and descriptors stays null.
		 */
		public boolean ticketIsExpired = false;
	}

	/**
	 * Sends a GetFolios Web Service request, retrieving all available folios
	 * for the specified target dimension.
	 *
	 * @param ifModifiedSince If non-null, specifies the "If-Modified-Since" header to apply to the request.
	 * @return A GetFoliosResponse object representing the response to the request.
	 */
	public GetFoliosResponse getFolios(String ifModifiedSince, String targetDimension) {
		// Sends no magazine title and excludes disabled and test folios.
		return getFolios(ifModifiedSince, null, targetDimension, false, false);
	}

	/**
	 * Sends a GetFolios Web Service request, retrieving all folios
	 * matching the specified parameters.
	 *
	 * @param ifModifiedSince If non-null, specifies the "If-Modified-Since" header to apply to the request.
	 * @param magazineTitle   If non-null, the returned folios must have the specified magazine title.
	 * @param targetDimension If non-null, the target dimension to request; otherwise all dimensions are requested.
	 * @param includeDisabled Whether to include disabled folios in the response.
	 * @param includeTest     Whether to include test folios in the response.
	 * @return A GetFoliosResponse object representing the response to the request.
	 */
	public GetFoliosResponse getFolios(String ifModifiedSince, String magazineTitle, String targetDimension, boolean includeDisabled, boolean includeTest) {

		List<NameValuePair> params = new ArrayList<>();
		// Outside content-viewer mode the account id identifies the caller. In content-viewer mode
		// a ticket is used instead.
		if (!_settingsService.isAdobeContentViewer()) {
			params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
		} else {
			// renewTicketIfNecessary returns false only when a due renewal produced no new ticket.
			// A fresh sign-in with the stored credentials is then tried before giving up.
			if (!renewTicketIfNecessary()) {
				if (!authenticate()) {
					GetFoliosResponse getFoliosResponse = new GetFoliosResponse();
					getFoliosResponse.ticketIsExpired = true;
					_loggingService.createLogBuilder()
							.setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
							.setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
							.send("ticket is expired, renew failed!");
					return getFoliosResponse;
				}
			}
			// Adds the ticket only if one is stored; with no ticket the request goes out without
			// it.
			addTicketParameter(params);
		}
		params.add(new BasicNameValuePair("includeDisabled", String.valueOf(includeDisabled)));
		params.add(new BasicNameValuePair("includeTest", String.valueOf(includeTest)));
		if (magazineTitle != null) {
			params.add(new BasicNameValuePair("magazineTitle", magazineTitle));
		}

		// A null dimension is sent as "all", which requests folios for every dimension.
		if (targetDimension != null) {
			params.add(new BasicNameValuePair("targetDimension", targetDimension));
		} else {
			params.add(new BasicNameValuePair("targetDimension", "all"));
		}

		// The payload collects the request URL and then the status code as the request proceeds.
		// Error logs therefore carry whatever had been filled in when the failure happened.
		LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();

		HttpURLConnection connection = null;
		GetFoliosResponse response = null;
		try {
			// The issues list is read from the edge base URL joined with "/issues", and the
			// parameter list now includes the debug parameters.
			connection = _httpUtils.createConnection(UriUtils.combinePathParts(getDomainPath(false), "/issues"), createQueryParams(params));
			payload.requestUrl = connection.getURL().toString();
			if (connection != null) {
				// Read timeout of 120000 ms, which is two minutes.
				connection.setReadTimeout(120000);

				if (ifModifiedSince != null) {
					// The Last-Modified value from an earlier reply can be passed back here to
					// make the request conditional.
					connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
				}
				connection.connect();

				response = new GetFoliosResponse();
				response.responseCode = connection.getResponseCode();
				// Kept so the caller can send it as ifModifiedSince on its next call.
				response.lastModified = connection.getHeaderField("Last-Modified");
				payload.httpStatusCode = Integer.toString(response.responseCode);

				// Descriptors are parsed only on a success code and stay null otherwise. Error
				// codes are additionally reported to the logging service.
				if (HttpUtils.isHttpSuccessful(response.responseCode)) {
					response.descriptors = DistributionXmlParser.parseFolioCollectionXml(connection.getInputStream());
				} else if (HttpUtils.isHttpError(response.responseCode)) {
					String errorCode = null;
					if (response != null) {
						errorCode = Integer.toString(response.responseCode);

					}
					_loggingService.createLogBuilder()
							.setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
							.setExternalErrorCode(errorCode)
							.setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
							.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
							.setPayload(payload)
							.send();
				}
			}
		} catch (IOException ex) {
			// On an I/O failure the method returns whatever response object exists so far, which
			// may be null. The log entry asks the connection for its status code, and that call
			// can itself throw IOException, hence the nested catch.
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex, "Error while fetching issues list.");
			try {
				_loggingService.createLogBuilder()
						.setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
						.setExternalErrorCode(Integer.toString(connection.getResponseCode()))
						.setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
						.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
						.setPayload(payload)
						.send();
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.LOGGING, e, "failed to send log to the logging service");
			}

		} catch (DistributionParserException ex) {
			// A parse failure leaves descriptors null but still returns the response with its
			// status code.
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
			_loggingService.createLogBuilder()
					.setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
					.setExternalErrorCode(payload.httpStatusCode)
					.setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
					.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
					.setPayload(payload)
					.send();

		} finally {
			// Disconnect runs on every path once a connection exists, including the failure paths.
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Null when createConnection returned null or an I/O error happened before the response
		// object was built.
		return response;
	}

	/**
	 * Sends a GetFolio Web Service request, retrieving a folio matching productId.
	 *
	 * @param productId The product id associated with a folio.
	 * @return A GetFoliosResponse object representing the response to the request.
	 */
	public GetFoliosResponse getFolio(String productId) {

		HttpURLConnection connection = null;
		GetFoliosResponse response = null;
		List<NameValuePair> params = new ArrayList<>();
		// Same authentication rules as getFolios: the account id outside content-viewer mode,
		// otherwise a ticket that is renewed or re-obtained first.
		if (!_settingsService.isAdobeContentViewer()) {
			params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
		} else {
			if (!renewTicketIfNecessary()) {
				if (!authenticate()) {
					response = new GetFoliosResponse();
					response.ticketIsExpired = true;
					_loggingService.createLogBuilder()
							.setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
							.setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
							.send("ticket is expired, renew failed!");
					return response;
				}
			}
			addTicketParameter(params);
		}
		// Asks for one product across every dimension and any viewer. The reply is parsed with the
		// same folio-collection parser as the full list.
		params.add(new BasicNameValuePair("productId", productId));
		params.add(new BasicNameValuePair("targetDimension", "all"));
		params.add(new BasicNameValuePair("viewer", "any"));

		LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();

		try {
			// Reads from the edge base URL under "/folios".
			connection = _httpUtils.createConnection(getDomainPath(false) + "/folios", createQueryParams(params));
			payload.requestUrl = connection.getURL().toString();
			if (connection != null) {
				connection.connect();

				response = new GetFoliosResponse();
				response.responseCode = connection.getResponseCode();
				response.lastModified = connection.getHeaderField("Last-Modified");
				payload.httpStatusCode = Integer.toString(response.responseCode);

				if (HttpUtils.isHttpSuccessful(response.responseCode)) {
					response.descriptors = DistributionXmlParser.parseFolioCollectionXml(connection.getInputStream());
				} else if (HttpUtils.isHttpError(response.responseCode)) {
					String errorCode = null;
					if (response != null) {
						errorCode = Integer.toString(response.responseCode);

					}
					_loggingService.createLogBuilder()
							.setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
							.setExternalErrorCode(errorCode)
							.setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
							.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
							.setPayload(payload)
							.send();
				}
			}
		} catch (IOException ex) {
			// Failure handling matches getFolios and uses the same issue-list error event.
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex, "Error while fetching issues list.");
			try {
				_loggingService.createLogBuilder()
						.setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
						.setExternalErrorCode(Integer.toString(connection.getResponseCode()))
						.setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
						.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
						.setPayload(payload)
						.send();
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.LOGGING, e, "failed to send log to the logging service");
			}
		} catch (DistributionParserException ex) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
			_loggingService.createLogBuilder()
					.setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
					.setExternalErrorCode(payload.httpStatusCode)
					.setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
					.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
					.setPayload(payload)
					.send();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return response;
	}

	/**
	 * Retrieves the URL for the library preview image.
	 *
	 * @param folio       The folio for which to retrieve the library preview.
	 * @param orientation The orientation for which to retrieve the library preview.
	 * @return The URL for downloading the library preview image.
	 */
	public String getLibraryPreviewURL(Folio folio, Orientation orientation) {
		// The version segment stays empty when the folio has no positive preview version for the
		// requested orientation.
		String previewVersion = "";
		// For LANDSCAPE with landscape preview version 3, previewVersion becomes "3". Any
		// orientation other than LANDSCAPE or PORTRAIT also gets an empty segment.
		if (orientation == Orientation.LANDSCAPE && folio.getLandscapePreviewVersion() > 0) {
			previewVersion = Integer.toString(folio.getLandscapePreviewVersion());
		} else if (orientation == Orientation.PORTRAIT && folio.getPortraitPreviewVersion() > 0) {
			previewVersion = Integer.toString(folio.getPortraitPreviewVersion());
		}

		List<NameValuePair> params = new ArrayList<>();
		// createQueryParams always appends the debug parameters, so the list passed to
		// encodeUrlParameters has at least five entries even without a ticket.
		addTicketParameter(params);
		String queryParams = _httpUtils.encodeUrlParameters(createQueryParams(params));

		// The question mark is added only when there is a query to append.
		if (!Strings.isNullOrEmpty(queryParams)) {
			queryParams = "?" + queryParams;
		}

		return UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(folio)) +
				"/libraryPreview/" +
				orientation.toString().toLowerCase(Locale.US) + "/" +
				previewVersion +
				queryParams;
	}

	/**
	 * Retrieves the library preview image for a folio.
	 *
	 * @param folio       The folio for which to retrieve the library preview.
	 * @param orientation The orientation for which to retrieve the library preview.
	 * @return A reference counted wrapper for the retrieved bitmap.
	 */
	public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) throws InterruptedException {
		String libraryPreviewURL = getLibraryPreviewURL(folio, orientation);
		HttpURLConnection conn = null;
		RefCountedBitmap retval = null;
		try {
			// The URL already contains its query string, so no parameter list is passed here.
			conn = _httpUtils.createConnection(libraryPreviewURL, null);
			if (conn != null) {
				// Five-second connect timeout; no read timeout is set in this method.
				conn.setConnectTimeout(5000);
				conn.connect();

				if (HttpUtils.isHttpSuccessful(conn.getResponseCode())) {

					byte[] buffer = new byte[8192];
					InputStream inStream = null;
					// Pre-sizes the buffer to the declared content length, or to 8192 bytes when
					// the length is unknown (-1) or smaller.
					ByteArrayOutputStream outStream = new ByteArrayOutputStream(Math.max(conn.getContentLength(), buffer.length));

					try {
						inStream = conn.getInputStream();
						int readBytes = 0;
						do {
							readBytes = inStream.read(buffer);
							if (readBytes != -1) {
								outStream.write(buffer, 0, readBytes);
								// Checks and clears the thread's interrupt flag after each chunk
								// so a cancelled load stops early. The InterruptedException
								// reaches the caller after the finally blocks have closed the
								// stream and disconnected.
								if (Thread.interrupted()) {
									throw new InterruptedException();
								}
							}
						} while (readBytes != -1);

						outStream.flush();

						// Decoding starts only after the whole body has been read into memory.
						retval = _bitmapFactory.decodeByteArray(outStream.toByteArray(), 0, outStream.size());

					} finally {
						if (inStream != null) {
							try {
								inStream.close();
							} catch (IOException ignored) {
							}
						}
					}
				}
			}
		} catch (IOException ex) {
			// I/O errors are logged at verbose level and give a null result instead of an
			// exception.
			DpsLog.v(DpsLogCategory.DISTRIBUTION, ex, "Error while fetching library preview image.");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Null on a non-success status, a null connection or an I/O error.
		return retval;
	}

	/**
	 * Verifies whether downloading is allowed.
	 *
	 * @return Whether downloading is allowed.
	 */
	public boolean verifyDownloadAllowed() {
		boolean retval = false;
		// In content-viewer mode downloading is allowed without asking the server.
		if (_settingsService.isAdobeContentViewer()) {
			retval = true;
		} else {
			HttpURLConnection conn = null;
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));

			// This check goes to the origin base URL, selected by getDomainPath(true), rather than
			// to the edge.
			String path = UriUtils.combinePathParts(getDomainPath(true), "/verifyPurchaseAllowed");
			try {
				conn = _httpUtils.createConnection(path, createQueryParams(params));
				if (conn != null) {
					conn.connect();
					int responseCode = conn.getResponseCode();
					if (HttpUtils.isHttpSuccessful(responseCode)) {
						// The server's status element decides the result. A non-success code or an
						// I/O error leaves it false.
						retval = DistributionXmlParser.parseStatusResponse(conn.getInputStream());
					} else {
						// The error body comes from getErrorStream, which may be null;
						// getStreamAsString then yields an empty string.
						DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download verification unsuccessful. path: %s, params: %s, response code: %d, response body: %s",
								path, params, responseCode, getStreamAsString(conn.getErrorStream()));
					}
				}
			} catch (IOException ex) {
				DpsLog.e(DpsLogCategory.DISTRIBUTION, ex, "path: %s, params: %s", path, params);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return retval;
	}

	/**
	 * Verifies whether the user is entitled to download a specified folio.
	 *
	 * @param folio The folio for which to verify download entitlement.
	 * @return An EntitlementVerificationResponse containing the verification result, or null on failure.
	 */
	public EntitlementVerificationResponse verifyEntitlement(Folio folio) {
		// Requires an id, a positive server version, and either an entitlement type or a free
		// folio. Otherwise IllegalArgumentException is thrown before any request.
		folioValidationEntitlement(folio);

		List<NameValuePair> postParams = new ArrayList<>();
		List<NameValuePair> params = new ArrayList<>();
		// The query parameters carry the account id outside content-viewer mode, and the debug
		// parameters in both modes.
		if (!_settingsService.isAdobeContentViewer()) {
			params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
			params = createQueryParams(params);

		} else {
			params = createQueryParams(params);
		}
		// Free folios are claimed through the no-charge broker with the session ticket. Paid
		// folios send the ticket held by EntitlementService instead.
		if (folio.isFree()) {
			postParams.add(new BasicNameValuePair("broker", "noChargeStore"));
			addTicketParameter(postParams);
		} else {
			postParams.add(new BasicNameValuePair("entitlementTicket", _entitlementService.getTicket()));
		}
		// Example: folio "abc" with no subpath at server version 4 posts to the origin URL plus
		// "/issues/abc/catalog/v2/4".
		String path = UriUtils.combinePathParts(getDomainPath(true), getFolioPathPart(folio)) +
				"/catalog/v2/" + folio.getCurrentServerVersion();

		HttpURLConnection conn = null;
		EntitlementVerificationResponse retval = null;
		// Starts at -1 and is set before parsing, so a parse-error log entry carries the real
		// status.
		int responseCode = -1;
		try {
			conn = _httpUtils.createConnection(path, params, postParams, "POST", 0L);
			if (conn != null) {
				conn.connect();
				responseCode = conn.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode)) {
					retval = DistributionXmlParser.parseEntitlementVerificationResponse(conn.getInputStream());
				} else {
					// The post parameters carry tickets, so they are left out of the log.
					DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download verification unsuccessful. path: %s, response code: %d, response body: %s",
							path, responseCode, getStreamAsString(conn.getErrorStream()));

					// Non-success replies are written to the local log and also sent to the
					// logging service as a catalog error for this folio id.
					_loggingService.createLogBuilder()
							.setIssueId(folio.getId())
							.setClientEvent(LoggingService.ClientEvent.VIEWER_CATALOG_ERROR)
							.setExternalErrorCode(Integer.toString(conn.getResponseCode()))
							.setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
							.send();
				}
			}
		} catch (IOException ex) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex, "path: %s", path);
			try {
				_loggingService.createLogBuilder()
						.setIssueId(folio.getId())
						.setClientEvent(LoggingService.ClientEvent.VIEWER_CATALOG_ERROR)
						.setExternalErrorCode(Integer.toString(conn.getResponseCode()))
						.setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
						.send();
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.LOGGING, e, "failed to send log to the logging service");
			}
		} catch (DistributionParserException ex) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex, "path: %s", path);
			_loggingService.createLogBuilder()
					.setIssueId(folio.getId())
					.setClientEvent(LoggingService.ClientEvent.VIEWER_CATALOG_ERROR)
					.setExternalErrorCode(Integer.toString(responseCode))
					.setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
					.send();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Null on any failure; otherwise the parsed verification response.
		return retval;
	}

	/**
	 * Gets an HttpURLConnection that can be used to download a folio part.
	 *
	 * @param part   The part for which to get a connection.
	 * @param offset The offset in the part to begin downloading.
	 * @return An HttpURLConnection that can be used to download a folio part.
	 */
	public HttpURLConnection getConnectionForPartDownload(FolioPart<?> part, long offset) {
		// Throws IllegalArgumentException for a null part, or for one without a server id and a
		// positive version.
		partValidationGeneral(part);
		DpsLog.d(DpsLogCategory.DOWNLOAD, "about to get connection for part ['%s'] starting with byte %d of %d",
				part.getId(), offset, part.getDownloadSize());
		// Example: part "p1" at version 2 in folio "abc" with no subpath maps to the edge URL plus
		// "/issues/abc/articles/p1/2".
		String path = UriUtils.combinePathParts(getDomainPath(false), getPartPathPart(part)) +
				"/" + part.getCurrentServerVersion();

		List<NameValuePair> params = new ArrayList<>();

		addTicketParameter(params);
		// The caller owns the returned connection, including disconnecting it. offset is handed to
		// createConnection so the download can start at that byte.
		return _httpUtils.createConnection(path, createQueryParams(params), offset);
	}

	/**
	 * Retrieves the descriptor metadata for a folio.
	 *
	 * @param folio The folio to retrieve metadata of.
	 * @return The retrieved folio descriptor.
	 */
	public FolioDescriptor retrieveMetadata(Folio folio) throws MetadataRetrievalFailedException {
		folioValidationGeneral(folio);

		FolioDescriptor retval = null;
		// Example: folio "abc" at version 4 with no subpath reads the edge URL plus
		// "/issues/abc/4/articles/metadata".
		String path = UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(folio)) +
				"/" + folio.getCurrentServerVersion() + "/articles/metadata";

		ArrayList<NameValuePair> nvps = new ArrayList<>();
		addTicketParameter(nvps);

		HttpURLConnection conn = null;
		int responseCode = -1;
		try {
			conn = _httpUtils.createConnection(path, createQueryParams(nvps));
			conn.connect();

			responseCode = conn.getResponseCode();
			if (HttpUtils.isHttpSuccessful(responseCode)) {
				retval = DistributionXmlParser.parseMetadataResponse(conn.getInputStream());
				// The id is set from the requested folio, so the returned descriptor is tied to
				// it.
				retval.id = folio.getId();
			}
		} catch (IOException ex) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
			// I/O failures surface as NETWORK_UNAVAILABLE and parse failures as PARSE_ERROR, and
			// disconnect still runs in finally.
			throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
		} catch (DistributionParserException ex) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
			throw new MetadataRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// A status that is neither success nor error throws nothing, and the caller receives null.
		if (retval == null && HttpUtils.isHttpError(responseCode)) {
			// Example: 404 maps to NETWORK_UNAVAILABLE and 503 maps to INTERNAL_SERVER_ERROR.
			if (responseCode < 500) {
				throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
			} else {
				throw new MetadataRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
			}
		}
		return retval;
	}

	/**
	 * Sends a IssueDownloadComplete Web Service request.
	 *
	 * @param folio The downloaded folio.
	 * @param nonce The nonce to report; must be non-empty.
	 * @return Whether the server reported a successful status.
	 */
	public boolean sendDownloadComplete(Folio folio, String nonce) {
		folioValidationGeneral(folio);

		// Rejects null and empty nonces before any request is made.
		if (nonce == null || nonce.length() < 1) {
			throw new IllegalArgumentException("nonce [" + nonce + "] is required and must be non-empty.");
		}

		boolean retval = false;
		HttpURLConnection conn = null;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("nonce", nonce));
		addTicketParameter(params);

		try {
			// Sent to the origin base URL; for example, folio "abc" with no subpath uses the
			// origin URL plus "/issues/abc/issueDownloadComplete".
			String path = UriUtils.combinePathParts(getDomainPath(true), getFolioPathPart(folio)) + "/issueDownloadComplete";
			conn = _httpUtils.createConnection(path, createQueryParams(params));

			if (conn != null) {
				conn.connect();

				int responseCode = conn.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode)) {
					retval = DistributionXmlParser.parseStatusResponse(conn.getInputStream());
				} else {
					DpsLog.i(DpsLogCategory.DISTRIBUTION, "Received unsuccessful response from Distribution Server. HTTP Status = %d", responseCode);
				}
			}
		} catch (MalformedURLException ex) {
			// MalformedURLException is a subclass of IOException and is caught first. Both are
			// only logged, and the result stays false.
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
		} catch (IOException ex) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return retval;
	}

	/**
	 * Retrieves the descriptor manifest for a folio.
	 *
	 * @param folio The folio to retrieve the manifest of.
	 * @return The retrieved folio descriptor.
	 */
	public FolioDescriptor retrieveManifest(Folio folio) throws ManifestRetrievalFailedException {
		// Validation throws IllegalArgumentException before any network call.
		folioValidationGeneral(folio);

		FolioDescriptor retval = null;
		// Example: folio "abc" at version 4 reads the edge URL plus "/issues/abc/manifest/4". Here
		// the version follows "manifest", whereas in the metadata path it comes before "articles".
		String path = UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(folio)) +
				"/manifest/" + folio.getCurrentServerVersion();

		ArrayList<NameValuePair> nvps = new ArrayList<>();
		addTicketParameter(nvps);

		HttpURLConnection conn = null;
		int responseCode = -1;
		try {
			conn = _httpUtils.createConnection(path, createQueryParams(nvps));
			conn.connect();

			responseCode = conn.getResponseCode();
			if (HttpUtils.isHttpSuccessful(responseCode)) {
				retval = DistributionXmlParser.parseManifestResponse(conn.getInputStream());
				retval.id = folio.getId();
			}
		} catch (IOException ex) {
			// Unlike retrieveMetadata, each failure here is also sent to the logging service as a
			// manifest error before the exception is thrown.
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
			try {
				_loggingService.createLogBuilder()
						.setIssueId(folio.getId())
						.setClientEvent(LoggingService.ClientEvent.VIEWER_MANIFEST_ERROR)
						.setExternalErrorCode(Integer.toString(conn.getResponseCode()))
						.setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
						.send();
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.LOGGING, e, "failed to send log to the logging service");
			}
			throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
		} catch (DistributionParserException ex) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
			_loggingService.createLogBuilder()
					.setIssueId(folio.getId())
					.setClientEvent(LoggingService.ClientEvent.VIEWER_MANIFEST_ERROR)
					.setExternalErrorCode(Integer.toString(responseCode))
					.setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
					.send();
			throw new ManifestRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// An error status without a parsed manifest is reported remotely and then mapped as in
		// retrieveMetadata. Codes below 500 become NETWORK_UNAVAILABLE, and codes of 500 and above
		// become INTERNAL_SERVER_ERROR.
		if (retval == null && HttpUtils.isHttpError(responseCode)) {
			_loggingService.createLogBuilder()
					.setIssueId(folio.getId())
					.setClientEvent(LoggingService.ClientEvent.VIEWER_MANIFEST_ERROR)
					.setExternalErrorCode(Integer.toString(responseCode))
					.setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
					.send();
			if (responseCode < 500) {
				throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
			} else {
				throw new ManifestRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
			}
		}
		return retval;
	}

	/**
	 * Sends the current ticket to the origin's "/renewTicket" and stores the ticket it gets back.
	 * Returns false when the reply holds no ticket or the server answers 401. Other HTTP failures
	 * and connection problems throw EntitlementException, and malformed XML throws
	 * DistributionParserException.
	 */
	protected boolean renewTicket() throws EntitlementException, DistributionParserException {
		boolean retval = true;
		HttpURLConnection conn = null;
		List<NameValuePair> params = new ArrayList<>();
		String ticket = getTicket();
		params.add(new BasicNameValuePair("ticket", ticket));
		try {
			String path = UriUtils.combinePathParts(getDomainPath(true), "/renewTicket");
			conn = _httpUtils.createConnection(path, createQueryParams(params));
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
		}

		try {
			if (conn != null) {
				try {
					conn.connect();
				} catch (Exception e) {
					DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
					throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
				}
			}

			// A 401 passes this check. HttpURLConnection then throws IOException when the body of
			// a 401 is read, and the catch below turns that into a false result.
			if (!HttpUtils.isHttpSuccessful(conn.getResponseCode()) && conn.getResponseCode() != 401) {
				throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + conn.getResponseCode(), true);
			}

			ticket = DistributionXmlParser.parseTicketResponse(conn.getInputStream());
			if (Strings.isNullOrEmpty(ticket)) {
				retval = false;
			} else {
				setTicket(ticket);
			}
		} catch (IOException e) {
			try {
				// After a read failure, any status other than 401 becomes an EntitlementException.
				// If even the status cannot be read, the method just returns false.
				if (conn.getResponseCode() != 401) {
					throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + conn.getResponseCode(), true);
				}
			} catch (IOException ignored) {
			}
			retval = false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return retval;
	}

	/**
	 * Synchronized so that concurrent first calls build the list only once; later calls return the
	 * same list object.
	 */
	private synchronized List<NameValuePair> getDebugParams() {
		if (_debugParams == null) {
			List<NameValuePair> params = new ArrayList<>();

			params.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));

			String rawClientVersion = _deviceUtils.getClientVersion();
			// An empty client version is reported as "android-dev-build"; otherwise "1.2", for
			// example, becomes "android-1.2".
			if (rawClientVersion.isEmpty()) {
				rawClientVersion = "dev-build";
			}
			params.add(new BasicNameValuePair("clientVersion", "android-" + rawClientVersion));
			params.add(new BasicNameValuePair("viewerVersion", MainApplication.VIEWER_VERSION.toString()));

			String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
			// MANUFACTURER and MODEL joined by a space are never empty, so trim is needed to
			// detect that both parts are blank.
			if (deviceName.trim().isEmpty()) {
				deviceName = "Unknown Android Device";
			}

			params.add(new BasicNameValuePair("clientId", deviceName));
			params.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
			_debugParams = params;
		}

		return _debugParams;
	}

	/**
	 * Appends the debug parameters to the caller's list in place and returns that same list, so
	 * the argument is changed. A null list is replaced by a new one.
	 */
	private List<NameValuePair> createQueryParams(List<NameValuePair> parmArray) {
		if (parmArray == null) {
			parmArray = new ArrayList<>();
		}

		parmArray.addAll(getDebugParams());
		return parmArray;
	}

	/**
	 * Overload for a single optional parameter; it always builds a new list.
	 */
	private List<NameValuePair> createQueryParams(NameValuePair nvp) {
		List<NameValuePair> nvps = new ArrayList<>();

		if (nvp != null) {
			nvps.add(nvp);
		}

		nvps.addAll(getDebugParams());
		return nvps;
	}

	/**
	 * Rejects a null folio, an empty id or a version below 1 with IllegalArgumentException;
	 * partValidationGeneral applies the same rules to parts.
	 */
	private void folioValidationGeneral(Folio folio) {
		if (folio == null) {
			throw new IllegalArgumentException("a non-null Folio is required.");
		} else if (Strings.isNullOrEmpty(folio.getId()) || folio.getCurrentServerVersion() < 1) {
			throw new IllegalArgumentException("both id [" + folio.getId() + "] and currentServerVersion [" + folio.getCurrentServerVersion() + "] are required and must be valid.");
		}
	}

	private void partValidationGeneral(FolioPart<?> part) {
		if (part == null) {
			throw new IllegalArgumentException("a non-null FolioPart is required");
		} else if (Strings.isNullOrEmpty(part.getServerId()) || part.getCurrentServerVersion() < 1) {
			throw new IllegalArgumentException("both serverId [" + part.getServerId() + "] and currentServerVersion [" + part.getCurrentServerVersion() + "] are required and must be valid.");
		}
	}

	/**
	 * Paid folios must also carry an entitlement type, while free folios pass without one.
	 */
	private void folioValidationEntitlement(Folio folio) {
		folioValidationGeneral(folio);

		if (Strings.isNullOrEmpty(folio.getEntitlementType()) && !folio.isFree()) {
			throw new IllegalArgumentException("an entitled folio is required");
		}
	}

	/**
	 * Example: subpath "/sub" and id "abc" give "/sub/issues/abc", and a null subpath gives
	 * "/issues/abc".
	 */
	private String getFolioPathPart(Folio folio) {
		return new StringBuilder()
				.append(folio.getSubpath() != null ? folio.getSubpath() : "")
				.append("/issues/")
				.append(folio.getId())
				.toString();
	}

	/**
	 * A part's path extends its folio's path, for example "/issues/abc/articles/p1".
	 */
	private String getPartPathPart(FolioPart<?> part) {
		return getFolioPathPart(part.getFolio()) + "/articles/" + part.getServerId();
	}

	/**
	 * true selects the FulfillmentOrigin endpoint, which sign-in, renewal, permission, entitlement
	 * and download-complete requests use here. false selects FulfillmentEdge, which the list,
	 * folio, preview, part, metadata and manifest requests use.
	 */
	private String getDomainPath(boolean isSensitive) {
		return isSensitive
				? _settingsService.getString("Endpoints/FulfillmentOrigin")
				: _settingsService.getString("Endpoints/FulfillmentEdge");
	}

	private String getStreamAsString(InputStream inStream) {
		String retval = "";
		if (inStream == null) {
			return retval;
		}

		// The \A delimiter matches only at the start of the input, so one next() call returns the
		// whole stream as a single UTF-8 string. An empty stream leaves the result empty.
		Scanner scanner = new Scanner(inStream, "UTF-8").useDelimiter("\\A");
		if (scanner.hasNext()) {
			retval = scanner.next();
		}

		// Closing the scanner also closes the wrapped stream.
		scanner.close();
		return retval;
	}

	@Override
	public boolean isAuthenticated() {
		// Authenticated means a non-empty ticket exists in memory or in preferences; the ticket's
		// age is not checked.
		return !Strings.isNullOrEmpty(getTicket());
	}

	@Override
	public void logout() {
		// Each setter also writes null to preferences, and putString with null removes the key, so
		// the signed-out state persists.
		setTicket(null);
		setUsername(null);
		setPassword(null);
		_authenticationChangedSignal.dispatch(false);
	}

	/**
	 * Signs in at the origin's "/signInWithCredentials" with the email and password as POST
	 * parameters and the debug parameters in the query; the third argument is not used. Returns
	 * false when the reply carries no ticket. Any HTTP failure or connection problem throws
	 * EntitlementException.
	 */
	@Override
	public boolean authenticate(String userName, String password, String unused) throws Exception {
		boolean retval = true;
		HttpURLConnection conn = null;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("emailAddress", userName));
		params.add(new BasicNameValuePair("password", password));
		try {
			String path = UriUtils.combinePathParts(getDomainPath(true), "/signInWithCredentials");
			conn = _httpUtils.createConnection(path, getDebugParams(), params, "POST");
		} catch (Exception ex) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, ex.getMessage(), ex, true);
		}

		try {
			if (conn != null) {
				try {
					conn.connect();
				} catch (Exception ex) {
					DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
					throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, ex.getMessage(), ex, true);
				}
			}

			if (!HttpUtils.isHttpSuccessful(conn.getResponseCode())) {
				throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + conn.getResponseCode(), true);
			}

			String ticket = DistributionXmlParser.parseTicketResponse(conn.getInputStream());
			if (Strings.isNullOrEmpty(ticket)) {
				retval = false;
			} else {
				// Credentials are stored only after a ticket arrives, so authenticate() can later
				// sign in again with them; the signal then fires with true.
				setTicket(ticket);
				setUsername(userName);
				setPassword(password);
				_authenticationChangedSignal.dispatch(true);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return retval;
	}

	/**
	 * Returns the signal created in the constructor. Listeners receive true after a successful
	 * sign-in and false on logout.
	 */
	@Override
	public Signal<Boolean> getAuthenticationChangedSignal() {
		return _authenticationChangedSignal;
	}

	/**
	 * Signs in again with the stored username and password, turning any exception into a false
	 * result.
	 */
	protected boolean authenticate() {

		boolean retval = false;
		try {
			retval = authenticate(getUsername(), getPassword(), null);
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
		return retval;
	}

	/**
	 * Stamps the renewal clock and persists the ticket. setTicket(null) on logout also resets the
	 * stamp.
	 */
	protected synchronized void setTicket(String ticket) {
		_ticket = ticket;
		_ticketTimestamp = _timeUtils.currentTimeMillis();
		putDistributionPrefs("distributionTicket", _ticket);
	}

	/**
	 * Falls back to preferences only while the in-memory value is null, so a ticket saved in an
	 * earlier run is picked up lazily.
	 */
	protected synchronized String getTicket() {
		if (_ticket == null) {
			_ticket = getDistributionPrefs("distributionTicket");
		}
		return _ticket;
	}

	/**
	 * The username and password setters write through to preferences like setTicket, but they are
	 * not synchronized and do not touch the timestamp.
	 */
	protected void setUsername(String userName) {
		_username = userName;
		putDistributionPrefs("distributionUsername", _username);
	}

	protected String getUsername() {
		if (_username == null) {
			_username = getDistributionPrefs("distributionUsername");
		}
		return _username;
	}

	protected void setPassword(String password) {
		_password = password;
		putDistributionPrefs("distributionPassword", password);
	}

	protected String getPassword() {
		if (_password == null) {
			_password = getDistributionPrefs("distributionPassword");
		}
		return _password;
	}

	private void putDistributionPrefs(String key, String value) {
		// The ticket and both credentials share the private DistributionPrefs file. apply queues
		// the disk write without blocking the caller.
		SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.apply();
	}

	private String getDistributionPrefs(String key) {
		SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE);
		// Missing keys read as null, so the lazy getters try preferences again on each call.
		return sharedPreferences.getString(key, null);
	}

	/**
	 * Adds the ticket only in content-viewer mode and only when a ticket exists; otherwise the
	 * list is left untouched.
	 */
	private void addTicketParameter(List<NameValuePair> parameters) {
		if (_settingsService.isAdobeContentViewer()) {
			if (isAuthenticated()) {
				parameters.add(new BasicNameValuePair("ticket", getTicket()));
			}
		}
	}

	/**
	 * Returns true when not in content-viewer mode, when not signed in, or when no renewal is due.
	 * It returns false only when a due renewal produced no ticket or its reply could not be
	 * parsed.
	 */
	protected boolean renewTicketIfNecessary() {
		boolean retval = true;
		if (_settingsService.isAdobeContentViewer()) {
			if (isAuthenticated()) {
				// Renew once the ticket is older than five minutes.
				if ((_timeUtils.currentTimeMillis() - _ticketTimestamp) > 300000L) {
					try {
						// Example: with a ticket set at 1,000,000 ms, a check at 1,300,001 ms is
						// 300,001 ms later and triggers renewal, while a check at 1,300,000 ms
						// does not.
						retval = renewTicket();
					} catch (EntitlementException e) {
						// Connection, network or HTTP problems keep the current ticket in use.
						DpsLog.i(DpsLogCategory.DISTRIBUTION, "failed to renew ticket, %s", e.getMessage());
					} catch (DistributionParserException e) {
						// A reply that cannot be parsed is treated as an expired ticket, which
						// sends getFolios and getFolio on to authenticate().
						DpsLog.i(DpsLogCategory.DISTRIBUTION, "failed to renew ticket, ticket is expired");
						retval = false;
					}
				}
			}
		}
		return retval;
	}
}
