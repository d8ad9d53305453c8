/*
 * Helps with picked and uploaded images. It resolves a gallery result to a file path, shrinks a
 * photo to a pixel and byte limit as JPEG, and encodes a bitmap as PNG bytes. compressionPhoto
 * works in three steps: it reads only the image bounds, decodes a downsampled bitmap, then lowers
 * the JPEG quality step by step and writes the last buffer to disk.
 */
package com.dalvotor.yellowpages.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class ImageUtil {

	/** 压缩时图片长边的上限(px) */
	private static final int MAX_SIDE = 1280;

	/**
	 * 从相册返回的数据中取得图片路径，取不到时返回null
	 */
	public static String getPicPathByData(Context context, Intent data) {
		if (data == null || data.getData() == null) {
			return null;
		}
		Uri uri = data.getData();
		// A file URI already carries the path, so no content query is needed.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			// Other URIs are queried for the DATA column. A provider without that column makes
			// getColumnIndexOrThrow throw, and the catch turns that into a null result.
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * 压缩图片并保存为jpg：先按比例缩小到长边不超过MAX_SIDE，再降低质量直到不超过maxSizeKB
	 * @param srcPath 原图路径
	 * @param destPath 保存路径
	 * @param maxSizeKB 大小上限(KB)
	 * @return 是否保存成功
	 */
	public static boolean compressionPhoto(Context context, String srcPath, String destPath, int maxSizeKB) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int sampleSize = 1;
		// The sample size doubles until the long side fits. For a 4000x3000 photo, 4000/2 = 2000
		// is still too big and 4000/4 = 1000 fits, so it decodes at about 1000x750. Unreadable
		// bounds are -1, which leaves the sample size at 1.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		// An unreadable or non-image source gives null here, and nothing is written.
		if (bitmap == null) {
			return false;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Quality drops 90, 80 and so on, down to 10 at the lowest. If even quality 10 is over the
		// limit, that buffer is written anyway, so the file can exceed maxSizeKB.
		while (baos.size() > maxSizeKB * 1024 && quality > 10) {
			quality -= 10;
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		// The bitmap is recycled as soon as its bytes are in the buffer, since only the buffer is
		// written from here on.
		bitmap.recycle();
		FileOutputStream fos = null;
		try {
			// An existing file at destPath is truncated and overwritten.
			fos = new FileOutputStream(destPath);
			baos.writeTo(fos);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Bitmap转为png字节数组
	 * @param needRecycle 转换后是否回收bitmap
	 */
	public static byte[] bitmapToByteArray(Bitmap bitmap, boolean needRecycle) {
		// PNG is lossless, so the quality of 100 passed below has no effect on the output.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		// With needRecycle set, the caller's bitmap is unusable once this returns.
		if (needRecycle) {
			bitmap.recycle();
		}
		return baos.toByteArray();
	}
}
