/*
 * Checks the server for a newer app version each time the service is started and, if there is one,
 * asks the user in a system-alert dialog whether to download the APK, showing progress in a
 * notification and handing the finished file to CommonMethodUtil.OpenApkFile. onStartCommand
 * prepares the save directory and notification manager and calls checkVersion. Its success
 * callback also starts DataService with the data version, then either calls showUpdateDialog or
 * broadcasts and stops. Choosing to update sets fileName before startDownload, which joins it to
 * filePath. Every notify and cancel call uses notification id 0, so each one replaces or removes
 * the same notification.
 */
package com.dalvotor.yellowpages.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.constants.Constants;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.FileEntity;
import com.dalvotor.yellowpages.entity.VersionEntity;
import com.dalvotor.yellowpages.utils.CommonMethodUtil;
import com.dalvotor.yellowpages.utils.FileUtil;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.dalvotor.yellowpages.utils.ToastUtil;
import com.dalvotor.yellowpages.view.BtnDialog;
import com.dalvotor.yellowpages.view.LoadingDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class UpdateService extends Service{

	private final static String TAG = "UpdateService";
	/**
	 * Set by onStartCommand from getApkSavePath; the download target and the installed file are
	 * both built from it.
	 */
	private String filePath = "";
	/**
	 * Empty until the update button is clicked, so startDownload must only run after that
	 * assignment.
	 */
	private String fileName = "";
	/**
	 * The service itself, assigned in onCreate; the download callbacks use it to open the APK and
	 * show toasts.
	 */
	private Context mContext;
	private NotificationManager mNotificationManager;
	/**
	 * Created in showNotification when the download starts, then reused by onLoading and onFailure
	 * so they update the same notification.
	 */
	private NotificationCompat.Builder mNotifyBuilder; 
	private LoadingDialog mLoadingDialog;
	private BtnDialog mBtnDialog;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is only ever started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Built with the application context and given the TYPE_SYSTEM_ALERT window type, since a
		// service has no activity window; both request callbacks dismiss it.
		mLoadingDialog = new LoadingDialog(getApplicationContext());
		mLoadingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		filePath = getApkSavePath() ;
		mNotificationManager = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Removes any notification left under id 0 by an earlier download before a new check
		// begins.
		mNotificationManager.cancel(0);
		checkVersion();
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void checkVersion(){
		Map<String, String> map = new HashMap<String, String>();
		// The POST body carries detail=1 alongside the UPDATE_VERSION request.
		map.put("detail", "1");
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.UPDATE_VERSION, map, new HttpRequestCallBack<String>() {

			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				mLoadingDialog.dismiss();
				VersionEntity entity = new VersionEntity();
				// The response body is parsed as JSON into VersionEntity; this replaces the empty
				// instance created on the line above.
				entity = new Gson().fromJson(responseInfo.result, VersionEntity.class);
				String oldVersion = CommonMethodUtil.getCurrentAppVersion(UpdateService.this);
				String newVersion = entity.getVersion();
				String url = entity.getUrl();
				String remark = entity.getRemark();
				//下载数据文件
				Intent intent2 = new Intent(UpdateService.this, DataService.class);
				intent2.putExtra("version", entity.getDataVersion());
				// DataService is started with the data version whether or not an app update turns
				// out to exist.
				startService(intent2);
				// A positive result means the server version is ahead of the installed one; an
				// equal or lower result takes the else branch.
				if(CommonMethodUtil.compareVersion(newVersion, oldVersion)>0){
					showUpdateDialog(newVersion, url, remark, entity.getFileInfo());
				}else{
					// Broadcasts this action when no newer version exists, then the service ends.
					sendBroadcast(new Intent("com.dalvotor.yellows.AppVersionRecevier.Update"));
					stopSelf();
				}
			}

			@Override
			public void onFailed(HttpException error, String msg) {
				mLoadingDialog.dismiss();
				// Shows a toast saying that fetching the version information failed.
				ToastUtil.showToast(UpdateService.this, "获取版本信息失败");
				stopSelf();
			}
		});
	}
	
	/**
	 * Builds the dialog text from remark, whose entries are separated by '|': "a|b" becomes the
	 * heading, a newline, "a", a newline and "b", with no trailing newline. An empty remark leaves
	 * only the heading.
	 */
	private void showUpdateDialog(final String newVersion, final String url, final String remark, FileEntity fileInfo){
		StringBuilder msg = new StringBuilder();
		msg.append("更新内容：").append("\n");
		String[] remarkText = null; 
		if(!StringUtil.isEmpty(remark)){
			// The pipe is escaped because split takes a regular expression, where a bare '|' means
			// alternation.
			remarkText = remark.split("\\|");
		}
		if(remarkText!=null){
			for(int i=0; i<remarkText.length; i++){
				if(i == remarkText.length-1){
					msg.append(remarkText[i]);
				}else{
					msg.append(remarkText[i]).append("\n");
				}
			}
		}
		mBtnDialog = new BtnDialog(this, "发现新版本啦", msg.toString(), "更新", "下次再说", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mBtnDialog.dismiss();
				// Names the download after the server version, so version "2.1" is saved as
				// yellowpages_2.1.apk under filePath.
				fileName = "yellowpages_"+newVersion+".apk";
				startDownload(url);
			}
		}, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mBtnDialog.dismiss();
				stopSelf();
			}
		});
		// TYPE_SYSTEM_ALERT lets the dialog appear from the service, which has no activity window
		// of its own.
		mBtnDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// The dialog is shown only when CommonMethodUtil.isBackground reports that the app is not
		// in the background.
		if(!CommonMethodUtil.isBackground(UpdateService.this)) {
			mBtnDialog.show();
		}
	}
	
	private void startDownload(String url){
		MyLog.d("download", url);
		HttpUtil.downloadFile(url, filePath+"/"+fileName, false, new RequestCallBack<File>() {
		@Override
		public void onStart() {
			super.onStart();
			// Creating the notification here means mNotifyBuilder exists before the first
			// onLoading call uses it.
			showNotification();
		}
		@Override
		public void onLoading(final long total, final long current,
				boolean isUploading) {
			super.onLoading(total, current, isUploading);
			//更新notification
			final int progress = Math.round(current*100/total);
			// The percentage above uses long integer division before Math.round, so it is already
			// truncated: 1023 of 2048 bytes gives 49, not 50.
			mNotifyBuilder.setAutoCancel(false);
			mNotifyBuilder.setProgress(100, progress, false);
			mNotifyBuilder.setContentText("下载："+progress+"%");
			// Reposting under id 0 replaces the progress notification rather than adding a new
			// one.
			mNotificationManager.notify(0 , mNotifyBuilder.build());
		}
		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			// Rebuilds the same path that was passed to downloadFile, so the installer receives
			// the downloaded file.
			File file = new File(filePath,fileName);
			CommonMethodUtil.OpenApkFile(mContext,file);
			mNotificationManager.cancel(0);
			MyLog.d(TAG, "version update is done");
			stopSelf();
		}
		@Override
		public void onFailure(HttpException e, String msg) {
			MyLog.e(TAG, e.toString());
			// An HTTP 416 with this exact message is treated as a file that was already fully
			// downloaded, and it is installed just as on success.
			if(e.getExceptionCode()==416&&"maybe the file has downloaded completely".equals(msg)){
				File file = new File(filePath,fileName);
				CommonMethodUtil.OpenApkFile(mContext,file);
				mNotificationManager.cancel(0);
				stopSelf();
			}else{
				// Both storage checks run independently, so two toasts can appear for a single
				// failure.
				if(!FileUtil.isSDCardExist()){
					ToastUtil.showToast(mContext, "下载失败,请检查SD卡是否存在");
				}
				if(!FileUtil.isHasAvailableMemory()){
					ToastUtil.showToast(mContext, "下载失败,SD卡内存不足");
				}
				mNotifyBuilder.setContentText("下载失败");
				// The failure notification can be dismissed by the user, unlike the progress one,
				// which sets auto-cancel to false.
				mNotifyBuilder.setAutoCancel(true);
				mNotificationManager.notify(0 , mNotifyBuilder.build());
				stopSelf();
			}
		}
	   });
	}
	
	@Override
	public void onDestroy() {
		MyLog.d(TAG, "destroy");
		super.onDestroy();
	}
	
	private void showNotification(){
		mNotificationManager = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent();
		// The content intent wraps an empty Intent with request code 0 and no flags.
		PendingIntent contentItent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, 0);
		mNotifyBuilder = new NotificationCompat.Builder(this); 
		mNotifyBuilder.setSmallIcon(R.drawable.ic_launcher);  
		mNotifyBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
		mNotifyBuilder.setTicker("正在下载新版本...");  
		mNotifyBuilder.setContentIntent(contentItent);
		mNotifyBuilder.setContentTitle(getString(R.string.app_name));
		mNotifyBuilder.setContentText("下载新版本");  
		mNotificationManager.notify(0 , mNotifyBuilder.build());  
	}
	
	/**
	 * Creates Constants.LOCAL_APK_PATH, including any missing parent directories, when it does not
	 * exist yet, and returns the path unchanged.
	 */
	private String getApkSavePath(){
		String apkPath = Constants.LOCAL_APK_PATH;
		File apkDir = new File(apkPath);
		if(!apkDir.exists()){
			apkDir.mkdirs();
		}
		return apkPath;
	}
}
