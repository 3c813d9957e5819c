package com.torlelin.client;

import java.util.Map;

/**
 * Eridump client
 *
 */
public class EridumpClient extends JavaClientBase {

	/**
	 * Eridump client whose calls go through JavaClientInternals.
	 */
	private JavaClientInternals internals;

	/**
	 * Initialises Eridump client,
	 * 
	 * @param host
	 *            Host address
	 * @param port
	 *            Port number
	 */
	public EridumpClient(String host, int port) {
		internals = new JavaClientInternals(host, port, false, false, this);
	}

	/**
	 * Displays a dump and releases the client afterwards
	 * 
	 * @param mainPageUrl
	 *            URL of Main Page
	 * @param pathToImg
	 *            Path to Image
	 * @return Success
	 */
	public boolean display(String mainPageUrl, String pathToImg) {
		Map<String, ?> res = internals.executeInternally("displayDump", mainPageUrl, pathToImg);
		// A missing status key counts as failure; the client is released whether the dump reported
		// success or not.
		boolean status = res.containsKey("status") && (Boolean) res.get("status");
		internals.executeInternally("releaseClient");
		return status;
	}

	@Override
	protected String getVersion() {
		return "8.4";
	}
}
