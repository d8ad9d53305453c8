/*
 * Receives push SDK callbacks: bind results, pass-through messages, and tag and unbind callbacks
 * that do nothing. A bind stores the user and channel ids in shared preferences. Each message is
 * parsed first as a version notice, and type 8 may post an update notification. Anything else is
 * parsed as a chat message for the logged-in user and saved to the local database. It is then
 * announced either by a broadcast to the foreground chat screen or by a notification whose text
 * counts stored unread rows.
 */
package com.dalvotor.yellowpages.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.activity.ChatActivity;
import com.dalvotor.yellowpages.activity.MainActivity;
import com.dalvotor.yellowpages.entity.ChatEntity;
import com.dalvotor.yellowpages.entity.UserEntity;
import com.dalvotor.yellowpages.entity.VersionEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.CommonMethodUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class PushReceiver extends FrontiaPushMessageReceiver {
	
	private static final String TAG = "PUSH";

	/**
	 * 调用PushManager.startWork后，sdk将对push
	 * server发起绑定请求，这个过程是异步的。绑定请求的结果通过onBind返回。 如果您需要用单播推送，需要把这里获取的channel
	 * id和user id上传到应用server中，再调用server接口用channel id和user id给单个手机或者用户推送。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id。errorCode非0时为null
	 * @param userId
	 *            应用user id。errorCode非0时为null
	 * @param channelId
	 *            应用channel id。errorCode非0时为null
	 * @param requestId
	 *            向服务端发起的请求id。在追查问题时有用；
	 * @return none
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		MyLog.d(TAG, "userId->" + userId);
		MyLog.d(TAG, "channelId->" + channelId);
		// Blank ids, as after a failed bind, are skipped so that previously stored ids are kept.
		if (!TextUtils.isEmpty(userId)) {
			SharedPreferenceUtil.setSharedStringData(context, "userId", userId);
		}
		if (!TextUtils.isEmpty(channelId)) {
			SharedPreferenceUtil.setSharedStringData(context, "channelId", channelId);
		}
	}

	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		MyLog.d(TAG, "message->" + message);
		MyLog.d(TAG, "customString->" + customContentString);
		// 收到升级类和聊天类消息，聊天类保存到本地数据库，并通知聊天列表更新
		VersionEntity versionEntity = new VersionEntity();
		try {
			// Every message is first parsed as VersionEntity; only type 8 takes the update path.
			// Anything else, including a null result, falls to the chat path.
			versionEntity = new Gson().fromJson(message, VersionEntity.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			// Malformed JSON drops the message entirely, so it is never saved as chat either.
			return;
		}
		// The foreground activity name decides between broadcasting and notifying in both
		// branches.
		String className = CommonMethodUtil.getCurrentActivity(context);
		if (versionEntity != null && versionEntity.getType() == 8) {
			// 推送的版本高于本地版本时提示更新
			String version = CommonMethodUtil.getCurrentAppVersion(context);
			String newVersion = versionEntity.getVersion();
			if(CommonMethodUtil.compareVersion(newVersion, version) > 0){
				// The newer version is stored before any notice is shown, whichever screen is in
				// front.
				SharedPreferenceUtil.setSharedStringData(context, "sp_new_version", newVersion);
				// With the main screen in front, it receives the version by broadcast, so the
				// notification intent carries no entity; otherwise the notification intent carries
				// it.
				if(MainActivity.class.getName().equals(className)){
					Intent intent = new Intent("com.dalvotor.yellows.AppVersionRecevier.Update");
					intent.putExtra("version_update", versionEntity);
					context.sendBroadcast(intent);
					showVersionNotify(context, newVersion, versionEntity, false);
				} else {
					showVersionNotify(context, newVersion, versionEntity, true);
				}
			}
		} else {
			ChatEntity chartEntity = new ChatEntity();
			UserEntity uEntity = DataManager.getInstance().getUser();
			try {
				chartEntity = new Gson().fromJson(message, ChatEntity.class);
				// Dropped when nobody is logged in, when the message is empty or when it carries
				// another uid.
				if (uEntity == null || chartEntity == null) {
					return;
				} else {
					if (!uEntity.getUid().equals(chartEntity.getUid())) {
						return;
					} else {
						// Arriving messages get read = 1, which buildContentText counts as unread,
						// and position 0.
						chartEntity.setRead(1);
						chartEntity.setPosition(0);
					}
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return ;
			}
			//保存到数据库
			try {
				// Saved before any broadcast or notification; a database failure drops the message
				// without telling the user.
				BaseApplication.getDbUtils().save(chartEntity);
			} catch (DbException e) {
				e.printStackTrace();
				return;
			}
			// An open chat screen receives the entity itself; elsewhere a notification is posted,
			// and the list broadcast carries no entity.
			if(ChatActivity.class.getName().equals(className)){
				Intent intent = new Intent("com.dalvotor.yellowpages.Chat.List");
				Bundle bundle = new Bundle();
				bundle.putSerializable("entity", chartEntity);
				intent.putExtras(bundle);
				context.sendBroadcast(intent);
			} else {
				// 显示通知栏,点击跳转到聊天界面
				showNotification(context, chartEntity);
				Intent intent2 = new Intent("com.dalvotor.yellowpages.Chat.List");
				context.sendBroadcast(intent2);
			}
			// Runs on both paths after saving: a message containing both 支付 and 激活码 sets
			// force_refresh_chat to false.
			if (chartEntity.getContent().contains("支付") && chartEntity.getContent().contains("激活码")) {
				SharedPreferenceUtil.setSharedBooleanData(context, "force_refresh_chat", false);
			}
		}
	}

	/**
	 * Chat notifications share id 1000 and request code 0 with FLAG_UPDATE_CURRENT. Each new
	 * message therefore replaces the previous notification, and its intent extras point at the
	 * latest entity.
	 */
	private void showNotification(Context context, ChatEntity chartEntity) {
		Intent intent = new Intent(context, ChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("entity", chartEntity);
		intent.putExtras(bundle);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 构造notification
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
		nBuilder.setAutoCancel(true);
		nBuilder.setContentTitle(context.getString(R.string.app_name) + "私信");
		// Building the text also stores the unread count as a side effect.
		nBuilder.setContentText(buildContentText(context, chartEntity));
		nBuilder.setDefaults(Notification.DEFAULT_ALL);
		nBuilder.setSmallIcon(R.drawable.notify_logo);
		nBuilder.setTicker(chartEntity.getContent());
		nBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notify_logo));
		nBuilder.setContentIntent(pi);
		
		NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.notify(1000, nBuilder.build());
	}
	
	private String buildContentText(Context context, ChatEntity chartEntity) {
		// Counts rows with read = 1. For example, 3 rows give 您有3条未读消息, while 1 row shows the
		// message text, or [图片] when its type is not 0. On DbException the text stays empty and
		// unread_num is left unchanged.
		DbUtils dbUtils = BaseApplication.getDbUtils();
		String diff = "";
		try {
			List<ChatEntity> lists = dbUtils.findAll(Selector.from(ChatEntity.class).where("read", "=", 1));
			int size = lists.size();
			if(size > 1){
				diff = "您有" + size + "条未读消息";
			} else{
				if(chartEntity.getType() == 0){
					diff = chartEntity.getContent();
				} else {
					diff = "[图片]";
				}
			}
			// The stored count is the full row count, even when it is 0 or 1.
			SharedPreferenceUtil.setSharedIntData(context, "unread_num", size);
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		return diff;
	}

	@Override
	public void onNotificationClicked(Context context, String title, String description,
			String customContentString) {
		
	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {

	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {

	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示列举tag成功；非0表示失败。
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {

	}

	/**
	 * PushManager.stopWork() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示从云推送解绑定成功；非0表示失败。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {

	}
	
	/**
	 * 显示新版本通知
	 * @param notificationContent 新版本号
	 * @param versionEntity 版本信息
	 * @param isIntent 是否把版本信息传给首页
	 */
	public void showVersionNotify(Context context, String notificationContent, VersionEntity versionEntity, boolean isIntent) {
		// All version notices use the id R.string.app_name, so a newer notice replaces an older
		// one.
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.notify_logo, "企好多新版本提醒", System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.defaults = Notification.DEFAULT_SOUND;
		// Vibration pattern: wait 0 ms, vibrate 100 ms, pause 200 ms, vibrate 300 ms.
		long[] vibrate = { 0, 100, 200, 300 };
		n.vibrate = vibrate;
		Intent i = new Intent(context, MainActivity.class);
		if(isIntent){
			i.putExtra("version_update", versionEntity);
		}
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, Intent.FLAG_ACTIVITY_NEW_TASK, i, Intent.FLAG_ACTIVITY_NEW_TASK);
		n.setLatestEventInfo(context, "企好多新版本", notificationContent, contentIntent);
		nm.notify(R.string.app_name, n);
	}
}
