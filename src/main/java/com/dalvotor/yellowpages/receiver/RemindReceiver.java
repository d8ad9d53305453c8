/*
 * Handles a fired reminder broadcast by showing a notification that opens the company detail
 * screen. It also tells that screen directly if it is in front, then deletes the reminder row from
 * the local database.
 */
package com.dalvotor.yellowpages.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.activity.CompanyDetailActivity;
import com.dalvotor.yellowpages.entity.CompanyListEntity;
import com.dalvotor.yellowpages.entity.RemindEntity;
import com.dalvotor.yellowpages.utils.CommonMethodUtil;
import com.lidroid.xutils.exception.DbException;

public class RemindReceiver extends BroadcastReceiver {
	
	/**
	 * Both fields are refilled on every broadcast; showNotification reads comEntity from here
	 * rather than from a parameter.
	 */
	private RemindEntity entity;
	private CompanyListEntity comEntity;

	@Override
	public void onReceive(Context context, Intent intent) {
		entity = (RemindEntity) intent.getExtras().getSerializable("entity");
		comEntity = (CompanyListEntity) intent.getExtras().getSerializable("comEntity");
		// The notification comes before the delete, so a failed delete still leaves the user
		// notified and is only logged.
		showNotification(context, entity);
		try {
			BaseApplication.getDbUtils().deleteById(RemindEntity.class , entity.getId());//删除数据库数据
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	private void showNotification(Context context, RemindEntity remindEntity){
		Intent intent = new Intent(context, CompanyDetailActivity.class);
		intent.putExtra("cid", remindEntity.getCid());
		intent.putExtra("name", remindEntity.getName());
		intent.putExtra("comEntity", comEntity);
		intent.putExtra("remindEntity", remindEntity);
		// The company id serves as both request code and notification id, so each company keeps
		// its own notification. A later reminder for the same company replaces it and updates the
		// intent extras.
		PendingIntent pi = PendingIntent.getActivity(context, Integer.parseInt(remindEntity.getCid()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		String className = CommonMethodUtil.getCurrentActivity(context);
		// An open detail screen also gets a broadcast, but the notification is still posted.
		if(CompanyDetailActivity.class.getName().equals(className)){
			Intent rintent = new Intent("com.dalvotor.yellowpages.RemindReceiver.show");
			rintent.putExtra("remindEntity", remindEntity);
			context.sendBroadcast(rintent);
		}
		// 构造notification
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
		nBuilder.setAutoCancel(true);
		nBuilder.setContentTitle(remindEntity.getName());
		nBuilder.setContentText(remindEntity.getRemark());
		nBuilder.setDefaults(Notification.DEFAULT_ALL);
		nBuilder.setSmallIcon(R.drawable.notify_logo);
		nBuilder.setTicker(remindEntity.getRemark());
		nBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notify_logo));
		nBuilder.setContentIntent(pi);
		
		NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.notify(Integer.parseInt(remindEntity.getCid()), nBuilder.build());
	}
}
