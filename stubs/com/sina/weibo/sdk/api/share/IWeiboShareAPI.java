package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK's IWeiboShareAPI (sharing through the Weibo app).
 */
public interface IWeiboShareAPI {
	/** Registers with the Weibo app; false when it is not installed. */
	boolean registerApp();

	/** Hands the request to the Weibo app; false when it is not installed. */
	boolean sendRequest(SendMultiMessageToWeiboRequest request);
}
