package com.torlelin.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Sends commands over XML-RPC; the session id, or "" when there is none, goes first in every call.
 */
class JavaClientInternals {

	private XmlRpcClient xmlRpcClient;
	private String sessionId;

	/**
	 * @param useSessionID
	 *            true makes a session id of its own, false sends ""
	 */
	JavaClientInternals(String host, int port, boolean useSessionID, boolean secured, JavaClientBase client) {
		// Each instance with useSessionID set draws a new random UUID, so two clients never share
		// a session by chance.
		this(host, port, secured, useSessionID ? UUID.randomUUID().toString() : "", null, client);
	}

	JavaClientInternals(String host, int port, boolean secured, String sessionId, String urlPathPrefix, JavaClientBase client) {
		this.sessionId = sessionId;
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		String url = (secured ? "https" : "http") + "://" + host + ":" + port + Utils.fixUrlPathPrefix(urlPathPrefix) + "/xmlrpc";
		try {
			config.setServerURL(new URL(url));
		} catch (MalformedURLException e) {
			throw new InternalException(e, "Invalid server URL: " + url, InternalException.USER_INPUT_ERROR);
		}
		// Calls the client's overridable methods while that client is still being constructed.
		config.setUserAgent(client.getClientType() + "/" + client.getVersion());
		xmlRpcClient = new XmlRpcClient();
		xmlRpcClient.setConfig(config);
	}

	@SuppressWarnings("unchecked")
	Map<String, ?> executeInternally(String method, Object... args) {
		// Example: method "install" with args ("a.apk", false, false) sends (sessionId, "a.apk",
		// false, false).
		Object[] params = new Object[args.length + 1];
		params[0] = sessionId;
		System.arraycopy(args, 0, params, 1, args.length);
		try {
			return (Map<String, ?>) xmlRpcClient.execute(method, params);
		} catch (XmlRpcException e) {
			throw new InternalException(e, e.getMessage(), InternalException.INTERNAL_ERROR);
		}
	}
}
