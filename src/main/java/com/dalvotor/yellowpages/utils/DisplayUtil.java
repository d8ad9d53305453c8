/*
 * Converts dp to pixels with a caller-supplied density, rounding to the nearest pixel: 1 dp at
 * density 1.5 gives 2 px.
 */
package com.dalvotor.yellowpages.utils;

/**
 * 尺寸转换工具
 */
public class DisplayUtil {

	/**
	 * dip转px
	 * @param dipValue dip值
	 * @param scale 屏幕密度
	 */
	public static int dip2px(float dipValue, float scale) {
		return (int) (dipValue * scale + 0.5f);
	}
}
