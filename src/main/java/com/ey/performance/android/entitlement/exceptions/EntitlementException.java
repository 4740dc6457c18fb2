/*
 * Exception type for entitlement failures that passes all constructor arguments unchanged to
 * ViewerException. It maps only the INVALID_CREDENTIALS error code to a localized user-facing
 * message, and subclasses can fall back to that mapping.
 */
package com.ey.performance.android.entitlement.exceptions;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.ViewerException;
import com.ey.performance.android.ViewerExceptionCode;

/**
 * Base class for entitlement-related exceptions.
 * See {@link ViewerException} for more details.
 */
public class EntitlementException extends ViewerException {
	
	private static final long serialVersionUID = 1L;

	public EntitlementException( ViewerExceptionCode code, String devMessage, Throwable cause ) {
        super( code, devMessage, cause );
    }
	
	public EntitlementException( ViewerExceptionCode code, String devMessage, Throwable cause, boolean userFacing ) {
        super( code, devMessage, cause, userFacing );
    }

    public EntitlementException( ViewerExceptionCode code, String devMessage ) {
    	super( code, devMessage );
    }
    
    public EntitlementException( ViewerExceptionCode code, String devMessage, boolean userFacing ) {
    	super( code, devMessage, userFacing );
    }
    
	@Override
	public String getUserFacingErrorMessage() {
		// Stays null for any code other than INVALID_CREDENTIALS, so callers get null when no
		// localized text applies.
		String error = null;
		if ( getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS ) {
			error = MainApplication.getResourceString( R.string.error_invalid_credentials );
		}
		return error;
	}

}
