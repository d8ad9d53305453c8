/*
 * First-run guide screen. Its one button stores "sp_guide" as false, then opens the login screen
 * or the main screen depending on whether DataManager holds a token.
 */
package com.dalvotor.yellowpages.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalvotor.yellowpages.BaseActivity;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 引导页：首次启动时显示，点“开始使用”后不再显示
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(R.id.guide_btn_start)
	private Button mBtnStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		mBtnStart.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		SharedPreferenceUtil.setSharedBooleanData(mContext, "sp_guide", false);
		// 与启动页相同：没有token去登录，否则进主页
		if (StringUtil.isEmpty(DataManager.getInstance().getToken())) {
			startActivity(new Intent(mContext, LoginActivity.class));
		} else {
			startActivity(new Intent(mContext, MainActivity.class));
		}
		// Finishing takes the guide off the back stack, so Back from the next screen does not
		// return here.
		finish();
	}
}
