/*
 * Per-user city record filled only through toObject from one JSON object; its getters expose the
 * city code, name, membership type and date range.
 */
package com.dalvotor.yellowpages.entity;

import org.json.JSONObject;

/**
 * One city of the user, an element of UserEntity.dataCityJson. Not a table.
 */
public class DataCityEntity {

	private String localcity;// 城市编码
	private String cityName;// 城市名称
	private int type;// 0 试用，2 会员，3 过期
	private String startDate;
	private String endDate;

	public String getLocalcity() {
		return localcity;
	}

	public String getCityName() {
		return cityName;
	}

	public int getType() {
		return type;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	/**
	 * The app itself stores type as a string ("0", or the raw pay URL value), so optInt coerces
	 * numeric strings; anything else gives 0.
	 */
	public boolean toObject(JSONObject json) {
		if (json == null) {
			return false;
		}
		localcity = json.optString("localcity");
		// The display name is read from the "name" key, not from "cityName".
		cityName = json.optString("name");
		type = json.optInt("type");
		startDate = json.optString("startDate");
		endDate = json.optString("endDate");
		return true;
	}

}
