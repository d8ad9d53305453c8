package com.yingnet.widget.wheel.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the yingnet wheel widget's WheelViewAdapter: the items a WheelView shows.
 */
public interface WheelViewAdapter {
	int getItemsCount();

	/** The view of item index (0 .. getItemsCount()-1); convertView may be reused or null. */
	View getItem(int index, View convertView, ViewGroup parent);

	/** A blank view for the places before the first / after the last item of a non-cyclic wheel. */
	View getEmptyItem(View convertView, ViewGroup parent);
}
