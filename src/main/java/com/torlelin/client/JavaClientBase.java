package com.torlelin.client;

/**
 * Base of every client: the type and version it names itself with to the server.
 */
public abstract class JavaClientBase {

	protected abstract String getVersion();

	/**
	 * Subclasses may override; the user agent is type/version, such as "Java/8.4".
	 */
	protected String getClientType() {
		return "Java";
	}
}
