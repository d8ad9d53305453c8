/*
 * Shows a dialog where the user types a note and picks month, day, hour and minute on four cyclic
 * number wheels, each preset to the time the dialog was built. When the month wheel stops
 * scrolling it rebuilds the day wheel, so the day range follows that month's length in the
 * captured year. Callers set the OK handler, then read the text and wheels through the getters.
 * getMillisecond combines these into an epoch time read as GMT+8.
 */
package com.dalvotor.yellowpages.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.utils.MyLog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.yingnet.widget.wheel.OnWheelScrollListener;
import com.yingnet.widget.wheel.WheelView;
import com.yingnet.widget.wheel.adapters.NumericWheelAdapter;
import com.yingnet.widget.wheel.adapters.WheelViewAdapter;

import java.util.Calendar;
import java.util.TimeZone;

@SuppressLint("InflateParams")
public class RemindDialog extends BaseDialog {
	
	@ViewInject(R.id.et_content) private EditText mEtContent;
	@ViewInject(R.id.bn_ok) private Button mBtOk;
	
	@ViewInject(R.id.wheel_month) private WheelView mWvMonth;
	@ViewInject(R.id.wheel_day) private WheelView mWvDay;
	@ViewInject(R.id.wheel_hour) private WheelView mWvHour;
	@ViewInject(R.id.wheel_minute) private WheelView mWvMinute;
	
	private Context mContext;
	/**
	 * Time captured at construction. It seeds each wheel's starting item and is the only source of
	 * the year, so the result of getYear and getMillisecond always falls in that year.
	 */
	private Calendar mCalendar;

	public RemindDialog(Context context) {
		super(context);
		this.mContext = context;
		
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_remind, null);
		ViewUtils.inject(this, contentView); //注入view和事件
		this.addView(contentView);
		setTitle("设置提醒");
		
		
		// 初始化WheelView
		mCalendar = Calendar.getInstance();
		
		initMonthWheel();
		// Wheel items count from 0 while their labels start at 1. The item therefore equals
		// Calendar.MONTH directly, and the day item below needs the minus one: the 15th becomes
		// item 14.
		this.mWvMonth.setCurrentItem(mCalendar.get(Calendar.MONTH));
		
		initDayWheel(mCalendar.get(Calendar.MONTH));
		this.mWvDay.setCurrentItem(mCalendar.get(Calendar.DAY_OF_MONTH) - 1);
		
		initHourWheel();
		this.mWvHour.setCurrentItem(mCalendar.get(Calendar.HOUR_OF_DAY));
		
		initMinuteWheel();
		mWvMinute.setCurrentItem(mCalendar.get(Calendar.MINUTE));
		
	}
	
	private void initMonthWheel() {
		this.setDefaultWheelView(mWvMonth);
		mWvMonth.setViewAdapter(setDefaultWheelAdapter(1, 12));
		mWvMonth.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				initDayWheel(mWvMonth.getCurrentItem());
			}
		});
	}
	
	/**
	 * Takes a zero-based month, measures its length in the captured year with getActualMaximum,
	 * and pulls the selection back inside the new range. Example: with the 31st selected (item 30)
	 * and February of a 28-day year chosen, the adapter becomes 1 to 28 and item 30 is clamped to
	 * 27.
	 */
	private void initDayWheel(int month) {
		this.setDefaultWheelView(mWvDay);
		Calendar calendar = Calendar.getInstance();
		// 先置为1号，避免当前日期超出所选月份天数时进位到下个月
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, mCalendar.get(Calendar.YEAR));
		calendar.set(Calendar.MONTH, month);
		int day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		mWvDay.setViewAdapter(setDefaultWheelAdapter(1, day));
		if (this.mWvDay.getCurrentItem() > day - 1) {
			this.mWvDay.setCurrentItem(day - 1);
		}
	}
	
	private void initHourWheel() {
		this.setDefaultWheelView(mWvHour);
		mWvHour.setViewAdapter(setDefaultWheelAdapter(0, 23));
	}
	
	private void initMinuteWheel() {
		this.setDefaultWheelView(mWvMinute);
		mWvMinute.setViewAdapter(setDefaultWheelAdapter(0, 59));
	}
	
	/**
	 * Applies the shared styling to any wheel and picks its unit label from its view id. An id
	 * outside the four cases gets the styling but no label. Each wheel is cyclic, so scrolling
	 * past the last value wraps to the first.
	 */
	private void setDefaultWheelView(WheelView wv) {
		switch (wv.getId()) {
			case R.id.wheel_month:
				wv.setLabel("月");
				break;
			case R.id.wheel_day:
				wv.setLabel("日");
				break;
			case R.id.wheel_hour:
				wv.setLabel("时");
				break;
			case R.id.wheel_minute:
				wv.setLabel("分");
				break;
		}
		
		wv.setLabelTextSize(25);
		wv.setLabelTypeface(Typeface.DEFAULT);
		wv.setCenterDrawable(R.drawable.time_zz);
		wv.setBackground(R.drawable.wheel_bg);
		wv.setVisibleItems(3);
		wv.setCyclic(true);
	}
	
	private WheelViewAdapter setDefaultWheelAdapter(int startNum, int endNum) {
		NumericWheelAdapter adapter = new NumericWheelAdapter(mContext, startNum, endNum);
		adapter.setTextSize(20);
		adapter.setTextType(Typeface.DEFAULT);
		return adapter;
	}
	
	public void setOkClickListener(android.view.View.OnClickListener listener) {
		this.mBtOk.setOnClickListener(listener);
	}
	
	public String getContent() {
		return this.mEtContent.getText().toString().trim();
	}
	
	public int getYear() {
		return mCalendar.get(Calendar.YEAR);
	}
	
	public int getMonth() {
		return mWvMonth.getCurrentItem() + 1;
	}
	
	public int getDay() {
		return mWvDay.getCurrentItem() + 1;
	}
	
	public int getHour() {
		return mWvHour.getCurrentItem();
	}
	
	public int getMinute() {
		return mWvMinute.getCurrentItem();
	}
	
	/**
	 * Reads every value through the getters, so the result reflects the wheels at call time.
	 * Seconds and milliseconds are zeroed, so the value is a whole minute. The zone is set before
	 * the fields, so the chosen wall time is read as GMT+8 whatever the device zone is.
	 */
	public long getMillisecond() {
		MyLog.d("time", this.getYear() + "-" + this.getMonth() + "-" + this.getDay() + " " + this.getHour() + ":" + this.getMinute());
		
		Calendar calendarMillisecond = Calendar.getInstance();
		calendarMillisecond.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		calendarMillisecond.set(Calendar.YEAR, this.getYear());
		calendarMillisecond.set(Calendar.MONTH, this.getMonth() - 1);
		calendarMillisecond.set(Calendar.DAY_OF_MONTH, this.getDay());
		calendarMillisecond.set(Calendar.HOUR_OF_DAY, this.getHour());
		calendarMillisecond.set(Calendar.MINUTE, this.getMinute());
		calendarMillisecond.set(Calendar.SECOND, 0);
		calendarMillisecond.set(Calendar.MILLISECOND, 0);
		return calendarMillisecond.getTimeInMillis();
	}

}
