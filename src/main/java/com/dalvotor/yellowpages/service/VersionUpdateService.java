/*
 * Downloads a new APK into the app's folder on external storage, shows progress in notification 0,
 * and opens the file once it is complete. onStartCommand resolves the folder, clears the old
 * notification, picks the file name from version_name when it stays inside that folder, and starts
 * the download only when a url extra is present. The download callback builds the notification on
 * start, updates it while loading, and on success or a 416 "already complete" reply opens the APK
 * and stops the service. onDestroy cancels all notifications and the pending download through the
 * kept handler.
 */
package com.dalvotor.yellowpages.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.utils.CommonMethodUtil;
import com.dalvotor.yellowpages.utils.FileUtil;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.ToastUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;

/**
 * 更新版本的服务
 * 
 * @Type VersionUpdateService
 */
public class VersionUpdateService extends Service {
	private static final String TAG = "UpdateService";
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mNotifyBuilder;
	private String versionName = "";
	private String downloadUrl = "";
	private String filePath = "";
	/**
	 * Default name used when version_name is absent or fails the folder check; it carries no .apk
	 * suffix.
	 */
	private String fileName = "yellowpages";
	private Context mContext;
	/**
	 * Kept so onDestroy can cancel a download still in progress.
	 */
	private HttpHandler<File> handler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Creates the folder when it is missing, so the download target's parent exists.
		filePath = getApkSavePath();
		SharedPreferenceUtil.setSharedlongData(mContext, "start_time", System.currentTimeMillis());
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		setForeground(false);
		// Removes any id 0 notification left from an earlier run.
		mNotificationManager.cancel(0);
		// A restart with no intent does nothing, and START_NOT_STICKY keeps the system from
		// restarting again.
		if (intent == null)
			return Service.START_NOT_STICKY;

		if (intent.hasExtra("version_name")) {
			versionName = intent.getStringExtra("version_name");
			String apkName = "yellowpages" + "_" + versionName + ".apk";
			// Example: version "1.2" → "yellowpages_1.2.apk", kept only if it resolves directly
			// inside filePath; a name resolving to another folder leaves the default.
			if (isDirectChild(filePath, apkName)) {
				fileName = apkName;
			}
		}

		if (intent.hasExtra("url")) {
			downloadUrl = intent.getStringExtra("url");
			startDownload(downloadUrl);
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * 开始下载
	 * 
	 * @Title startDownload
	 * @param url
	 */
	private void startDownload(String url) {
		MyLog.d("download", url);

		handler = HttpUtil.downloadFile(url, filePath + "/" + fileName, true, new RequestCallBack<File>() {

			@Override
			public void onStart() {
				super.onStart();
				// The builder is created here; onLoading relies on this having run first.
				showNotification();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
				// Percent in long arithmetic, truncated before rounding: 512 of 2048 bytes → 51200
				// / 2048 = 25.
				int progress = Math.round((current * 100) / total);
				mNotifyBuilder.setOngoing(true);
				mNotifyBuilder.setProgress(100, progress, false);
				mNotifyBuilder.setContentText("下载：" + progress + "%");
				mNotificationManager.notify(0, mNotifyBuilder.build());
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				File apkFile = new File(filePath, fileName);
				CommonMethodUtil.OpenApkFile(mContext, apkFile);
				mNotifyBuilder.setContentText("下载完成");
				mNotificationManager.cancel(0);
				MyLog.d(TAG, "version update is done");
				stopSelf();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				MyLog.e(TAG, error.toString());
				// A 416 with this message means the file on disk is already complete, so it is
				// opened as if the download had just succeeded.
				if (error.getExceptionCode() == 416 && "maybe the file has downloaded completely".equals(msg)) {
					File apkFile = new File(filePath, fileName);
					CommonMethodUtil.OpenApkFile(mContext, apkFile);
					mNotificationManager.cancel(0);
					mNotifyBuilder.setAutoCancel(true);
					stopSelf();
				} else {
					// The two checks are independent, so both toasts can show for one failure.
					if (!FileUtil.isSDCardExist()) {// 判断sd卡是否存在
						ToastUtil.showToast(mContext, "下载失败,请检查SD卡是否存在");
					}
					if (!FileUtil.isHasAvailableMemory()) {// 判断sd卡的可用内存是否充足
						ToastUtil.showToast(mContext, "下载失败,SD卡内存不足");
					}
					mNotifyBuilder.setContentText("下载失败");
					mNotifyBuilder.setAutoCancel(true);
					// The failure notice is posted as auto-cancelling and stays after the service
					// stops.
					mNotificationManager.notify(0, mNotifyBuilder.build());

					stopSelf();
				}
			}
		});

	}

	@Override
	public void onDestroy() {
		// 取消通知栏
		if (mNotificationManager != null) {
			// Also removes the progress or failure notification when the service is destroyed.
			mNotificationManager.cancelAll();
		}

		// 取消httputils的下载链接
		if (handler != null)
			handler.cancel();

		stopSelf();
		super.onDestroy();
	}

	// 显示下载的通知
	private void showNotification() {
		// Fetched again because this runs from the download callback and reassigns the field used
		// by later updates.
		mNotificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
		Intent contentIntent = new Intent();
		// Wraps an empty intent so the notification carries a content intent.
		PendingIntent appIntent = PendingIntent.getActivity(mContext, 0, contentIntent, 0);
		mNotifyBuilder = new NotificationCompat.Builder(this);
		mNotifyBuilder.setSmallIcon(R.drawable.notify_logo);
		mNotifyBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
		mNotifyBuilder.setTicker("正在下载新版本...");
		mNotifyBuilder.setContentIntent(appIntent);
		mNotifyBuilder.setContentTitle(getString(R.string.app_name));
		mNotifyBuilder.setContentText("下载新版本");
		mNotifyBuilder.setAutoCancel(true);
		mNotificationManager.notify(0, mNotifyBuilder.build());
	}

	private boolean isDirectChild(String folder, String name) {
		try {
			File base = new File(folder).getCanonicalFile();
			// Canonical paths resolve ".." and links, so the check compares real folders; an
			// IOException counts as not a direct child.
			File target = new File(base, name).getCanonicalFile();
			return base.equals(target.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	private String getApkSavePath() {
		// The folder is yellowpages/apk under the external storage root.
		String path = Environment.getExternalStorageDirectory().toString() + File.separator + "yellowpages" + File.separator + "apk";
		File apkDir = new File(path);
		if (!apkDir.exists()) {
			apkDir.mkdirs();
		}

		return path;
	}
}
