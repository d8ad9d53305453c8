/*
 * An AutoCompleteTextView that shows a clear icon in the right compound-drawable slot only while
 * it is focused and non-empty. Releasing a touch over that icon clears the text. The icon comes
 * from the layout's right drawable if one is set, otherwise from a resource. updateClearIcon runs
 * again on every focus and text change to add or remove the icon.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import com.dalvotor.yellowpages.R;

/**
 * 带清除按钮的输入框：有焦点且有内容时右边显示清除图标，点击图标清空内容。
 */
public class DeleteEditText extends AutoCompleteTextView {

	/**清除图标*/
	private Drawable mClearDrawable;

	public DeleteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(R.drawable.widgets_clear);
		}
		// setCompoundDrawables uses drawable bounds as given, so the bounds are set once here;
		// without them the icon would draw with empty bounds.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		updateClearIcon();
	}

	/**
	 *  显示或隐藏清除图标
	 */
	private void updateClearIcon() {
		Drawable[] ds = getCompoundDrawables();
		boolean show = isFocused() && length() > 0;
		// The left, top and bottom drawables are passed through unchanged.
		setCompoundDrawables(ds[0], ds[1], show ? mClearDrawable : null, ds[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 抬起时落在清除图标上则清空
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			int x = (int) event.getX();
			// getTotalPaddingRight includes the drawable width and its padding, so this range
			// covers the icon column, from the drawable's left edge to the plain right padding.
			if (x >= getWidth() - getTotalPaddingRight() && x <= getWidth() - getPaddingRight()) {
				setText("");
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// 构造完成前也会回调，此时图标还未准备好
		if (mClearDrawable != null) {
			updateClearIcon();
		}
	}
}
