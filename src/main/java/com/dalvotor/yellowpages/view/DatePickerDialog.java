/*
 * A dialog that wraps a DatePicker with OK and cancel buttons and gives callers read, write and
 * string access to the chosen date. The constructor inflates the layout into BaseDialog, looks up
 * the picker and buttons, fills in default title and button text when the arguments are empty, and
 * initializes the picker. The init overloads reseed the picker. getValue and setValue pass the
 * picker's field constants straight through, and getDate builds its text from getValue.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.example.pickerlibrary.DatePicker;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.utils.StringUtil;

public class DatePickerDialog extends BaseDialog{

	private DatePicker mDatePicker;
	private Button mBtnOk, mBtnCancel;
	
	public DatePickerDialog(Context context, String title, String okStr, String cancelStr, View.OnClickListener okListener, View.OnClickListener cancelListener) {
		super(context);
		// The layout is inflated with no parent and attached through addView; the findViewById
		// calls that follow rely on this order.
		View mView = LayoutInflater.from(context).inflate(R.layout.dialog_date_picker, null);
		addView(mView);
		mDatePicker = (DatePicker) findViewById(R.id.dialog_dp_picker);
		mBtnOk = (Button) findViewById(R.id.dialog_btn_ok);
		mBtnCancel = (Button) findViewById(R.id.dialog_btn_cancel);
		
		// A null or empty title falls back to "提示", and the same pattern below gives the buttons
		// the defaults "确定" and "取消".
		title = StringUtil.isEmpty(title) ? "提示" : title;
		setTitle(title);
		
		// Starts the picker with its no-argument init, so the dialog has values before any init
		// overload is called.
		mDatePicker.init();
		
		okStr = StringUtil.isEmpty(okStr) ? "确定" : okStr;
		mBtnOk.setText(okStr);
		// The caller's listeners are attached exactly as given; the dialog adds no dismiss
		// handling of its own.
		mBtnOk.setOnClickListener(okListener);
		
		cancelStr = StringUtil.isEmpty(cancelStr) ? "取消" : cancelStr;
		mBtnCancel.setText(cancelStr);
		mBtnCancel.setOnClickListener(cancelListener);
	}
	
	public String getDate(){
		StringBuilder stringBuilder = new StringBuilder();
		// Joins year, month and day with hyphens, passing month and day through
		// StringUtil.strFormat2 and appending the year as a plain int.
		stringBuilder.append(getValue(DatePicker.YEAR)).append("-").append(StringUtil.strFormat2(getValue(DatePicker.MONTH)+"")).append("-").append(StringUtil.strFormat2(getValue(DatePicker.DAY)+""));
		return stringBuilder.toString();
	}
	
	public void init(){
		mDatePicker.init();
	}
	
	/**
	 * 初始化时间
	 * @param year
	 * @param month
	 * @param day
	 */
	public void init(int year, int month, int day){
		mDatePicker.init(year, month, day);
	}
	
	public void init(int year, int month, int day, DatePicker.OnDateChangeListener listener){
		mDatePicker.init(year, month, day, listener);
	}
	
	/**
	 * 设置日期的年月日
	 * @param field
	 * @param value
	 */
	public void setValue(int field, int value){
		// field takes the DatePicker.YEAR, MONTH or DAY constant.
		mDatePicker.setValue(field, value);
	}

	/**
	 * 获取日期的年月日
	 * @param field
	 * @return
	 */
	public int getValue(int field){
		return mDatePicker.getValue(field);
	}
	
	public void setOnDateChangeListener(DatePicker.OnDateChangeListener listener){
		mDatePicker.setOnDateChangeListener(listener);
	}
	
}
