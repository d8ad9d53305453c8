package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for xUtils 2 HttpUtils: starts requests and downloads on a pool of three worker threads.
 */
public class HttpUtils {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "xutils-http");
		t.setDaemon(true);
		return t;
	});

	/** Connect and read timeout in ms. */
	private final int timeout;

	public HttpUtils(int timeout) {
		this.timeout = timeout;
	}

	public <T> HttpHandler<T> send(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
		return start(new HttpHandler<T>(method, url, params, callBack, timeout, null, false));
	}

	public HttpHandler<File> download(String url, String target, boolean autoResume, RequestCallBack<File> callBack) {
		return start(new HttpHandler<File>(HttpMethod.GET, url, null, callBack, timeout, target, autoResume));
	}

	/** Runs the request on the calling thread and returns the body text. */
	public String sendSync(HttpMethod method, String url, RequestParams params) throws IOException, HttpException {
		// xUtils 2 sendSync returns a ResponseStream; this stub reads the whole body and returns
		// it as a String.
		return (String) new HttpHandler<String>(method, url, params, null, timeout, null, false).execute();
	}

	private <T> HttpHandler<T> start(HttpHandler<T> handler) {
		POOL.execute(handler);
		return handler;
	}
}
