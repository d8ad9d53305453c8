package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Stand-in for the QQ open SDK's Tencent (QQ sign-in, Qzone share, open API). QQ is not
 * installed and its server is not reached from here: login, reAuth and shareToQzone answer at
 * once with onError, requestAsync with onIOException. The session (token, expiry, openid) is
 * only kept as set.
 */
public class Tencent {
	private String mToken;
	private long mExpiresTime;
	private String mOpenId;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** expiresIn: seconds from now, as a number string. */
	public void setAccessToken(String token, String expiresIn) {
		mToken = token;
		try {
			mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			mExpiresTime = 0;
		}
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
	}

	public boolean ready(Context context) {
		return isSessionValid() && !TextUtils.isEmpty(mOpenId);
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		listener.onError(notInstalled());
	}

	public void reAuth(Activity activity, String scope, IUiListener listener) {
		listener.onError(notInstalled());
	}

	public void logout(Context context) {
		mToken = null;
		mExpiresTime = 0;
		mOpenId = null;
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(notInstalled());
	}

	public void requestAsync(String graphPath, Bundle params, String httpMethod, IRequestListener listener, Object state) {
		listener.onIOException(new IOException("QQ开放平台不可用"), state);
	}

	private UiError notInstalled() {
		return new UiError("QQ客户端未安装");
	}
}
