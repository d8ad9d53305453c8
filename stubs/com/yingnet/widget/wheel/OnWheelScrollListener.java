package com.yingnet.widget.wheel;

/**
 * Stand-in for the yingnet wheel widget's OnWheelScrollListener: told when a drag or fling of
 * the wheel starts and when it has settled on an item.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
