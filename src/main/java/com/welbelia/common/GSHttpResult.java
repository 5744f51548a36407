package com.welbelia.common;

/**
 * The outcome of a GSHttpRequest: the HTTP status (0 when no answer came) and the answer's body.
 */
public class GSHttpResult {
	public int callbackId;
	public int status;
	/**
	 * Null when the request failed or the answer had no body stream.
	 */
	public String body;
}
