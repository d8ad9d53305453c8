package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Stand-in for the Weibo SDK's SsoHandler (sign-in through the Weibo app). The Weibo app is not
 * installed here: authorize answers at once with onWeiboException, and no activity result ever
 * belongs to it.
 */
public class SsoHandler {
	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	public void authorize(WeiboAuthListener listener) {
		listener.onWeiboException(new WeiboException("微博客户端未安装，无法授权"));
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
