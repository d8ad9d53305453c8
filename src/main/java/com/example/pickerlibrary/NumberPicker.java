/*
 * Builds a vertical stepper with an up button, a value label and a down button, and keeps one int
 * value inside [mMinValue, mMaxValue]. Button clicks go through onClick, which steps the value,
 * wraps at either end and tells the listener. The bound and value setters clamp instead of
 * wrapping and never call the listener. Every change ends in updateText, which renders through the
 * optional Formatter or as a plain decimal.
 */
package com.example.pickerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * 数字选择器：上方"+"、中间当前值、下方"-"，在[min, max]内循环增减。
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {

	/**
	 * Both bounds start at 0, so until they are set both buttons wrap straight back to 0 and
	 * nothing changes.
	 */
	private int mMinValue = 0;
	private int mMaxValue = 0;
	private int mValue = 0;
	private Formatter mFormatter;
	private OnValueChangeListener mOnValueChangeListener;

	private Button mBtnUp;
	private Button mBtnDown;
	private TextView mTvValue;

	/**两位数格式，如 5 显示为 05*/
	private static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		@Override
		public String format(int value) {
			// Locale.US keeps ASCII digits whatever the device locale; 5 prints as 05, while 100
			// prints in full.
			return String.format(Locale.US, "%02d", value);
		}
	};

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		mBtnUp = new Button(context);
		mBtnUp.setText("+");
		mBtnDown = new Button(context);
		mBtnDown.setText("-");
		mTvValue = new TextView(context);
		mTvValue.setGravity(Gravity.CENTER);
		mTvValue.setTextSize(20);
		mBtnUp.setOnClickListener(this);
		mBtnDown.setOnClickListener(this);
		addView(mBtnUp, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mTvValue, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mBtnDown, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Shows the initial value 0 before any setter has run.
		updateText();
	}

	@Override
	public void onClick(View v) {
		// 超出范围时循环到另一端
		int next = v == mBtnUp ? mValue + 1 : mValue - 1;
		if (next > mMaxValue) {
			next = mMinValue;
		} else if (next < mMinValue) {
			next = mMaxValue;
		}
		// When min equals max, the wrap lands on the current value, so the text is not updated and
		// the listener is not called.
		if (next != mValue) {
			int old = mValue;
			mValue = next;
			updateText();
			if (mOnValueChangeListener != null) {
				mOnValueChangeListener.onValueChange(this, old, next);
			}
		}
	}

	public void setMinValue(int minValue) {
		mMinValue = minValue;
		// Raising min above max drags max along so the range never inverts; setValue then
		// re-clamps the current value into it.
		if (mMaxValue < minValue) {
			mMaxValue = minValue;
		}
		setValue(mValue);
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
		// Lowering max below min drags min along the same way.
		if (mMinValue > maxValue) {
			mMinValue = maxValue;
		}
		setValue(mValue);
	}

	/**
	 *  设置当前值(限制在范围内)，不通知监听
	 */
	public void setValue(int value) {
		// Clamps without wrapping: with range 1..12, 0 becomes 1 and 15 becomes 12.
		mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
		updateText();
	}

	public void setFormatter(Formatter formatter) {
		mFormatter = formatter;
		updateText();
	}

	public void setOnValueChangedListener(OnValueChangeListener listener) {
		mOnValueChangeListener = listener;
	}

	public static Formatter getTwoDigitFormatter() {
		return TWO_DIGIT_FORMATTER;
	}

	private void updateText() {
		mTvValue.setText(mFormatter != null ? mFormatter.format(mValue) : String.valueOf(mValue));
	}

	/**
	 * 值变化监听(仅用户操作时回调)
	 */
	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	/**
	 * 显示格式
	 */
	public interface Formatter {
		String format(int value);
	}
}
