/*
 * Wraps the Weibo SDK for login, logout and sharing, and keeps the session in shared preferences.
 * Both constructors run init, which builds the auth object, an SSO handler bound to the Activity
 * context and the share API, and reloads the stored token. login either reports the cached profile
 * to the optional ThridPartyCallBack while the token is valid, or starts SSO authorization. On
 * success, AuthListener stores the token and GetUserInfoListener fetches the profile in the
 * background, caches it and reports it through the same callback. logout revokes the token
 * remotely and clears the stored keys on success.
 */
package com.dalvotor.yellowpages.thridparty;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.listener.ThridPartyCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.view.LoadingDialog;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.LogoutAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaSSOAuth {
	private SsoHandler mSsoHandler;
	private WeiboAuth mWeiboAuth;
	private Oauth2AccessToken mAccessToken;
	private IWeiboShareAPI mIWeiboShareAPI;
	private Context mContext;
	/**
	 * This may be null, since the one-argument constructor passes null, and every use checks it
	 * first.
	 */
	private ThridPartyCallBack callBack;
	/**
	 * Shown while the profile request runs and dismissed when it ends, whatever the outcome.
	 */
	private LoadingDialog mLoadingDialog;

	public SinaSSOAuth(Context context) {
		this(context, null);
	}
	
	public SinaSSOAuth(Context context, ThridPartyCallBack callBack) {
		this.mContext= context;
		this.callBack = callBack;
		mLoadingDialog = new LoadingDialog(this.mContext);
		init();
	}
	
	public SsoHandler getSsoHandler(){
		// init already ran in the constructor, so this normally returns the existing handler; a
		// rebuild would also replace the auth object, the token and the share API.
		if (mSsoHandler == null)
			init();
		return mSsoHandler;
	}

	private void init() {
		mWeiboAuth = new WeiboAuth(mContext, "YOUR_SINA_APP_KEY", "http://www.sina.com",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// The context must be an Activity, or this cast throws.
		mSsoHandler = new SsoHandler((Activity) mContext, mWeiboAuth);
		// When nothing has been saved, the token has an empty uid and token and an expiry time of
		// 0.
		mAccessToken = readAccessToken(mContext);
		mIWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mContext, "YOUR_SINA_APP_KEY");
	}

	public boolean isWeiboAppInStalled() {
		// Returns false when the share API was not created; otherwise registerApp decides the
		// result.
		return mIWeiboShareAPI == null ? false : mIWeiboShareAPI.registerApp();
	}
	
	public ImageObject getImageObj(int drawable){
		ImageObject img = new ImageObject();
		img.setImageObject(BitmapFactory.decodeResource(mContext.getResources(), drawable));
		return img;
	}
	
	public TextObject getTextObj(String description){
		TextObject text = new TextObject();
		text.text = description;
		return text;
	}
	
	/**
	 * The transaction id is the current time in milliseconds, so two sends made in the same
	 * millisecond get the same id.
	 */
	public void sendMuiltMessage(String description){
		WeiboMultiMessage message = new WeiboMultiMessage();
		message.textObject = getTextObj(description);
		message.imageObject = getImageObj(R.drawable.icon_logo_white);
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = message;
		// The share API is used without a null check; ShareDialog calls this only after
		// isWeiboAppInStalled returns true.
		mIWeiboShareAPI.sendRequest(request);
	}
	
	public void login() {

		// A valid session skips authorization and answers from the cached profile keys. A stored
		// gender of 2 maps to the female text and any other value maps to male.
		if (mAccessToken.isSessionValid()) {
			if (callBack != null)
				callBack.loginCallBack(SharedPreferenceUtil.getSharedStringData(mContext, "sina_uid"),
						SharedPreferenceUtil.getSharedStringData(mContext, "sina_username"),
						SharedPreferenceUtil.getSharedIntData(mContext, "sina_usersex") == 2 ? "女" : "男",
						SharedPreferenceUtil.getSharedStringData(mContext, "sina_userhead"));
		} else
			mSsoHandler.authorize(new AuthListener());
	}
	
	public void logout() {
		// The stored keys are cleared only in onComplete, so after an IO error or an API error the
		// saved token stays in place.
		LogoutAPI api = new LogoutAPI(mAccessToken);
		api.logout(new RequestListener() {

			@Override
			public void onIOException(IOException arg0) {
			}

			@Override
			public void onError(WeiboException arg0) {
			}

			@Override
			public void onComplete4binary(ByteArrayOutputStream arg0) {
			}

			@Override
			public void onComplete(String arg0) {
				Toast.makeText(mContext, "注销成功", Toast.LENGTH_SHORT).show();
				clearAccessToken(mContext);
			}
		});
	}

	public boolean isSessionValid() {
		return mAccessToken.isSessionValid();
	}

	/**
	 * Saves the uid, the token and the absolute expiry time; a null context or a null token writes
	 * nothing.
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		if (null == context || null == token) {
			return;
		}
		SharedPreferenceUtil.setSharedStringData(context, "sina_uid", token.getUid());
		SharedPreferenceUtil.setSharedStringData(context, "sina_access_token", token.getToken());
		SharedPreferenceUtil.setSharedlongData(context, "sina_expires_in", token.getExpiresTime());
	}

	/**
	 * Returns null only for a null context; otherwise it returns a token built from the saved
	 * keys, falling back to empty strings and expiry 0.
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		if (null == context) {
			return null;
		}
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setUid(SharedPreferenceUtil.getSharedStringData(context, "sina_uid", ""));
		token.setToken(SharedPreferenceUtil.getSharedStringData(context, "sina_access_token", ""));
		token.setExpiresTime(SharedPreferenceUtil.getSharedlongData(context, "sina_expires_in", 0L));
		return token;
	}

	public static void clearAccessToken(Context context) {
		if (null != context) {
			SharedPreferenceUtil.remove(context, "sina_uid");
			SharedPreferenceUtil.remove(context, "sina_access_token");
			SharedPreferenceUtil.remove(context, "sina_expires_in");
			SharedPreferenceUtil.remove(context, "sina_username");
		}
	}

	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {

			mAccessToken = Oauth2AccessToken.parseAccessToken(values);

			if (mAccessToken.isSessionValid()) {
				writeAccessToken(mContext, mAccessToken);
				// The profile request uses the token and uid that were just parsed and saved.
				String url = "https://api.weibo.com/2/users/show.json?access_token=" + mAccessToken.getToken()+ "&uid=" + mAccessToken.getUid();
				Toast.makeText(mContext, "授权成功", Toast.LENGTH_SHORT).show();
				// The profile is fetched off the main thread, and the login callback fires only
				// after it returns and parses.
				new GetUserInfoListener().execute(url);
			} else {
				Toast.makeText(mContext, "授权失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(mContext, "取消授权", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(mContext, "授权失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	private class GetUserInfoListener extends AsyncTask<String, Integer , String>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingDialog.show();
		}

		@Override
		protected String doInBackground(String... values) {
			String response = null;
	
			try {
				// An IOException leaves the response null, which onPostExecute treats as a failure
				// and returns from without a callback.
				response = HttpUtil.getUrl(values[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the null check so that it also closes when the
			// request fails.
			mLoadingDialog.dismiss();
			// the request failed; there is nothing to parse
			if (result == null) {
				return;
			}
			JSONObject json;
			
			try {
				// Malformed JSON throws here, before any preference write, so nothing is cached
				// and the callback is not called.
				json = new JSONObject(result);
				MyLog.d("000", "微博信息："+result);
				// These keys are what login reads on a later valid session. Writing idstr here
				// replaces the sina_uid that writeAccessToken saved.
				SharedPreferenceUtil.setSharedStringData(mContext, "sina_username", json.optString("screen_name"));
				SharedPreferenceUtil.setSharedStringData(mContext, "sina_userhead", json.optString("profile_image_url"));
				SharedPreferenceUtil.setSharedStringData(mContext, "sina_uid", json.optString("idstr"));
				// A gender of "f" is stored as 2 and shown as female. Anything else, including a
				// missing field that optString reads as "", becomes 1 and male.
				SharedPreferenceUtil.setSharedIntData(mContext, "sina_usersex", "f".equals(json.optString("gender"))? 2:1);
				
				String sex = "f".equals(json.optString("gender"))? "女":"男";
				if (callBack != null)
					callBack.loginCallBack(json.optString("idstr"), json.optString("screen_name"), sex, json.optString("profile_image_url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
