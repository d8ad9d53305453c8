package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.IOException;

/**
 * Stand-in for the Weibo SDK's LogoutAPI. The Weibo server is not reached from here: logout
 * answers at once with onIOException.
 */
public class LogoutAPI {
	public LogoutAPI(Oauth2AccessToken token) {
	}

	public void logout(RequestListener listener) {
		listener.onIOException(new IOException("微博服务不可用"));
	}
}
