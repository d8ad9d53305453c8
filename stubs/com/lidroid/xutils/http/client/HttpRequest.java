package com.lidroid.xutils.http.client;

/**
 * Stand-in for xUtils 2 HttpRequest; only its method enum is used.
 */
public final class HttpRequest {

	private HttpRequest() {
	}

	public enum HttpMethod {
		GET, POST
	}
}
