/*
 * Industry row kept in the "industry" table under its trade code. Counts and page numbers are held
 * as strings, so callers have to parse them. tag, time and increased hold local browsing and
 * new-company data.
 */
package com.dalvotor.yellowpages.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

/**
 * One industry, Gson-parsed from a GET_INDUSTRIES row {trade,name,total,current}. pages, tag,
 * time and increased are local only. Rows are keyed by trade.
 */
@Table(name = "industry")
public class IndustryEntity implements Serializable {

	@Transient
	private static final long serialVersionUID = 3817245023619084452L;

	/**
	 * 行业编号，数据库主键
	 */
	@Id
	@NoAutoIncrement
	private String trade;
	private String name;// 行业名称
	private String total;// 公司总数
	private String pages;// 总页数，每页20条
	/**
	 * 上次浏览的页码。A row without "current" starts at page 1, since CompanyListActivity parses it.
	 */
	private String current = "1";
	private int tag;// 1 为浏览记录
	private String time;// 浏览时间戳
	private int increased;// 新增公司数

	public String getTrade() {
		return trade;
	}

	public void setTrade(String trade) {
		this.trade = trade;
	}

	public String getName() {
		return name;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getPages() {
		return pages;
	}

	public void setPages(String pages) {
		this.pages = pages;
	}

	public String getCurrent() {
		return current;
	}

	public void setCurrent(String current) {
		this.current = current;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getIncreased() {
		return increased;
	}

	public void setIncreased(int increased) {
		this.increased = increased;
	}

}
