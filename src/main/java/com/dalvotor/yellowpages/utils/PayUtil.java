/*
 * Never starts a payment. It registers with the WeChat SDK and shows one of two toasts, depending
 * on whether the WeChat client is installed, both pointing the user to the other payment method.
 */
package com.dalvotor.yellowpages.utils;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付。服务端没有微信下单接口，这里不发起支付（不会开通会员）：检查微信客户端后提示用户微信支付不可用。
 */
public class PayUtil {
	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
	private Context mContext;

	public PayUtil(Context context) {
		this.mContext = context;
	}

	public void startWXPay() {
		IWXAPI api = WXAPIFactory.createWXAPI(mContext, WX_APP_ID, true);
		api.registerApp(WX_APP_ID);
		if (!api.isWXAppInstalled()) {
			ToastUtil.showToast(mContext, "未安装微信，暂不能使用微信支付，请选择支付宝支付");
		} else {
			ToastUtil.showToast(mContext, "微信支付暂未开通，请选择支付宝支付");
		}
	}
}
