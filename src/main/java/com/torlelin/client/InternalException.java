package com.torlelin.client;

/**
 * Unchecked error of the client, carrying one of the error codes below.
 */
public class InternalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * 1: the server URL can't be built; 2: the XML-RPC call failed; 3: the server answered status
	 * false.
	 */
	public static final int USER_INPUT_ERROR = 1;
	public static final int INTERNAL_ERROR = 2;
	public static final int OPERATION_FAILURE = 3;

	private int errorCode;

	public InternalException(Throwable cause, String message, int errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
