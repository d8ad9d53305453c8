package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Stand-in for the Weibo SDK's RequestListener: the outcome of a Weibo open API call.
 */
public interface RequestListener {
	void onComplete(String response);

	void onComplete4binary(ByteArrayOutputStream response);

	void onIOException(IOException e);

	void onError(WeiboException e);
}
