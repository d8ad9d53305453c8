/*
 * Wraps the Tencent SDK for QQ login, logout and sharing to QQ Zone, and persists the session in
 * shared preferences. The constructor creates the Tencent instance and restores the saved token,
 * its remaining lifetime and the openid. login starts authorization only when no valid session
 * exists, and BaseUiListener.onComplete passes the result to saveUserInfo. saveUserInfo sets the
 * session, requests the simple profile and stores the token, the absolute expiry and the openid.
 * GetUserInfoApiListener caches the nickname, avatar and gender and reports them to the optional
 * ThridPartyCallBack, or asks for authorization again when it gets code 100030.
 */
package com.dalvotor.yellowpages.thridparty;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.dalvotor.yellowpages.listener.TencentListener;
import com.dalvotor.yellowpages.listener.ThridPartyCallBack;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.view.LoadingDialog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentAuth {
	private LoadingDialog pBar;
	private Tencent mTencent;
	private Context mContext;
	private ThridPartyCallBack listener;
	
	public TencentAuth(Context context) {
		this(context, null);
	}

	public TencentAuth(Context context, ThridPartyCallBack listener) {
		mContext = context;
		// The Tencent instance gets the application context, while login, reAuth, the profile
		// requests and sharing cast mContext to an Activity.
		Context ctxContext = context.getApplicationContext();
		this.listener = listener;
		pBar = new LoadingDialog(context);
		initTencent(ctxContext);
	}

	public void login() {
		// With a valid session, login does nothing and no callback is made.
		if(!mTencent.isSessionValid()){
			mTencent.login((Activity)mContext, "all", new BaseUiListener());
		}
	}

	public void logout() {
		mTencent.logout(mContext);
		clearUserInfo(mContext);
	}

	public boolean isSessionValid() {
		return mTencent.isSessionValid();
	}


	private class BaseUiListener implements IUiListener {
		@Override
		public void onCancel() {
			Toast.makeText(mContext, "取消授权", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete(JSONObject msg) {
			Toast.makeText(mContext, "授权成功", Toast.LENGTH_SHORT).show();
			// saveUserInfo also starts the profile request that eventually leads to the login
			// callback.
			saveUserInfo(msg);
			MyLog.d("000", "腾讯认证 openid = " + msg.optString("openid"));
		}

		@Override
		public void onError(UiError arg0) {
			Toast.makeText(mContext, "授权失败", Toast.LENGTH_SHORT).show();
		}
	}

	private class GetUserInfoApiListener extends TencentListener.BaseIRequestListener {
		private Activity mActivity;
		/**
		 * The scope is passed to reAuth when the server answers 100030.
		 */
		private String mScope = "all";

		public GetUserInfoApiListener(String scope, Activity activity) {
			this.mScope = scope;
			this.mActivity = activity;
		}

		@Override
		public void onComplete(JSONObject response, Object state) {
			// optInt returns 0 when "ret" is absent, so a response without it is handled as a
			// success.
			int ret = response.optInt("ret");

			if (ret == 0) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("response", response.toString());
				msg.setData(bundle);
				MyLog.d("000", "QQ用户信息：" + response.toString());

				// The string read from the Bundle is the same response text, so it is parsed again
				// from that string.
				String qqZone_response = msg.getData().getString("response");
				JSONObject json;
				try {
					json = new JSONObject(qqZone_response);
					SharedPreferenceUtil.setSharedStringData(mContext, "qqZone_username", json.optString("nickname"));
					SharedPreferenceUtil.setSharedStringData(mContext, "qqZone_userhead", json.optString("figureurl_qq_2"));
					// A gender equal to the male text is stored as 1 and anything else as 2.
					SharedPreferenceUtil.setSharedIntData(mContext, "qqZone_usersex", "男".equals(json.opt("gender")) ? 1 : 2);
					
					// The values are read back from preferences, including the openid that
					// saveUserInfo stores. Gender is sent as the number string "1" or "2", not as
					// text.
					if (listener != null)
						listener.loginCallBack(SharedPreferenceUtil.getSharedStringData(mContext, "qqZone_openid"),
								SharedPreferenceUtil.getSharedStringData(mContext, "qqZone_username"),
								SharedPreferenceUtil.getSharedIntData(mContext, "qqZone_usersex")+"",
								SharedPreferenceUtil.getSharedStringData(mContext, "qqZone_userhead"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (ret == 100030) {
				// the current token is not enough; ask the user to authorize again
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mTencent.reAuth(mActivity, mScope, new BaseUiListener());
					}
				});
			} else if (ret == 100031) {
				// Code 100031 is only logged, and any other nonzero code is ignored.
				MyLog.d("000", "腾讯认证Tencent --->> 未通过审核");
			}
		}
	}

	private void getQQZoneUserInfo() {
		MyLog.d("000", "3当前openid = " + mTencent.getOpenId());
		// When the SDK is not ready, no profile is requested and no login callback follows.
		if (mTencent.ready(mContext)) {
			mTencent.requestAsync("user/get_simple_userinfo", null, "GET", new GetUserInfoApiListener("get_simple_userinfo", (Activity) mContext), null);
		}
	}

	private void getTencentWeiboUserInfo() {
		if (mTencent.ready(mContext)) {
			Bundle params = new Bundle();
			params.putString("format", "json");
			mTencent.requestAsync("user/get_info", params, "POST", new GetUserInfoApiListener("get_info", (Activity) mContext), null);
		}
	}

	private void initTencent(Context context) {
		mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", context);
		// Restores the saved session at construction, with the seconds left until the stored
		// expiry time. With nothing stored, the token is empty and the session already expired.
		mTencent.setAccessToken(SharedPreferenceUtil.getSharedStringData(context, "qqZone_access_token", ""),
				(SharedPreferenceUtil.getSharedlongData(context, "qqZone_expires_in", 0L) - System.currentTimeMillis()) / 1000 + "");
		mTencent.setOpenId(SharedPreferenceUtil.getSharedStringData(context, "qqZone_openid", ""));
	}

	public void saveUserInfo(JSONObject msg) {
		String access_token = msg.optString("access_token");
		long expires_in = msg.optLong("expires_in");
		String openId = msg.optString("openid");

		// expires_in is in seconds. It is stored below as an absolute time in milliseconds, so
		// 3600 becomes now + 3,600,000, and initTencent converts that back to seconds.
		mTencent.setAccessToken(access_token, expires_in + "");
		mTencent.setOpenId(openId);
		MyLog.d("000", "1openId = " + openId);
		MyLog.d("000", "2set-openid = " + mTencent.getOpenId());
		// The profile request starts before the preferences below are written.
		getQQZoneUserInfo();

		SharedPreferenceUtil.setSharedStringData(mContext, "qqZone_access_token", access_token);
		SharedPreferenceUtil.setSharedlongData(mContext, "qqZone_expires_in", System.currentTimeMillis() + expires_in * 1000);
		SharedPreferenceUtil.setSharedStringData(mContext, "qqZone_openid", openId);
	}

	public void clearUserInfo(Context context) {
		if (null != context) {
			SharedPreferenceUtil.remove(context, "qqZone_access_token");
			SharedPreferenceUtil.remove(context, "qqZone_expires_in");
			SharedPreferenceUtil.remove(context, "qqZone_openid");
			SharedPreferenceUtil.remove(context, "qqZone_username");
			SharedPreferenceUtil.remove(context, "qqZone_userhead");
			SharedPreferenceUtil.remove(context, "qqZone_usersex");
		}
	}

	public void sendToQQZone(String content, String targetUrl, String imageUrl, IUiListener listener) {

		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", "示例通-中国第一个商用级企业大数据产品");
		params.putString("summary", content);
		params.putString("targetUrl", targetUrl);
		params.putString("appName", "示例通");
		params.putInt("cflag", 0x01);
		
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add("http://api.share-site.example/public/images/app_logo.png");
		
		// The image list always holds the single logo URL added above.
		params.putStringArrayList("imageUrl", imageUrls);
		// The context must be an Activity, or this cast throws.
		mTencent.shareToQzone((Activity) mContext, params, listener);
	}

}
