package com.ey.performance.android;

/**
 * Base exception for the viewer.
 */
public abstract class ViewerException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private final ViewerExceptionCode _errorCode;

	/**
	 * Defaults to false; only the constructors taking temp set it. It is public and can be changed
	 * after construction.
	 */
	public boolean temporary = false;

	public ViewerException(ViewerExceptionCode errorCode, String msg) {
		// The enum's name goes into the message, not its number. For example, NETWORK_UNAVAILABLE
		// gives "msg (Code NETWORK_UNAVAILABLE)".
		super(msg + " (Code " + errorCode + ")");
		_errorCode = errorCode;
	}

	public ViewerException(ViewerExceptionCode errorCode, String msg, Throwable tr) {
		super(msg + " (Code " + errorCode + ")", tr);
		_errorCode = errorCode;
	}

	public ViewerException(ViewerExceptionCode errorCode, String msg, Throwable tr, boolean temp) {
		super(msg + " (Code " + errorCode + ")", tr);
		_errorCode = errorCode;
		temporary = temp;
	}

	public ViewerException(ViewerExceptionCode errorCode, String msg, boolean temp) {
		super(msg + " (Code " + errorCode + ")");
		_errorCode = errorCode;
		temporary = temp;
	}

	public ViewerExceptionCode getErrorCode() {
		return _errorCode;
	}
	
	/**
	 * Returns an error message from the exception that can be shown to the user,
	 * or null if there is none.
	 */
	public String getUserFacingErrorMessage() {
		// The base class never has a user-facing message; subclasses override this.
		return null;
	}
}
