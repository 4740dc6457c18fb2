/*
 * Exception for failures while retrieving entitlements; each constructor forwards to
 * EntitlementException, so its user-facing message comes from the parent's code-based mapping,
 * which yields text only for INVALID_CREDENTIALS.
 */
package com.ey.performance.android.entitlement.exceptions;

import com.ey.performance.android.ViewerExceptionCode;

public class EntitlementsRetrievalException extends EntitlementException {
	private static final long serialVersionUID = 1L;

	public EntitlementsRetrievalException( ViewerExceptionCode code, String devMessage, Throwable cause ) {
        super( code, devMessage, cause );
    }

    public EntitlementsRetrievalException( ViewerExceptionCode code, String devMessage ) {
        super( code, devMessage );
    }
    
    public EntitlementsRetrievalException( ViewerExceptionCode code, String devMessage, boolean userFacing ) {
        super( code, devMessage, userFacing );
    }
}
