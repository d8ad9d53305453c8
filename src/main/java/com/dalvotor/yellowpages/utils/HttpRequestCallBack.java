/*
 * Base xUtils request callback that checks connectivity and shows a progress dialog on start,
 * dismisses it when the request ends, and passes outcomes to the subclass's onSuccessed or
 * onFailed. A successful body is read as JSON; error codes 100, 110 and 111 become a delayed
 * onFailed plus a matching prompt dialog, while anything else counts as success.
 */
package com.dalvotor.yellowpages.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import com.dalvotor.yellowpages.BaseApplication;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
* 基本的实现了RequestCallBack
*
* <请求回调类>
 */
public abstract class HttpRequestCallBack<T> extends RequestCallBack<T> {
	private final String TAG = "httpUtil";
	private Context mContext;
	private Dialog mPbar;

	public HttpRequestCallBack() {
		super();
	}

	public HttpRequestCallBack(Context context) {
		mContext = context;
	}

	public HttpRequestCallBack(Context context, Dialog pbar) {
		this.mContext = context;
		this.mPbar = pbar;
	}

	public void setProgressDialog(Dialog pbar) {
		mPbar = pbar;
	}

	/**
	 * 请求开始的时间
	 */
	private long startTime;

	@Override
	public void onStart() {
		startTime = System.currentTimeMillis();
		// Offline, only a toast is shown: the dialog stays hidden and super.onStart is skipped.
		if (!HttpUtil.isNetworkConnected(BaseApplication.getInstance()))
			ToastUtil.showToast(BaseApplication.getInstance(), "网络未连接，请检查网络设置");
		else {
			if (mPbar != null) {
				mPbar.show();
			}
			super.onStart();
		}
	}

	@Override
	public void onLoading(long total, long current, boolean isUploading) {
		super.onLoading(total, current, isUploading);

	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		if (mPbar != null) {
			mPbar.dismiss();
		}
	}

	/**
	 * 统一处理网络请求失败调用的函数
	 */
	@Override
	public void onFailure(HttpException error, String msg) {
		if (mPbar != null) {
			mPbar.dismiss();
		}
		onFailed(error, msg);
	}

	/**
	 * 统一处理请求成功的返回结果
	 */
	@Override
	public void onSuccess(ResponseInfo<T> responseInfo) {
		if (mPbar != null) {
			mPbar.dismiss();
		}
		// The result is cast to String, so the body is handled as text; an empty body is reported
		// as a failure.
		if (StringUtil.isEmpty((String) responseInfo.result)) {
			onFailed(null, "empty result");
			return;
		}
		try {
			JSONObject json = new JSONObject((String) responseInfo.result);
			// Any other error code, or no error key, falls through to onSuccessed.
			if (json.has("error")) {
				int type = json.getInt("error");
				long endTime = System.currentTimeMillis();
				// Not a remainder: a reply within 500 ms waits a full 500 ms (200 ms elapsed gives
				// 500), while a slower one runs at once (800 ms elapsed gives 0).
				long distence = endTime - startTime < 500 ? 500 : 0;
				switch (type) {
				case 100:// 登录
					checkType(type, distence);
					return;
				case 110:// 缴费
					checkType(type, distence);
					return;
				case 111:// 续费
					checkType(type, distence);
					return;
				default:
					break;
				}
			}
			onSuccessed(responseInfo);
		} catch (JSONException e) {
			onSuccessed(responseInfo);
			e.printStackTrace();
		}

	}

	public abstract void onSuccessed(ResponseInfo<T> responseInfo);

	public abstract void onFailed(HttpException error, String msg);

	/**
	 * @param type
	 *            返回的错误码
	 * @param distence
	 *            延迟处理的毫秒数
	 */
	private void checkType(final int type, long distence) {
		// The Handler binds to the calling thread's Looper, so onFailed and the dialog run on that
		// thread after the delay.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				switch (type) {
				case 100:// 登录
					onFailed(null, "please login");
					CommonMethodUtil.showOtherDialog(mContext);
					break;
				case 110:// 缴费
					onFailed(null, "please pay");
					CommonMethodUtil.showPayDialog(mContext);
					break;
				case 111:// 续费
					onFailed(null, "please renew");
					CommonMethodUtil.showRenewalsDialog(mContext);
					break;
				}

			}
		}, distence);

	}

}
