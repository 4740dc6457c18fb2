/*
 * Tests EntitlementXmlParser on in-memory XML. One test reads a full entitlements response, one
 * checks that a malformed ticket response is rejected, and one checks how error attributes map to
 * ViewerExceptionCode values and the temporary flag.
 */
package com.ey.performance.android.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.ey.performance.android.ViewerExceptionCode;
import com.ey.performance.android.entitlement.exceptions.EntitlementException;
import com.ey.performance.android.entitlement.exceptions.ReceiptRegistrationException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntitlementXmlParserTest {

    private final EntitlementXmlParser _parser = new EntitlementXmlParser();

    /**
     * getBytes uses the platform charset, which is harmless here because every test string is
     * plain ASCII.
     */
    private static InputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    public void readsEntitlementsResponse() throws Exception {
        // One result element carries the ticket, the login flag, the integrators and the
        // entitlements, with one of each, so each list is read at index 0.
        EntitlementsResponse response = _parser.parseEntitlementsResponse(xml("<result><ticket>T1</ticket>"
                + "<isLoggedIn>true</isLoggedIn><integrators><integrator authToken=\"tok\"/></integrators><entitlements>"
                + "<entitlement productId=\"p1\" type=\"subscription\" subscriberId=\"s\" subscriberType=\"print\"/>"
                + "</entitlements></result>"));
        assertEquals("T1", response.ticketResponse.ticket);
        assertTrue(response.ticketResponse.isLoggedIn);
        assertEquals("tok", response.integrators.get(0).authToken);
        Entitlement entitlement = response.entitlements.get(0);
        assertEquals("p1", entitlement.productId);
        assertEquals("subscription", entitlement.type);
        assertEquals("print", entitlement.subscriberType);
    }

    @Test(expected = EntitlementParserException.class)
    public void malformedTicketResponseThrows() throws Exception {
        // The ticket element is never closed before result ends, so the XML is not well formed.
        _parser.parseTicketResponse(xml("<result><ticket>T1</result>"));
    }

    @Test
    public void errorCodesMapToViewerExceptionCodes() throws Exception {
        try {
            // The error comes only from attributes of the result element. With a 401 and
            // INVALID_CREDENTIALS, the test expects a non-temporary error.
            _parser.throwTicketParseError(xml("<result httpResponseCode=\"401\" errorCode=\"INVALID_CREDENTIALS\"/>"));
            fail();
        } catch (EntitlementException e) {
            assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, e.getErrorCode());
            assertTrue(!e.temporary);
        }
        try {
            _parser.throwReceiptRegistrationError(xml("<result errorCode=\"INVALID_PURCHASE\"/>"));
            fail();
        } catch (ReceiptRegistrationException e) {
            assertEquals(ViewerExceptionCode.INVALID_PURCHASE, e.getErrorCode());
        }
        try {
            // The test expects a null stream to become UNKNOWN_ERROR and to be marked temporary,
            // unlike the credentials case above.
            _parser.throwEntitlementsRetrievalError(null);
            fail();
        } catch (EntitlementException e) {
            assertEquals(ViewerExceptionCode.UNKNOWN_ERROR, e.getErrorCode());
            assertTrue(e.temporary);
        }
    }
}
