package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/**
 * Stand-in for the Weibo SDK's ImageObject: the picture part of a share message (not kept:
 * nothing is shared here).
 */
public class ImageObject {
	public void setImageObject(Bitmap bitmap) {
	}
}
