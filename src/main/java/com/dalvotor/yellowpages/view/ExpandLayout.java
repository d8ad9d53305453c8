/*
 * Exposes a pixel-height setter that an animator can drive by property name, writing the value
 * straight into the layout params.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 可展开/收起的面板，高度通过属性 "panelHeight" 由 ObjectAnimator 驱动。
 */
public class ExpandLayout extends LinearLayout {

	public ExpandLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 *  设置面板高度(像素)
	 */
	public void setPanelHeight(int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp == null) {
			// Before the view has layout params from a parent, the call does nothing.
			return;
		}
		lp.height = height;
		// 指定高度后不再按权重分配剩余空间
		if (lp instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) lp).weight = 0;
		}
		// Reassigning the params requests a new layout with the new height.
		setLayoutParams(lp);
	}
}
