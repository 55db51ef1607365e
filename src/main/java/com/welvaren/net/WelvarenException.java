package com.welvaren.net;

/**
 * Thrown when a request to the log server fails.
 */
public class WelvarenException extends Exception {

	/**
	 * NetUtil.openUrl passes the IOException it caught as the cause.
	 */
	public WelvarenException(Throwable cause) {
		super(cause);
	}

}
