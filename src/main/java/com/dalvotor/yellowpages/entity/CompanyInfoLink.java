/*
 * Holds one contact of a company. toObject reads the name, phone, id and last call time from a
 * JSON object, the caller sets isRegist, and setFormatTime prepares a display time that
 * getFormatTime reads back. Only name, phone, isRegist and id travel through the Parcel.
 */
package com.dalvotor.yellowpages.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dalvotor.yellowpages.utils.DateUtil;

import java.util.Calendar;

import org.json.JSONObject;

public class CompanyInfoLink implements Parcelable {
	private String name;
	private String tell;
	private String formatTime;
	private boolean isClickDel = false;
	private int isRegist;
	private int id;

	private String lastCallTime;

	/**
	 * Given the 'MM/dd HH:mm' text, date[1] is the day of month. When it equals today's day only
	 * 'HH:mm' is returned, otherwise the full text. Example: '03/15 09:30' read on the 15th gives
	 * '09:30'. Only the day is compared, so the 15th of another month is shortened too. An empty
	 * value gives an empty string.
	 */
	public String getFormatTime() {
		String fTime = "";
		if (!TextUtils.isEmpty(formatTime)) {
			String[] str = formatTime.split(" ");
			String[] date = str[0].split("/");
			Calendar c = Calendar.getInstance();
			if (Integer.parseInt(date[1]) == c.get(Calendar.DATE)) {
				fTime = str[1];
			} else {
				fTime = formatTime;
			}
		}
		return fTime;
	}

	public void setFormatTime(String time) {
		if (TextUtils.isEmpty(time)) {
			formatTime = "";
		} else {
			// time is Unix seconds, and multiplying by 1000 gives milliseconds. A non-numeric
			// value throws NumberFormatException.
			formatTime = DateUtil.formatTimeStamp("MM/dd HH:mm", Long.parseLong(time) * 1000);
		}
	}

	public boolean isClickDel() {
		return isClickDel;
	}

	public void setClickDel(boolean isClickDel) {
		this.isClickDel = isClickDel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tell;
	}

	public void setTell(String tell) {
		this.tell = tell;
	}

	public int getIsRegist() {
		return isRegist;
	}

	public void setIsRegist(int isRegist) {
		this.isRegist = isRegist;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLastCallTime() {
		return lastCallTime;
	}

	public void setLastCallTime(String lastCallTime) {
		this.lastCallTime = lastCallTime;
	}

	public boolean toObject(JSONObject json) {
		if (json == null) {
			return false;
		}
		// A missing id becomes -1. formatTime is not set here, and isRegist keeps whatever the
		// caller assigns.
		id = json.optInt("id", -1);
		name = json.optString("linkman");
		tell = json.optString("tel");
		lastCallTime = json.optString("lastLinkTime");
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CompanyInfoLink> CREATOR = new Creator<CompanyInfoLink>() {

		@Override
		public CompanyInfoLink[] newArray(int size) {
			return new CompanyInfoLink[size];
		}

		@Override
		public CompanyInfoLink createFromParcel(Parcel source) {
			CompanyInfoLink info = new CompanyInfoLink();
			info.setName(source.readString());
			info.setTell(source.readString());
			info.setIsRegist(source.readInt());
			info.setId(source.readInt());
			return info;
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.tell);
		dest.writeInt(this.isRegist);
		dest.writeInt(this.id);
	}

	@Override
	public String toString() {
		return "CompanyInfoLink [id=" + id + ", name=" + name + ", tell=" + tell + ", isRegist=" + isRegist + ", isClickDel=" + isClickDel + ", lastCallTime=" + lastCallTime + "]";
	}

}
