/*
 * Template for one HTTP file transfer. executeRequest picks a plain or TLS client, builds the URL
 * from ConnectionInfo plus the subclass's context, and lets the subclass build the request. It
 * then attaches every stored header and hands a 200 response to handleSuccessResponse and anything
 * else to handleFailureResponse. Headers live in a per-instance map seeded with the session ID,
 * and subclasses add theirs from their constructors, so all of them must be in place before
 * executeRequest. Each call creates and closes its own client, and any exception from the request
 * is logged and rethrown as an InternalException with OPERATION_FAILURE.
 */
package com.torlelin.client.file.transfer;

import com.torlelin.client.InternalException;
import com.torlelin.client.Utils;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

public abstract class FileTransfer {

	protected static ILogger _log = Utils.initDefaultLogger(Level.INFO);
	
	private static final String SESSION_ID = "headless-sessionid";
	
	private ConnectionInfo connectionInfo;
	/**
	 * Keyed by header name, so adding a key twice keeps the last value, and a HashMap gives no
	 * fixed header order.
	 */
	private Map<String, String> additionalInfo;
	
	public FileTransfer(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
		this.additionalInfo = new HashMap<String, String>();
		// The session ID is copied here, so later ConnectionInfo.setSessionId calls do not reach
		// this transfer.
		addAdditionalInfo(SESSION_ID, connectionInfo.getSessionId());
	}

	public String executeRequest() {

		CloseableHttpClient httpclient = null;

		try {
			if (connectionInfo.isSecure()) {
				try {
					// validates the server certificate against the default trust store and checks the host name
					SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial((KeyStore) null, null).build();
					httpclient = HttpClients.custom().setSSLContext(sslContext).build();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					throw new InternalException(e, "SSL connection to cloud server failed, NoSuchAlgorithmException",
							InternalException.INTERNAL_ERROR);
				} catch (KeyManagementException e) {
					e.printStackTrace();
					throw new InternalException(e, "SSL connection to cloud server failed, KeyManagementException",
							InternalException.INTERNAL_ERROR);
				} catch (KeyStoreException e) {
					e.printStackTrace();
					throw new InternalException(e, "SSL connection to cloud server failed, KeyStoreException",
							InternalException.INTERNAL_ERROR);
				}
			} else {
				httpclient = HttpClientBuilder.create().build();
			}

			String url = buildURL();
			HttpUriRequest httpRequest = buildRequest(url);
			injectAdditionalInfo(httpRequest);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// The subclass handlers run while the client is still open, before the finally block
			// closes it, so they can still read the response body.
			return parseResponse(httpResponse.getStatusLine().getStatusCode(), httpResponse);
		} catch (Exception e1) {
			_log.log(Level.WARN, e1.getMessage(), e1);
			// Exceptions thrown in the try, including the RuntimeException from a failure handler,
			// are wrapped here, so callers see an InternalException.
			throw new InternalException(e1, e1.getMessage(), InternalException.OPERATION_FAILURE);
		}
		finally {
			closeHttpClient(httpclient);
		}
	}
	
	private void closeHttpClient(CloseableHttpClient httpclient) {
		try {
			if (httpclient != null) {
				httpclient.close();	
			}
		} catch (IOException e) {
			// Close failures are only logged, so they cannot replace the result or the exception
			// from the request.
			_log.log(Level.WARN, e.getMessage(), e);
		}
	}

	protected void injectAdditionalInfo(HttpMessage httpMessage) {
		if (additionalInfo != null) {
			for (Map.Entry<String, String> header : additionalInfo.entrySet()) {
				injectAdditionalInfo(httpMessage, header.getKey(), header.getValue());
			}
		}
	}

	private void injectAdditionalInfo(HttpMessage httpMessage, String headerKey, String headerValue) {
		httpMessage.addHeader(headerKey, headerValue);
	}

	protected abstract String getContext() throws IllegalArgumentException;

	protected abstract HttpUriRequest buildRequest(String url);

	protected boolean isRequestSuccessful(int responseStatus, HttpResponse httpResponse) {
		// Only status 200 counts as success; a 201 or 204 goes to the failure handler.
		return responseStatus == HttpStatus.SC_OK && httpResponse != null;
	}

	protected abstract String handleFailureResponse(HttpResponse httpResponse) throws IOException, IllegalArgumentException;

	protected abstract String handleSuccessResponse(HttpResponse httpResponse) throws IOException, IllegalArgumentException;


	private String buildURL() throws IllegalArgumentException {
		String scheme = connectionInfo.isSecure() ? "https" : "http";
		return scheme + "://" + connectionInfo.getEhmHostOrIp() + ":" + connectionInfo.getEhmPort() + connectionInfo.getUrlPathPrefix() + "/remoting/" + getContext();
	}

	protected String parseResponse(int responseStatus, HttpResponse httpResponse) throws IOException, IllegalArgumentException {
		if (isRequestSuccessful(responseStatus, httpResponse)) {
	    	return handleSuccessResponse(httpResponse);
	    } else {
	    	return handleFailureResponse(httpResponse);
	    }
	}
	
	protected void addAdditionalInfo(String key, String value) {
		additionalInfo.put(key, value);
	}

}
