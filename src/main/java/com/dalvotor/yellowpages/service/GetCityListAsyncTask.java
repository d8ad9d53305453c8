/*
 * Fetches the city list synchronously on the AsyncTask's worker thread, caches the raw JSON in
 * preferences, and rewrites the CityEntity table from it. Each city is kept as is when is_hot is
 * 1; every other city is stored as a row named "其他" with code "0000" but its own letter, hot flag
 * and price. Only that hot list is saved; mCities is built but not written. Network, parsing and
 * database errors are each caught and printed, and the task returns nothing.
 */
package com.dalvotor.yellowpages.service;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.CityEntity;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.lidroid.xutils.exception.DbException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取城市列表
 * 
 * @Type GetCityListAsyncTask
 */
public class GetCityListAsyncTask extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		String result = null;
		try {
			result = HttpUtil.postUrl(InterfaceConstants.CITY_LIST, new HashMap<String, String>());
			// Holds the worker thread for five seconds before caching and parsing; this delays
			// only the background work, not the UI thread.
			SystemClock.sleep(5000);
			SharedPreferenceUtil.setSharedStringData(BaseApplication.getInstance(), "sp_all_city_json", result);
			try {
				ArrayList<CityEntity> mCities = new ArrayList<CityEntity>();
				List<CityEntity> hotCities = new ArrayList<CityEntity>();
				JSONObject obj = new JSONObject(result);
				JSONArray arr = new JSONArray();
				// A response without a data array throws here and the inner catch skips the whole
				// database rewrite.
				arr = obj.getJSONArray("data");
				if (arr.length() > 0) {
					mCities.clear();
					hotCities.clear();

					for (int i = 0; i < arr.length(); i++) {
						JSONObject city = arr.getJSONObject(i);
						String c_name = city.optString("name");
						String c_code = city.optString("code");
						String c_letter = city.optString("letter");
						int c_ishot = Integer.valueOf(city.optString("is_hot"));
						int c_price = Integer.valueOf(city.optString("price"));
						CityEntity c = new CityEntity(c_name, c_code, c_letter,
								c_ishot, 0, c_price);
						// hotCities gets exactly one row per input city, so its size always
						// matches mCities.
						if (c_ishot == 1) {
							hotCities.add(c);
						} else {
							CityEntity ce = new CityEntity("其他", "0000", c_letter,
									c_ishot, 0, c_price);
							hotCities.add(ce);
						}
						mCities.add(c);
					}

					try {
						// The delete runs only when data was non-empty, so an empty list never
						// wipes the stored cities.
						if (BaseApplication.dbUtils.tableIsExist(CityEntity.class)) {
							BaseApplication.dbUtils.deleteAll(CityEntity.class);
						}
						BaseApplication.dbUtils.saveOrUpdateAll(hotCities);
					} catch (DbException e) {
						e.printStackTrace();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return null;
	}

}
