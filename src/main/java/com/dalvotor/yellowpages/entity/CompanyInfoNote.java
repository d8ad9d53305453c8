/*
 * Remark model filled either from JSON by toObject or from a Parcel; id, remark and time are
 * written and read in that order.
 */
package com.dalvotor.yellowpages.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One remark on a company: detail "notes.data[]" {id, remark, ctime}, or an OPERATE_USER_REMARK
 * reply.
 */
public class CompanyInfoNote implements Parcelable {
	private int id;
	private String remark;
	private String time;// ctime

	public void setId(int id) {
		this.id = id;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean toObject(JSONObject json) {
		// Returns false only for a null object. Missing keys do not fail: they give id 0 and empty
		// strings, because optInt and optString fall back to those.
		if (json == null) {
			return false;
		}
		id = json.optInt("id");
		remark = json.optString("remark");
		time = json.optString("ctime");
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Read order must match writeToParcel.
	 */
	public static final Creator<CompanyInfoNote> CREATOR = new Creator<CompanyInfoNote>() {

		@Override
		public CompanyInfoNote[] newArray(int size) {
			return new CompanyInfoNote[size];
		}

		@Override
		public CompanyInfoNote createFromParcel(Parcel source) {
			CompanyInfoNote note = new CompanyInfoNote();
			note.setId(source.readInt());
			note.setRemark(source.readString());
			note.setTime(source.readString());
			return note;
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.remark);
		dest.writeString(this.time);
	}

}
