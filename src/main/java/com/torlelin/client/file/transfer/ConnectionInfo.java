/*
 * Holds the host, port, path prefix, scheme choice and session ID that FileTransfer reads to build
 * each request URL and its session header. Setters can change every value except the path prefix,
 * which is normalized once at construction.
 */
package com.torlelin.client.file.transfer;

import com.torlelin.client.Utils;

public class ConnectionInfo {
	
	private String ehmHostOrIp;
	private String sessionId;
	private int ehmPort;
	private String urlPathPrefix;
	private boolean isSecure;
	
	public ConnectionInfo(String ehmHostOrIp, String sessionId, int ehmPort, String urlPathPrefix, boolean isSecure) {
		this.ehmHostOrIp = ehmHostOrIp;
		this.sessionId = sessionId;
		this.ehmPort = ehmPort;
		// Normalized here because buildURL appends this prefix directly between the port and
		// "/remoting/".
		this.urlPathPrefix = Utils.fixUrlPathPrefix(urlPathPrefix);
		this.isSecure = isSecure;
	}

	public String getEhmHostOrIp() {
		return ehmHostOrIp;
	}

	public void setEhmHostOrIp(String ehmHostOrIp) {
		this.ehmHostOrIp = ehmHostOrIp;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getEhmPort() {
		return ehmPort;
	}

	public void setEhmPort(int ehmPort) {
		this.ehmPort = ehmPort;
	}

	public boolean isSecure() {
		return isSecure;
	}

	public void setSecure(boolean isSecure) {
		this.isSecure = isSecure;
	}

	public String getUrlPathPrefix() {
		return urlPathPrefix;
	}

	@Override
	public String toString() {
		return ehmHostOrIp + ":" +  ehmPort + " " + urlPathPrefix + "; session-ID: " +  sessionId;
	}

}
