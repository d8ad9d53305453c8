/*
 * Shows and edits the reminder settings: an on/off switch, sound and vibration toggles, and a
 * start and end time. onCreate loads the five stored values from shared preferences into fields
 * and views, then attaches one click handler for all five rows. Each toggle flips its field,
 * updates the icon's selected state and writes the new value back at once, so no save step is
 * needed on exit. The time rows open a DateTimePickerDialog seeded from the stored string, and its
 * confirm button writes the chosen string to the text view and to preferences.
 */
package com.dalvotor.yellowpages.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseActivity;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.dalvotor.yellowpages.view.DateTimePickerDialog;
import com.lidroid.xutils.view.annotation.ViewInject;

public class RemindActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Rebuilt on every time-row click; the confirm and cancel callbacks read this field, so they
	 * act on the dialog that was last shown.
	 */
	private DateTimePickerDialog mDateTimePickerDialog;
	//开始、结束时间
	private String mStartTime, mEndTime;
	//设置布尔值
	private boolean mIsOn, mIsVoice, mIsVibrate;
	//开关按钮、设置项、声音、震动设置项、开始 、结束的布局
	@ViewInject(R.id.remind_layout_on)
	private RelativeLayout mLayoutRemindOn;
	@ViewInject(R.id.remind_iv_on)
	private ImageView mIvReminOn;
	/**
	 * Container of the sub-settings, hidden while the reminder is off.
	 */
	@ViewInject(R.id.remind_layout_setting)
	private LinearLayout mLayoutSetting;
	@ViewInject(R.id.remind_layout_voice)
	private RelativeLayout mLayoutVoice;
	@ViewInject(R.id.remind_iv_voice)
	private ImageView mIvVoice;
	@ViewInject(R.id.remind_layout_vibrate)
	private RelativeLayout mLayoutVibrate;
	@ViewInject(R.id.remind_iv_vibrate)
	private ImageView mIvVibrate;
	@ViewInject(R.id.remind_layout_time_start)
	private RelativeLayout mLayoutStart;
	@ViewInject(R.id.remind_tv_time_start)
	private TextView mTvStart;
	@ViewInject(R.id.remind_layout_time_end)
	private RelativeLayout mLayoutEnd;
	@ViewInject(R.id.remind_tv_time_end)
	private TextView mTvEnd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view is set first, initContent then fills the views from saved state, and
		// only afterwards are click listeners attached.
		setContentView(R.layout.activity_remind);
		setNeedBackGesture(true);
		initContent();
		initListener();
	}
	
	/**
	 * 初始化加载界面
	 */
	private void initContent(){
		// Each flag defaults to true and each time to an empty string when its key has never been
		// written, so a first run shows the reminder on, with sound and vibration on and both
		// times unset.
		mIsOn = SharedPreferenceUtil.getSharedBooleanData(mContext, "sp_remind_on", true);
		mIsVoice = SharedPreferenceUtil.getSharedBooleanData(mContext, "sp_remind_voice", true);
		mIsVibrate = SharedPreferenceUtil.getSharedBooleanData(mContext, "sp_remind_vibrate", true);
		mStartTime = SharedPreferenceUtil.getSharedStringData(mContext, "sp_remind_time_start", "");
		mEndTime = SharedPreferenceUtil.getSharedStringData(mContext, "sp_remind_time_end", "");
		// Only hiding happens here; when the reminder is on, the container keeps the visibility it
		// has in the layout.
		if(!mIsOn){
			//如果提醒关闭，其他设置项不可见
			mLayoutSetting.setVisibility(View.GONE);
		}
		mIvReminOn.setSelected(mIsOn);
		mIvVoice.setSelected(mIsVoice);
		mIvVibrate.setSelected(mIsVibrate);
		// An empty stored time shows the placeholder text instead of a blank.
		mTvStart.setText(StringUtil.isEmpty(mStartTime) ? "未设定" : mStartTime);
		mTvEnd.setText(StringUtil.isEmpty(mEndTime) ? "未设定" : mEndTime);
	}
	
	/**
	 * 监听实现
	 */
	private void initListener(){
		mLayoutRemindOn.setOnClickListener(this);
		mLayoutVoice.setOnClickListener(this);
		mLayoutVibrate.setOnClickListener(this);
		mLayoutStart.setOnClickListener(this);
		mLayoutEnd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One handler serves all five rows, chosen by view id; any other id has no effect.
		switch (v.getId()) {
		case R.id.remind_layout_on:
			//开启关闭提醒
			if(mIsOn){
				mIsOn = false;
				mLayoutSetting.setVisibility(View.GONE);
			} else{
				mIsOn = true;
				mLayoutSetting.setVisibility(View.VISIBLE);
			}
			mIvReminOn.setSelected(mIsOn);
			// Saved immediately on each toggle, under the same key initContent reads.
			SharedPreferenceUtil.setSharedBooleanData(mContext, "sp_remind_on", mIsOn);
			break;
		case R.id.remind_layout_voice:
			//开启关闭声音设置
			if(mIsVoice){
				mIsVoice = false;
			} else{
				mIsVoice = true;
			}
			mIvVoice.setSelected(mIsVoice);
			SharedPreferenceUtil.setSharedBooleanData(mContext, "sp_remind_voice", mIsVoice);
			break;
		case R.id.remind_layout_vibrate:
			//开启关闭震动设置
			if(mIsVibrate){
				mIsVibrate = false;
			} else{
				mIsVibrate = true;
			}
			mIvVibrate.setSelected(mIsVibrate);
			SharedPreferenceUtil.setSharedBooleanData(mContext, "sp_remind_vibrate", mIsVibrate);
			break;
		case R.id.remind_layout_time_start:
			//设置开始时间 
			setStartTime();
			break;
		case R.id.remind_layout_time_end:
			//设置结束时间 
			setEndTime();
			break;
		}
	}
	
	/**
	 * 日期选择，设定开始时间
	 */
	private void setStartTime(){
		// A new dialog is built per click. The first listener is confirm: it takes the picked
		// string, closes the dialog, shows the string and stores it, but it does not assign
		// mStartTime.
		mDateTimePickerDialog = new DateTimePickerDialog(mContext, "选择时间", "设定", "取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String checkTime = mDateTimePickerDialog.getDateAndTime();//获取用户选择的最终时间
				mDateTimePickerDialog.dismiss();
				mTvStart.setText(checkTime);
				SharedPreferenceUtil.setSharedStringData(mContext, 
						"sp_remind_time_start", checkTime);
			}
		}, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDateTimePickerDialog.dismiss();
			}
		});
		// Read again from preferences because the confirm callback stores the new time without
		// updating the field.
		mStartTime = SharedPreferenceUtil.getSharedStringData(mContext, 
				"sp_remind_time_start", "");
		// The string is read by fixed positions: year 0–3, month 5–6, day 8–9, hour 11–12, minute
		// 14–15. A value shaped like yyyy-MM-dd HH:mm therefore seeds the dialog with those five
		// numbers, and the separator characters are never checked. Shorter or empty values fall
		// back to init(). Non-digits in those slots make parseInt throw NumberFormatException.
		if(!StringUtil.isEmpty(mStartTime) && mStartTime.length()>=16){
			int year = Integer.parseInt(mStartTime.substring(0, 4));
			int month = Integer.parseInt(mStartTime.substring(5, 7));
			int day = Integer.parseInt(mStartTime.substring(8, 10));
			int hour = Integer.parseInt(mStartTime.substring(11, 13));
			int minute = Integer.parseInt(mStartTime.substring(14, 16));
			mDateTimePickerDialog.init(year, month, day, hour, minute);
		} else {
			mDateTimePickerDialog.init();
		}
		mDateTimePickerDialog.show();
	}
	
	/**
	 * 日期选择，设定结束时间
	 */
	private void setEndTime(){
		// Same steps as setStartTime for the end row, using the end text view and the
		// sp_remind_time_end key; the two times are stored separately and never compared.
		mDateTimePickerDialog = new DateTimePickerDialog(mContext, "选择时间", "设定", "取消", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String checkTime = mDateTimePickerDialog.getDateAndTime();//获取用户选择的最终时间
				mDateTimePickerDialog.dismiss();
				mTvEnd.setText(checkTime);
				SharedPreferenceUtil.setSharedStringData(mContext, 
						"sp_remind_time_end", checkTime);
			}
		}, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDateTimePickerDialog.dismiss();
			}
		});
		mEndTime = SharedPreferenceUtil.getSharedStringData(mContext, 
				"sp_remind_time_end", "");
		if(!StringUtil.isEmpty(mEndTime) && mEndTime.length()>=16){
			int year = Integer.parseInt(mEndTime.substring(0, 4));
			int month = Integer.parseInt(mEndTime.substring(5, 7));
			int day = Integer.parseInt(mEndTime.substring(8, 10));
			int hour = Integer.parseInt(mEndTime.substring(11, 13));
			int minute = Integer.parseInt(mEndTime.substring(14, 16));
			mDateTimePickerDialog.init(year, month, day, hour, minute);
		} else {
			mDateTimePickerDialog.init();
		}
		mDateTimePickerDialog.show();
	}
	
}
