/*
 * Finishes the given activity when the user flings to the right, far enough and mostly sideways.
 * For this to work, the activity has to pass its touch events to a GestureDetector built with this
 * listener.
 */
package com.dalvotor.yellowpages.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dalvotor.yellowpages.BaseActivity;

/**
 * 手势监听：向右横滑关闭当前activity
 */
public class BackGestureListener extends GestureDetector.SimpleOnGestureListener {

	/** 最小横滑距离(dp) */
	private static final float MIN_DISTANCE_DP = 100;

	private BaseActivity mActivity;

	public BackGestureListener(BaseActivity activity) {
		mActivity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The detector can deliver a null start event, in which case no fling is judged and the
		// event is left unconsumed.
		if (e1 == null || e2 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = Math.abs(e2.getY() - e1.getY());
		// The dp threshold is scaled by screen density, so at density 3 the finger must travel 300
		// px.
		float minDistance = MIN_DISTANCE_DP * mActivity.getResources().getDisplayMetrics().density;
		// 向右滑动足够远，且横向距离大于纵向距离的两倍
		if (dx > minDistance && dx > dy * 2) {
			mActivity.finish();
			return true;
		}
		return false;
	}
}
