/*
 * Checks external storage before downloads: whether it is mounted and whether more than 10 MB is
 * free.
 */
package com.dalvotor.yellowpages.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * 存储卡工具
 */
public class FileUtil {

	/** 下载所需的最小可用空间：10M */
	private static final long MIN_AVAILABLE_BYTES = 10L * 1024 * 1024;

	/**
	 * SD卡是否存在
	 */
	public static boolean isSDCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * SD卡可用空间是否足够
	 */
	public static boolean isHasAvailableMemory() {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// The block count is cast to long before multiplying, so large cards do not overflow
			// int. Exactly 10 MB free still returns false, because the test is a strict
			// greater-than.
			return (long) stat.getAvailableBlocks() * stat.getBlockSize() > MIN_AVAILABLE_BYTES;
		} catch (IllegalArgumentException e) {
			// StatFs throws this for an unusable path, for example when storage is removed, and
			// that case reads as not enough space.
			return false;
		}
	}
}
