/*
 * Gathers the errors from a section download into one exception. The constructor reduces the list
 * to one dominant error code and keeps a throwable as cause only when there is exactly one. It
 * stores the full list so printStackTrace can print each entry as Suppressed when there are
 * several. The user-facing text is chosen from the dominant code, with the generic download error
 * as fallback.
 */
package com.ey.performance.android.library.operation.exceptions;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.ViewerException;
import com.ey.performance.android.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SectionDownloadException extends ViewerException
{
	private static final long serialVersionUID = 1L;
	private final List<Throwable>	_throwables;

	public SectionDownloadException(String message, List<Throwable> throwables)
	{
		// throwables must not be null here because size() is called on it, even though
		// getDominantCauseError accepts null. With several errors none becomes the cause; they
		// appear only in the printed traces.
		super(getDominantCauseError(throwables), message, (throwables.size() == 1) ? throwables.iterator().next() : null);
		_throwables = throwables;
	}

	@Override
	public void printStackTrace(PrintStream ps)
	{
		super.printStackTrace(ps);

		// A single error is already printed as the cause by super, so the list is printed again
		// only when it holds more than one.
		if (_throwables.size() > 1)
		{
			for (Throwable t : _throwables)
			{
				ps.append("\tSuppressed: ");
				t.printStackTrace(ps);
			}
		}
	}

	@Override
	public void printStackTrace(PrintWriter pw)
	{
		super.printStackTrace(pw);

		if (_throwables.size() > 1)
		{
			for (Throwable t : _throwables)
			{
				pw.append("\tSuppressed: ");
				t.printStackTrace(pw);
			}
		}
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		switch (this.getErrorCode())
		{
			case NETWORK_UNAVAILABLE:
				return MainApplication.getResourceString(R.string.error_network_unavailable);
			case INVALID_MD5:
				return MainApplication.getResourceString(R.string.error_invalid_md5);
			case SD_FILESYSTEM_ERROR:
				return MainApplication.getResourceString(R.string.error_external_storage);
			case NO_FREE_DISK_SPACE:
				return MainApplication.getResourceString(R.string.not_enough_space_on_device);
			case FULFILLMENT_ERROR:
				return MainApplication.getResourceString(R.string.error_downloading_publication);
			case ENTITLEMENT_ERROR:
				return MainApplication.getResourceString(R.string.error_entitlement);
		}

		return MainApplication.getResourceString(R.string.error_downloading_publication);
	}

	/**
	 * Maps one throwable to a coarse code. Any DistributionException counts as FULFILLMENT_ERROR.
	 * A PartDownloadException keeps NETWORK_UNAVAILABLE and INVALID_MD5, folds the SD filesystem,
	 * internal filesystem and extraction codes into SD_FILESYSTEM_ERROR, and turns other codes
	 * into UNKNOWN_ERROR. Anything else is UNKNOWN_ERROR.
	 */
	private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable throwable)
	{
		ViewerExceptionCode errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
		
		if (throwable instanceof DistributionException)
		{
			errorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
		}
		else if (throwable instanceof PartDownloadException)
		{
			PartDownloadException pde = (PartDownloadException) throwable;
			switch (pde.getErrorCode())
			{
				case NETWORK_UNAVAILABLE:
					errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
					break;
				case SD_FILESYSTEM_ERROR:
				case INTERNAL_FILESYSTEM_EXCEPTION:
				case EXTRACTION_EXCEPTION:
					errorCode = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
					break;
				case INVALID_MD5:
					errorCode = ViewerExceptionCode.INVALID_MD5;
					break;
				default:
					break;
			}
		}
		else
		{
			errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
		}

		return errorCode;
	}

	/**
	 * A null or empty list gives UNKNOWN_ERROR, and a single error gives its own mapped code.
	 */
	public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables)
	{
		if (throwables == null || throwables.size() == 0)
		{
			return ViewerExceptionCode.UNKNOWN_ERROR;
		}
		else if (throwables.size() == 1)
		{
			return getErrorCodeFromThrowable(throwables.get(0));
		}
		else
		{
			Collection<ViewerExceptionCode> codeList = new ArrayList<ViewerExceptionCode>();

			for (Throwable throwable : throwables)
			{
				// A filesystem error wins at once, before any counting, so one SD failure among
				// ten network failures still reports SD_FILESYSTEM_ERROR.
				if (getErrorCodeFromThrowable(throwable) == ViewerExceptionCode.SD_FILESYSTEM_ERROR)
				{
					return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
				}
				else
				{
					codeList.add(getErrorCodeFromThrowable(throwable));
				}
			}

			int networkErrorCount = 0;
			int commercialCount = 0;
			int unknownErrorCount = 0;

			for (ViewerExceptionCode code : codeList)
			{
				switch (code)
				{
					case NETWORK_UNAVAILABLE:
						networkErrorCount++;
						break;
					case FULFILLMENT_ERROR:
						commercialCount++;
						break;
					case UNKNOWN_ERROR:
						unknownErrorCount++;
						break;
					// INVALID_MD5 lands here and counts as unknown, so among several errors it can
					// never be the dominant code.
					default:
						unknownErrorCount++;
						break;
				}
			}

			final int throwablesSize = throwables.size();
			// floor(n/2) makes the checks below strict majorities: for 5 errors the threshold is
			// 2, so 3 matching errors are needed. ceil(n/3) for 5 is 2.
			int lessThanHalfThrowables = (int) Math.floor((throwablesSize / 2.0));
			int moreThanThirdThrowables = (int) Math.ceil((throwablesSize / 3.0));

			// The counts add up to the list size, so at most one strict majority exists; they are
			// tested in the order network, unknown, fulfillment. Otherwise network wins when
			// network and fulfillment each reach a third. Example: 6 errors with 2 network, 2
			// fulfillment and 2 unknown give thresholds 3 and 2, no majority, and
			// NETWORK_UNAVAILABLE.
			if (networkErrorCount > lessThanHalfThrowables)
			{
				return ViewerExceptionCode.NETWORK_UNAVAILABLE;
			}
			else if (unknownErrorCount > lessThanHalfThrowables)
			{
				return ViewerExceptionCode.UNKNOWN_ERROR;
			}
			else if (commercialCount > lessThanHalfThrowables)
			{
				return ViewerExceptionCode.FULFILLMENT_ERROR;
			}
			else if (networkErrorCount >= moreThanThirdThrowables && commercialCount >= moreThanThirdThrowables)
			{
				return ViewerExceptionCode.NETWORK_UNAVAILABLE;
			}
			else
			{
				// Any other mix ends as UNKNOWN_ERROR. Example: 7 errors with 3 network, 3 unknown
				// and 1 fulfillment have no count above 3, and fulfillment is below the third of
				// 3.
				return ViewerExceptionCode.UNKNOWN_ERROR;
			}
		}
	}
}
