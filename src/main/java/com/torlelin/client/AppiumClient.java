/*
 * Client subclass that passes its connection settings up unchanged and reports its client type as
 * JavaAppium.
 */
package com.torlelin.client;

public class AppiumClient extends Client {
	public AppiumClient(String host, int port, boolean useSessionID) {
		super(host, port, useSessionID);
	}

	@Override
	protected String getClientType() {
		return "JavaAppium";
	}
}
