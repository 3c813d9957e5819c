package com.torlelin.client;

import java.util.Map;

/**
 * Grid client: locks devices for execution and hands them back, with no session of its own.
 */
public class GridClient extends JavaClientBase {

	private JavaClientInternals internals;
	private boolean secured;

	/**
	 * @param host
	 *            Grid host address
	 * @param port
	 *            Grid port number
	 * @param secured
	 *            true connects over https
	 */
	public GridClient(String host, int port, boolean secured) {
		this.secured = secured;
		// With no session id of its own, every grid call sends "" first.
		internals = new JavaClientInternals(host, port, false, secured, this);
	}

	/**
	 * Locks a device and returns a client bound to its execution session; throws an
	 * OPERATION_FAILURE when the grid has no device to give.
	 */
	public Client lockDeviceForExecution(String testName, String deviceQuery) {
		Map<String, ?> res = internals.executeInternally("lockDeviceForExecution", testName, deviceQuery);
		// Unlike Client.execute, a missing status also throws here.
		if (!Boolean.TRUE.equals(res.get("status"))) {
			throw new InternalException(null, (String) res.get("text"), InternalException.OPERATION_FAILURE);
		}
		// The execution client uses the host, port and path prefix the grid answers with, and this
		// grid's secured setting; an answer without a port fails on unboxing.
		return new ExecutionClient(this, (String) res.get("host"), (Integer) res.get("port"), secured,
				(String) res.get("sessionId"), (String) res.get("urlPathPrefix"));
	}

	/**
	 * The grid's "" goes first, then the execution session id.
	 */
	void releaseDeviceFromExecution(ExecutionClient client) {
		internals.executeInternally("releaseDevice", client.getSessionId());
	}

	@Override
	protected String getVersion() {
		return "8.4";
	}
}
