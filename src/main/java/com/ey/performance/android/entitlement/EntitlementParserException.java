/*
 * Checked exception that wraps the underlying cause of an entitlement parsing failure.
 */
package com.ey.performance.android.entitlement;

public class EntitlementParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public EntitlementParserException(final Throwable cause) {
        super(cause);
    }

}
