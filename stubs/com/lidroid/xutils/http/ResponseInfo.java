package com.lidroid.xutils.http;

/**
 * Stand-in for xUtils 2 ResponseInfo: the result of a request (String body, or the downloaded File).
 */
public final class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
