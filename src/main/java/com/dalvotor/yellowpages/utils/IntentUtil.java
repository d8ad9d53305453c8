/*
 * Starts other apps to write mail or show a map. A missing mail app is caught and shown as a
 * toast, while the map call lets ActivityNotFoundException reach the caller.
 */
package com.dalvotor.yellowpages.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 跳转到其他应用
 */
public class IntentUtil {

	/**
	 * 写邮件，没有邮件应用时提示
	 * @param email 收件人
	 * @param subject 主题，可为空
	 */
	public static void intentToEmail(Context context, String email, String subject) {
		// SENDTO with a mailto URI limits the choice to mail apps, and the address is appended
		// without encoding.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		if (!StringUtil.isEmpty(subject)) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.showToast(context, "手机中暂无邮件应用");
		}
	}

	/**
	 * 打开地图应用，没有地图应用时抛出ActivityNotFoundException，由调用者处理
	 * @param uri 如"geo:0,0?q=地址"
	 */
	public static void intentToMap(Context context, String uri) throws ActivityNotFoundException {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// No NEW_TASK flag is added, so a non-activity context makes startActivity throw.
		context.startActivity(intent);
	}
}
