/*
 * Base popup that injects annotated views into the subclass and closes when the user touches
 * outside it.
 */
package com.dalvotor.yellowpages.popuwindow;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.PopupWindow;

import com.lidroid.xutils.ViewUtils;

public abstract class BasePopuwindow extends PopupWindow{

	public BasePopuwindow(View view,int width,int height){
		super(view,width,height);
		ViewUtils.inject(this,view);
		this.setFocusable(true);
		// A non-null background is needed for outside touches to dismiss the popup on older
		// platform versions.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setTouchable(true);
		this.setOutsideTouchable(true);
	}
}
