/*
 * Shows the integers from minValue to maxValue, one per wheel row, each in a single-line, centred,
 * dark-grey TextView that reuses convertView when it is a TextView.
 */
package com.yingnet.widget.wheel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the yingnet wheel widget's NumericWheelAdapter: the numbers minValue..maxValue,
 * each shown as a centred TextView (text size in sp).
 */
public class NumericWheelAdapter implements WheelViewAdapter {
	private Context mContext;
	private int mMinValue;
	private int mMaxValue;
	private int mTextSize = 24;
	private Typeface mTypeface = Typeface.DEFAULT;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		mContext = context;
		mMinValue = minValue;
		mMaxValue = maxValue;
	}

	public void setTextSize(int textSize) {
		mTextSize = textSize;
	}

	public void setTextType(Typeface typeface) {
		mTypeface = typeface;
	}

	@Override
	public int getItemsCount() {
		return mMaxValue - mMinValue + 1;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView tv = textView(convertView);
		tv.setText(String.valueOf(mMinValue + index));
		return tv;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		TextView tv = textView(convertView);
		tv.setText("");
		return tv;
	}

	private TextView textView(View convertView) {
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.DKGRAY);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		tv.setTypeface(mTypeface);
		tv.setLines(1);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mContext.getResources().getDisplayMetrics());
		tv.setPadding(0, pad, 0, pad);
		return tv;
	}
}
