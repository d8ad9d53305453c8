/*
 * A dialog that pairs a DatePicker and a TimePicker with OK and cancel buttons and returns the
 * chosen date, time or both as text. The constructor inflates the layout, applies default title
 * and button labels when the arguments are empty, and initializes both pickers. Each init overload
 * seeds one or both pickers, and every overload touches both, so a picker that receives no values
 * is reset to its default init. getDateAndTime combines getDate and getTime, and the value
 * accessors forward the field constants to the matching picker.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.example.pickerlibrary.DatePicker;
import com.example.pickerlibrary.TimePicker;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.utils.StringUtil;

public class DateTimePickerDialog extends BaseDialog{

	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	private Button mBtnOk, mBtnCancel;
	
	public DateTimePickerDialog(Context context, String title, String okStr, String cancelStr, View.OnClickListener okListener, View.OnClickListener cancelListener) {
		super(context);
		// The layout must be added before the findViewById lookups, which search the dialog's
		// views.
		View mView = LayoutInflater.from(context).inflate(R.layout.dialog_datetime_picker, null);
		addView(mView);
		mDatePicker = (DatePicker) findViewById(R.id.dialog_dtp_picker_date);
		mTimePicker = (TimePicker) findViewById(R.id.dialog_dtp_picker_time);
		mBtnOk = (Button) findViewById(R.id.dialog_dtp_btn_ok);
		mBtnCancel = (Button) findViewById(R.id.dialog_dtp_btn_cancel);
		
		// An empty title becomes "提示"; empty button labels become "确定" and "取消" below.
		title = StringUtil.isEmpty(title) ? "提示" : title;
		setTitle(title);
		
		mDatePicker.init();
		mTimePicker.init();
		
		okStr = StringUtil.isEmpty(okStr) ? "确定" : okStr;
		mBtnOk.setText(okStr);
		mBtnOk.setOnClickListener(okListener);
		
		cancelStr = StringUtil.isEmpty(cancelStr) ? "取消" : cancelStr;
		mBtnCancel.setText(cancelStr);
		mBtnCancel.setOnClickListener(cancelListener);
	}
	
	public String getDate(){
		StringBuilder stringBuilder = new StringBuilder();
		// Hyphen-joins the year with the month and day, each passed through StringUtil.strFormat2.
		stringBuilder.append(getDateValue(DatePicker.YEAR)).append("-").append(StringUtil.strFormat2(getDateValue(DatePicker.MONTH)+"")).append("-").append(StringUtil.strFormat2(getDateValue(DatePicker.DAY)+""));
		return stringBuilder.toString();
	}
	
	public String getTime(){
		StringBuilder stringBuilder = new StringBuilder();
		// Joins hour and minute with a colon, passing each through StringUtil.strFormat2.
		stringBuilder.append(StringUtil.strFormat2(getTimeValue(TimePicker.HOUR)+"")).append(":").append(StringUtil.strFormat2(getTimeValue(TimePicker.MINUTE)+""));
		return stringBuilder.toString();
	}
	
	public String getDateAndTime(){
		StringBuilder stringBuilder = new StringBuilder();
		// Puts one space between the date and time text produced by the two methods above.
		stringBuilder.append(getDate()).append(" ").append(getTime());
		return stringBuilder.toString();
	}

	public void init(){
		mDatePicker.init();
		mTimePicker.init();
	}
	
	/**
	 * 初始化时间
	 * @param year
	 * @param month
	 * @param day
	 */
	public void init(int year, int month, int day){
		mDatePicker.init(year, month, day);
		// Seeding only the date also resets the time picker through its no-argument init.
		mTimePicker.init();
	}
	
	public void init(int year, int month, int day, DatePicker.OnDateChangeListener listener){
		mDatePicker.init(year, month, day, listener);
		mTimePicker.init();
	}
	
	/**
	 * 初始化时间
	 * @param hour
	 * @param minute
	 */
	public void init(int hour, int minute){
		// Seeding only the time also resets the date picker through its no-argument init.
		mDatePicker.init();
		mTimePicker.init(hour, minute);
	}
	
	public void init(int hour, int minute, TimePicker.OnTimeChangeListener listener){
		mDatePicker.init();
		mTimePicker.init(hour, minute, listener);
	}
	
	public void init(int year, int month, int day, int hour, int minute){
		mDatePicker.init(year, month, day);
		mTimePicker.init(hour, minute);
	}
	
	public void init(int year, int month, int day, int hour, int minute, DatePicker.OnDateChangeListener dateListener, TimePicker.OnTimeChangeListener timeListener){
		// Each listener is handed to its own picker together with that picker's values.
		mDatePicker.init(year, month, day, dateListener);
		mTimePicker.init(hour, minute, timeListener);
	}
	
	/**
	 * 设置日期的年月日
	 * @param field
	 * @param value
	 */
	public void setDateValue(int field, int value){
		// field takes the DatePicker.YEAR, MONTH or DAY constant; TimePicker fields go through
		// setTimeValue instead.
		mDatePicker.setValue(field, value);
	}

	/**
	 * 获取日期的年月日
	 * @param field
	 * @return
	 */
	public int getDateValue(int field){
		return mDatePicker.getValue(field);
	}
	
	/**
	 * 设置时间的时分
	 * @param field
	 * @param value
	 */
	public void setTimeValue(int field, int value){
		// field takes the TimePicker.HOUR or MINUTE constant.
		mTimePicker.setValue(field, value);
	}
	
	/**
	 * 获取时间的时分
	 * @param field
	 * @return
	 */
	public int getTimeValue(int field){
		return mTimePicker.getValue(field);
	}
	
	public void setOnDateChangeListener(DatePicker.OnDateChangeListener listener){
		mDatePicker.setOnDateChangeListener(listener);
	}
	
	public void setOnTimeChangeListener(TimePicker.OnTimeChangeListener listener){
		mTimePicker.setOnTimeChangeListener(listener);
	}
	
}
