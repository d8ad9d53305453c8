/*
 * Draws 27 index letters in equal horizontal bands and maps a finger's y position to a band.
 * onDraw sizes the text from the band height and highlights the band held in mChoose. onTouchEvent
 * updates mChoose, notifies the listener only when the band changes, and clears the highlight and
 * background on release or cancel.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 城市列表右侧的字母索引条(# 和 A-Z)，触摸到的字母通过OnTouchingLetterChangedListener通知。
 */
public class MyLetterListView extends View {

	/**索引字母，# 为热门城市*/
	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener mListener;
	/**当前触摸的字母下标，-1为未触摸*/
	private int mChoose = -1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		if (height == 0) {
			return;
		}
		float single = (float) height / LETTERS.length;
		// The text size is 80% of the band height, capped at 80% of the width so letters fit a
		// narrow strip.
		mPaint.setTextSize(Math.min(single * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.parseColor("#3399FF") : Color.parseColor("#666666"));
			// The baseline sits 80% of the way down each band; with a height of 540 each band is
			// 20 px, so "B" at index 2 is drawn at y = 56.
			canvas.drawText(LETTERS[i], getWidth() / 2f, single * i + single * 0.8f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Uses the same band split as onDraw: y = 45 on a 540 px view gives 45 / 540 * 27 = 2.25,
		// truncated to 2, which is "B".
		int index = getHeight() == 0 ? -1 : (int) (event.getY() / getHeight() * LETTERS.length);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			setBackgroundColor(Color.TRANSPARENT);
			invalidate();
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			// 按下时显示半透明背景
			setBackgroundColor(Color.parseColor("#40000000"));
		}
		// Repeated moves within one band call the listener only once; a y past the bottom gives an
		// index of 27 or more and is ignored.
		if (index != mChoose && index >= 0 && index < LETTERS.length) {
			mChoose = index;
			if (mListener != null) {
				mListener.onTouchingLetterChanged(LETTERS[index]);
			}
			invalidate();
		}
		return true;
	}

	/**
	 * 字母变化监听
	 */
	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
