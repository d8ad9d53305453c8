/*
 * Holds one company entry parsed from server JSON and stored by xUtils in the company_list table.
 * setDataFromJson copies the scalar fields, then getConstactsList turns the two phone JSON strings
 * into ContactsListEntity objects and fills three transient lists. The cached contact rows for
 * this company id are then replaced in the database. The trade must be set before setDataFromJson,
 * because each contact copies getmTrade() while it is parsed and the JSON does not supply a trade.
 */
package com.dalvotor.yellowpages.entity;

import com.dalvotor.yellowpages.BaseApplication;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unique index on company id plus trade lets the same company hold one row per trade, but
 * never two rows for one trade.
 */
@Table(name = "company_list", execAfterTableCreated = "CREATE UNIQUE INDEX index_name "
		+ "ON company_list(mCompanyId,mTrade)")
public class CompanyListEntity extends SlideViewBaseEntity implements Serializable {

	/**
	 * 内部的主键（数据库的主键）
	 */
	@Id
	private int id;

	@Transient
	private static final long serialVersionUID = 102440968192L;

	@NoAutoIncrement
	private int mCompanyId;
	/**
	 * Filled from the JSON key "id", while mCompanyId comes from "cid", so the two numbers are
	 * separate.
	 */
	private int saveId;
	private String mCompanyName;
	/**
	 * Both flags come from optInt, so a missing key leaves them at 0.
	 */
	private int mIsFavorite;
	private int mIsLinked;
	private String mTrade;
	private int mCityCode;
	private String mLastLinkTime;
	private String mLastRemark;
	/**
	 * Raw JSON array text for company and personal phones; these columns are stored, while the
	 * parsed lists below are not.
	 */
	private String mStrComTelJson;
	private String mStrPersonalTelJson;

	/**
	 * These lists are Transient, so they are not stored as columns; they hold data only after
	 * setDataFromJson has run on this instance.
	 */
	@Transient
	private List<ContactsListEntity> mComTelList;
	@Transient
	private List<ContactsListEntity> mPersonalTelList;
	@Transient
	private List<ContactsListEntity>mAllTelList;
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCompanyId() {
		return mCompanyId;
	}

	public void setCompanyId(int id) {
		this.mCompanyId = id;
	}

	public int getSaveId() {
		return saveId;
	}

	public void setSaveId(int saveId) {
		this.saveId = saveId;
	}

	public String getmCompanyName() {
		return mCompanyName;
	}

	public void setmCompanyName(String mCompanyName) {
		this.mCompanyName = mCompanyName;
	}

	public int getmIsFavorite() {
		return mIsFavorite;
	}

	public void setmIsFavorite(int mIsFavorite) {
		this.mIsFavorite = mIsFavorite;
	}

	public int getmIsLinked() {
		return mIsLinked;
	}

	public void setmIsLinked(int mIsLinked) {
		this.mIsLinked = mIsLinked;
	}

	public String getmTrade() {
		return mTrade;
	}

	public void setmTrade(String mTrade) {
		this.mTrade = mTrade;
	}

	public String getmLastLinkTime() {
		return mLastLinkTime;
	}

	public void setmLastLinkTime(String mLastLinkTime) {
		this.mLastLinkTime = mLastLinkTime;
	}

	public String getmStrComTelJson() {
		return mStrComTelJson;
	}

	public void setmStrComTelJson(String mStrComTelJson) {
		this.mStrComTelJson = mStrComTelJson;
	}

	public String getmStrPersonalTelJson() {
		return mStrPersonalTelJson;
	}

	public void setmStrPersonalTelJson(String mStrPersonalTelJson) {
		this.mStrPersonalTelJson = mStrPersonalTelJson;
	}

	public List<ContactsListEntity> getmComTelList() {
		return mComTelList;
	}

	public void setmComTelList(List<ContactsListEntity> mComTelList) {
		this.mComTelList = mComTelList;
	}

	public List<ContactsListEntity> getmPersonalTelList() {
		return mPersonalTelList;
	}

	public void setmPersonalTelList(List<ContactsListEntity> mPersonalTelList) {
		this.mPersonalTelList = mPersonalTelList;
	}

	public String getmLastRemark() {
		return mLastRemark;
	}

	public void setmLastRemark(String mLastRemark) {
		this.mLastRemark = mLastRemark;
	}

	public int getmCityCode() {
		return mCityCode;
	}

	public void setmCityCode(int mCityCode) {
		this.mCityCode = mCityCode;
	}

	public List<ContactsListEntity> getmAllTelList() {
		return mAllTelList;
	}


	public void setmAllTelList(List<ContactsListEntity> mAllTelList) {
		this.mAllTelList = mAllTelList;
	}

	/**
	 * optInt and optString give 0 and "" for missing keys, so absent fields never throw here. The
	 * method returns true in every case, even when the database step fails.
	 */
	public boolean setDataFromJson(JSONObject obj) {
		// str设置
		setCompanyId(obj.optInt("cid"));
		setSaveId(obj.optInt("id"));
		setmCompanyName(obj.optString("name"));
		setmStrComTelJson(obj.optString("com_link"));
		setmCityCode(obj.optInt("city"));
		setmStrPersonalTelJson(obj.optString("user_link"));

		setmIsFavorite(obj.optInt("is_fav"));
		setmIsLinked(obj.optInt("is_link"));

		setmLastLinkTime(obj.optString("lastLinkTime"));
		setmLastRemark(obj.optString("remark"));

		// New lists are made on each call, so parsing twice does not pile up contacts.
		mAllTelList= new ArrayList<ContactsListEntity>();
		mComTelList = new ArrayList<ContactsListEntity>();
		mPersonalTelList = new ArrayList<ContactsListEntity>();
	
		// Personal phones are parsed first and company phones second, and both are inserted at the
		// head, so mAllTelList ends with company contacts first: personal [p1,p2] and company
		// [c1,c2] give [c1,c2,p1,p2].
		getConstactsList(getmStrPersonalTelJson(), 1);
		getConstactsList(getmStrComTelJson(), 0);
		
		setmAllTelList(mAllTelList);
		setmComTelList(mComTelList);
		setmPersonalTelList(mPersonalTelList);
	
		
		DbUtils dbUtils;
		// Old rows are removed by company id alone, so contacts saved for this company under any
		// other trade are deleted as well. The tableIsExist check keeps the delete from running on
		// a table that does not exist yet.
		try {
			// 缓存
			dbUtils = BaseApplication.getDbUtils();
			// delete
			if (dbUtils.tableIsExist(ContactsListEntity.class)) {
				dbUtils.delete(ContactsListEntity.class,
						WhereBuilder.b("mCompanyId", "=", getCompanyId()));
			}
			// insert
			dbUtils.saveOrUpdateAll(mAllTelList);
		
		
		} catch (DbException e) {
			// A database error is only printed, and the parsed lists stay filled in memory.
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * isSelf 0 puts contacts in the company list and any other value puts them in the personal
	 * list. Text that is not a JSON array, such as the "" from a missing key, throws a
	 * JSONException that is caught here, so nothing is added.
	 */
	private void getConstactsList(String _str, int isSelf) {
		JSONArray array;
		try {
			array = new JSONArray(_str);

			// 倒序遍历并插到表头，保持原有顺序
			for (int i = (array.length() - 1); i >= 0; i--) {
				ContactsListEntity phone = new ContactsListEntity();
				phone.setmTrade(getmTrade());
				phone.setDataFromJSON(array.getJSONObject(i));
				mAllTelList.add(0, phone);
				phone.setmCompanyId(getCompanyId());

				if (isSelf == 0) {
					phone.setIsSelf(0);
					mComTelList.add(0, phone);
				} else {
					phone.setIsSelf(1);
					mPersonalTelList.add(0, phone);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
