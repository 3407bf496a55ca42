package com.lf.lfbase.service;

/**
 * Exception class for application-specific errors.
 */
public class LFException extends Exception {
	/**
	 * Carries only a message, which callers read back through getMessage.
	 */
	public LFException(String message) {
		super(message);
	}
}
