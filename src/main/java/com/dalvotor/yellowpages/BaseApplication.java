/*
 * Holds process-wide state. onCreate runs once per process: it publishes the instance, opens the
 * shared database, and sets up screen metrics and image display options for other classes to read.
 * Activities register through addActivity and delActivity in a static list ordered from oldest to
 * newest. finishActivities empties that list, and getTopActivity scans it from the newest end.
 */
package com.dalvotor.yellowpages;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.lidroid.xutils.DbUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用程序入口：全局实例、数据库、activity栈、屏幕参数
 */
public class BaseApplication extends Application {

	/** 数据库名 */
	private static final String DB_NAME = "yellowpages.db";

	/** 全局实例 */
	public static BaseApplication instance;

	/** 全局唯一的数据库 */
	public static DbUtils dbUtils;

	/** 已打开的activity，最后一个为最新打开的 */
	private static List<Activity> mActivities = new LinkedList<Activity>();

	/** 屏幕密度 */
	public float mScreenDensity;
	/** 屏幕宽度(px) */
	public int mScreenWidth;
	/** 屏幕高度(px) */
	public int mScreenHeight;
	/** 聊天图片的显示参数 */
	public DisplayImageOptions mImageOptions;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before getDbUtils, which passes instance to DbUtils.create as its context.
		instance = this;
		getDbUtils();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenDensity = dm.density;
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;

		// Images are cached in memory and on disk, downsampled by powers of two and decoded as
		// RGB_565, which takes two bytes per pixel and has no alpha.
		mImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public static BaseApplication getInstance() {
		return instance;
	}

	/**
	 * 获取数据库，第一次调用时创建
	 */
	public static synchronized DbUtils getDbUtils() {
		// Because the method is synchronized, concurrent first calls create only one DbUtils;
		// every later call returns that same object.
		if (dbUtils == null) {
			dbUtils = DbUtils.create(instance, DB_NAME);
		}
		return dbUtils;
	}

	/**
	 * 添加activity
	 */
	public static void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	/**
	 * 移除activity
	 */
	public static void delActivity(Activity activity) {
		mActivities.remove(activity);
	}

	/**
	 * 关闭所有activity
	 */
	public static void finishActivities() {
		// Loops over a copy, so changes made to mActivities while activities finish cannot disturb
		// the iteration; activities already finishing are skipped.
		for (Activity activity : new LinkedList<Activity>(mActivities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		mActivities.clear();
	}

	/**
	 * 最新打开且未关闭的activity，没有时为null
	 */
	public static Activity getTopActivity() {
		// Walks from newest to oldest: with [A, B] where B is finishing, A is returned; an empty
		// list gives null.
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			Activity activity = mActivities.get(i);
			if (!activity.isFinishing()) {
				return activity;
			}
		}
		return null;
	}
}
