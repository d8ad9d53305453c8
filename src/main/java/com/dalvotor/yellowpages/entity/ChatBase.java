/*
 * Gson target for a chat-list reply: the page of messages plus the total message count.
 */
package com.dalvotor.yellowpages.entity;

import java.util.List;

/**
 * GET_CHAT_LIST reply {data, count}. count is the user's total number of messages.
 */
public class ChatBase {
	private List<ChatEntity> data;
	private int count;

	public List<ChatEntity> getData() {
		return data;
	}

	public int getCount() {
		return count;
	}

}
