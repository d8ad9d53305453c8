/*
 * Reads and writes typed values in one private preferences file, with a getter, setter and default
 * for each type, plus removal. Every write opens its own editor and calls commit, which saves to
 * disk synchronously, so each setter blocks its thread until the file is written. Reading a key
 * with a type other than the one it was stored as makes the preferences getter throw
 * ClassCastException.
 */
package com.dalvotor.yellowpages.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences存取工具，全部数据存在同一个文件中
 */
public class SharedPreferenceUtil {

	/** 文件名 */
	private static final String SP_NAME = "yellowpages_config";

	private static SharedPreferences getSp(Context context) {
		// The same file name returns the same shared instance on every call, so reads see earlier
		// writes without any reload.
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 读取字符串，不存在时返回""
	 */
	public static String getSharedStringData(Context context, String key) {
		return getSharedStringData(context, key, "");
	}

	public static String getSharedStringData(Context context, String key, String defValue) {
		return getSp(context).getString(key, defValue);
	}

	public static void setSharedStringData(Context context, String key, String value) {
		// Passing null as the value through putString removes the key rather than storing null.
		getSp(context).edit().putString(key, value).commit();
	}

	/**
	 * 读取int，不存在时返回0
	 */
	public static int getSharedIntData(Context context, String key) {
		return getSharedIntData(context, key, 0);
	}

	public static int getSharedIntData(Context context, String key, int defValue) {
		return getSp(context).getInt(key, defValue);
	}

	public static void setSharedIntData(Context context, String key, int value) {
		getSp(context).edit().putInt(key, value).commit();
	}

	/**
	 * 读取boolean，不存在时返回false
	 */
	public static boolean getSharedBooleanData(Context context, String key) {
		return getSharedBooleanData(context, key, false);
	}

	public static boolean getSharedBooleanData(Context context, String key, boolean defValue) {
		return getSp(context).getBoolean(key, defValue);
	}

	public static void setSharedBooleanData(Context context, String key, boolean value) {
		getSp(context).edit().putBoolean(key, value).commit();
	}

	public static float getSharedFloatData(Context context, String key, float defValue) {
		return getSp(context).getFloat(key, defValue);
	}

	public static void setSharedFloatData(Context context, String key, float value) {
		getSp(context).edit().putFloat(key, value).commit();
	}

	public static long getSharedlongData(Context context, String key, long defValue) {
		return getSp(context).getLong(key, defValue);
	}

	public static void setSharedlongData(Context context, String key, long value) {
		getSp(context).edit().putLong(key, value).commit();
	}

	/**
	 * 删除一项
	 */
	public static void remove(Context context, String key) {
		// Removing a key that does not exist changes nothing, though commit still runs.
		getSp(context).edit().remove(key).commit();
	}
}
