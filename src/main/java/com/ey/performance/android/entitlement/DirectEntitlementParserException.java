/*
 * Checked exception that carries the I/O, XML or number-format cause of a failed reply parse.
 */
package com.ey.performance.android.entitlement;

public class DirectEntitlementParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public DirectEntitlementParserException(final Throwable cause) {
        super(cause);
    }

}
