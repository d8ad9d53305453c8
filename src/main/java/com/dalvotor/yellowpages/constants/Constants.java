package com.dalvotor.yellowpages.constants;

import android.os.Environment;

import java.io.File;

/**
 * 常量：本地文件夹（不以分隔符结尾）
 */
public class Constants {

	/** 应用根目录 */
	private static final String LOCAL_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "yellowpages";

	/** 安装包下载目录 */
	public static final String LOCAL_APK_PATH = LOCAL_ROOT_PATH + File.separator + "apk";

	/** 拍照图片目录 */
	public static final String LOCAL_IMAGE_PATH = LOCAL_ROOT_PATH + File.separator + "image";

	/** 临时文件目录（压缩后的图片） */
	public static final String LOCAL_TEMP_PATH = LOCAL_ROOT_PATH + File.separator + "temp";
}
