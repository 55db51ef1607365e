package com.welvaren.net;

/**
 * Where the log requests go; the game (or a test) points logBaseUrl at its own log server.
 */
public class ApiConfig {

	/** Base of every log endpoint; "activity_open.php" and the others are appended to it. */
	public static String logBaseUrl = "http://localhost:8080/";

}
