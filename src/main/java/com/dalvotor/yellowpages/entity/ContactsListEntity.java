/*
 * One phone contact of a company, stored in the company_constacts_list table. CompanyListEntity
 * builds each one. It sets the trade, calls setDataFromJSON for the name and number, then sets the
 * company id and isSelf before saving it. A contact is removed by company id whenever that
 * company's data is parsed again.
 */
package com.dalvotor.yellowpages.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

import org.json.JSONObject;

@Table(name = "company_constacts_list")
public class ContactsListEntity implements Serializable {

	/**
	 * 内部的用于区分数据库中对象的主键，非公司id
	 */
	@Id
	private int id;

	/**
	 * 串行唯一值
	 */
	@Transient
	private static final long serialVersionUID = 6461533452640286958L;

	/**
	 * 联系人
	 */
	private String mLinkMan;

	/**
	 * 联系方式
	 */
	private String mTel;

	/**
	 * 公司id
	 */
	private int mCompanyId;

	/**
	 * 行业
	 */
	private String mTrade;

	/**
	 * 0 公司 ，1 个人
	 */
	private int isSelf;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getmLinkMan() {
		return mLinkMan;
	}

	public void setmLinkMan(String mLinkMan) {
		this.mLinkMan = mLinkMan;
	}

	public String getmTel() {
		return mTel;
	}

	public void setmTel(String mTel) {
		this.mTel = mTel;
	}

	public int getmCompanyId() {
		return mCompanyId;
	}

	public void setmCompanyId(int mCompanyId) {
		this.mCompanyId = mCompanyId;
	}

	public int getIsSelf() {
		return isSelf;
	}

	public void setIsSelf(int isSelf) {
		this.isSelf = isSelf;
	}

	public String getmTrade() {
		return mTrade;
	}

	public void setmTrade(String mTrade) {
		this.mTrade = mTrade;
	}

	/**
	 * Reads only "linkman" and "tel", and a missing key becomes "". The id, company id, trade and
	 * isSelf are left for the caller to set.
	 */
	public void setDataFromJSON(JSONObject obj) {
		setmLinkMan(obj.optString("linkman"));
		setmTel(obj.optString("tel"));
	}

}
