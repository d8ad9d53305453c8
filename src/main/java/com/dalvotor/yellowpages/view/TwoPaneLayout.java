/*
 * Splits its height between the first and last child by layout weight and lets the user drag the
 * border between them. A touch-down within the drag band of that border makes
 * onInterceptTouchEvent take over the gesture. onTouchEvent then turns each move into a new pair
 * of weights through setHeightsFromWeight until the finger lifts.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 上下两个面板(第一个和最后一个子view)按权重分配高度，两面板交界处可上下拖动调整比例。
 */
public class TwoPaneLayout extends LinearLayout {

	/**交界处可拖动区域的半高(dp)*/
	private static final int DRAG_BAND_DP = 16;
	/**每个面板的最小高度(dp)*/
	private static final int MIN_PANE_DP = 40;

	private int mDragBand;
	private int mMinPane;
	/**是否正在拖动*/
	private boolean mDragging;

	public TwoPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding; at density 2 the band is 32 px on either side of
		// the border and the minimum pane is 80 px.
		mDragBand = (int) (DRAG_BAND_DP * density + 0.5f);
		mMinPane = (int) (MIN_PANE_DP * density + 0.5f);
	}

	private View getTopPane() {
		return getChildAt(0);
	}

	private View getBottomPane() {
		return getChildAt(getChildCount() - 1);
	}

	/**
	 *  按权重设置上下面板的高度
	 *  @param topWeight 上面板权重
	 *  @param bottomWeight 下面板权重
	 */
	public void setHeightsFromWeight(float topWeight, float bottomWeight) {
		if (getChildCount() < 2) {
			return;
		}
		setPaneWeight(getTopPane(), topWeight);
		setPaneWeight(getBottomPane(), bottomWeight);
	}

	private void setPaneWeight(View pane, float weight) {
		LayoutParams lp = (LayoutParams) pane.getLayoutParams();
		// A height of 0 with a weight lets LinearLayout share out the space purely by weight.
		lp.height = 0;
		lp.weight = weight;
		pane.setLayoutParams(lp);
	}

	/**
	 *  由当前高度得到上面板所占比例(0-1)；尚未布局时返回上面板的权重比例
	 */
	public float getWeightFromHeight() {
		if (getChildCount() < 2) {
			return 1.0f;
		}
		int top = getTopPane().getHeight();
		int bottom = getBottomPane().getHeight();
		if (top + bottom > 0) {
			return (float) top / (top + bottom);
		}
		float tw = ((LayoutParams) getTopPane().getLayoutParams()).weight;
		float bw = ((LayoutParams) getBottomPane().getLayoutParams()).weight;
		// Before layout both heights are 0, so the ratio falls back to the weights (weights 1 and
		// 3 give 0.25) and to an even split when both weights are 0.
		return tw + bw > 0 ? tw / (tw + bw) : 0.5f;
	}

	/**
	 *  按下点是否在两面板交界处
	 */
	private boolean isOnDivider(float y) {
		if (getChildCount() < 2) {
			return false;
		}
		// Takes the midpoint of any gap between the panes, so the band stays centred even when
		// another child sits between them.
		float border = (getTopPane().getBottom() + getBottomPane().getTop()) / 2f;
		return Math.abs(y - border) <= mDragBand;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDragging = isOnDivider(ev.getY());
		}
		// Once a down lands on the border, every later event in that gesture is intercepted, so
		// children never see the drag.
		return mDragging || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// 上面板高度跟随手指，两面板都不小于最小高度
			View top = getTopPane();
			View bottom = getBottomPane();
			int total = top.getHeight() + bottom.getHeight();
			int between = bottom.getTop() - top.getBottom();
			// Example: panes of 300 and 500 px with no gap and the top pane at 0; a finger at y =
			// 250 gives topHeight 250, inside [80, 720], so the weights become 250/800 and
			// 550/800.
			int topHeight = (int) ev.getY() - top.getTop() - between / 2;
			topHeight = Math.max(mMinPane, Math.min(total - mMinPane, topHeight));
			// When the two panes together are no taller than two minimums, the clamp cannot hold
			// and the split is left unchanged.
			if (total > 2 * mMinPane) {
				setHeightsFromWeight((float) topHeight / total, (float) (total - topHeight) / total);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		default:
			break;
		}
		return true;
	}
}
