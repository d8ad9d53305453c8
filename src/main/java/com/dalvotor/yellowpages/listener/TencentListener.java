/*
 * Logs the outcome of QQ SDK calls through MyLog without acting on it. The outer class serves as a
 * UI callback for success, error and cancel. The nested base class covers the I/O failure of
 * open-API requests for its subclasses.
 */
package com.dalvotor.yellowpages.listener;

import com.dalvotor.yellowpages.utils.MyLog;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.io.IOException;

/**
 * QQ回调：界面回调只记日志；BaseIRequestListener 为开放接口请求回调的基类，子类只需实现 onComplete。
 */
public class TencentListener implements IUiListener {
	private static final String TAG = "Tencent";

	@Override
	public void onComplete(JSONObject response) {
		MyLog.d(TAG, "onComplete:" + response);
	}

	@Override
	public void onError(UiError error) {
		MyLog.d(TAG, "onError:" + error.errorMessage);
	}

	@Override
	public void onCancel() {
		MyLog.d(TAG, "onCancel");
	}

	/**
	 * 请求失败只记日志，调用方不会收到回调
	 */
	public static abstract class BaseIRequestListener implements IRequestListener {
		@Override
		public void onIOException(IOException e, Object state) {
			// MyLog prints only in debug builds, so in a release build this failure leaves no
			// trace at all.
			MyLog.d(TAG, "请求失败：" + e.getMessage());
		}
	}
}
