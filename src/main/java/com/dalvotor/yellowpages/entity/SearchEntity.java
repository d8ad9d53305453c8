/*
 * Holds one company search result as two strings, the display name and the id, and both are fixed
 * by the constructor.
 */
package com.dalvotor.yellowpages.entity;

/**
 * A COMPANY_NAME_SEARCH row {id, name}. id is the company cid as a decimal string.
 */
public class SearchEntity {
	private String name;
	private String id;

	public SearchEntity(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

}
