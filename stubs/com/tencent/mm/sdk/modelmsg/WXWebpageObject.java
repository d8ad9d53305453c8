package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's WXWebpageObject: a web page link (not kept: nothing is
 * shared here).
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public WXWebpageObject(String url) {
	}
}
