/*
 * Shows the about screen with the version text from CommonMethodUtil.getCurrentAppVersion, and
 * closes when the action bar's left area is tapped.
 */
package com.dalvotor.yellowpages.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvotor.yellowpages.ActionBarActivity;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.utils.CommonMethodUtil;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 关于我们：应用名称和当前版本
 */
public class AboutUsActivity extends ActionBarActivity implements View.OnClickListener {
	@ViewInject(R.id.about_tv_version)
	private TextView mTvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		setNeedBackGesture(true);
		setTitle("关于我们");
		// The activity is its own listener; onClick finishes only for the actionbar_layout_left
		// id.
		setOnLeftClickListener(this);
		mTvVersion.setText("当前版本 " + CommonMethodUtil.getCurrentAppVersion(mContext));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.actionbar_layout_left) {
			finish();
		}
	}
}
