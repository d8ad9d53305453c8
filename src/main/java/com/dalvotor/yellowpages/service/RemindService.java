/*
 * Fetches the user's reminders from the server and schedules an alarm for each. onStartCommand
 * grabs the shared database handle and posts a request carrying token, IMEI and city code from
 * DataManager. On a zero error code the callback deletes every stored RemindEntity, splits each
 * reminder's alert time into year, month, day, hour and minute via getTimeFromString, hands it to
 * AlarmUtil.checkAlarm, and then clears the reset_alarm flag. Both success and failure end with
 * stopSelf.
 */
package com.dalvotor.yellowpages.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.RemindBase;
import com.dalvotor.yellowpages.entity.RemindEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.AlarmUtil;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 从服务器获取提醒数据，添加闹铃的后台服务
 * 
 * @Type RemindService
 */
public class RemindService extends Service {
	private static final String TAG = "RemindService";
	/**
	 * Set in onStartCommand before the request is sent, so the callback always sees it assigned.
	 */
	private DbUtils dbUtils;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Assigned before getRemindList because the response callback uses this field for the
		// delete.
		dbUtils = BaseApplication.getDbUtils();
		getRemindList();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 从服务器获取提醒数据
	 * 
	 * @Title getRemindList
	 */
	private void getRemindList() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", DataManager.getInstance().getToken());
		map.put("imei", DataManager.getInstance().getIMEI());
		map.put("localcity", DataManager.getInstance().getFirstDataCityCode());
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.GET_REMIND, map, new HttpRequestCallBack<String>() {

			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				try {
					String result = responseInfo.result;
					RemindBase remindBase = new RemindBase();
					remindBase = new Gson().fromJson(result, RemindBase.class);
					if (0 == remindBase.getError()) {// 请求成功
						// Runs before the loop, so a reminder missing from this response keeps no
						// stored row here.
						dbUtils.deleteAll(RemindEntity.class);// 删掉所有已存的提醒
						Calendar calendar;
						for (RemindEntity remindEntity : remindBase.getData()) {
							calendar = RemindService.getTimeFromString(remindEntity.getAlertTime());
							remindEntity.setYear(calendar.get(Calendar.YEAR));
							// Calendar.MONTH counts from 0, so a March alert (2) is stored as 3.
							remindEntity.setMonth((calendar.get(Calendar.MONTH) + 1));
							remindEntity.setDay(calendar.get(Calendar.DAY_OF_MONTH));
							remindEntity.setHour(calendar.get(Calendar.HOUR_OF_DAY));
							remindEntity.setMinute(calendar.get(Calendar.MINUTE));

							AlarmUtil.checkAlarm(RemindService.this, remindEntity);
						}
						// 设置闹铃成功就把是否重设置好的闹铃的存储值改回false
						SharedPreferenceUtil.setSharedBooleanData(RemindService.this, "reset_alarm", false);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				MyLog.d(TAG, "set remind is done");
				// A non-zero error code also ends here, without touching the reset_alarm flag.
				stopSelf();
			}

			@Override
			public void onFailed(HttpException error, String msg) {
				MyLog.d(TAG, msg);
				stopSelf();
			}
		});
	}

	/**
	 * 得到用于设置闹铃的时间-Calendar对象
	 * 
	 * @Title getTimeFromString
	 * @param timeStr
	 * @return Calendar
	 */
	public static Calendar getTimeFromString(String timeStr) {
		SimpleDateFormat simpleDateFormat;
		Calendar calendar = Calendar.getInstance();
		// Both the calendar and the parser use GMT+8, so the fields read back are GMT+8 wall-clock
		// values whatever the device zone. Example: "… 08:30:00" gives HOUR_OF_DAY 8 and MINUTE
		// 30.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		try {
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			Date date = simpleDateFormat.parse(timeStr);
			calendar.setTime(date);
		} catch (ParseException e) {
			// An unparseable string falls back to the current moment rather than failing.
			calendar.setTime(new Date());
		}

		return calendar;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "destroy");
		super.onDestroy();
	}
}
