/*
 * Metadata retrieval failure with an empty message. Whatever its code, getUserFacingErrorMessage
 * returns the generic publication download error.
 */
package com.ey.performance.android.library.operation.exceptions;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.ViewerException;
import com.ey.performance.android.ViewerExceptionCode;

@SuppressWarnings("nls")
public class MetadataRetrievalFailedException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public MetadataRetrievalFailedException(ViewerExceptionCode code)
	{
		// The message is left empty, so the only detail carried is the error code.
		super(code, "");
	}

	public MetadataRetrievalFailedException()
	{
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}
	
	@Override
	public String getUserFacingErrorMessage()
	{
		return MainApplication.getResourceString(R.string.error_downloading_publication);
	}
}
