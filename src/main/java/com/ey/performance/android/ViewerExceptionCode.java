package com.ey.performance.android;

/**
 * Error codes for viewer exceptions.
 */
public enum ViewerExceptionCode {
	// Connectivity/Environment-related errors
	NETWORK_UNAVAILABLE(1000),

	// Server-side errors
	UNKNOWN_ERROR(1200),
	/**
	 * Codes step by 10 inside each category's hundreds block. A new code should take the next free
	 * step in its block.
	 */
	INVALID_TICKET(1210),
	INVALID_ARGUMENTS(1400),
	NOT_FOUND(1410),
	SERVICE_UNAVAILABLE(1420),
	UNAUTHORIZED(1430),
	INVALID_PURCHASE(1440),
	INVALID_BROKER(1450),
	STORE_DOWN(1460),
	PUBLICATION_CONFIGURATION(1470),
	VERIFICATION_FAILED(1480),
	INVALID_CREDENTIALS(1490),

	BAD_RESPONSE(1600),

	UNEXPECTED_CONTENT_TYPE(1610),
	
	INTERNAL_SERVER_ERROR(1800),
	
	PARSE_ERROR(1810),

	// Operation Framework errors (20XX)
	DOUBLE_COMPLETION(2000),
	INVALID_OPERATION_STATE(2010),

	// Download Path errors (22XX)
	APP_VERSION_NOT_SUPPORTED(2200),
	DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),
	DOWNLOAD_VERIFICATION_FAILED(2220),
	ENTITLEMENT_VERIFICATION_FAILED(2230),
	NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),
	SD_FILESYSTEM_ERROR(2250),
	EXTERNAL_STORAGE_ERROR(2260),
	FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),
	DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),
	
	// Folio Server Service errors (24XX)
	NO_FREE_DISK_SPACE(2400),
	FULFILLMENT_ERROR(2410),
	ENTITLEMENT_ERROR(2420), 

	
	// Filesystem/Storage errors (26XX)
	INTERNAL_FILESYSTEM_EXCEPTION(2600),
	EXTRACTION_EXCEPTION(2610),
	INVALID_MD5(2620),

	// Purchasing errors (28XX)
	PURCHASING_EXCEPTION(2800),
	/**
	 * This semicolon ends the constant list. New constants go above it, each with a trailing
	 * comma.
	 */
	;

	/**
	 * The numeric code for this error code.
	 */
	private final int _code;
	

	/**
	 * Private constructor, we do not want any errors to be constructed externally.
	 * @param code - the numeric error code.
	 */
	private ViewerExceptionCode(int code)
	{
		// Nothing enforces unique numbers, so two constants could share a code. Keep each one
		// distinct.
		_code = code;
	}
	
	/**
	 * Gets the numeric code for this error code event.
	 * @return the error code.
	 */
	public int getCode()
	{
		// This returns the number; toString still returns the constant name, which is what
		// ViewerException messages show.
		return _code; 
	}
}
