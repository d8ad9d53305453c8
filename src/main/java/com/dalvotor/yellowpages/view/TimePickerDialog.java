/*
 * A dialog that wraps a TimePicker with OK and cancel buttons and returns the chosen hour and
 * minute as text. The constructor inflates the layout into BaseDialog, applies default title and
 * button labels when the arguments are empty, and gives the picker its default init. The init
 * overloads reseed the picker, optionally with a change listener. getValue and setValue forward
 * the TimePicker.HOUR and MINUTE constants, and getTime builds its text from getValue.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.example.pickerlibrary.TimePicker;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.utils.StringUtil;

public class TimePickerDialog extends BaseDialog{

	private TimePicker mTimePicker;
	private Button mBtnOk, mBtnCancel;
	
	public TimePickerDialog(Context context, String title, String okStr, String cancelStr, View.OnClickListener okListener, View.OnClickListener cancelListener) {
		super(context);
		View mView = LayoutInflater.from(context).inflate(R.layout.dialog_time_picker, null);
		// The views are added first so the findViewById calls that follow can find the picker and
		// buttons.
		addView(mView);
		mTimePicker = (TimePicker) findViewById(R.id.dialog_tp_picker);
		mBtnOk = (Button) findViewById(R.id.dialog_tp_btn_ok);
		mBtnCancel = (Button) findViewById(R.id.dialog_tp_btn_cancel);
		
		// An empty title falls back to "提示", and empty button labels fall back to "确定" and "取消".
		title = StringUtil.isEmpty(title) ? "提示" : title;
		setTitle(title);
		
		mTimePicker.init();
		
		okStr = StringUtil.isEmpty(okStr) ? "确定" : okStr;
		mBtnOk.setText(okStr);
		mBtnOk.setOnClickListener(okListener);
		
		cancelStr = StringUtil.isEmpty(cancelStr) ? "取消" : cancelStr;
		mBtnCancel.setText(cancelStr);
		mBtnCancel.setOnClickListener(cancelListener);
	}
	
	public String getTime(){
		StringBuilder stringBuilder = new StringBuilder();
		// Joins hour and minute with a colon, passing each through StringUtil.strFormat2.
		stringBuilder.append(StringUtil.strFormat2(getValue(TimePicker.HOUR)+"")).append(":").append(StringUtil.strFormat2(getValue(TimePicker.MINUTE)+""));
		return stringBuilder.toString();
	}
	
	public void init(){
		mTimePicker.init();
	}
	
	/**
	 * 初始化时间
	 * @param hour
	 * @param minute
	 */
	public void init(int hour, int minute){
		mTimePicker.init(hour, minute);
	}
	
	public void init(int hour, int minute, TimePicker.OnTimeChangeListener listener){
		// Replaces the picker's values and registers the listener in a single call.
		mTimePicker.init(hour, minute, listener);
	}
	
	/**
	 * 设置时间的时分
	 * @param field
	 * @param value
	 */
	public void setValue(int field, int value){
		mTimePicker.setValue(field, value);
	}
	
	/**
	 * 获取时间的时分
	 * @param field
	 * @return
	 */
	public int getValue(int field){
		return mTimePicker.getValue(field);
	}
	
	public void setOnTimeChangeListener(TimePicker.OnTimeChangeListener listener){
		mTimePicker.setOnTimeChangeListener(listener);
	}

}
