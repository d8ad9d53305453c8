/*
 * Gathers app-wide helpers. They show prompt dialogs that send the user to login, payment or
 * registration, launch other apps and the dialer, read and compare version names, and check
 * running services and foreground state. All four prompt methods go through showJumpDialog. It
 * keeps one BtnDialog and the activity that hosts it in static fields, so repeated prompts on one
 * page collapse into a single dialog.
 */
package com.dalvotor.yellowpages.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.activity.LoginActivity;
import com.dalvotor.yellowpages.activity.PayActivity;
import com.dalvotor.yellowpages.activity.RegisterActivity;
import com.dalvotor.yellowpages.view.BtnDialog;

import java.io.File;
import java.util.List;

/**
 * 公共方法
 */
public class CommonMethodUtil {

	/** 当前显示的提示对话框，同时只显示一个 */
	private static BtnDialog mBtnDialog;
	/** mBtnDialog所在的activity */
	private static Context mDialogContext;

	/**
	 * 登录失效（如在其他设备登录），提示重新登录
	 */
	public static void showOtherDialog(Context context) {
		showJumpDialog(context, "您的登录已失效，请重新登录", "重新登录", LoginActivity.class);
	}

	/**
	 * 非会员，提示缴费
	 */
	public static void showPayDialog(Context context) {
		showJumpDialog(context, "您还不是会员，开通会员后可查看全部信息", "去缴费", PayActivity.class);
	}

	/**
	 * 会员已到期，提示续费
	 */
	public static void showRenewalsDialog(Context context) {
		showJumpDialog(context, "您的会员已到期，请续费", "去续费", PayActivity.class);
	}

	/**
	 * 体验用户，提示注册
	 */
	public static void showReginDialog(Context context) {
		showJumpDialog(context, "您还是体验用户，请先注册", "去注册", RegisterActivity.class);
	}

	/**
	 * 显示提示框，确定后跳转到target。context不是activity（如为null或service）时用最新打开的activity，
	 * 没有activity时不显示
	 */
	private static void showJumpDialog(Context context, String content, String ok, final Class<?> target) {
		// A finishing activity cannot host a new dialog window, so it is treated like a
		// non-activity context and the top activity is used instead.
		final Context ctx = (context instanceof Activity && !((Activity) context).isFinishing())
				? context : BaseApplication.getTopActivity();
		// 同一页面已有提示框在显示时（如多个请求同时返回）不再重复显示
		if (ctx == null || (ctx == mDialogContext && mBtnDialog != null && mBtnDialog.isShowing())) {
			return;
		}
		mDialogContext = ctx;
		mBtnDialog = new BtnDialog(ctx, "提示", content, ok, "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtnDialog.dismiss();
				// The dialog closes before target starts. ctx is always an activity here, so no
				// NEW_TASK flag is needed.
				ctx.startActivity(new Intent(ctx, target));
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtnDialog.dismiss();
			}
		});
		mBtnDialog.show();
	}

	/**
	 * 按包名打开应用，未安装时提示
	 * @param requestCode 大于等于0且context为activity时以startActivityForResult打开
	 */
	public static void openApplicationByPName(Context context, String packageName, int requestCode) {
		// getLaunchIntentForPackage returns null both for a package that is not installed and for
		// one without a launcher activity, and both cases lead to the toast.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			ToastUtil.showToast(context, "您还未安装该应用");
			return;
		}
		// A negative requestCode such as -1, or a non-activity context, takes the plain start.
		// That start adds NEW_TASK because it may come from outside an activity.
		if (requestCode >= 0 && context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, requestCode);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * 当前应用的版本名，取不到时返回""
	 */
	public static String getCurrentAppVersion(Context context) {
		try {
			// versionName is null when the manifest declares none, hence the second fallback to
			// "".
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 比较版本号，按"."分段、数字段按数值比较（"1.10"比"1.9"新，缺少的段按0算）。
	 * 大于0表示v1较新，小于0表示v2较新
	 */
	public static int compareVersion(String v1, String v2) {
		// split takes a regex, so the dot is escaped, and "1.10" splits into "1" and "10".
		String[] a = v1.split("\\."), b = v2.split("\\.");
		for (int i = 0; i < a.length || i < b.length; i++) {
			// Missing parts count as "0", so "1.2" against "1.2.0" ends by comparing 0 with 0 and
			// returns 0.
			String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
			// Parts are compared as numbers only when both are all digits. "10" against "9" is
			// positive, while "1a" against "10" falls back to String.compareTo. A digit run too
			// long for a long makes parseLong throw NumberFormatException.
			int diff = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			if (diff != 0) {
				// The first differing part decides the result, and only its sign carries meaning.
				return diff;
			}
		}
		return 0;
	}

	/**
	 * 本应用最新打开的activity的类名，没有时返回""
	 */
	public static String getCurrentActivity(Context context) {
		// The context argument is not used. The answer comes from BaseApplication's tracked top
		// activity.
		Activity activity = BaseApplication.getTopActivity();
		return activity == null ? "" : activity.getClass().getName();
	}

	/**
	 * 本应用的某个service是否正在运行
	 * @param className service的完整类名
	 */
	public static boolean isServiceWorked(String className) {
		ActivityManager manager = (ActivityManager) BaseApplication.getInstance()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Asking for Integer.MAX_VALUE entries keeps the list from being cut short before the
		// search.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				// The match is on the exact full class name, so a short name never matches.
				if (info.service.getClassName().equals(className)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 应用是否在后台（本进程不在前台时为true，找不到本进程时为false）
	 */
	public static boolean isBackground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				// The process is found by a name equal to the package name, so a secondary process
				// with a suffixed name is never matched.
				if (info.processName.equals(context.getPackageName())) {
					// Any importance other than foreground counts as background, including a
					// visible-but-not-foreground state.
					return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		// A null list or no matching process gives false, which callers see as not in background.
		return false;
	}

	/**
	 * 安装apk
	 */
	public static void OpenApkFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Uri.fromFile makes a file URI, and the package-archive MIME type routes it to the system
		// installer.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 打开拨号界面
	 */
	public static void intentToDIAL(Context context, String tel) {
		// ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
		// tel is appended exactly as given.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		// Starting an activity from a non-activity context without NEW_TASK throws, hence the
		// flag.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.showToast(context, "手机中暂无拨号应用");
		}
	}
}
