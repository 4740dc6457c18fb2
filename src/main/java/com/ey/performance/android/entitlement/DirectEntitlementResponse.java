package com.ey.performance.android.entitlement;

/**
 * represents the sign in response to a call to the direct entitlement server.
 */
public class DirectEntitlementResponse {
    /**
     * contains the value of the httpResponseCode attribute on the result
     * element in the sign in response xml
     */
    public int httpResponseCode;

    /**
     * the token from the authToken element
     */
    public String token;

    /**
     * the error code from the errorCode attribute on the result element
     */
    public String errorCode;

    public DirectEntitlementResponse() {
        // -1 means no response code was received or parsed. A result element or a failed HTTP
        // status overwrites it.
        this.httpResponseCode = -1;
        this.token = null;
        this.errorCode = null;
    }
}
