package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's IWXAPI (talking to the WeChat app).
 */
public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** The WeChat app's API level; 0 when WeChat is not installed. */
	int getWXAppSupportAPI();

	boolean sendReq(BaseReq req);
}
