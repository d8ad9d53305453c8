/*
 * Plain holder for an industry list result: a version number, an error code, the IndustryEntity
 * list and a total count.
 */
package com.dalvotor.yellowpages.entity;

import java.util.List;

public class IndustryBase {

	/**
	 * This value is read through getDataVersion but written through setCom_version.
	 */
	private int com_version;
	private int error;
	private List<IndustryEntity> data;
	private int alltotal;

	public int getDataVersion() {
		return com_version;
	}

	public void setCom_version(int com_version) {
		this.com_version = com_version;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public List<IndustryEntity> getData() {
		return data;
	}

	public void setData(List<IndustryEntity> data) {
		this.data = data;
	}

	public int getAlltotal() {
		return alltotal;
	}

	public void setAlltotal(int alltotal) {
		this.alltotal = alltotal;
	}

}
