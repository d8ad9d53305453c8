/*
 * Holds one company's details. toObject fills it from a JSON object, and it travels between
 * components as a Parcelable. toObject builds the contact list from two arrays, user_link.data and
 * com_link, and the remark list from notes.data, appending to the lists the object already holds.
 * compareLinkTime orders the contacts by last call time, newest first. Only some fields go into
 * the Parcel, in a fixed order that writeToParcel and CREATOR share.
 */
package com.dalvotor.yellowpages.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lidroid.xutils.db.annotation.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Table name for the xUtils database annotation.
 */
@Table(name = "companyList")
public class CompanyInfo implements Parcelable {

	private int comIsFav;
	private int compID;// 公司id
	private String compName;// 公司名称
	private String compTrade;// 公司经营范围
	private String compAddress;// 公司地址
	private String compEmail;// 公司邮箱
	private int userLinkCount;// 公司关联人数
	// 公司关联人信息
	private ArrayList<CompanyInfoLink> links = new ArrayList<>();
	// 公司默认关联人信息
	private ArrayList<CompanyInfoLink> defaultLinks = new ArrayList<>();
	/**
	 * toObject fills this from notes.data. Its size, not comRemarkCount, is what getComRemarkCount
	 * reports.
	 */
	private ArrayList<CompanyInfoNote> remarks = new ArrayList<>();
	private int comRemarkCount;// 公司备注数
	private String comIntro;// 公司介绍
	private String comNet;// 公司官网
	private String lastLinkDate;// 最近联系的时间
	
	

	public ArrayList<CompanyInfoLink> getDefaultLinks() {
		return defaultLinks;
	}

	public void setDefaultLinks(ArrayList<CompanyInfoLink> defaultLinks) {
		this.defaultLinks = defaultLinks;
	}

	public String getLastLinkDate() {
		return lastLinkDate;
	}

	public void setLastLinkDate(String lastLinkDate) {
		this.lastLinkDate = lastLinkDate;
	}

	public int getCompID() {
		return compID;
	}

	public void setCompID(int compID) {
		this.compID = compID;
	}

	public String getCompName() {
		return compName;
	}

	public void setCompName(String compName) {
		this.compName = compName;
	}

	public String getCompTrade() {
		return compTrade;
	}

	public void setCompTrade(String compTrade) {
		this.compTrade = compTrade;
	}

	public String getCompAddress() {
		return compAddress;
	}

	public void setCompAddress(String compAddress) {
		this.compAddress = compAddress;
	}

	public String getCompEmail() {
		return compEmail;
	}

	public void setCompEmail(String compEmail) {
		this.compEmail = compEmail;
	}

	public ArrayList<CompanyInfoLink> getLinks() {
		return links;
	}

	public void compareLinkTime() {
		Collections.sort(links, new TimeComparator());
	}

	public void setLinks(ArrayList<CompanyInfoLink> links) {
		this.links = links;
	}

	public String getComNet() {
		return comNet;
	}

	public void setComNet(String comNet) {
		this.comNet = comNet;
	}

	public String getComIntro() {
		return comIntro;
	}

	public void setComIntro(String comIntro) {
		this.comIntro = comIntro;
	}

	/**
	 * Counts the loaded remarks rather than returning the stored total. With notes.total 12 and 5
	 * entries in notes.data this returns 5, while comRemarkCount stays 12 and is what goes into
	 * the Parcel.
	 */
	public int getComRemarkCount() {
		return remarks.size();
	}

	public void setComRemarkCount(int comRemarkCount) {
		this.comRemarkCount = comRemarkCount;
	}

	public ArrayList<CompanyInfoNote> getRemarks() {
		return remarks;
	}

	public void setRemarks(ArrayList<CompanyInfoNote> remarks) {
		this.remarks = remarks;
	}

	public int getComIsFav() {
		return comIsFav;
	}

	public void setComIsFav(int comIsFav) {
		this.comIsFav = comIsFav;
	}

	public int getUserLinkCount() {
		return userLinkCount;
	}

	public void setUserLinkCount(int userLinkCount) {
		this.userLinkCount = userLinkCount;
	}

	/**
	 * Returns false only for a null object. user_link and notes must be objects holding a data
	 * array, and com_link an array; otherwise a chained opt call yields null and throws
	 * NullPointerException. The lists are appended to, not cleared, so a second call on one
	 * instance duplicates contacts and remarks.
	 */
	public boolean toObject(JSONObject json) {
		if (json == null) {
			return false;
		}
		compID = json.optInt("id");
		compName = json.optString("name");
		compTrade = json.optString("trade");
		compAddress = json.optString("addr");
		compEmail = json.optString("email");
		userLinkCount = json.optJSONObject("user_link").optInt("total");
		// 解析关联人
		JSONArray linkArray = json.optJSONObject("user_link").optJSONArray("data");
		for (int i = 0; i < linkArray.length(); i++) {
			JSONObject linkJson = linkArray.optJSONObject(i);
			CompanyInfoLink link = new CompanyInfoLink();
			link.toObject(linkJson);
			// Contacts from user_link are tagged isRegist 2 and the com_link ones below get 1, so
			// the two sources can be told apart in the merged links list.
			link.setIsRegist(2);
			links.add(link);
		}
		// 解析默认关联人
		JSONArray comLinkArray = json.optJSONArray("com_link");
		for (int i = 0; i < comLinkArray.length(); i++) {
			JSONObject linkJson = comLinkArray.optJSONObject(i);
			CompanyInfoLink link = new CompanyInfoLink();
			link.toObject(linkJson);
			link.setIsRegist(1);
			links.add(link);
			// The same CompanyInfoLink object goes into both lists, so a change made through one
			// list shows in the other.
			defaultLinks.add(link);
		}
		// 解析备注
		JSONArray noteArray = json.optJSONObject("notes").optJSONArray("data");
		for (int i = 0; i < noteArray.length(); i++) {
			JSONObject noteJson = noteArray.optJSONObject(i);
			CompanyInfoNote compNote = new CompanyInfoNote();
			compNote.toObject(noteJson);
			remarks.add(compNote);
		}
		// Becomes -1 when notes has no total.
		comRemarkCount = json.optJSONObject("notes").optInt("total", -1);
		comIntro = json.optString("intro");
		comNet = json.optString("curl");
		comIsFav = json.optInt("is_fav");
		lastLinkDate = json.optString("lastLinkDate");
		return true;

	}

	public static final Creator<CompanyInfo> CREATOR = new Creator<CompanyInfo>() {

		@Override
		public CompanyInfo[] newArray(int size) {
			return new CompanyInfo[size];
		}

		@Override
		public CompanyInfo createFromParcel(Parcel source) {
			// The read order must match writeToParcel exactly. userLinkCount, defaultLinks, comNet
			// and lastLinkDate are not carried, so they come back as 0, an empty list, null and
			// null.
			CompanyInfo info = new CompanyInfo();
			info.setCompID(source.readInt());
			info.setCompName(source.readString());
			info.setCompEmail(source.readString());
			info.setCompTrade(source.readString());
			info.setCompAddress(source.readString());
			info.setLinks(source.readArrayList(getClass().getClassLoader()));
			info.setRemarks(source.readArrayList(getClass().getClassLoader()));
			info.setComRemarkCount(source.readInt());
			info.setComIntro(source.readString());
			info.setComIsFav(source.readInt());
			return info;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	private class TimeComparator implements Comparator<CompanyInfoLink> {

		@Override
		public int compare(CompanyInfoLink lhs, CompanyInfoLink rhs) {
			String o1 = lhs.getLastCallTime();
			String o2 = rhs.getLastCallTime();
			if (TextUtils.isEmpty(o1)) {
				o1 = "0";
			}
			if (TextUtils.isEmpty(o2)) {
				o2 = "0";
			}
			int ret = 0;
			try {
				Long o1Sec = Long.parseLong(o1);
				Long o2Sec = Long.parseLong(o2);
				if (o2Sec < o1Sec) {
					ret = -1;
				} else if (o2Sec > o1Sec) {
					ret = 1;
				}
			} catch (Exception e) {
			}
			return ret;
		}

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.compID);
		dest.writeString(this.compName);
		dest.writeString(this.compEmail);
		dest.writeString(this.compTrade);
		dest.writeString(this.compAddress);
		dest.writeList(this.links);
		dest.writeList(this.remarks);
		dest.writeInt(this.comRemarkCount);
		dest.writeString(this.comIntro);
		dest.writeInt(this.comIsFav);
	}

	@Override
	public String toString() {
		return "CompanyInfo [compID=" + compID + ", compName=" + compName + ", compTrade=" + compTrade + ", compAddress=" + compAddress + ", compEmail=" + compEmail + ", links=" + links + ", remarks=" + remarks + ", comRemarkCount=" + comRemarkCount
				+ ", comNet=" + comNet + ", comIntro=" + comIntro + "]";
	}
	
	
	
}
