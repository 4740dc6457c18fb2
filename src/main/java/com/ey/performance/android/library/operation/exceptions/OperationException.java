/*
 * Generic ViewerException for operation failures. It passes the code and message straight to the
 * parent and adds no user-facing message of its own.
 */
package com.ey.performance.android.library.operation.exceptions;

import com.ey.performance.android.ViewerException;
import com.ey.performance.android.ViewerExceptionCode;

/**
 * An exception raised by an {@link Operation}.
 * 
 */
public class OperationException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public OperationException(ViewerExceptionCode errorCode, String message)
	{
		super(errorCode, message);

	}
}
