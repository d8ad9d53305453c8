/*
 * Persists the logged-in user in the user_info table, keyed by uid, and fills itself from a login
 * JSON object through toObject. Every field is read with optString, so a missing key becomes an
 * empty string rather than null. The city list is not a column of its own. Its JSON array text is
 * stored in dataCityJson and turned into DataCityEntity objects each time getDataCities runs.
 * Because of this, changes to a returned list are never saved back.
 */
package com.dalvotor.yellowpages.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user; the table holds one row. The cities are kept as the JSON array text in
 * dataCityJson and parsed on each getDataCities call.
 */
@Table(name = "user_info")
public class UserEntity {

	/**
	 * 用户id，数据库主键
	 */
	@Id
	@NoAutoIncrement
	private String uid;
	private String userName;// 手机号（试用用户为设备号）
	private String realName;// 姓名
	private String companyName;// 公司名称
	private String type;// 0 试用，1 注册，2 会员，3 过期
	private String expiryDate;
	private String dataCityJson;// 城市列表的json数组

	public String getUid() {
		return uid;
	}

	public String getUserName() {
		return userName;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDataCityJson() {
		return dataCityJson;
	}

	public void setDataCityJson(String dataCityJson) {
		this.dataCityJson = dataCityJson;
	}

	/**
	 * Never null. Empty or invalid dataCityJson gives an empty list; an element that is not an
	 * object is skipped.
	 */
	public ArrayList<DataCityEntity> getDataCities() {
		// A fresh list is built on every call. Callers may change it without affecting
		// dataCityJson.
		ArrayList<DataCityEntity> cities = new ArrayList<DataCityEntity>();
		if (dataCityJson == null || dataCityJson.length() == 0) {
			return cities;
		}
		try {
			// Text that is not a JSON array makes this constructor throw, and the catch then
			// returns the still-empty list.
			JSONArray array = new JSONArray(dataCityJson);
			for (int i = 0; i < array.length(); i++) {
				// optJSONObject gives null for a number, a string or a nested array, so [{...}, 5]
				// yields one city.
				JSONObject obj = array.optJSONObject(i);
				if (obj != null) {
					DataCityEntity city = new DataCityEntity();
					city.toObject(obj);
					cities.add(city);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cities;
	}

	/**
	 * Reads the keys LoginActivity.toTrialUserObject writes. "city" may be a string holding a
	 * JSON array or the array itself; optString gives the array text either way.
	 */
	public boolean toObject(JSONObject json) {
		// Returns false only for a null object. Any other object returns true, even one with none
		// of the keys.
		if (json == null) {
			return false;
		}
		// Each optString gives "" for an absent key, so after this call none of these fields is
		// null.
		uid = json.optString("uid");
		userName = json.optString("username");
		expiryDate = json.optString("expiryDate");
		type = json.optString("type");
		realName = json.optString("name");
		companyName = json.optString("company");
		dataCityJson = json.optString("city");
		return true;
	}

}
