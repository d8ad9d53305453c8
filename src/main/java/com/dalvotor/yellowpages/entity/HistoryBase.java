/*
 * Gson target for a history-list reply: an error code and the rows.
 */
package com.dalvotor.yellowpages.entity;

import java.util.List;

/**
 * GET_HISTORY reply {error, data}.
 */
public class HistoryBase {
	private int error;
	private List<HistoryEntity> data;

	public int getError() {
		return error;
	}

	public List<HistoryEntity> getData() {
		return data;
	}

}
