/*
 * Wraps xUtils HttpUtils for asynchronous form requests, multipart requests with a custom timeout,
 * file downloads and a blocking GET, plus a connectivity check. Every call builds a new HttpUtils,
 * so no client state is shared between requests. The asynchronous calls report through the given
 * RequestCallBack and return the handler that can cancel them.
 */
package com.dalvotor.yellowpages.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * 网络请求工具类，基于xUtils的HttpUtils
 */
public class HttpUtil {
	/** 默认超时时间（毫秒） */
	private static final int TIMEOUT = 15 * 1000;

	/**
	 * 发送带参数的请求，参数以表单（UTF-8）提交，值为null的参数不发送
	 * @return 可用于取消请求的HttpHandler
	 */
	public static <T> HttpHandler<T> sendRequest(HttpRequest.HttpMethod method, String url,
			Map<String, String> map, RequestCallBack<T> callBack) {
		RequestParams params = new RequestParams();
		// A null map sends the request with an empty parameter set.
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				params.addBodyParameter(entry.getKey(), entry.getValue());
			}
		}
		// Each request gets its own HttpUtils with TIMEOUT, which is 15000 ms.
		return new HttpUtils(TIMEOUT).send(method, url, params, callBack);
	}

	/**
	 * 发送不带参数的请求
	 */
	public static <T> HttpHandler<T> sendRequest(HttpRequest.HttpMethod method, String url,
			RequestCallBack<T> callBack) {
		return new HttpUtils(TIMEOUT).send(method, url, null, callBack);
	}

	/**
	 * 发送请求，可带文件（multipart）
	 * @param timeout 超时时间（毫秒）
	 */
	public static <T> HttpHandler<T> sendRequest(HttpRequest.HttpMethod method, String url,
			RequestParams params, RequestCallBack<T> callBack, long timeout) {
		// timeout is narrowed to int, so a value above Integer.MAX_VALUE milliseconds wraps
		// around.
		return new HttpUtils((int) timeout).send(method, url, params, callBack);
	}

	/**
	 * 下载文件
	 * @param path 保存路径
	 * @param autoResume 是否断点续传
	 */
	public static HttpHandler<File> downloadFile(String url, String path, boolean autoResume,
			RequestCallBack<File> callBack) {
		return new HttpUtils(TIMEOUT).download(url, path, autoResume, callBack);
	}

	/**
	 * 同步GET请求，须在子线程调用
	 * @return 返回的内容
	 */
	public static String getUrl(String url) throws IOException {
		try {
			// sendSync blocks the calling thread, and Android rejects network access on the main
			// thread.
			return new HttpUtils(TIMEOUT).sendSync(HttpRequest.HttpMethod.GET, url, null);
		} catch (HttpException e) {
			// The HttpException is rewrapped with its message and cause, so callers handle only
			// IOException.
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * 判断网络是否连接
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as disconnected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
