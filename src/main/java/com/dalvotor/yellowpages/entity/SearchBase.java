/*
 * Holds a parsed COMPANY_NAME_SEARCH reply: an error code and the matching company rows in data.
 */
package com.dalvotor.yellowpages.entity;

import java.util.List;

/**
 * COMPANY_NAME_SEARCH reply {error, data}.
 */
public class SearchBase {
	private int error;
	private List<SearchEntity> data;

	public int getError() {
		return error;
	}

	public List<SearchEntity> getData() {
		return data;
	}

}
