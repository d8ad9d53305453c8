/*
 * Runs a purchase screen where the user picks a city, a subscription period with its price, a
 * payment method and a quantity, while a running total is kept up to date. The quantity is held
 * both in the people EditText and in selectedCount. Every text change goes through the
 * TextWatcher, which parses the text and calls computeTotalPrice, so the buttons and the repeat
 * handler mostly change the count by setting the text. Alipay is started for a result with request
 * code 0 and the city picker with code 1, and onActivityResult handles both.
 */
package com.dalvotor.yellowpages.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseFragment;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.activity.AlipayActivity;
import com.dalvotor.yellowpages.activity.CityActivity;
import com.dalvotor.yellowpages.activity.MainActivity;
import com.dalvotor.yellowpages.entity.CityEntity;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.PayUtil;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnTouch;

public class PayFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * 1 means Alipay and 2 means WeChat; onCheckedChanged sets it and toPay branches on it.
	 */
	private int type = 1;
	private CityEntity mCheckedCity = new CityEntity();
	private boolean isFromRegister = false;
	/**
	 * These defaults match the first period option (365 for 12 months) with a count of 1, so the
	 * total reads 365 before the user chooses anything.
	 */
	private int selectedPrice = 365;
	private int selectedCount = 1;
	private int totalCash = 365;
	private boolean isIncreasing = false;
	private boolean isDecreasing = false;
	/**
	 * Scratch value used by the handler's minus step; changeCount declares its own local of the
	 * same name.
	 */
	private int temp;

	@ViewInject(R.id.rg_pay)
	private RadioGroup mGgPay;

	@ViewInject(R.id.pay_layout_city)
	private RelativeLayout mLayoutCity;

	@ViewInject(R.id.rl_month)
	private RelativeLayout mRLMonth;

	@ViewInject(R.id.pay_tv_city)
	private TextView mTvCity;

	@ViewInject(R.id.tv_total)
	private TextView mTVTotal;

	@ViewInject(R.id.tv_cash)
	private TextView mTVCash;

	@ViewInject(R.id.tv_month)
	private TextView mTVMonth;

	@ViewInject(R.id.et_people)
	private EditText mETPeople;

	@ViewInject(R.id.iv_people_minus)
	private ImageView mIVMinus;

	@ViewInject(R.id.iv_people_plus)
	private ImageView mIVPlus;

	@ViewInject(R.id.pay_btn_topay)
	private Button mBtnPay;

	@ViewInject(R.id.pay_btn_try)
	private Button mBtnTry;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = mInflater.inflate(R.layout.fragment_pay, null);
		// Injection has to run before setListener and initContent, because both use the injected
		// views.
		ViewUtils.inject(this, view);
		setListener();
		initContent();
		return view;
	}

	private void setListener() {
		mGgPay.setOnCheckedChangeListener(this);
		mLayoutCity.setOnClickListener(this);
		mBtnPay.setOnClickListener(this);
		mBtnTry.setOnClickListener(this);

		mETPeople.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString().trim();
				// Empty text counts as 1, so clearing the field leaves one unit; with a price of
				// 120, an empty field still gives a total of 120.
				if (!TextUtils.isEmpty(str))
					selectedCount = Integer.parseInt(s.toString().trim());
				else
					selectedCount = 1;
				computeTotalPrice();
			}
		});
	}

	private void initContent() {
		Activity activity = getActivity();
		// This extra decides whether the try button opens MainActivity before the activity
		// finishes.
		isFromRegister = activity.getIntent().getBooleanExtra("fromRegister", false);
		mCheckedCity
				.setCode(SharedPreferenceUtil.getSharedStringData(mContext, "sp_city_code_current"));
		mCheckedCity.setName(SharedPreferenceUtil
				.getSharedStringData(mContext, "sp_city_name_current"));
		// toPay checks this displayed name to decide whether a city has been chosen.
		mTvCity.setText(SharedPreferenceUtil.getSharedStringData(mContext, "sp_city_name_current"));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pay_layout_city:
			Intent i = new Intent(getActivity(), CityActivity.class);
			startActivityForResult(i, 1);
			break;
		case R.id.pay_btn_try:
			// From registration, MainActivity is brought up with CLEAR_TOP, which removes the
			// activities above it; otherwise the host activity just finishes.
			if (isFromRegister) {
				Intent intent = new Intent(getActivity(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (SharedPreferenceUtil.getSharedBooleanData(mContext, "is_new_accout"))
					intent.putExtra("new_account", true);
				startActivity(intent);
			}
			getActivity().finish();

			break;
		case R.id.pay_btn_topay:
			toPay();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Code 0 is the Alipay result; on RESULT_OK the user goes back to the main screen and the
		// new-account flag is passed along.
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				Intent i = new Intent(getActivity(), MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("new_account",
						SharedPreferenceUtil.getSharedBooleanData(mContext, "is_new_accout"));
				startActivity(i);
				getActivity().finish();
			}
			break;
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// CityActivity returns the chosen city as a Parcelable under "checked", and both
				// the label and mCheckedCity are updated from it.
				CityEntity city = data.getParcelableExtra("checked");
				mTvCity.setText(city.getName());
				mCheckedCity.setCode(city.getCode());
				mCheckedCity.setName(city.getName());
			}
			break;
		default:
			break;
		}
	}

	private void toPay() {
		if (StringUtil.isEmpty(mTvCity.getText().toString()))
			showToast("请选择购买城市");
		else
			switch (type) {
			case 1:
				// 支付宝
				Intent i = new Intent(getActivity(), AlipayActivity.class);
				i.putExtra("pay_city_code", mCheckedCity.getCode());
				i.putExtra("pay_city_name", mCheckedCity.getName());
				// Unit price, quantity and the precomputed total are all passed along; for
				// example, 3 months at 120 with a quantity of 2 sends a total of 240.
				i.putExtra("price", selectedPrice);
				i.putExtra("quantity", selectedCount);
				i.putExtra("total", totalCash);
				MyLog.d("pay", totalCash + "");
				startActivityForResult(i, 0);
				// The refresh flag is written right after the payment screen starts, whatever the
				// payment result turns out to be.
				if (selectedCount > 1) {

					// 强制刷新
					SharedPreferenceUtil.setSharedBooleanData(mContext,
							"force_refresh_chat", true);
				}
				break;
			case 2:
				// 微信支付
				new PayUtil(mContext).startWXPay();
				break;
			default:
				break;
			}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.pay_rb_alipay:
			type = 1;
			break;
		case R.id.pay_rb_wechat:
			type = 2;
			break;
		default:
			break;
		}
	}

	/**
	 * Minus stops at 1: when the count is 1, temp becomes 0 and the method returns without
	 * changing anything. Setting the text already fires the watcher, so the assignment below
	 * stores the same value again.
	 */
	public void changeCount(View v) {
		int temp = selectedCount;
		switch (v.getId()) {
		case R.id.iv_people_minus:
			temp--;
			if (temp != 0)
				mETPeople.setText(temp + "");
			else
				return;
			break;
		case R.id.iv_people_plus:
			temp++;
			mETPeople.setText(temp + "");
			break;
		default:
			break;
		}
		selectedCount = temp;
		computeTotalPrice();
	}

	@OnTouch({ R.id.iv_people_minus, R.id.iv_people_plus })
	public boolean changeCount(View v, MotionEvent event) {
		// Pressing starts the repeat loop, with the view id as the message. Releasing, or dragging
		// to or past the view's edges, sends message 0 to stop it.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handler.sendEmptyMessage(v.getId());
			break;
		case MotionEvent.ACTION_UP:
			handler.sendEmptyMessage(0);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getX() <= 0 || event.getX() >= v.getWidth() || event.getY() <= 0
					|| event.getY() >= v.getHeight()) {
				handler.sendEmptyMessage(0);
			}
			break;
		default:
			break;
		}
		// Returning true consumes every touch, so the view's own click handling does not run for
		// these images.
		return true;
	}

	@OnClick(R.id.rl_month)
	@SuppressLint("InflateParams")
	private void clickMonth(View v) {
		final String[] monthStr = { "12个月", "3个月", "1个月" };
		// This array runs parallel to monthStr by position, so the list position picks both the
		// label and the price.
		final int[] cashStr = { 365, 120, 50 };
		View view = mInflater.inflate(R.layout.popup_month, null);
		final PopupWindow monthWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Being focusable and outside-touchable lets a tap outside the popup dismiss it.
		monthWindow.setFocusable(true);
		monthWindow.setOutsideTouchable(true);
		monthWindow.update();
		monthWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_rectangle_white_solid));
		ListView lvMonth = (ListView) view.findViewById(R.id.lv_month);
		lvMonth.setAdapter(new ArrayAdapter<String>(mContext, R.layout.listitem_loged_users, monthStr));
		lvMonth.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPrice = cashStr[position];
				mTVCash.setText((cashStr[position] + "元"));
				mTVMonth.setText(monthStr[position]);
				monthWindow.dismiss();
				computeTotalPrice();
			}
		});
		monthWindow.showAsDropDown(mRLMonth);
	}

	private void computeTotalPrice() {
		// For example, a price of 50 with a count of 3 shows "150元".
		totalCash = selectedPrice * selectedCount;
		mTVTotal.setText(totalCash + "元");
	}

	// Repeats plus/minus every 200 ms while a button is held; message 0 stops it
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The minus step never writes selectedCount directly. Setting the text fires the
			// watcher, which does that. Rescheduling stops when the next value would be 0: from a
			// count of 2 the text becomes "1", and the next tick computes 0 and sends nothing
			// more.
			case R.id.iv_people_minus:
				isDecreasing = true;
				if (isDecreasing) {
					temp = selectedCount;
					temp -= 1;
					if (temp != 0) {
						mETPeople.setText(new StringBuilder(temp + "").toString());
						sendEmptyMessageDelayed(R.id.iv_people_minus, 200);
					}
				}
				break;
			case R.id.iv_people_plus:
				isIncreasing = true;
				if (isIncreasing) {
					// The plus step increments selectedCount before setting the text, and the
					// watcher then parses the same value back. The count has no upper bound here.
					mETPeople.setText(new StringBuilder(++selectedCount + "").toString());
					sendEmptyMessageDelayed(R.id.iv_people_plus, 200);
				}
				break;
			case 0:
				isIncreasing = false;
				isDecreasing = false;
				// Removing both pending message types ends whichever repeat loop is running.
				removeMessages(R.id.iv_people_plus);
				removeMessages(R.id.iv_people_minus);
				break;
			default:
				break;
			}
		}
	};
}
