/*
 * Builds the XML credentials body that is sent to the direct entitlement server and reads the
 * server's sign-in reply. It uses BaseXmlParser's createParser, readXmlTextNoFail and skipTag.
 * createCredentialsPayload escapes each value and wraps it in a fixed credentials element.
 * parseSignInResponse pulls events, copies the result attributes and the authToken text into a
 * DirectEntitlementResponse, and wraps I/O, XML and number errors in
 * DirectEntitlementParserException.
 */
package com.ey.performance.android.entitlement;

import com.ey.performance.android.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * xml parser for direct entitlement server
 */
@Singleton
public class DirectEntitlementParser extends BaseXmlParser {
    @Inject
    DirectEntitlementParser() {
    }

    /**
     * returns the credentials xml payload that should be passed to the direct
     * entitlement server.
     * 
     * @param email
     * @param password
     * @return xml payload to send as HTTP post to direct entitlement server
     * @throws DirectEntitlementParserException
     */
    public String createCredentialsPayload(final String email,
                                           final String password)
                                               throws DirectEntitlementParserException {
        // The content escaper rewrites characters such as & and <, so an email "a&b" is sent as
        // "a&amp;b" and cannot break the markup. A null value becomes an empty element.
        Escaper xmlEscaper = XmlEscapers.xmlContentEscaper();
        // A null Locale means no localization is applied; with only %s arguments the output text
        // is unaffected.
        return String.format((Locale) null,
                "<credentials>" + "<emailAddress>%s</emailAddress>"
                        + "<password>%s</password>" + "</credentials>",
                xmlEscaper.escape((email == null) ? "" : email),
                xmlEscaper.escape((password == null) ? "" : password));
    }

    /**
     * reads the sign in response from the direct entitlement server's
     * response.
     * 
     * @param stream
     *            xml stream to read
     * @return populated direct entitlement response
     * @throws DirectEntitlementParserException
     */
    public DirectEntitlementResponse parseSignInResponse(InputStream stream)
            throws DirectEntitlementParserException {
        DirectEntitlementResponse signInResponse = new DirectEntitlementResponse();
        // A null stream skips parsing and returns the defaults: httpResponseCode -1, with a null
        // token and a null errorCode.
        if (stream != null) {
            try {
                XmlPullParser xmlParser = createParser(stream);
                // Stops at the first END_TAG event that next() returns; text and other non-start
                // events are passed over by the check below.
                while (xmlParser.next() != XmlPullParser.END_TAG) {
                    if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = xmlParser.getName();
                    if (name.equals("result")) {
                        // If the attribute is missing, parseInt receives null and throws
                        // NumberFormatException, which is wrapped below.
                        signInResponse.httpResponseCode = Integer
                                .parseInt(xmlParser.getAttributeValue(null,
                                        "httpResponseCode"));
                        signInResponse.errorCode = xmlParser
                                .getAttributeValue(null, "errorCode");
                    } else if (name.equals("authToken")) {
                        signInResponse.token = readXmlTextNoFail(xmlParser);
                    } else {
                        // Unknown elements are skipped whole, so their children are not read as
                        // top-level tags.
                        skipTag(xmlParser);
                    }
                }
            } catch (IOException e) {
                throw new DirectEntitlementParserException(e);
            } catch (XmlPullParserException e) {
                throw new DirectEntitlementParserException(e);
            } catch (NumberFormatException e) {
                throw new DirectEntitlementParserException(e);
            } finally {
                // The stream is closed whether parsing succeeded or threw, and errors from close
                // are ignored so they do not replace the result or the exception already thrown.
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return signInResponse;
    }
}
