/*
 * Manifest-specific subtype of the metadata retrieval failure. It keeps the parent's empty message
 * and download error text, and defaults to UNKNOWN_ERROR.
 */
package com.ey.performance.android.library.operation.exceptions;

import com.ey.performance.android.ViewerExceptionCode;

public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException
{
	private static final long serialVersionUID = 1L;

	public ManifestRetrievalFailedException(ViewerExceptionCode code)
	{
		super(code);
	}

	public ManifestRetrievalFailedException()
	{
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}
}
