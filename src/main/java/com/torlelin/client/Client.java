/*
 * Sends each public command by name through JavaClientInternals and keeps the result map of the
 * latest call. Before sending, any String argument registered through setRemoteFileMapping is
 * replaced by its remote path. A result whose status is Boolean.FALSE becomes an InternalException
 * with OPERATION_FAILURE. The wrappers then read "text" or "status" from the map.
 */
package com.torlelin.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Client that sends each command to the server under its own name; a command the server answers
 * with status false throws an OPERATION_FAILURE.
 */
public class Client extends JavaClientBase {

	private JavaClientInternals internals;
	/**
	 * Set before the status check, so after a failed command it still holds that failure's map.
	 */
	private Map<String, Object> lastCommandResultMap;

	/**
	 * Paths on the remote machine of the local paths that were uploaded, by local path.
	 */
	private Map<String, String> remoteFileMapping = new HashMap<String, String>();

	/**
	 * @param host
	 *            Host address
	 * @param port
	 *            Port number
	 * @param useSessionID
	 *            true gives the client a session of its own
	 */
	public Client(String host, int port, boolean useSessionID) {
		// secured is fixed to false, so this constructor always builds an http URL.
		internals = new JavaClientInternals(host, port, useSessionID, false, this);
	}

	/**
	 * Package-private: it takes a session id and URL path prefix as given and generates no id of
	 * its own.
	 */
	Client(String host, int port, boolean secured, String sessionId, String urlPathPrefix) {
		internals = new JavaClientInternals(host, port, secured, sessionId, urlPathPrefix, this);
	}

	/**
	 * Example: after setRemoteFileMapping("/tmp/app.apk", "exec_1/app.apk"),
	 * install("/tmp/app.apk", false, false) sends "exec_1/app.apk", false, false. Unmapped strings
	 * and non-String arguments pass through unchanged. Results go into a new array, so the
	 * caller's varargs array is never altered.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> execute(String methodName, Object... parms) {
		Object[] args = new Object[parms.length];
		for (int i = 0; i < parms.length; i++) {
			String remotePath = parms[i] instanceof String ? remoteFileMapping.get(parms[i]) : null;
			args[i] = remotePath != null ? remotePath : parms[i];
		}
		// A transport or protocol failure is thrown here as INTERNAL_ERROR, before
		// lastCommandResultMap is updated.
		Map<String, Object> res = (Map<String, Object>) internals.executeInternally(methodName, args);
		lastCommandResultMap = res;
		// Only an explicit false throws; a map with no "status" key is returned as it is.
		if (Boolean.FALSE.equals(res.get("status"))) {
			throw new InternalException(null, (String) res.get("text"), InternalException.OPERATION_FAILURE);
		}
		return res;
	}

	public Map<String, Object> getLastCommandResultMap() {
		return lastCommandResultMap;
	}

	/**
	 * A second upload of the same local path replaces the earlier remote path.
	 */
	protected void setRemoteFileMapping(String localPath, String remotePath) {
		remoteFileMapping.put(localPath, remotePath);
	}

	/**
	 * Gives null when the result map has no "text" entry.
	 */
	private String text(String methodName, Object... parms) {
		return (String) execute(methodName, parms).get("text");
	}

	/**
	 * A false status has already thrown inside execute, so a normal return here is true.
	 */
	private boolean status(String methodName, Object... parms) {
		return (Boolean) execute(methodName, parms).get("status");
	}

	public void setDevice(String query) {
		execute("setDevice", query);
	}

	public String waitForDevice(String query, int timeout) {
		return text("waitForDevice", query, timeout);
	}

	public String addDevice(String serialNumber, String deviceName) {
		return text("addDevice", serialNumber, deviceName);
	}

	public String getDevicesInformation() {
		return text("getDevicesInformation");
	}

	public void startVideoRecord() {
		execute("startVideoRecord");
	}

	public String stopVideoRecord() {
		return text("stopVideoRecord");
	}

	public String setReporter(String format, String location) {
		return text("setReporter", format, location);
	}

	public String setReporter(String format, String location, String testName) {
		return text("setReporter", format, location, testName);
	}

	public void setProjectBaseDirectory(String basedir) {
		execute("setProjectBaseDirectory", basedir);
	}

	public boolean install(String applicationPath, boolean instrument, boolean keepData) {
		return status("install", applicationPath, instrument, keepData);
	}

	public boolean installWithCustomKeystore(String applicationPath, boolean instrument, boolean keepData,
			String keystoreFilePath, String keystorePassword, String keyAlias, String keyPassword) {
		return status("installWithCustomKeystore", applicationPath, instrument, keepData, keystoreFilePath,
				keystorePassword, keyAlias, keyPassword);
	}

	public void startAudioPlay(String name) {
		execute("startAudioPlay", name);
	}

	public void simulateCapture(String image) {
		execute("simulateCapture", image);
	}

	public String generateReport() {
		return text("generateReport");
	}

	public String generateReport(boolean releaseClient) {
		return text("generateReport", releaseClient);
	}

	public String generateReport(boolean releaseClient, String propFilePath) {
		return text("generateReport", releaseClient, propFilePath);
	}

	public void releaseClient() {
		execute("releaseClient");
	}

	public void getRemoteFile(String source, int timeout, String destination) throws Exception {
		execute("getRemoteFile", source, timeout, destination);
	}

	@Override
	protected String getVersion() {
		// Joined with getClientType into the User-Agent header, which gives "Java/8.4" for this
		// class.
		return "8.4";
	}
}
