/*
 * Holds a version-check reply or a pushed update notice. Besides the app version, download url and
 * remark text, it carries the industry data version, the current city's company count and a
 * FileEntity. It has only getters, so its fields come solely from whatever parses the reply.
 */
package com.dalvotor.yellowpages.entity;

import java.io.Serializable;

/**
 * UPDATE_VERSION reply, also a version push {type:8, version, url, remark}.
 */
public class VersionEntity implements Serializable {
	private static final long serialVersionUID = 2764910385527146113L;
	private int type;// 推送类型，8 为版本更新
	private String version;
	private String url;// 安装包地址
	private String remark;// 更新内容，以"|"分行
	private int com_version;// 行业数据版本，与GET_INDUSTRIES的com_version一致
	private int alltotal;// 当前城市企业数
	private FileEntity fileInfo;

	public int getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}

	public String getRemark() {
		return remark;
	}

	/**
	 * The getter name differs from the field name com_version, as in IndustryBase.
	 */
	public int getDataVersion() {
		return com_version;
	}

	public int getAlltotal() {
		return alltotal;
	}

	public FileEntity getFileInfo() {
		return fileInfo;
	}

}
