/*
 * Chat message model shared by the local "chat" table, Gson parsing and Serializable intent
 * extras. Its int fields are coded states whose values the field comments list, and file is local
 * only.
 */
package com.dalvotor.yellowpages.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.File;
import java.io.Serializable;

/**
 * One chat message, stored locally and Gson-parsed from GET_CHAT_LIST rows and push payloads. The
 * id is the server message id.
 */
@Table(name = "chat")
public class ChatEntity implements Serializable {

	@Transient
	private static final long serialVersionUID = 8430528174931167205L;

	/**
	 * 消息id，数据库主键
	 */
	@Id
	@NoAutoIncrement
	private int id;
	private String content;// 文字（html）或图片地址
	private int type;// 0 文字，1 图片
	private int position;// 0 客服（左），1 用户（右）
	private String timeline;// yyyy-MM-dd HH:mm:ss
	private int sendState;// 0 发送中，1 成功，2/3 失败
	private String uid;// 所属用户
	private int read;// 1 未读
	private String fileName;// 本地图片名

	/**
	 * 待上传的图片。Also Java-transient, so Gson and Serializable skip it.
	 */
	@Transient
	private transient File file;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getTimeline() {
		return timeline;
	}

	public void setTimeline(String timeline) {
		this.timeline = timeline;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public String getUid() {
		return uid;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

}
