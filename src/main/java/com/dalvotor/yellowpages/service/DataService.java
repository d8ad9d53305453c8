/*
 * Refreshes the locally stored industry list when the data version passed in by the starting
 * intent is newer than the one saved in preferences. onStartCommand records the check time and
 * compares the two versions, then either posts the industry request or stops at once. The success
 * callback clears each stored row's increased count, recomputes it against the stored total, saves
 * the row, then stores the new version and overall total and broadcasts completion. getAllCity
 * separately fetches the city list, caches its raw JSON and, when asked, parses it into mCities,
 * which SaveCityAsy then writes to the database on a background thread.
 */
package com.dalvotor.yellowpages.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.google.gson.Gson;
import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.CityEntity;
import com.dalvotor.yellowpages.entity.IndustryBase;
import com.dalvotor.yellowpages.entity.IndustryEntity;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 行业、城市数据存入数据库的服务
 * 
 * @Type DataService
 */
public class DataService extends Service {
	private static final String TAG = "DataService";
	/**
	 * Version last saved under sp_data_version; reads as 1 when nothing has been saved yet.
	 */
	private int oldDataVersion;
	private int curDataVersion;
	private boolean isNewAccount;
	/**
	 * Written by getAllCity's callback and read by SaveCityAsy, so the list must be fully built
	 * before the task is executed.
	 */
	private ArrayList<CityEntity> mCities;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferenceUtil.setSharedStringData(DataService.this, "check_data_time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE).format(new Date(System.currentTimeMillis())));
		// A null intent, as on a system restart, gives version 1, which equals the stored default,
		// so a fresh install with no extra does not fetch.
		curDataVersion = intent == null ? 1 : intent.getIntExtra("version", 1);
		oldDataVersion = SharedPreferenceUtil.getSharedIntData(DataService.this, "sp_data_version", 1);// 获取行业、城市数据的版本号
		isNewAccount = SharedPreferenceUtil.getSharedBooleanData(DataService.this, "is_new_accout");// 判断是否是新账号
		// Example: stored 3, intent 4, not a new account → fetch; stored 4, intent 4 → stop at
		// once.
		if (!isNewAccount && oldDataVersion < curDataVersion) {// 当前数据是最新、或者是新账号时，不更新
			getIndustriesFromServer();
		} else {
			// Needed here because the request path stops the service only from its callbacks.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 从服务器获取行业数据
	 * 
	 * @Title getIndustriesFromServer
	 */
	private void getIndustriesFromServer() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("localcity", "2012");

		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.GET_INDUSTRIES, map, new HttpRequestCallBack<String>(DataService.this) {
			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				// This empty instance is replaced at once by the Gson result on the next line.
				IndustryBase industryBase = new IndustryBase();
				industryBase = new Gson().fromJson(responseInfo.result, IndustryBase.class);
				if (industryBase.getError() == 0) {// 请求成功
					try {
						for (IndustryEntity entity : industryBase.getData()) {// 更新已存储的数据
							// The stored row is updated with only the increased column, clearing
							// the previous count before the new one is computed.
							entity.setIncreased(0);
							BaseApplication.getDbUtils().update(entity, "increased");

							// getIncreasedNumber reads the total still in the database, so it must
							// run before saveOrUpdate below overwrites that row.
							entity.setIncreased(getIncreasedNumber(entity));
							entity.setTime(System.currentTimeMillis() + "");
							// Pages at 20 companies per page, rounded up: total "45" → 45 / 20.0 =
							// 2.25 → 3 pages.
							entity.setPages((int) Math.ceil(Integer.parseInt(entity.getTotal()) / 20.0) + "");

							BaseApplication.getDbUtils().saveOrUpdate(entity);
						}
					} catch (DbException e) {
						MyLog.d(TAG, "DB异常");
						e.printStackTrace();
					}

					// Stored after the loop even if a DbException cut it short, so the same
					// version will not be fetched again.
					SharedPreferenceUtil.setSharedIntData(DataService.this, "sp_data_version", industryBase.getDataVersion());
					sendBroadcast(new Intent("com.dalvotor.yellows.DataUpdateReceiver.Complete"));// 发送广播通知UI刷新
					SharedPreferenceUtil.setSharedIntData(DataService.this, "sp_city_copany_count", industryBase.getAlltotal());
				} else {
					MyLog.d(TAG, "暂无数据");
				}
				MyLog.d(TAG, "The update is complete");
				// Reached on both the error == 0 and the no-data branch, so the service always
				// ends after a response.
				stopSelf();
			}

			@Override
			public void onFailed(HttpException error, String msg) {
				MyLog.d("industry", msg);
				stopSelf();
			}
		});
	}

	/**
	 * 得到每个行业相比上次新增的公司数量
	 * 
	 * @Title getIncreasedNumber
	 * @param newEntity
	 * @return int
	 */
	private int getIncreasedNumber(IndustryEntity newEntity) {
		int oldNumber;
		int curNumber;
		int increaseNumber = 0;
		DbUtils dbUtils = BaseApplication.getDbUtils();
		try {
			// Result is the growth over the stored row with the same trade, else 0 when the table
			// or row is missing, the total shrank or the database throws. Example: stored "120",
			// new "135" → 15; new "110" → 0.
			if (dbUtils.tableIsExist(IndustryEntity.class)) {
				curNumber = Integer.parseInt(newEntity.getTotal());
				IndustryEntity oldEntity = dbUtils.findFirst(Selector.from(IndustryEntity.class).where("trade", "=", newEntity.getTrade()));
				// 本地没有该行业的旧数据时不计算新增数量
				if (oldEntity != null) {
					oldNumber = Integer.parseInt(oldEntity.getTotal());
					if (curNumber - oldNumber > 0) {
						increaseNumber = curNumber - oldNumber;
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		return increaseNumber;
	}

	/**
	 * With isSaveData false only the raw JSON is cached; failures are ignored and nothing is
	 * retried.
	 */
	public void getAllCity(final boolean isSaveData) {
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.CITY_LIST, new HttpRequestCallBack<String>() {

			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				// Cached before parsing, so the string is kept even when the parsing below throws.
				SharedPreferenceUtil.setSharedStringData(BaseApplication.getInstance(), "sp_all_city_json", responseInfo.result);
				try {
					if (isSaveData) {
						mCities = new ArrayList<CityEntity>();
						JSONObject obj = new JSONObject(responseInfo.result);
						JSONArray arr = new JSONArray();
						arr = obj.getJSONArray("data");
						// An empty data array skips the database write, leaving the existing city
						// rows in place.
						if (arr.length() > 0) {
							mCities.clear();

							for (int i = 0; i < arr.length(); i++) {
								JSONObject city = arr.getJSONObject(i);

								String c_name = city.optString("name");
								String c_code = city.optString("code");
								String c_letter = city.optString("letter");
								// A missing or non-numeric is_hot or price makes Integer.valueOf
								// throw, and the outer catch abandons the whole list.
								int c_ishot = Integer.valueOf(city.optString("is_hot"));
								int c_price = Integer.valueOf(city.optString("price"));
								CityEntity c = new CityEntity(c_name, c_code, c_letter, c_ishot, 0, c_price);
								mCities.add(c);
							}

							// Started only after mCities is complete, since the task reads that
							// field on its own thread.
							SaveCityAsy sc = new SaveCityAsy();
							sc.execute();
							MyLog.d("000", "插入城市数据22完成");
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(HttpException error, String msg) {
			}
		});
	}

	/**
	 * 异步access数据库存储城市数据
	 */
	private class SaveCityAsy extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Existing city rows are deleted first, so after saving the table holds only the
				// newly fetched list.
				if (BaseApplication.dbUtils.tableIsExist(CityEntity.class)) {
					MyLog.d("000", "插入城市数据11");
					BaseApplication.dbUtils.deleteAll(CityEntity.class);
				}
				BaseApplication.dbUtils.saveOrUpdateAll(mCities);
			} catch (DbException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			MyLog.d("000", "插入城市数据11完成");
		}

	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "destory");
		super.onDestroy();
	}
}
