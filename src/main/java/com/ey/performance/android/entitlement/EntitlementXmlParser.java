/*
 * Turns entitlement server answers into ticket, integrator and entitlement values, and turns error
 * answers into typed exceptions. parseEntitlementsResponse walks the tree through readChildren,
 * flattening the integrators and entitlements containers into one EntitlementsResponse, and
 * parseTicketResponse reuses it but keeps only the ticket part. The three throw methods read just
 * the root's errorCode through readErrorCode, map it to a ViewerExceptionCode and set the retry
 * flag from isTemporary. Each path that parses a stream closes it afterwards.
 */
package com.ey.performance.android.entitlement;

import com.ey.performance.android.ViewerExceptionCode;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.entitlement.exceptions.EntitlementException;
import com.ey.performance.android.entitlement.exceptions.EntitlementsRetrievalException;
import com.ey.performance.android.entitlement.exceptions.ReceiptRegistrationException;
import com.ey.performance.android.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * xml parser for the entitlement server (format in README, "Server XML format"). Answers have the root
 * <result>; error answers carry an errorCode attribute on it.
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {

    /**
     * Package-private constructor for injection; the class has no fields, so the one singleton
     * instance can serve every call.
     */
    @Inject
    EntitlementXmlParser() {
    }

    /** Never null; a document without ticket gives a null ticket and isLoggedIn false. */
    public TicketResponse parseTicketResponse(InputStream stream) throws EntitlementParserException {
        // Any integrator and entitlement elements in the answer are still parsed, then dropped.
        return parseEntitlementsResponse(stream).ticketResponse;
    }

    public EntitlementsResponse parseEntitlementsResponse(InputStream stream) throws EntitlementParserException {
        EntitlementsResponse response = new EntitlementsResponse();
        try {
            XmlPullParser parser = createParser(stream);
            // No status check is made: the root's attributes are ignored and its children read
            // directly, so an error answer parses into an empty response.
            parser.nextTag();
            readChildren(parser, response);
        } catch (IOException | XmlPullParserException e) {
            throw new EntitlementParserException(e);
        } finally {
            close(stream);
        }
        return response;
    }

    public void throwReceiptRegistrationError(InputStream stream) throws ReceiptRegistrationException {
        ViewerExceptionCode code = readErrorCode(stream);
        // Always throws; an unreadable or unrecognised body yields UNKNOWN_ERROR, which
        // isTemporary marks as retryable.
        throw new ReceiptRegistrationException(code, "the entitlement server rejected the receipt", isTemporary(code));
    }

    public void throwEntitlementsRetrievalError(InputStream stream) throws EntitlementsRetrievalException {
        ViewerExceptionCode code = readErrorCode(stream);
        throw new EntitlementsRetrievalException(code, "the entitlement server refused the entitlements", isTemporary(code));
    }

    public void throwTicketParseError(InputStream stream) throws EntitlementException {
        ViewerExceptionCode code = readErrorCode(stream);
        throw new EntitlementException(code, "the entitlement server refused the ticket request", isTemporary(code));
    }

    private void readChildren(XmlPullParser parser, EntitlementsResponse response)
            throws XmlPullParserException, IOException {
        // Same container-flattening walk as in the distribution parser; each case consumes its
        // element before the next nextTag.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            switch (parser.getName()) {
            case "integrators":
            case "entitlements":
                readChildren(parser, response);
                break;
            case "ticket":
                response.ticketResponse.ticket = readXmlText(parser);
                break;
            case "isLoggedIn":
                response.ticketResponse.isLoggedIn = readTextAsBoolean(parser);
                break;
            case "integrator":
                // Only the authToken attribute is kept, and skipTag discards any child elements.
                IntegratorDetails integrator = new IntegratorDetails();
                integrator.authToken = parser.getAttributeValue(null, "authToken");
                response.integrators.add(integrator);
                skipTag(parser);
                break;
            case "entitlement":
                // Missing attributes leave null fields; entitlements are appended in document
                // order, and duplicates are kept.
                Entitlement entitlement = new Entitlement();
                entitlement.productId = parser.getAttributeValue(null, "productId");
                entitlement.type = parser.getAttributeValue(null, "type");
                entitlement.subscriberId = parser.getAttributeValue(null, "subscriberId");
                entitlement.subscriberType = parser.getAttributeValue(null, "subscriberType");
                response.entitlements.add(entitlement);
                skipTag(parser);
                break;
            default:
                skipTag(parser);
            }
        }
    }

    /**
     * The server's errorCode is the name of a 14xx code from INVALID_TICKET to INVALID_CREDENTIALS; a missing,
     * unknown or unreadable one gives UNKNOWN_ERROR.
     */
    private ViewerExceptionCode readErrorCode(InputStream stream) {
        String errorCode = null;
        // A null stream skips parsing and falls through to UNKNOWN_ERROR.
        if (stream != null) {
            try {
                XmlPullParser parser = createParser(stream);
                parser.nextTag();
                errorCode = parser.getAttributeValue(null, "errorCode");
            } catch (IOException | XmlPullParserException e) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "unreadable error response");
            } finally {
                close(stream);
            }
        }
        // The name must match exactly, case included, and the numeric code must lie between
        // INVALID_TICKET and INVALID_CREDENTIALS, so a known code name whose number lies outside
        // that range still yields UNKNOWN_ERROR.
        for (ViewerExceptionCode code : ViewerExceptionCode.values()) {
            if (code.name().equals(errorCode) && code.getCode() >= ViewerExceptionCode.INVALID_TICKET.getCode()
                    && code.getCode() <= ViewerExceptionCode.INVALID_CREDENTIALS.getCode()) {
                return code;
            }
        }
        return ViewerExceptionCode.UNKNOWN_ERROR;
    }

    /** Failures a later retry may get past. */
    private static boolean isTemporary(ViewerExceptionCode code) {
        // Counting an unidentified failure as temporary means a garbled or missing error body
        // allows a retry rather than a permanent failure.
        return code == ViewerExceptionCode.UNKNOWN_ERROR || code == ViewerExceptionCode.SERVICE_UNAVAILABLE
                || code == ViewerExceptionCode.STORE_DOWN;
    }

    private static void close(InputStream stream) {
        try {
            // Catches every Exception, including a NullPointerException when the stream is null,
            // so closing never replaces the outcome of parsing.
            stream.close();
        } catch (Exception e) {
        }
    }
}
