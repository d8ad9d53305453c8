/*
 * Holds a parsed VERIFY_CODE reply: the error code and, on success, the localcity and name of the
 * city entry the reply doubles as.
 */
package com.dalvotor.yellowpages.entity;

/**
 * VERIFY_CODE reply. On success the reply is itself a city entry, so it carries localcity and
 * name.
 */
public class VerifyEntity {
	private int error;
	private String localcity;
	private String name;

	public int getError() {
		return error;
	}

	public String getLocalcity() {
		return localcity;
	}

	public String getName() {
		return name;
	}

}
