/*
 * Checked exception whose only constructor wraps an underlying cause as its cause.
 */
package com.ey.performance.android.configuration.exceptions;

public class ConfigParserException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public ConfigParserException(Throwable ex){
		super(ex);
	}
}
