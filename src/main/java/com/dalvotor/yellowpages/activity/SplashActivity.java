/*
 * Splash screen that starts the Baidu push service and, after a 2000 ms delay, routes to the next
 * screen. It opens the guide while the "sp_guide" flag is true, otherwise the login screen when no
 * token is stored, otherwise the main screen, and then finishes. onDestroy drops the pending
 * runnable, so leaving during the delay cancels the routing.
 */
package com.dalvotor.yellowpages.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.baidu.android.pushservice.PushManager;
import com.dalvotor.yellowpages.BaseActivity;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.StringUtil;

import java.util.Calendar;

/**
 * 启动页Activity
 * 
 */
public class SplashActivity extends BaseActivity {

	/**
	 * Created on the main thread, so the delayed runnable runs on the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
		
		initContent();
		
		startPushWork();
	}
	
	private void startPushWork() {
		// Uses the application context, so the push service is not tied to this activity.
		PushManager.startWork(getApplicationContext(),
				0, 
				"YOUR_BAIDU_PUSH_API_KEY");
	}

	private void initContent() {
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				int checkUpdate = SharedPreferenceUtil.getSharedIntData(mContext,
						"sp_check_update");
				Calendar calendar = Calendar.getInstance();
				int date = calendar.get(Calendar.DAY_OF_MONTH);
				if (date == checkUpdate) {
					String data = SharedPreferenceUtil.getSharedStringData(mContext,
							"sp_all_city_json");
					StringUtil.isEmpty(data);
				}
				
				// Defaults to true, so a launch with no stored value goes to the guide.
				boolean isGuide = SharedPreferenceUtil.getSharedBooleanData(mContext,
						"sp_guide", true);
				if (isGuide) {
					startActivity(new Intent(mContext, GuideActivity.class));
					overridePendingTransition(R.anim.activity_open_enter, 
							R.anim.activity_open_exit);
				} else {
					if (StringUtil.isEmpty(DataManager.getInstance().getToken())) {
						startActivity(new Intent(mContext, LoginActivity.class));
					} else {
						startActivity(new Intent(mContext, MainActivity.class));
					}
				}
				
				// Finishing keeps Back on the next screen from returning to the splash.
				finish();
			}
		}, 2000);
	}

	@Override
	protected void onDestroy() {
		// Leaving during the delay (Back) cancels the routing.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
