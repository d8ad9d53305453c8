/*
 * Shows a toast with the app's include_toast layout, inflating a new view each time and putting
 * the message into its text view. One overload always uses LENGTH_SHORT, and the other passes the
 * caller's duration straight to setDuration.
 */
package com.dalvotor.yellowpages.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotor.yellowpages.R;

public class ToastUtil {
	/**
	 * 0 代表 duration: int LENGTH_SHORT; 短时间显示Toast
	 */
	public static void showToast(Context ctx, String s) {
		// Inflated with a null parent because a Toast view has no parent, so the root's layout_
		// attributes are not applied.
		View v = LayoutInflater.from(ctx).inflate(R.layout.include_toast, null);
		Toast toast = new Toast(ctx);
		toast.setView(v);
		toast.setDuration(Toast.LENGTH_SHORT);
		TextView tv = (TextView) v.findViewById(R.id.toast_tv_content);
		tv.setText(s);
		toast.show();
	}

	/**
	 * 1 代表 duration: int LENGTH_LONG; 长时间显示Toast
	 */
	public static void showToast(Context ctx, String s, int duration) {
		View v = LayoutInflater.from(ctx).inflate(R.layout.include_toast, null);
		Toast toast = new Toast(ctx);
		toast.setView(v);
		toast.setDuration(duration);
		TextView tv = (TextView) v.findViewById(R.id.toast_tv_content);
		tv.setText(s);
		toast.show();
	}

}
