package com.dalvotor.yellowpages.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.dalvotor.yellowpages.ActionBarActivity;
import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.AccountEntity;
import com.dalvotor.yellowpages.entity.CityEntity;
import com.dalvotor.yellowpages.entity.DataCityEntity;
import com.dalvotor.yellowpages.entity.UserEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.LocationUtil;
import com.dalvotor.yellowpages.utils.MyLog;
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
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆页
 */
@SuppressLint("InflateParams")
public class LoginActivity extends ActionBarActivity implements View.OnClickListener{

	/**
	 * setListener dereferences each of these injected views, so they must already be bound when
	 * onCreate calls it after setContentView.
	 */
	@ViewInject(R.id.login_edt_username)
	private DeleteEditText mEdtUsername;
	@ViewInject(R.id.login_edt_pswd)
	private DeleteEditText mEdtPassword;
	@ViewInject(R.id.login_tv_getpassword)
	private TextView mTvGetPassword;
	@ViewInject(R.id.login_btn_login)
	private Button mBtnLogin;
	@ViewInject(R.id.login_btn_try)
	private Button mBtnTry;
	@ViewInject(R.id.login_tv_regist)
	private TextView mTvRegist;

	
	/**
	 * Root of the inflated layout; it is kept so hideSoftInput can take the window token from it.
	 */
	private View mView;
	/**
	 * Passed to the location request in initContent; its success callback fills mLocedCity through
	 * setCheckedCity.
	 */
	private LocationListener mOnLocedListener = new LocationListener();
	
	/**
	 * City list, loaded only on the first setCheckedCity call by getCities; SaveCityAsy writes
	 * this same list to the database.
	 */
	private ArrayList<CityEntity> mCities = new ArrayList<CityEntity>();
	/**
	 * Starts empty and is filled only when a located city name matches an entry in mCities; until
	 * then its code is empty and trial falls back to "2012".
	 */
	private CityEntity mLocedCity = new CityEntity();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated with a null parent, which is why InflateParams is suppressed on the class.
		mView = LayoutInflater.from(mContext).inflate(R.layout.activity_login, null);
		setContentView(mView);
		
		setListener();
		initContent();
	}
	
	private void setListener(){
		mBtnLogin.setOnClickListener(this);
		mTvRegist.setOnClickListener(this);
		mTvGetPassword.setOnClickListener(this);
		mBtnTry.setOnClickListener(this);
		
		// The editor actions chain the two fields: Next on the username moves focus to the
		// password, and Go on the password runs the same login() as the button. Returning false
		// lets the default handling of the action run as well.
		mEdtUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					mEdtPassword.requestFocus();
				}
				return false;
			}
		});
		
		mEdtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_GO){
					login();
				}
				return false;
			}
		});
	}
	
	private void initContent(){
		setTitle("登录");
		setTitleAlignCenter();
		setLeftVisibility(View.INVISIBLE);
		setRightVisibility(View.INVISIBLE);
		// 请求定位，获取所在城市
		LocationUtil.requestLoc(mContext, mOnLocedListener);
		
		// The "" default keeps setSelection safe: with no stored user the cursor goes to 0, and a
		// stored 11-character name puts it at 11, after the last character.
		String lastUser = SharedPreferenceUtil.getSharedStringData(mContext, "sp_last_login_user", "");
		mEdtUsername.setText(lastUser);
		mEdtUsername.setSelection(lastUser.length());

		try {
			// The suggestions come from the AccountEntity rows that login() records after each
			// successful login. A threshold of 1 shows them from the first typed character. A
			// DbException only loses the suggestions; the screen still works.
			if(mDbUtils.tableIsExist(AccountEntity.class)){
				List<AccountEntity> list = mDbUtils.findAll(AccountEntity.class);
				if(list != null){
					String[] accounts = new String[list.size()];
					for (int i = 0; i < list.size(); i++) {
						accounts[i] = list.get(i).getAccount();
					}
					mEdtUsername.setThreshold(1);
					mEdtUsername.setAdapter(new ArrayAdapter<String>(mContext, R.layout.listitem_loged_users, accounts));
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		BaseApplication.finishActivities();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.login_btn_login:
			login();
			break;
		case R.id.login_tv_regist:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.login_tv_getpassword:
			startActivity(new Intent(this, GetPasswordActivity.class));
			break;
		case R.id.login_btn_try:
			trial();
			break;
		}
	}
	
	/** 试用智能版*/
	private void trial(){
		// The map is final because the success callback reads "localcity" back from it, so the
		// stored user and the saved city code come from the value that was actually sent.
		final Map<String, String> map = new HashMap<String, String>();
		map.put("is_see", "1");
		map.put("imei", DataManager.getInstance().getIMEI());
		// When location has not filled mLocedCity with a code, the trial request falls back to
		// "2012"; toTrialUserObject is given the code sent, so the stored city matches it.
		String code = StringUtil.isEmpty(mLocedCity.getCode()) ? "2012" : mLocedCity.getCode();
		map.put("localcity", code);
		// channel_id and user_id are read from preferences and sent as they are; both requests
		// send the same pair.
		map.put("channel_id", SharedPreferenceUtil.getSharedStringData(mContext, "channelId"));
		map.put("user_id", SharedPreferenceUtil.getSharedStringData(mContext, "userId"));
		map.put("type", "1");
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.REGISTER, map, new HttpRequestCallBack<String>(this) {
			@Override
			public void onCancelled() {
				super.onCancelled();
				// A cancelled trial request removes any token stored earlier.
				SharedPreferenceUtil.remove(mContext, "sp_user_token");
			}

			@Override
			public void onStart() {
				super.onStart();
				mLoadingDialog.show();
			}

			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				mLoadingDialog.dismiss();
				try {
					JSONObject jo = new JSONObject(responseInfo.result);
					// getInt throws when "error" is missing, which reaches the JSONException catch
					// and the failure toast. 0 is success, 1 shows a retry toast, and 2 goes
					// through onFailed. Any other value does nothing and leaves the user on this
					// screen.
					int error = jo.getInt("error");
					if (error == 0) {
						// 存储用户数据
						UserEntity ue = new UserEntity();
						// The trial response lacks the full user fields, so a UserEntity-shaped
						// object is built from it and the code that was sent.
						JSONObject obj = toTrialUserObject(jo, map.get("localcity"));
						ue.toObject(obj);
						// deleteAll followed by save leaves at most one UserEntity row, the
						// current user.
						mDbUtils.deleteAll(UserEntity.class);
						mDbUtils.save(ue);
						
						SharedPreferenceUtil.setSharedStringData(mContext, "sp_user_token", jo.optString("token"));
						
						// 存放城市名称和编码，方便之后使用
						String localcity = map.get("localcity").toString();
						// The fixed name goes with the fallback code "2012", and any other code
						// takes the located city's name, matching the choice made in
						// toTrialUserObject.
						String cityName = "青岛";
						if(!"2012".equals(localcity))// 默认编码:青岛市
							cityName = mLocedCity.getName();

						Intent it = new Intent(LoginActivity.this, MainActivity.class);
						
						// 查询上次登陆的帐号
						String mLastLoginUser = SharedPreferenceUtil.getSharedStringData(mContext, "sp_last_login_user");
						// A non-empty last user means a real account logged in before, so the
						// trial is treated as a new account. The city is saved, is_new_accout is
						// set, and the unread count is reset. The last user is cleared, so the
						// next trial takes the else branch. With an empty last user only
						// to_home_page is set, and no city preferences are written here.
						if(!TextUtils.isEmpty(mLastLoginUser)){
							// 保存当前用户的城市编码
							SharedPreferenceUtil.setSharedStringData(mContext, "sp_city_code_current", localcity);
							SharedPreferenceUtil.setSharedStringData(mContext, "sp_city_name_current", cityName);
							SharedPreferenceUtil.setSharedBooleanData(mContext, "is_new_accout", true);
							SharedPreferenceUtil.setSharedStringData(mContext, "sp_last_login_user", "");
							
							// 清零未读消息数
							SharedPreferenceUtil.setSharedIntData(mContext, "unread_num", 0);
							it.putExtra("new_account", true);
						}else
							it.putExtra("to_home_page", true);
						
						startActivity(it);
					} else if (error == 1) {
						showToast("抱歉，请重试");
					}else if(error == 2){
						// onFailed ignores its arguments, so passing nulls just reuses its
						// dismiss-and-toast path.
						onFailed(null,null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onFailed(null,null);
				} catch (DbException e) {
					e.printStackTrace();
					onFailed(null,null);
				}
			}

			@Override
			public void onFailed(HttpException exception, String reason) {
				mLoadingDialog.dismiss();
				showToast("抱歉，请重试");
			}
		});
	}
	
	/**
	 * 转为UserEntity对应的jsonobject
	 * @param jo
	 * @param localcity 试用请求所发的城市编码
	 * @return
	 */
	private JSONObject toTrialUserObject(JSONObject jo, String localcity){
		// uid, name and company are copied from the response. The device IMEI becomes the
		// username, with type "0" and an empty expiry date. The one-element city array is stored
		// under "city" as a JSON string, not as a nested array.
		JSONObject obj = new JSONObject();
		try {
			obj.put("uid", jo.optString("uid"));
			obj.put("username", DataManager.getInstance().getIMEI());
			obj.put("expiryDate", "");
			obj.put("type", "0");
			obj.put("name", jo.opt("name"));
			obj.put("company", jo.opt("company"));
			
			JSONObject cityObj = new JSONObject();
			// Both branches write the same keys; only the name and the code differ. Outside "2012"
			// the name comes from mLocedCity, whose code is what trial sent.
			if("2012".equals(localcity)){
				cityObj.put("startDate", "");
				cityObj.put("endDate", "");
				cityObj.put("name", "青岛");
				cityObj.put("type", "0");
				cityObj.put("localcity", "2012");
			}else{
				cityObj.put("startDate", "");
				cityObj.put("endDate", "");
				cityObj.put("type", "0");
				cityObj.put("name", mLocedCity.getName());
				cityObj.put("localcity", localcity);
			}
			JSONArray cityArr = new JSONArray();
			cityArr.put(0, cityObj);
			obj.put("city", cityArr.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/** 登录*/
	private void login(){
		// Final because the callback compares it with the last login user and saves it as the new
		// one.
		final String mUsername = mEdtUsername.getText().toString().trim();
		String mPassword = mEdtPassword.getText().toString().trim();
		// The checks run in order and the first failure shows its toast and sends nothing. A
		// 5-character password therefore gets the length message even when the username is not a
		// mobile number.
		if(StringUtil.isEmpty(mUsername)){
			showToast("请输入用户名");
			return;
		}
		if(StringUtil.isEmpty(mPassword)){
			showToast("请输入密码");
			return;
		}
		if(mPassword.length() < 6){
			showToast("密码不能少于6位");
			return;
		}
		if(!StringUtil.isMobileNo(mUsername)){
			showToast("用户名为手机号格式");
			return;
		}
		
		// The keyboard is hidden only once validation passes, so rejected input leaves it open for
		// correction.
		hideSoftInput();
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", mUsername);
		map.put("password", mPassword);
		map.put("imei", DataManager.getInstance().getIMEI());
		map.put("channel_id", SharedPreferenceUtil.getSharedStringData(mContext, "channelId"));
		map.put("user_id", SharedPreferenceUtil.getSharedStringData(mContext, "userId"));
		map.put("type", "1");
		// Unlike trial, this callback also gets mLoadingDialog in its constructor.
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.LOGIN, map, new HttpRequestCallBack<String>(this,mLoadingDialog) {
			@Override
			public void onCancelled() {
				super.onCancelled();
				mLoadingDialog.dismiss();
				
				SharedPreferenceUtil.remove(mContext, "sp_user_token");
			}

			@Override
			public void onStart() {
				super.onStart();
				mLoadingDialog.show();
			}

			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				mLoadingDialog.dismiss();
				try {
					JSONObject jo = new JSONObject(responseInfo.result);
					int error = jo.getInt("error");
					if (error == 0) {
						showToast("登录成功");
						// 存放用户token
						String token = jo.optString("token");
						
						// 存储用户数据
						UserEntity ue = new UserEntity();
						// Here the whole response is handed to UserEntity.toObject, unlike trial,
						// which builds the object itself.
						ue.toObject(jo);
						mDbUtils.deleteAll(UserEntity.class);
						mDbUtils.save(ue);
						
						// The flag is true when the typed username differs from the stored last
						// user, including the first login when nothing is stored. This method only
						// ever writes true to is_new_accout and never resets it.
						boolean isNewAccount = false;
						// 与上次登陆的帐号比较，不同则为新帐号
						String mLastLoginUser = SharedPreferenceUtil.getSharedStringData(mContext, "sp_last_login_user");
						if(!mUsername.equals(mLastLoginUser)){
							isNewAccount = true;
							
							SharedPreferenceUtil.setSharedBooleanData(mContext, "is_new_accout", isNewAccount);
							
							// 清零未读消息数
							SharedPreferenceUtil.setSharedIntData(mContext, "unread_num", 0);
						}
						// These writes come after the comparison above. Saving sp_last_login_user
						// first would make every login look like the same account.
						SharedPreferenceUtil.setSharedStringData(mContext, "sp_user_token", token);
						SharedPreferenceUtil.setSharedStringData(mContext, "sp_last_login_user", mUsername);
						
						// Records the account for the suggestion list that initContent builds.
						mDbUtils.saveOrUpdate(new AccountEntity(mUsername));
						
						// 保存VIP版城市设置
						ArrayList<DataCityEntity> cities = ue.getDataCities();
						// The first city of type 2 is chosen, otherwise the first city. Types
						// [0,2,2] pick index 1 and [0,0] picks index 0. With no cities, none of
						// the three city preferences are written.
						if(cities.size() > 0){
							DataCityEntity vipCity = null;
							for (int i = 0; i < cities.size(); i++) {
								if(cities.get(i).getType() == 2){
									vipCity = cities.get(i);
									break;
								}
							}
							if(vipCity == null)
								vipCity = cities.get(0);
							// 保存当前用户的城市编码
							SharedPreferenceUtil.setSharedStringData(mContext, "sp_city_code_current", vipCity.getLocalcity());
							SharedPreferenceUtil.setSharedStringData(mContext, "sp_city_name_current", vipCity.getCityName());
							// 存储城市用户类型
							SharedPreferenceUtil.setSharedIntData(mContext, "sp_city_user_type", vipCity.getType());
						}
						
						Intent it = new Intent(LoginActivity.this, MainActivity.class);
						// If MainActivity is already on the back stack, the activities above it
						// are cleared; the trial path does not set this flag.
						it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						if(isNewAccount)
							it.putExtra("new_account", isNewAccount);
						else
							it.putExtra("to_home_page", true);
						
						startActivity(it);
					} else if (error == 1) {
						showToast("账号或密码错误");
					}else if(error == 2){
						onFailed(null,null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onFailed(null,null);
				} catch (DbException e) {
					e.printStackTrace();
					onFailed(null,null);
				}
			}

			@Override
			public void onFailed(HttpException exception, String reason) {
				mLoadingDialog.dismiss();
				showToast("登录失败");
			}
		});
	}
	
	/**
	 * 设置选中的城市
	 * 
	 * @param cityName
	 */
	private void setCheckedCity(String cityName) {
		// If loading fails the list stays empty, the loop does nothing and mLocedCity keeps its
		// earlier values.
		if(mCities.size() < 1)
			getCities();
		
		// There is no break, so when several entries share a name the last one wins. The fields
		// are copied into the existing mLocedCity rather than replacing it.
		for (int i = 0; i < mCities.size(); i++) {
			CityEntity ce = mCities.get(i);
			if (ce.getName().equals(cityName)) {
				mLocedCity.setCode(ce.getCode());
				mLocedCity.setName(ce.getName());
				mLocedCity.setLetter(ce.getLetter());
				mLocedCity.setIsHot(ce.getIsHot());
				mLocedCity.setHasNext(ce.getHasNext());
			}
		}
	}
	
	/**
	 * 读取城市列表数据
	 */
	private void getCities() {
		// The asset is always read, but a JSON string saved under sp_all_city_json takes priority
		// over it. The expected shape is an object whose "data" array holds name, code, letter,
		// is_hot and price. An empty array keeps the previous list. Any exception, such as a
		// missing asset or bad JSON, is logged and leaves the list as it was.
		InputStream in = null;
		try {
			in = getAssets().open("city_yellow.txt");
			int lenght = in.available();
			byte[] buffer = new byte[lenght];
			in.read(buffer);
			String result = SharedPreferenceUtil.getSharedStringData(mContext, "sp_all_city_json");// 优先使用已保存的数据
			if(StringUtil.isEmpty(result))
				result = EncodingUtils.getString(buffer, "utf-8");
			JSONObject jo = new JSONObject(result);
			JSONArray jsonArr = new JSONArray();
			jsonArr = jo.getJSONArray("data");
			if (jsonArr.length() > 0) {
				mCities.clear();
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject obj = jsonArr.getJSONObject(i);
					String name = obj.optString("name");
					String code = obj.optString("code");
					String letter = obj.optString("letter");
					int is_hot = obj.optInt("is_hot");
					int price = obj.optInt("price");
					CityEntity cityEntity = new CityEntity(name, code, letter, is_hot, 0, price);
					mCities.add(cityEntity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Errors from close are ignored, so they cannot mask the outcome of the read.
			try {
				if(in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}
	
	private void hideSoftInput(){
		// The token of the root view from onCreate identifies this window to the input method
		// manager.
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 定位请求回调监听器
	 */
	public class LocationListener implements LocationUtil.OnLocedListener{

		@Override
		public void OnSuccess(BDLocation location) {
			// A trailing 市 is stripped so the name matches the list entries; "青岛市" becomes "青岛".
			String cityName = location.getCity();
			if(location.getCity().endsWith("市"))
				cityName = cityName.substring(0, cityName.length() - 1);
			setCheckedCity(cityName);
		}

		@Override
		public void OnFailed() {
		}
	}
	
	/**
	 * 异步操作保存城市数据
	 */
	private class SaveCityAsy extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread and writes mCities only when no CityEntity table exists
			// yet, so later runs never insert it again. A DbException is only logged.
			try {
				if(!mDbUtils.tableIsExist(CityEntity.class)){
					MyLog.d("000", "插入城市数据11");
					mDbUtils.saveOrUpdateAll(mCities);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread after doInBackground returns, whether or not the insert
			// happened.
			MyLog.d("000", "插入城市数据11完成");
		}
		
	}
}
