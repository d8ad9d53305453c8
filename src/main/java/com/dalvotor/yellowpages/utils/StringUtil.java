/*
 * Checks and tidies user text. It tests for blank strings, matches mainland mobile numbers, strips
 * characters the database cannot store and zero-pads to two digits.
 */
package com.dalvotor.yellowpages.utils;

import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtil {

	/** 大陆手机号：11位，1开头，第二位3-9 */
	private static final Pattern MOBILE_NO = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * null、空串或只含空白时为true
	 */
	public static boolean isEmpty(String str) {
		// trim removes only characters up to U+0020, so a string of full-width spaces is not
		// counted as empty.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 是否为手机号
	 */
	public static boolean isMobileNo(String mobile) {
		// The whole string must match, so spaces or a +86 prefix fail. "13812345678" passes, and
		// "12345678901" fails on its second digit.
		return mobile != null && MOBILE_NO.matcher(mobile).matches();
	}

	/**
	 * 过滤表情：去掉四字节字符（代理对，MySQL utf8无法保存）、孤立代理、
	 * 表情修饰符（变体选择符、零宽连接符、键帽）、非字符FFFE/FFFF及制表换行以外的控制字符
	 */
	public static String filterEmoji(String source) {
		if (source == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(source.length());
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			// Dropping every surrogate char removes both halves of a pair, so an emoji outside the
			// BMP vanishes entirely.
			if (Character.isSurrogate(c)) {
				continue;
			}
			// Tab, newline and carriage return are kept, and the other C0 controls are dropped.
			// 0x7F and above pass this test.
			if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
				continue;
			}
			if (c == 0x200D || c == 0x20E3 || c == 0xFE0E || c == 0xFE0F || c == 0xFFFE || c == 0xFFFF) {
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * 不足两位时前面补0，如"5"变为"05"
	 */
	public static String strFormat2(String str) {
		// null returns null and "" becomes "0". A string already two or more long comes back
		// unchanged.
		if (str != null && str.length() < 2) {
			return "0" + str;
		}
		return str;
	}
}
