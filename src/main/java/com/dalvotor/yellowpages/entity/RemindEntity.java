/*
 * Stores one company reminder in the remind table and carries it as a Serializable object. The id
 * is not set by the constructor. It is set later through setId and serves as the primary key. The
 * five date fields keep the alarm time in separate parts, while alertTime holds the same moment as
 * text built once in the constructor.
 */
package com.dalvotor.yellowpages.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.Locale;

/**
 * A company reminder. The id comes from the server (OPERATE_USER_REMIND / GET_REMIND) and is also
 * the alarm request code. month is 1-based.
 */
@Table(name = "remind")
public class RemindEntity implements Serializable {

	@Transient
	private static final long serialVersionUID = 5290168839311472630L;

	/**
	 * 服务器返回的提醒id，数据库主键
	 */
	@Id
	@NoAutoIncrement
	private int id;
	private String cid;// 公司id
	private String name;// 公司名称
	private String remark;// 提醒内容
	private String alertTime;// yyyy-MM-dd HH:mm:ss
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;

	public RemindEntity() {
	}

	/**
	 * alertTime is built from the date fields, seconds 00: 2024, 3, 5, 9, 7 gives
	 * "2024-03-05 09:07:00".
	 */
	public RemindEntity(String cid, String name, String remark, int year, int month, int day, int hour, int minute) {
		this.cid = cid;
		this.name = name;
		this.remark = remark;
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		// Locale.US keeps the digits ASCII whatever the device language, and %02d pads, so month 3
		// becomes 03 and minute 7 becomes 07.
		this.alertTime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:00", year, month, day, hour, minute);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCid() {
		return cid;
	}

	public String getName() {
		return name;
	}

	public String getRemark() {
		return remark;
	}

	public String getAlertTime() {
		return alertTime;
	}

	public int getYear() {
		return year;
	}

	/**
	 * The date setters change only their own field and do not rebuild alertTime, so after a setter
	 * call the parts and the text can disagree.
	 */
	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

}
