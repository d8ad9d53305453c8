/*
 * Schedules alarms through AlarmManager: a daily pair that starts DataService and RemindService at
 * 07:00 GMT+8, and one-shot RemindReceiver broadcasts at a RemindEntity's time. The entity id is
 * the broadcast's PendingIntent request code, so addRemindAlarm and cancelAlarm address the same
 * alarm only when given the same id. uploadRemind posts a reminder, takes the server's id, saves
 * the entity locally and only then schedules it. checkAlarm re-saves and reschedules a reminder
 * that has not yet passed.
 */
package com.dalvotor.yellowpages.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.CompanyListEntity;
import com.dalvotor.yellowpages.entity.RemindEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.receiver.RemindReceiver;
import com.dalvotor.yellowpages.service.DataService;
import com.dalvotor.yellowpages.service.RemindService;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmUtil {

    private static final int CODE_DATA = 1;
    private static final int CODE_REMIND = 2;
    private static final String TAG = "Alarm";

    public static void addDataAlarm(Context context){
        Intent dataService = new Intent(context, DataService.class);
        PendingIntent pendingDataService = PendingIntent.getService(context, CODE_DATA, dataService, 0);
        Intent remindService = new Intent(context, RemindService.class);
        PendingIntent pendingRemindService = PendingIntent.getService(context, CODE_REMIND, remindService, 0);

        // The alarms use ELAPSED_REALTIME_WAKEUP, so the wall-clock target below is turned into a
        // delay that is added to this boot-relative base.
        long firstTime = SystemClock.elapsedRealtime();  // 开机之后到现在的运行时间(包括睡眠时间)
        long systemTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Fields set after this are read in GMT+8, so 07:00 means 07:00 there whatever the device
        // zone is.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long todaySeven = calendar.getTimeInMillis();
        // Example: at 06:30 the delay is 30 minutes. At 08:00 today's 07:00 has passed, so the day
        // advances and the delay becomes 23 hours. At exactly 07:00:00.000 the delay is zero.
        if(systemTime > todaySeven){
            MyLog.d(TAG, "设置的时间小于当前时间");
            //明天7点
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            todaySeven = calendar.getTimeInMillis();
        }
        firstTime += todaySeven - systemTime;

        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // 每天提醒一次
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY, pendingDataService);
        // Both services share one first trigger and a one-day interval. Calling this again with
        // equal PendingIntents replaces these alarms instead of adding new ones.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY, pendingRemindService);
        MyLog.d(TAG, "set alarm->" + new SimpleDateFormat("HH:mm", Locale.CHINESE).format(new Date(firstTime)));
    }

    /**
     * One-shot RTC_WAKEUP alarm at the reminder's wall-clock minute in GMT+8. The entity and
     * company ride to RemindReceiver as serializable extras.
     */
    private static void addRemindAlarm(Context context, RemindEntity entity, CompanyListEntity comEntity){
        Intent intent = new Intent(context, RemindReceiver.class);
        intent.setAction("com.dalvotor.yellowpages.RemindReceiver.Remind");
        Bundle bundle = new Bundle();
        bundle.putSerializable("entity", entity);
        bundle.putSerializable("comEntity", comEntity);
        intent.putExtras(bundle);
        // FLAG_UPDATE_CURRENT makes rescheduling the same id overwrite the extras of the existing
        // PendingIntent, so the receiver sees the latest entity.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, entity.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        calendar.set(Calendar.YEAR, entity.getYear());
        // Entity months are 1-based and Calendar months 0-based, so 3 becomes 2.
        calendar.set(Calendar.MONTH, entity.getMonth() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, entity.getDay());
        calendar.set(Calendar.HOUR_OF_DAY, entity.getHour());
        calendar.set(Calendar.MINUTE, entity.getMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Builds the POST fields from DataManager's session values and the entity. Nothing is stored
     * and no alarm is set until the server replies with error 0.
     */
    public static void uploadRemind(final Context context, final RemindEntity entity, final CompanyListEntity comEntity) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", DataManager.getInstance().getToken());
        map.put("imei", DataManager.getInstance().getIMEI());
        map.put("act", "add");
        map.put("cid", entity.getCid());
        map.put("localcity", DataManager.getInstance().getFirstDataCityCode());
        map.put("alertTime", entity.getAlertTime());
        map.put("remark", entity.getRemark());
        HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.OPERATE_USER_REMIND, map, new HttpRequestCallBack<String>(context) {
            @Override
            public void onSuccessed(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                try {
                    JSONObject jo = new JSONObject(result);
                    // optInt returns 0 for a missing key, so a reply without an error field counts
                    // as success.
                    if(jo.optInt("error") == 0){
                        try {
                            // The server id must be set before the save and the scheduling. It
                            // becomes both the stored key and the request code that cancelAlarm
                            // later rebuilds.
                            entity.setId(jo.optInt("id"));
                            BaseApplication.getDbUtils().saveOrUpdate(entity);
                            // If the save throws DbException, no alarm is set and the user is
                            // told that adding failed.
                            addRemindAlarm(context, entity, comEntity);
                        } catch (DbException e) {
                            e.printStackTrace();
                            ToastUtil.showToast(context, "添加提醒失败");
                            return;
                        }
                        ToastUtil.showToast(context, "设置提醒成功");
                    }else{
                        ToastUtil.showToast(context, "添加提醒失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showToast(context, "添加提醒失败");
                }
            }
            @Override
            public void onFailed(HttpException error, String msg) {

            }
        });
    }

    /**
     * Builds the trigger time the same way addRemindAlarm does. Reminders already in the past are
     * neither saved nor scheduled. No company is passed, so the comEntity extra is null.
     */
    public static void checkAlarm(Context context, RemindEntity entity){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        calendar.set(Calendar.YEAR, entity.getYear());
        calendar.set(Calendar.MONTH, entity.getMonth() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, entity.getDay());
        calendar.set(Calendar.HOUR_OF_DAY, entity.getHour());
        calendar.set(Calendar.MINUTE, entity.getMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if(calendar.getTimeInMillis() >= System.currentTimeMillis()){
            try {
                // Because the save comes first in the same try, a DbException also skips
                // scheduling.
                BaseApplication.getDbUtils().saveOrUpdate(entity);
                addRemindAlarm(context, entity, null);
                MyLog.d(TAG, "Alarm->" + entity.getAlertTime() + entity.getRemark());
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * PendingIntent matching ignores extras, so the same action, receiver class and entity id as
     * addRemindAlarm are enough to find its alarm. The bundle without comEntity does not matter.
     */
    public static void cancelAlarm(Context context, RemindEntity entity) {
        Intent intent = new Intent(context, RemindReceiver.class);
        intent.setAction("com.dalvotor.yellowpages.RemindReceiver.Remind");
        Bundle bundle = new Bundle();
        bundle.putSerializable("entity", entity);
        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, entity.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }

    public static void resetAlarm(Context context) {
        // The flag defaults to true, so RemindService starts unless "reset_alarm" has been stored
        // as false.
        boolean reset = SharedPreferenceUtil.getSharedBooleanData(context, "reset_alarm", true);
        if(reset){
            Intent intent = new Intent(context, RemindService.class);
            context.startService(intent);
        }
    }


}
