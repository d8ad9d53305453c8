/*
 * Registration screen that collects a mobile-number username, a password typed twice and a city,
 * then posts them to the register interface. The city is filled in one of two ways: a location fix
 * is matched by name against a city list, or the user picks a city in CityActivity. Location is
 * requested on creation and again whenever a connectivity broadcast reports mobile or wifi
 * connected. The receiver is registered once in onResume and unregistered in onDestroy, where
 * location is also stopped. On a successful reply the new user, token, city and last-login name
 * are stored before MainActivity opens.
 */
package com.dalvotor.yellowpages.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.dalvotor.yellowpages.ActionBarActivity;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.AccountEntity;
import com.dalvotor.yellowpages.entity.CityEntity;
import com.dalvotor.yellowpages.entity.UserEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.LocationUtil;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.dalvotor.yellowpages.view.DeleteEditText;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面
 *
 */
public class RegisterActivity extends ActionBarActivity
		implements View.OnClickListener {
	/**
	 * Bound from the layout through the ViewInject annotation.
	 */
	@ViewInject(R.id.register_edt_username)
	private DeleteEditText mEdtUsername;
	@ViewInject(R.id.register_edt_pswd)
	private DeleteEditText mEdtPassword;
	@ViewInject(R.id.register_edt_repswd)
	private DeleteEditText mEdtRepassword;
	@ViewInject(R.id.register_edt_city)
	private TextView mEdtCity;
	@ViewInject(R.id.register_btn_next)
	private Button mBtnNext;

	/**
	 * Filled by getCities from the cached city JSON or the bundled asset; replaced only when the
	 * parsed data array is non-empty.
	 */
	private ArrayList<CityEntity> mCities = new ArrayList<CityEntity>();
	/**
	 * City sent as localcity; regist refuses to submit while its code is empty, so a location
	 * match or a picker result must fill it first.
	 */
	private CityEntity mCheckedCity = new CityEntity();
	private LocationListener mLocListener = new LocationListener();
	private NetstateReceiver receiver = new NetstateReceiver();
	/**
	 * Keeps the receiver to a single registration although onResume runs on every return to the
	 * foreground. It also lets onDestroy call unregisterReceiver only when the receiver is
	 * registered, since Android throws for an unregistered receiver.
	 */
	private boolean isRegistered = false;
	/**
	 * Request code that onActivityResult matches to a city picker result.
	 */
	private static final int REQUEST_CITY = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		setNeedBackGesture(true);
		
		initContent();
		setListener();
	}
	
	private void setListener() {
		setOnLeftClickListener(this);
		mEdtCity.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
	}
	
	private void initContent() {
		setTitle("注册");
		
		// First location attempt; the result or failure arrives at mLocListener.
		LocationUtil.requestLoc(mContext, mLocListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!isRegistered) {
			isRegistered = true;
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isRegistered) {
			isRegistered = false;
			unregisterReceiver(receiver);
		}
		// Stops location updates so the listener no longer writes into this screen after it is
		// destroyed.
		LocationUtil.stopLoc();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_CITY:
			// Only RESULT_OK is expected to carry the "checked" extra; a cancelled picker leaves
			// the previous city in place.
			if (resultCode == Activity.RESULT_OK) {
				CityEntity city = data.getParcelableExtra("checked");
				mEdtCity.setText(city.getName());
				
				// Copies the fields into the existing mCheckedCity rather than replacing the
				// reference.
				mCheckedCity.setCode(city.getCode());
				mCheckedCity.setName(city.getName());
				mCheckedCity.setLetter(city.getLetter());
				mCheckedCity.setIsHot(city.getIsHot());
				mCheckedCity.setHasNext(city.getHasNext());		
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_edt_city:
			startActivityForResult(new Intent(this, CityActivity.class), REQUEST_CITY);
			break;
		case R.id.register_btn_next:
			regist();
			break;
		case R.id.actionbar_layout_left:
			hideSoftInput();
			
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reloads the city list, then copies every entry whose name equals cityName into mCheckedCity,
	 * so with duplicate names the last match wins. With no match mCheckedCity keeps its earlier
	 * value.
	 */
	private void setCheckedCity(String cityName) {
		getCities();
		
		for (int i = 0; i < mCities.size(); i++) {
			CityEntity city = mCities.get(i);
			if (city.getName().equals(cityName)) {
				mCheckedCity.setCode(city.getCode());
				mCheckedCity.setName(city.getName());
				mCheckedCity.setLetter(city.getLetter());
				mCheckedCity.setIsHot(city.getIsHot());
				mCheckedCity.setHasNext(city.getHasNext());	
			}
		}
	}
	
	/**
	 * Always reads the bundled "city_yellow.txt" asset into a buffer, but decodes it only when the
	 * "sp_all_city_json" preference is empty. Either source must be JSON with a "data" array.
	 * Missing fields become "" or 0 through optString and optInt. Any exception, such as a missing
	 * asset or bad JSON, is printed and leaves mCities as it was.
	 */
	private void getCities() {
		InputStream is = null;
		try {
			is = getResources().getAssets().open("city_yellow.txt");
			// available() is taken as the whole asset size, and a single read fills the buffer.
			int lenght = is.available();
			byte[] buffer = new byte[lenght];
			is.read(buffer);

			// the cached city list takes precedence over the bundled asset
			String result = SharedPreferenceUtil.getSharedStringData(mContext,
					"sp_all_city_json");

			if (StringUtil.isEmpty(result)) {
				result = EncodingUtils.getString(buffer, "utf-8");
			}

			JSONObject object = new JSONObject(result);
			JSONArray arrayData = object.getJSONArray("data");

			// An empty array keeps the previous list instead of clearing it.
			if (arrayData.length() > 0) {
				mCities.clear();
				for (int i = 0; i < arrayData.length(); i++) {
					JSONObject objCity = arrayData.getJSONObject(i);

					String name = objCity.optString("name");
					String code = objCity.optString("code");
					String letter = objCity.optString("letter");
					int isHot = objCity.optInt("is_hot");
					int price = objCity.optInt("price");
					CityEntity city = new CityEntity(name, code, letter, isHot,
							0, price);
					mCities.add(city);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Checks run in order and only the first failing one shows a toast. Values are trimmed first,
	 * so a password entered as "  abc12  " counts 5 characters. It matches its confirmation but
	 * still fails the six-character minimum, because the length check comes after the match check.
	 */
	private void regist() {
		// Final because the success callback compares it with the last logged-in account.
		final String mUsername = mEdtUsername.getText().toString().trim();
		String mPassword = mEdtPassword.getText().toString().trim();
		String mRepassword = mEdtRepassword.getText().toString().trim();
		
		if(StringUtil.isEmpty(mUsername)) {
			showToast("用户名不能为空");
		} else if (!StringUtil.isMobileNo(mUsername)) {
			showToast("手机号输入有误");
		} else if (StringUtil.isEmpty(mPassword)) {
			showToast("密码不能为空");
		} else if (StringUtil.isEmpty(mRepassword)) {
			showToast("请确认密码");
		} else if (!mRepassword.equals(mPassword)) {
			showToast("两次输入的密码不一致");
		} else if (mPassword.length() < 6) {
			showToast("密码不能少于6位");
		} else if (StringUtil.isEmpty(mCheckedCity.getCode())) {
			showToast("请选择城市");
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("username", mUsername);
			map.put("password", mPassword);
			UserEntity user = DataManager.getInstance().getUser();
			// Name and company are sent only when DataManager holds a user.
			if (user != null) {
				map.put("name", user.getRealName());
				map.put("company", user.getCompanyName());
			}
			map.put("localcity", mCheckedCity.getCode());
			map.put("imei", DataManager.getInstance().getIMEI());
			map.put("channel_id", 
					SharedPreferenceUtil.getSharedStringData(mContext, "channelId"));
			map.put("user_id",
					SharedPreferenceUtil.getSharedStringData(mContext, "userId"));
			map.put("type", "1");
			
			HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, 
					InterfaceConstants.REGISTER, 
					map, new HttpRequestCallBack<String>(mContext, mLoadingDialog) {
						
						@Override
						public void onSuccessed(ResponseInfo<String> responseInfo) {
							try {
								JSONObject object = new JSONObject(responseInfo.result);
								
								int error = object.getInt("error");
								// 0 means success, 1 shows the number-taken toast, and 2 goes
								// through onFailed to the generic failure toast; any other value
								// shows nothing.
								if (error == 0) {
									showToast("注册成功");
									
									String token = object.getString("token");
									
									UserEntity user = new UserEntity();
									user.toObject(object);
									
									// Clears the user table before saving, so it holds only the
									// newly registered user.
									mDbUtils.deleteAll(UserEntity.class);
									mDbUtils.save(user);
									
									SharedPreferenceUtil.setSharedStringData(mContext,
											"sp_user_token", token);
									
									String accountName = SharedPreferenceUtil.getSharedStringData(
											mContext, "sp_last_login_user");
									// The new-account flag is set only when this number differs
									// from the last logged-in user; it is not cleared here
									// otherwise.
									if (!mUsername.equals(accountName)) {
										SharedPreferenceUtil.setSharedBooleanData(
												mContext, "is_new_accout", true);
									} 
										
									SharedPreferenceUtil.setSharedStringData(mContext,
											"sp_city_code_current", mCheckedCity.getCode());
									SharedPreferenceUtil.setSharedStringData(mContext,
											"sp_city_name_current", mCheckedCity.getName());
									SharedPreferenceUtil.remove(mContext, "sp_city_code_all");
									
									// Must come after the comparison above; writing it first would
									// make the two names always equal.
									SharedPreferenceUtil.setSharedStringData(mContext,
											"sp_last_login_user", mUsername);
									mDbUtils.saveOrUpdate(new AccountEntity(mUsername));
									
									Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
									// If MainActivity is already in the task, the activities above
									// it, including this one, are cleared; the extra marks the
									// arrival as a new account.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("new_account", true);
									
									startActivity(intent);
								} else if (error == 1) {
									showToast("该手机号已存在，请使用其他号码");
								} else if (error == 2) {
									onFailed(null, null);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailed(HttpException exception,
								String errorMsg) {
							showToast("注册失败");
						}
					});
		}
	}
	
	/**
	 * Writes mCities to the database in the background, but only when the CityEntity table does
	 * not exist yet.
	 */
	private class SaveCityAsy extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (!mDbUtils.tableIsExist(CityEntity.class)) {
					mDbUtils.saveOrUpdateAll(mCities);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Hides the keyboard using the window token of the currently focused view.
	 */
	private void hideSoftInput(){
		InputMethodManager imm = (InputMethodManager) 
				mContext.getSystemService(RegisterActivity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),0);  
	}
	
	public class LocationListener implements LocationUtil.OnLocedListener {

		@Override
		public void OnSuccess(BDLocation location) {
			String cityName = location.getCity();
			// Drops a trailing "市" so the name can match the list entries; for example "X市"
			// becomes "X".
			if(location.getCity().endsWith("市")) {
				cityName = cityName.substring(0, cityName.length() - 1);
			}
			
			mEdtCity.setText(cityName);
			
			setCheckedCity(cityName);
		}
		
		@Override
		public void OnFailed() {
			// Shows the failure text in the city field but leaves mCheckedCity untouched.
			mEdtCity.setText("定位失败");
		}
		
	}
	
	public class NetstateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager manager = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			// either network type may be absent on the device
			if ((gprs != null && gprs.isConnected()) || (wifi != null && wifi.isConnected())) {
				LocationUtil.requestLoc(context, mLocListener);
			}
		}
	}
}
