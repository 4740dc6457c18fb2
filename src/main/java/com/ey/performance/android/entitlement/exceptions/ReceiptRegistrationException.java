/*
 * Exception for receipt-registration failures that picks user-facing text by error code: two codes
 * get their own localized strings and every other code defers to EntitlementException's mapping.
 */
package com.ey.performance.android.entitlement.exceptions;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.ViewerExceptionCode;

public class ReceiptRegistrationException extends EntitlementException {
	private static final long serialVersionUID = 1L;

	public ReceiptRegistrationException( ViewerExceptionCode code, String devMessage ) {
        super( code, devMessage );
    }
    
	public ReceiptRegistrationException( ViewerExceptionCode code, String devMessage, boolean userFacing ) {
		super( code, devMessage, userFacing );
	}
	
    @Override
    public String getUserFacingErrorMessage() {
    	String error = null;
    	switch( getErrorCode() ) {
    	case INVALID_PURCHASE:
    		error = MainApplication.getResourceString( R.string.invalid_purchase_error );
    		break;
    	case PUBLICATION_CONFIGURATION:
    		error = MainApplication.getResourceString( R.string.purchasing_configuration_exception_error );
    		break;
    	// Falling back to the parent keeps the INVALID_CREDENTIALS message available here; any
    	// other unmatched code ends up as null.
    	default:
    		error = super.getUserFacingErrorMessage();
    	}
    	
        return error;
    }
}
