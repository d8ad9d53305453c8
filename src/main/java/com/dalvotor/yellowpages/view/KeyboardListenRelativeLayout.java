/*
 * Infers soft keyboard visibility from size changes of this layout and reports each change to a
 * single listener. onSizeChanged compares the new and old heights at equal width: a shrink means
 * the keyboard is showing, a growth means it is hidden. This only works when the window resizes as
 * the keyboard opens.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 监听软键盘弹出/收起的RelativeLayout：布局高度变小视为键盘弹出，变大视为键盘收起。
 */
public class KeyboardListenRelativeLayout extends RelativeLayout {

	/**键盘隐藏*/
	public static final int KEYBOARD_STATE_HIDE = -2;
	/**键盘显示*/
	public static final int KEYBOARD_STATE_SHOW = -3;

	private IOnKeyboardStateChangedListener mListener;

	public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardStateChangedListener(IOnKeyboardStateChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 首次布局(oldh为0)及宽度变化(横竖屏切换)不算键盘变化
		if (mListener == null || oldh == 0 || h == oldh || w != oldw) {
			return;
		}
		// For example, a height going from 1800 to 1100 at the same width reports
		// KEYBOARD_STATE_SHOW.
		mListener.onKeyboardStateChanged(h < oldh ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
	}

	/**
	 * 键盘状态监听
	 */
	public interface IOnKeyboardStateChangedListener {
		/**
		 * @param state KEYBOARD_STATE_SHOW(-3) 或 KEYBOARD_STATE_HIDE(-2)
		 */
		void onKeyboardStateChanged(int state);
	}
}
