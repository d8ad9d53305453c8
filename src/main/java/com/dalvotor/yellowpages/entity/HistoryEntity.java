/*
 * Serializable holder of three strings for local city, industry and page, with plain accessors;
 * the page is kept as text, not as a number.
 */
package com.dalvotor.yellowpages.entity;

import java.io.Serializable;

public class HistoryEntity implements Serializable{

	private static final long serialVersionUID = 7032506934874738417L;
	private String localcity;

	private String industry;

	private String page;

	public String getLocalcity() {
		return localcity;
	}

	public void setLocalcity(String localcity) {
		this.localcity = localcity;
	}

	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}
	
	

}
