/*
 * Lazily created singleton that reads the logged-in user and city data from the xUtils database
 * and SharedPreferences. The token, IMEI and city codes are cached in preferences and, when
 * missing, worked out from the first UserEntity row. getCurrentCityPrice looks in the city table
 * first, then in cached or bundled city JSON. clear logs the user out by deleting the user row and
 * token, cancelling reminder alarms and dropping the chat table.
 */
package com.dalvotor.yellowpages.manager;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.entity.ChatEntity;
import com.dalvotor.yellowpages.entity.CityEntity;
import com.dalvotor.yellowpages.entity.DataCityEntity;
import com.dalvotor.yellowpages.entity.RemindEntity;
import com.dalvotor.yellowpages.entity.UserEntity;
import com.dalvotor.yellowpages.utils.AlarmUtil;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataManager {
    private static DataManager mManager;
    /**
     * Taken from BaseApplication when the class loads, so the application's database must exist
     * before the first DataManager call.
     */
    private static DbUtils mDbUtils = BaseApplication.getDbUtils();
    /**
     * Replaced by every getUser call; when the query throws, the previous value is returned.
     */
    private UserEntity mUser = new UserEntity();

    public static DataManager getInstance() {
        if (mManager == null) {
            mManager = new DataManager();
        }
        return mManager;
    }

    /**
     * 获得token
     */
    public String getToken() {
        return SharedPreferenceUtil.getSharedStringData(BaseApplication.getInstance(), "sp_user_token", "");
    }

    /**
     * 获得imei（设备号）
     */
    public String getIMEI() {
        String imei = SharedPreferenceUtil.getSharedStringData(BaseApplication.getInstance(), "sp_user_imei", "");
        // The telephony service is queried only while nothing is cached, and its result is stored
        // for later calls.
        if (StringUtil.isEmpty(imei)) {
            TelephonyManager telephonyManager = (TelephonyManager) BaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
            SharedPreferenceUtil.setSharedStringData(BaseApplication.getInstance(), "sp_user_imei", imei);
        }
        return imei;
    }

    /**
     * 获得当前用户信息
     */
    public UserEntity getUser() {
        try {
            // Returns null when there is no user row, which isVip checks for.
            mUser = mDbUtils.findFirst(UserEntity.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return mUser;
    }

    /**
     * 获得第一个城市
     */
    public DataCityEntity getFirstDataCity() {
        DataCityEntity firstCity = new DataCityEntity();
        UserEntity user = new UserEntity();
        try {
            user = mDbUtils.findFirst(UserEntity.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        // With no user or no data cities an empty entity is returned instead of null.
        if (user != null && user.getDataCities().size() > 0) {
            firstCity = user.getDataCities().get(0);
        }
        return firstCity;
    }

    /**
     * 获得所有的城市
     */
    public ArrayList<DataCityEntity> getAllDataCity() {
        // When the user row is missing or the query fails, the empty list is returned.
        ArrayList<DataCityEntity> citys = new ArrayList<DataCityEntity>();
        UserEntity user = new UserEntity();
        try {
            user = mDbUtils.findFirst(UserEntity.class);
            if (user != null) {
                citys = user.getDataCities();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        return citys;
    }

    /**
     * 获得当前城市的code
     */
    public String getFirstDataCityCode() {
        // The cached value wins; only when it is empty is the first data city's code used, and
        // that city's code and name are then cached.
        String code = SharedPreferenceUtil.getSharedStringData(BaseApplication.getInstance(), "sp_city_code_current", "");
        if (StringUtil.isEmpty(code)) {
            DataCityEntity entity = getFirstDataCity();
            if (!StringUtil.isEmpty(entity.getLocalcity())) {
                SharedPreferenceUtil.setSharedStringData(BaseApplication.getInstance(), "sp_city_code_current", entity.getLocalcity());
                SharedPreferenceUtil.setSharedStringData(BaseApplication.getInstance(), "sp_city_name_current", entity.getCityName());
                code = entity.getLocalcity();
            }
        }
        return code;
    }

    /**
     * 获得所有城市的code
     */
    public String getAllDataCityCode() {
        String code = SharedPreferenceUtil.getSharedStringData(BaseApplication.getInstance(), "sp_city_code_all", "");
        if (StringUtil.isEmpty(code)) {
            // Every code gets a leading comma and the first one is removed afterwards, e.g. cities
            // A1 and B2 build ",A1,B2" and then "A1,B2".
            StringBuffer buffer = new StringBuffer();
            ArrayList<DataCityEntity> citys = getAllDataCity();
            for (DataCityEntity city : citys) {
                buffer.append(",").append(city.getLocalcity());
            }
            // With no cities nothing is cached and the empty preference value is returned
            // unchanged.
            if (buffer.length() > 0) {
                buffer.deleteCharAt(0);
                code = buffer.toString();
                SharedPreferenceUtil.setSharedStringData(BaseApplication.getInstance(), "sp_city_code_all", code);
            }
        }
        return code;
    }

    public boolean isVip() {
        UserEntity entity = getUser();
        if (entity != null) {
            String type = entity.getType();
            // Only the type string "2" counts as a member; a missing user or any other type
            // returns false.
            if ("2".equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int getUserType() {
        // Parses the stored type string, e.g. "2" gives 2; text that isn't a number throws
        // NumberFormatException.
        return Integer.valueOf(getUser().getType());
    }

    public void clear() {
        try {
            // A DbException in any step skips all the steps after it, so the token or alarms may
            // be left in place.
            mDbUtils.delete(getUser());
            SharedPreferenceUtil.remove(BaseApplication.getInstance(), "sp_user_token");
            mUser = new UserEntity();
            cancelAlarm();
            mDbUtils.dropTable(ChatEntity.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    private void cancelAlarm() {
        try {
            // Reminders are read only when their table exists; reset_alarm is still set to true
            // when there are none.
            if (mDbUtils.tableIsExist(RemindEntity.class)) {
                List<RemindEntity> remindList = mDbUtils.findAll(RemindEntity.class);
                for (int i = 0; i < remindList.size(); i++) {
                    RemindEntity entity = remindList.get(i);
                    AlarmUtil.cancelAlarm(BaseApplication.getInstance().getApplicationContext(), entity);
                }
            }
            SharedPreferenceUtil.setSharedBooleanData(BaseApplication.getInstance().getApplicationContext(), "reset_alarm", true);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得当前城市的价格
     */
    public int getCurrentCityPrice() {
        // Returned unchanged when neither the city table nor the JSON yields a price.
        int price = 365;
        CityEntity entity = null;
        String currentCode = SharedPreferenceUtil.getSharedStringData(BaseApplication.getInstance(), "sp_city_code_current");
        try {
            // Looks for the current code in the city table first; the JSON is parsed only when no
            // row is found.
            entity = mDbUtils.findFirst(Selector.from(CityEntity.class).where("code", "=", currentCode));
        } catch (DbException e1) {
            e1.printStackTrace();
        }
        if (entity != null) {
            price = entity.getPrice();
        } else {
            ArrayList<CityEntity> mCities = new ArrayList<CityEntity>();
            InputStream is = null;
            try {
                is = BaseApplication.getInstance().getAssets().open("city_yellow.txt");
                int lenght = is.available();
                byte[] buffer = new byte[lenght];
                is.read(buffer);
                // City JSON cached in preferences is preferred; the bytes read from the asset are
                // decoded as UTF-8 only when that cache is empty.
                String result = SharedPreferenceUtil.getSharedStringData(BaseApplication.getInstance(), "sp_all_city_json");
                if (StringUtil.isEmpty(result)) {
                    result = EncodingUtils.getString(buffer, "utf-8");
                }
                JSONObject object = new JSONObject(result);
                JSONArray jsonArray = new JSONArray();
                JSONArray array = object.getJSONArray("data");
                if (array.length() > 0) {
                    mCities.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        String name = obj.optString("name");
                        String code = obj.optString("code");
                        String letter = obj.optString("letter");
                        int isHot = obj.optInt("is_hot");
                        price = obj.optInt("price");
                        // Returns as soon as an entry's code equals the current code, so later
                        // entries are not read.
                        if (currentCode.equals(code)) {
                            return price;
                        }
                        CityEntity city = new CityEntity(name, code, letter, isHot, 0,price);
                        mCities.add(city);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return price;
    }

}
