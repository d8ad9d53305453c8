/*
 * Forwards to android.util.Log only when BuildConfig.DEBUG is true, so release builds print
 * nothing. String.valueOf turns a null message into "null" instead of passing null on.
 */
package com.dalvotor.yellowpages.utils;

import android.util.Log;

import com.dalvotor.yellowpages.BuildConfig;

/**
 * 日志工具，只在调试版输出
 */
public class MyLog {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
