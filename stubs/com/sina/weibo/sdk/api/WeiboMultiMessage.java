package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's WeiboMultiMessage: text plus picture of one share.
 */
public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
}
