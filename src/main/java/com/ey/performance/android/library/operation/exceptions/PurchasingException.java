package com.ey.performance.android.library.operation.exceptions;

import com.ey.performance.android.ViewerException;
import com.ey.performance.android.ViewerExceptionCode;

/**
 *  Exception for delivering purchasing errors.
 *
 *	A non-zero alert message id is the string resource of the message to show to the user.
 */

@SuppressWarnings("nls")
public class PurchasingException extends ViewerException
{
	/**
	 * Zero means no alert message.
	 */
	private final int _alertMessageId;
	private static final long serialVersionUID = 1L;
	
	public PurchasingException(final String errorString)
	{
		this(errorString, 0);
	}

	/**
	 * Constructor.
	 *
	 * @param errorString error string
	 * @param alertMessageId string resource of the alert message, or 0 for none
	 */
	public PurchasingException(final String errorString, final int alertMessageId)
	{
		// The code is always PURCHASING_EXCEPTION, and a null message is replaced.
		super(ViewerExceptionCode.PURCHASING_EXCEPTION, errorString != null ? errorString : "Unknown purchasing exception");
		_alertMessageId = alertMessageId;
	}

	public int getAlertMessageId()
	{
		return _alertMessageId;
	}
}
