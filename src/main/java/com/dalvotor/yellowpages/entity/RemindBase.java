/*
 * Holds a parsed GET_REMIND reply: an error code and the list of reminders in data.
 */
package com.dalvotor.yellowpages.entity;

import java.util.List;

/**
 * GET_REMIND reply {error, data}.
 */
public class RemindBase {
	private int error;
	private List<RemindEntity> data;

	public int getError() {
		return error;
	}

	public List<RemindEntity> getData() {
		return data;
	}

}
