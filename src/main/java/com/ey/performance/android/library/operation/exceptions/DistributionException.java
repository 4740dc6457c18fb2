/*
 * Distribution failure that keeps the requested URL and a response code, which callers can read
 * through getResponseCode. The text shown to the user depends only on the error code.
 */
package com.ey.performance.android.library.operation.exceptions;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.ViewerException;
import com.ey.performance.android.ViewerExceptionCode;

import java.net.URL;

@SuppressWarnings("nls")
public class DistributionException extends ViewerException
{
	private static final long serialVersionUID = 1L;
	private final URL _url;
	private final int _responseCode;

	public DistributionException(final ViewerExceptionCode errorCode, final String message, final Throwable cause,
			final URL url, int responseCode)
	{
		// Nothing separates the message from the suffix, so message "fetch failed" with code 404
		// reads "fetch failedURL: …, ResponseCode: 404". A null URL prints as Unknown.
		super(errorCode, message + "URL: " + (url != null ? url.toString() : "Unknown") + ", ResponseCode: "
				+ responseCode, cause);
		_url = url;
		_responseCode = responseCode;
	}

	public int getResponseCode()
	{
		return _responseCode;
	}
	
	@Override
	public String getUserFacingErrorMessage()
	{
		String message;
		switch (this.getErrorCode())
		{
			// INVALID_TICKET gets its own text; every other code falls back to the general
			// distribution error string.
			case INVALID_TICKET:
				message = MainApplication.getResourceString(R.string.error_invalid_ticket);
				break;
			default:
				message = MainApplication.getResourceString(R.string.error_distribution);
				break;
		}

		return message;
	}
}
