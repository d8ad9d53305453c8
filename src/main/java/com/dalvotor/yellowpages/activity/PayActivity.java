/*
 * Membership screen that keeps PayFragment and VerifyFragment together in pay_content and shows
 * one at a time. The pay_rg_tab RadioGroup switches between them, and the action bar's left area
 * closes the screen.
 */
package com.dalvotor.yellowpages.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RadioGroup;

import com.dalvotor.yellowpages.ActionBarActivity;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.fragment.PayFragment;
import com.dalvotor.yellowpages.fragment.VerifyFragment;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 开通会员：“缴费”（支付宝/微信）和“激活码”两个标签
 */
public class PayActivity extends ActionBarActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {
	@ViewInject(R.id.pay_rg_tab)
	private RadioGroup mRgTab;

	private Fragment mPayFragment;
	private Fragment mVerifyFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		setTitle("开通会员");
		setOnLeftClickListener(this);

		FragmentManager fm = getSupportFragmentManager();
		mPayFragment = fm.findFragmentByTag("pay");
		mVerifyFragment = fm.findFragmentByTag("verify");
		// Both fragments are always added together, so a missing "pay" tag means a fresh start.
		// After a recreation, both come back from the FragmentManager by tag. The verify fragment
		// starts hidden, which leaves pay visible.
		if (mPayFragment == null) {
			mPayFragment = new PayFragment();
			mVerifyFragment = new VerifyFragment();
			fm.beginTransaction().add(R.id.pay_content, mPayFragment, "pay")
					.add(R.id.pay_content, mVerifyFragment, "verify")
					.hide(mVerifyFragment).commitAllowingStateLoss();
		}
		mRgTab.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked id other than pay_rb_pay shows the verify fragment.
		boolean pay = checkedId == R.id.pay_rb_pay;
		getSupportFragmentManager().beginTransaction()
				.show(pay ? mPayFragment : mVerifyFragment)
				.hide(pay ? mVerifyFragment : mPayFragment).commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.actionbar_layout_left) {
			finish();
		}
	}
}
