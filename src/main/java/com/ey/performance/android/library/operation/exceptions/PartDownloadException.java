/*
 * Failure of a single part download, with a code, a message and an optional cause.
 * SectionDownloadException reads that code when it classifies a section failure made of several
 * such errors.
 */
package com.ey.performance.android.library.operation.exceptions;

import com.ey.performance.android.ViewerException;
import com.ey.performance.android.ViewerExceptionCode;

@SuppressWarnings("nls")
public class PartDownloadException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public PartDownloadException(ViewerExceptionCode errorCode, String message)
	{
		super(errorCode, message);
	}

	public PartDownloadException(ViewerExceptionCode errorCode, String message, Throwable cause)
	{
		super(errorCode, message, cause);
	}

}
