/*
 * Fixed-code exception for a missing network. It always carries NETWORK_UNAVAILABLE with an empty
 * message and shows the network-unavailable string to the user.
 */
package com.ey.performance.android.library.operation.exceptions;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.ViewerException;
import com.ey.performance.android.ViewerExceptionCode;

@SuppressWarnings("nls")
public class NetworkUnavailableException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException()
	{
		super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		return MainApplication.getResourceString(R.string.error_network_unavailable);
	}
}
