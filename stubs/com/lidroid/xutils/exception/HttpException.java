package com.lidroid.xutils.exception;

/**
 * Stand-in for xUtils 2 HttpException: a failed request, with the HTTP status (0 for an I/O error).
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;
	private int exceptionCode;

	public HttpException(Throwable throwable) {
		super(throwable);
	}

	public HttpException(int exceptionCode, String detailMessage) {
		super(detailMessage);
		this.exceptionCode = exceptionCode;
	}

	/** HTTP status code, or 0 when no status was received. */
	public int getExceptionCode() {
		return exceptionCode;
	}
}
