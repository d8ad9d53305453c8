/*
 * Combines an hour and a minute NumberPicker into a 24-hour time picker. Picker changes, setValue
 * and init all keep mHour and mMinute in step with the pickers, getValue reads those fields, and
 * an optional listener receives both values after each picker change. Unlike the date picker,
 * neither field limits the other, so no range is refitted after a change.
 */
package com.example.pickerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Calendar;

public class TimePicker extends FrameLayout implements NumberPicker.OnValueChangeListener {

	//功能：小时，分钟的NumberPicker组合

	//俩角色用于timePicker内部操作
	private NumberPicker mNpHour, mNpMinute;


	//俩角色用于功能的监听，操作结果
	private OnTimeChangeListener mOnTimeChangeListener;
	/**
	 * Stay 0 until init or a picker change sets them.
	 */
	private int mHour, mMinute;


	public static final int HOUR = 1;
	public static final int MINUTE = 2;

	public TimePicker(Context context) {
		this(context, null);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflate(context, R.layout.time_picker, this);
		mNpHour = (NumberPicker) findViewById(R.id.numberpicker_hour);
		mNpMinute = (NumberPicker) findViewById(R.id.numberpicker_minute);

		mNpHour.setOnValueChangedListener(this);
		mNpMinute.setOnValueChangedListener(this);

		// Hours run from 0 to 23, matching the HOUR_OF_DAY value that init() reads.
		mNpHour.setMaxValue(23);
		mNpHour.setMinValue(0);
		mNpHour.setFocusable(true);
		mNpHour.setFocusableInTouchMode(true);
		mNpHour.setFormatter(NumberPicker.getTwoDigitFormatter());

		mNpMinute.setMaxValue(59);
		mNpMinute.setMinValue(0);
		mNpMinute.setFocusable(true);
		mNpMinute.setFocusableInTouchMode(true);
		mNpMinute.setFormatter(NumberPicker.getTwoDigitFormatter());

	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// 分情况在变化时，调整变量记录
		if (mNpHour == picker) {
			mHour = newVal;
		}
		if (mNpMinute == picker) {
			mMinute = newVal;
		}
		
		//监听结果
		if (null != mOnTimeChangeListener) {
			mOnTimeChangeListener.onChange(mHour, mMinute);
		}
	}

	/**
	 * 无参数    ：使用当前系统时间
	 */
	public void init() {
		// 当前时间
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		init(hour, minute);
	}

	public void init(int hour, int minute) {
		init(hour, minute, mOnTimeChangeListener);
	}

	/**
	 * 有参数    ：直接增加设置
	 */
	public void init(int hour, int minute, OnTimeChangeListener listener) {
		mHour = hour;
		mMinute = minute;

		mNpHour.setValue(hour);
		mNpMinute.setValue(minute);

		// Replaced even when null; init() and init(hour, minute) pass the current one on, so a
		// listener set through setOnTimeChangeListener stays.
		mOnTimeChangeListener = listener;
	}


	/**
	 * 外部调用最直接接口：设置
	 */
	public void setValue(int div, int value) {
		// No range check here; the value goes unchanged to both the field and the picker.
		switch (div) {
		case HOUR:
			mHour = value;
			mNpHour.setValue(value);
			break;
		case MINUTE:
			mMinute = value;
			mNpMinute.setValue(value);
			break;
		}
	}

	/**
	 * 外部调用最直接接口：获取
	 */
	public int getValue(int div) {
		// An unknown field code returns 0, which cannot be told apart from hour or minute 0.
		int value = 0;
		switch (div) {
		case HOUR:
			value = mHour;
			break;
		case MINUTE:
			value = mMinute;
			break;
		}
		return value;
	}

	
	/**********************************************************************************
	 *                             以下全部都是用于监听的支持
	 ***********************************************************************************/
	/**
	 * 外部调用：设置监听
	 */
	public void setOnTimeChangeListener(OnTimeChangeListener listener) {
		mOnTimeChangeListener = listener;
	}
	
	public interface OnTimeChangeListener {
		public void onChange(int hour, int minute);
	}

}
