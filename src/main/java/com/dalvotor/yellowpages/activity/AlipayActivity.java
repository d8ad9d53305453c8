/*
 * Runs an Alipay membership payment in a WebView, starting from a URL built from intent extras. It
 * detects the end of a payment in three ways: a navigation to the success URL, a call from page
 * script to the "android" bridge, or a back press on a result page, which asks the server for the
 * user's info again. On success the stored UserEntity (type "2" and city JSON) and the
 * current-city shared preferences are updated, RESULT_OK is set and the activity finishes. Load
 * errors show a bundled error page and make back presses close the activity.
 */
package com.dalvotor.yellowpages.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dalvotor.yellowpages.ActionBarActivity;
import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.UserEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝充值
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class AlipayActivity extends ActionBarActivity
	implements View.OnClickListener {
	
	/**
	 * The two relative paths are matched with contains, while PAY_STOP is the full URL and is only
	 * matched by exact equality.
	 */
	private static final String PAY_RETURN_URL = "pay_return/call_back_url";
	private static final String PAY_SUCCESS_URL = "pay_return/succ";
	private static final String PAY_STOP = InterfaceConstants.URL_ROOT + "pay_return/stop";
	@ViewInject(R.id.alipay_view)
	private WebView mView;
	
	@ViewInject(R.id.alipay_progress)
	private ProgressBar mPbar;
	
	private String mPayCityCode;
	private String mPayCityName;
	
	/**
	 * Defaults used when the extras are missing: price 365, quantity 1, total 365. total is read
	 * as its own extra and is not computed from price and quantity.
	 */
	private int price;
	private int quantity;
	private int total ;
	
	/**
	 * Set on the first load error and never reset, so after that every back press finishes the
	 * activity.
	 */
	private boolean isFailed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must come before initContent, because it triggers the injection of mView and mPbar
		// through both base classes.
		setContentView(R.layout.activity_alipay);
		setListener();
		initContent();
	}
	
	/**
	 * 重写返回按键方法
	 */
	@Override
	public void onBackPressed() {
		back();
	};

	/**
	 * 设置监听器
	 */
	private void setListener() {
		setOnLeftClickListener(this);
	}

	/**
	 * 初始化内容
	 */
	private void initContent() {
		setTitle("支付宝");
		mPayCityCode  = getIntent().getStringExtra("pay_city_code");
		mPayCityName = getIntent().getStringExtra("pay_city_name");
		price = getIntent().getIntExtra("price", 365);
		quantity = getIntent().getIntExtra("quantity", 1);
		total = getIntent().getIntExtra("total", 365);
		MyLog.d("alipay", total + "");
		WebSettings settings = mView.getSettings(); 
		settings.setUseWideViewPort(true);
		settings.setPluginsEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		String url = InterfaceConstants.getAlipayUrl(mPayCityCode, price, quantity,total);
		MyLog.i("Alipay", url);
		mView.loadUrl(url);
		mView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				MyLog.d("000", "支付:"+url);
				// The query string after '?' is turned into city JSON. For example,
				// "…pay_return/succ?city=A&startDate=B&endDate=C&name=D&type=E" gives
				// [{"localcity":"A","startDate":"B","endDate":"C","name":"D","type":"E"}].
				if(url.contains(PAY_SUCCESS_URL)){
					try {
						// This runs before sp_city_code_current is overwritten below, so it
						// compares against the city that was current before the payment.
						isCityChanged();
						// Only a quantity of 1 updates the user and the city prefs; any other
						// quantity just sets unread_num to 1 and returns RESULT_OK.
						if(quantity == 1){
							showToast("恭喜，您已成为会员");
							String cityJson = toCityJson(url.split("\\?")[1]);
							UserEntity user = DataManager.getInstance().getUser();
							user.setDataCityJson(cityJson);
							MyLog.d("000", "cityJson = "+cityJson);
							user.setType("2");
							// Only the dataCityJson and type columns are written, for the row
							// whose uid matches.
							mDbUtils.update(user,
									WhereBuilder.b("uid", "=", user.getUid()),
									"dataCityJson", "type");
							SharedPreferenceUtil.setSharedStringData(
									mContext, "sp_city_code_current",
									mPayCityCode);
							SharedPreferenceUtil.setSharedStringData(
									mContext, "sp_city_name_current",
									mPayCityName);
							SharedPreferenceUtil.setSharedIntData(
									mContext, "sp_city_user_type", 2);
							SharedPreferenceUtil.remove(mContext,"sp_city_code_all");
							setResult(RESULT_OK);
							finish();
						} else {
							SharedPreferenceUtil.setSharedIntData(mContext, "unread_num",1);
							setResult(RESULT_OK);
							finish();
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
				} else if(PAY_STOP.equals(url)){
					finish();
				} else{
					// Every other URL is loaded in this same WebView, and true tells the WebView
					// that this code handled the navigation.
					view.loadUrl(url);
				}
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The bundled error page replaces the failed one, and isFailed makes the next back
				// press finish the activity instead of going back in history.
				mView.loadUrl("file:///android_asset/networkerror.htm");
				isFailed = true;
			}
			
		});
		mView.setWebChromeClient(new WebChromeClient()
		   {
			    @Override
			    public void onProgressChanged(WebView view, int newProgress)
			    {
			    	// The bar is shown when loading starts at 0 and hidden at 100, and in between
			    	// it tracks the progress.
			    	if(newProgress == 0){
		    			mPbar.setVisibility(View.VISIBLE);
		    		}
		    		if(newProgress == 100){
		    			mPbar.setVisibility(View.GONE);
		    		}
		    		mPbar.setProgress(newProgress);
			        super.onProgressChanged(view, newProgress);
			    }
		});
		// Page script reaches this object through the global name "android". It applies the same
		// user, database and preference updates as the success URL path, but takes the city JSON
		// directly from the page.
		mView.addJavascriptInterface(new Object(){
			
			public void alipaySuccess(String cityJson){
				try {
					showToast("恭喜，您已成为会员");;
					UserEntity user = DataManager.getInstance().getUser();
					user.setDataCityJson(cityJson);
					user.setType("2");
					mDbUtils.update(user,
							WhereBuilder.b("uid", "=", user.getUid()),
							"dataCityJson", "type");
					isCityChanged();
					SharedPreferenceUtil.setSharedStringData(
							mContext, "sp_city_code_current",
							mPayCityCode);
					SharedPreferenceUtil.setSharedStringData(
							mContext, "sp_city_name_current",
							mPayCityName);
					SharedPreferenceUtil.setSharedIntData(
							mContext, "sp_city_user_type", 2);
					SharedPreferenceUtil.remove(mContext,"sp_city_code_all");
					setResult(RESULT_OK);
					finish();
				} catch (DbException e) {
					e.printStackTrace();
				}
			}

		}, "android");
	}

	/**
	 * 判断切换的账户是否为新城市
	 */
	private void isCityChanged() {
		String pCode = SharedPreferenceUtil.getSharedStringData(mContext, "sp_city_code_current");
		// Only sets is_new_accout to true when the paid city differs; this method never sets it
		// back to false.
		if (!pCode.equals(mPayCityCode)){
			SharedPreferenceUtil.setSharedBooleanData(mContext, "is_new_accout", true);
			MyLog.d("000", "新城市！");
		}
	}
	
	private String toCityJson(String city){
		JSONArray jArray = new JSONArray();
		JSONObject jObject = new JSONObject();
		try{
			// Fewer than four '&'-separated parts gives "[]". For example, "city=A&name=D" returns
			// an empty array and no object is built.
			if(!StringUtil.isEmpty(city) && city.split("\\&").length >= 4){
				for(int i = 0; i < city.split("\\&").length; i++){
					String mContent = city.split("\\&")[i];
					// Parts without '=' are skipped; only the text between the first and second
					// '=' becomes the value, and it is not URL-decoded.
					if(!StringUtil.isEmpty(mContent) && mContent.split("\\=").length >= 2){
						String key = mContent.split("\\=")[0];
						String value = mContent.split("\\=")[1];
						// Only five keys are kept, and "city" is stored under "localcity"; any
						// other key is ignored.
						if("city".equals(key)){
							jObject.put("localcity", value);
						} else if("startDate".equals(key)){
							jObject.put("startDate", value);
						}else if("endDate".equals(key)){
							jObject.put("endDate", value);
						}else if("name".equals(key)){
							jObject.put("name", value);
						}else if("type".equals(key)){
							jObject.put("type", value);
						}
					}
				}
				jArray.put(0, jObject);
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return jArray.toString();
	}

	@Override
	public void onClick(View v) {
		// Only the action bar's left button is handled; it does the same as the hardware back key.
		switch (v.getId()) {
		case R.id.actionbar_layout_left:
			back();
			break;

		default:
			break;
		}
	}
	
	private void back(){
		MyLog.d("000", "url = "+mView.getUrl());
		// With no history, or after a load error, back simply closes the activity.
		if(mView.canGoBack() && !isFailed){
			// On these login and checkout pages, back closes the whole activity instead of
			// stepping back inside the payment flow.
			if(mView.getUrl().contains("wappaygw.alipay.com/service/rest.htm") ||
					mView.getUrl().contains("wappaygw.alipay.com/cashier/wapcashier_confirm_login.htm") ||
					mView.getUrl().contains("wappaygw.alipay.com/cashier/wapcashier_login.htm")){
				finish();
			} else if(mView.getUrl().contains("wapcashier.alipay.com/cashier/asyn_payment_result.htm")){
				// On the async payment result page, back is blocked and a wait message is shown
				// instead.
				showToast("请稍等,正在提交数据");
			} else if(mView.getUrl().contains(PAY_SUCCESS_URL)
					|| mView.getUrl().contains(PAY_RETURN_URL)
					|| mView.getUrl().contains("wapcashier.alipay.com/cashier/trade_payment.htm")){
				// On result pages, the membership state is taken from the server instead of being
				// derived from the URL.
				getUserInfo();
			} else {
				mView.goBack();
			}
		} else {
			finish();
		}
	}
	
	/**
	 * 获取用户基本信息
	 */
	private void getUserInfo() {
		
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("token",
				SharedPreferenceUtil.getSharedStringData(BaseApplication.instance, "sp_user_token"));
		postParams.put("imei", SharedPreferenceUtil.getSharedStringData(BaseApplication.instance, "sp_user_imei"));
		// localcity comes from the intent extra, which is the same value as mPayCityCode.
		postParams.put("localcity", getIntent().getStringExtra("pay_city_code"));
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST,
				InterfaceConstants.GET_USER_BASE_INFO, postParams,
				new HttpRequestCallBack<String>(mContext) {

			@Override
			public void onSuccessed(
					ResponseInfo<String> responseInfo) {
				MyLog.d("000", "用户信息："+responseInfo.result);
				try {
					JSONObject json = new JSONObject(
							responseInfo.result);
					int responseCode = json.getInt("error");
					// Error 0 replaces the stored user; 2 goes through onFailed; any other code
					// only reaches the finish call below.
					if (responseCode == 0) {
						UserEntity user = new UserEntity();
						user.toObject(json);
						if("2".equals(user.getType())){
							showToast("恭喜，您已成为会员");
						}
						// All stored users are deleted before the fresh one is saved, so the table
						// holds a single user.
						mDbUtils.deleteAll(UserEntity.class);
						mDbUtils.save(user);
						user.getDataCities();
						String pCode = SharedPreferenceUtil.getSharedStringData(mContext, "sp_city_code_current");
						// This comparison runs before sp_city_code_current is overwritten just
						// below.
						if (!mPayCityCode.equals(pCode)){
							SharedPreferenceUtil.setSharedBooleanData(mContext, "is_new_accout", true);
						}
						SharedPreferenceUtil.setSharedStringData(
								mContext, "sp_city_code_current",
								mPayCityCode);
						SharedPreferenceUtil.setSharedStringData(
								mContext, "sp_city_name_current",
								mPayCityName);
						SharedPreferenceUtil.setSharedIntData(
								mContext, "sp_city_user_type", 2);
						setResult(RESULT_OK);
						finish();
					} else if (responseCode == 2) {
						onFailed(null, null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (DbException e) {
					e.printStackTrace();
				}
				// This runs after every branch and after caught exceptions, so the activity closes
				// whatever the response was.
				finish();
			}
			
			@Override
			public void onFailed(HttpException error,
					String msg) {
				// On a network failure the activity closes without updating the stored user or the
				// city preferences.
				finish();
			}
		});
	}
}
