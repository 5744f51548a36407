package com.welbelia.common;

/**
 * An HTTP request that the engine asks for; the result goes back under callbackId.
 */
public class GSHttpParams {
	public String url;
	/**
	 * Null or empty leaves the connection's default; any case is accepted.
	 */
	public String method;
	public String body;
	public int callbackId;
}
