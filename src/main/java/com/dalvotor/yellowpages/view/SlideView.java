/*
 * A horizontal row whose last child is measured wider than the space left for it, by the holder
 * width, so the extra part sits off the right edge until the view scrolls. showSlide and shrink
 * animate scrollX to the holder width or back to zero through a single ValueAnimator.
 */
package com.dalvotor.yellowpages.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 可侧滑的列表行：子view比本身宽出mHolderWidth(右侧隐藏的删除区域)，
 * showSlide()向左滑出隐藏区域，shrink()滑回原位。
 */
public class SlideView extends LinearLayout {

	/**滑动动画时长(毫秒)*/
	private static final int SLIDE_DURATION = 200;

	/**右侧隐藏区域的宽度(像素)*/
	private int mHolderWidth;
	private ValueAnimator mAnimator;

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 *  设置右侧隐藏区域的宽度
	 *  @param width 像素
	 */
	public void setmHolderWidth(int width) {
		mHolderWidth = width;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 最后一个子view(行内容)占满剩余宽度，再向右多出隐藏区域的宽度
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		int used = getPaddingLeft() + getPaddingRight();
		// Every child but the last keeps its measured width; those widths, their horizontal
		// margins and this view's padding make up the space the last child cannot use.
		for (int i = 0; i < count - 1; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				used += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			}
		}
		View last = getChildAt(count - 1);
		// Example: a 400 px row with no padding, one 100 px child before the last, and a holder
		// width of 120 gives the last child 300 + 120 = 420 px.
		int width = Math.max(0, getMeasuredWidth() - used) + mHolderWidth;
		last.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(),
						MeasureSpec.EXACTLY));
	}

	/**
	 *  滑出右侧隐藏区域
	 */
	public void showSlide() {
		smoothScrollTo(mHolderWidth);
	}

	/**
	 *  滑回原位
	 */
	public void shrink() {
		smoothScrollTo(0);
	}

	private void smoothScrollTo(int x) {
		if (mAnimator != null) {
			// A running slide is cancelled so that two animators never write scrollX at once.
			mAnimator.cancel();
		}
		int dx = x - getScrollX();
		mAnimator = ValueAnimator.ofInt(getScrollX(), x);
		// Duration scales with distance: with a 120 px holder, a full slide takes 200 ms and
		// returning from 60 px takes 100 ms; max(…, 1) avoids dividing by zero when no width is
		// set.
		mAnimator.setDuration(Math.abs(dx) * SLIDE_DURATION / Math.max(mHolderWidth, 1));
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo((Integer) animation.getAnimatedValue(), 0);
			}
		});
		mAnimator.start();
	}
}
