/*
 * Combines three NumberPickers into a year, month and day picker whose day range follows the
 * chosen month and year. Picker change events, setValue and init all copy values into mYear,
 * mMonth and mDay. Each year or month change runs setMaxDay, which refits the day picker and pulls
 * the day down if it no longer fits. getValue reads those fields rather than the pickers, and an
 * optional listener gets all three after each picker change. Months are 1 to 12 throughout, with
 * Calendar's 0-based month used only inside init() and setMaxDay.
 */
package com.example.pickerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Calendar;

public class DatePicker extends FrameLayout implements NumberPicker.OnValueChangeListener {

	//功能：NumberPicker的组合
	//动态修正某月份的天数

	//用于datePicker内部操作
	private NumberPicker mNpYear, mNpMonth, mNpDay;

	//俩角色用于功能的监听，操作结果
	private OnDateChangeListener mOnDateChangeListener; //用于监听年月日变化
	/**
	 * Stay 0 until init or a picker change sets them; getValue returns them as they are.
	 */
	private int mYear, mMonth, mDay; //用于记录变化数据

	//年月日字段常量
	public static final int YEAR = 1;
	public static final int MONTH = 2;
	public static final int DAY = 3;


	public DatePicker(Context context) {
		this(context, null);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflate(context, R.layout.data_picker, this);
		mNpYear = (NumberPicker) findViewById(R.id.numberpicker_year);
		mNpMonth = (NumberPicker) findViewById(R.id.numberpicker_month);
		mNpDay = (NumberPicker) findViewById(R.id.numberpicker_day);
		
		// 年月日控件成员监控
		mNpYear.setOnValueChangedListener(this);
		mNpMonth.setOnValueChangedListener(this);
		mNpDay.setOnValueChangedListener(this);

		// 年月日控件基础属性设置：最大-小，焦点，显示
		//年
		mNpYear.setMaxValue(Calendar.getInstance().get(Calendar.YEAR) + 10);
		mNpYear.setMinValue(1970);
		mNpYear.setFocusable(true);
		mNpYear.setFocusableInTouchMode(true);
		mNpYear.setFormatter(NumberPicker.getTwoDigitFormatter());
		//月
		mNpMonth.setMaxValue(12);
		mNpMonth.setMinValue(1);
		mNpMonth.setFocusable(true);
		mNpMonth.setFocusableInTouchMode(true);
		mNpMonth.setFormatter(NumberPicker.getTwoDigitFormatter());
		//日
		mNpDay.setMaxValue(31);
		mNpDay.setMinValue(1);
		mNpDay.setFocusable(true);
		mNpDay.setFocusableInTouchMode(true);
		mNpDay.setFormatter(NumberPicker.getTwoDigitFormatter());
		
		
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// 分情况在变化时，调整变量记录
		if (mNpYear == picker) {
			mYear = newVal;
			setMaxDay();
		}
		if (mNpMonth == picker) {
			mMonth = newVal;
			setMaxDay();
		}
		if (mNpDay == picker) {
			mDay = newVal;
		}
		//监听结果
		if (null != mOnDateChangeListener) {
			mOnDateChangeListener.onChange(mYear, mMonth, mDay);
		}
	}


	/**
	 * 无参数    ：使用当前系统时间
	 */
	public void init() {
		// 当前时间
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		// Calendar.MONTH is 0-based, so one is added to match the 1–12 month picker.
		init(year, month + 1, day);
	}

	public void init(int year, int month, int day) {
		init(year, month, day, mOnDateChangeListener);
	}

	/**
	 *  有参数    ：直接增加设置
	 */
	public void init(int year, int month, int day, OnDateChangeListener listener) {
		// The day range is fitted to the month before the pickers are set. The listener is
		// replaced even when null; init() and init(year, month, day) pass the current one on.
		mYear = year;
		mMonth = month;
		mDay = day;
		setMaxDay();

		mNpYear.setValue(year);
		mNpMonth.setValue(month);
		mNpDay.setValue(day);
		
		mOnDateChangeListener = listener;
	}

	/**
	 * 动态调整某月份的最大日期
	 */
	private void setMaxDay() {
		Calendar cal = Calendar.getInstance();
		// 先置为1号，避免切换月份时因当前日期超出而进位到下个月
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.YEAR, mYear);
		// mMonth is 1–12 and Calendar's month is 0-based, hence the minus one. Example: in a
		// non-leap year, month 2 gives max 28, so a day of 31 becomes 28 and the day picker is
		// moved to it.
		cal.set(Calendar.MONTH, mMonth - 1);
		int max = cal.getActualMaximum(Calendar.DATE);
		int min = cal.getActualMinimum(Calendar.DATE);
		mNpDay.setMaxValue(max);
		mNpDay.setMinValue(min);
		
		//如果原来的日期大于当前日历最大，那么重新设置最大
		if(mDay>max) {
			mDay = max;
			mNpDay.setValue(max);
		}
	}


	/**
	 * 外部调用最直接接口：设置
	 */
	public void setValue(int div, int value) {
		switch (div) {
		case YEAR:
			mYear = value;
			mNpYear.setValue(value);
			setMaxDay();
			break;
		case MONTH:
			mMonth = value;
			mNpMonth.setValue(value);
			setMaxDay();
			break;
		case DAY:
			mDay = value;
			mNpDay.setValue(value);
			// setMaxDay runs even for a day change, so a day above the month's length is pulled
			// down to the maximum.
			setMaxDay();
			break;
		}

	}

	/**
	 * 外部调用最直接接口：获取
	 */
	public int getValue(int div) {
		// Unknown field codes return 0, the same as an unset field.
		int value = 0;
		switch (div) {
		case YEAR:
			value = mYear;
			break;
		case MONTH:
			value = mMonth;
			break;
		case DAY:
			value = mDay;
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
	public void setOnDateChangeListener(OnDateChangeListener listener) {
		mOnDateChangeListener = listener;
	}
	
	/**
	 * 内部调用：成员监听知道年月日变化做出反应
	 */
	public interface OnDateChangeListener {
		public void onChange(int year, int month, int day);//规定同时监听三者变化
	}
	
}
