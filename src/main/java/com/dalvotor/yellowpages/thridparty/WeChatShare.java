/*
 * Sends share and login requests from this app to WeChat through its open SDK. The constructor
 * creates and registers the IWXAPI handle before any send method can use it. If the installed
 * WeChat reports an API level below the hard-coded threshold, the constructor shows a toast. The
 * isFriendCircle flag, fixed at construction, picks the scene for both share methods: the Moments
 * timeline when true, a chat session when false. Each request gets its transaction string from
 * buildTransaction.
 */
package com.dalvotor.yellowpages.thridparty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.dalvotor.yellowpages.utils.ImageUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeChatShare {
	
	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;
	private Context context;
	private boolean isFriendCircle = false;

	public WeChatShare(Context context,boolean isFriendCircle) {
		this.context = context;
		this.isFriendCircle = isFriendCircle;
		reqToWx();
		MyLog.d("000", "初始化");
	}


	/**
	 * Must run before any sendReq, because api is null until this assignment; the constructor
	 * calls it. The version check only shows a toast and does not stop later sends.
	 */
	private void reqToWx() {
		//appid换成在微信开放平台注册的appid
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
		api.registerApp("YOUR_WECHAT_APP_ID");
		int wxSdkVersion = api.getWXAppSupportAPI();
		if(wxSdkVersion<0x21020001){
			//提示用户微信版本过低或未安装
			Toast.makeText(context, isFriendCircle?"亲，您目前的微信版本过低或者还没有安装微信暂不能分享到朋友圈哦！":"亲，您目前的微信版本过低或者还没有安装微信暂不能分享！",Toast.LENGTH_LONG).show();
		}
	}


	@SuppressWarnings("static-access")
	public void reqTxtWX(String msg,String shareTitle){
		//实例化一个WXTextObject对象，然后和WXMediaMessage绑定到一起
		WXTextObject textObj = new WXTextObject();
		textObj.text = msg;
		WXMediaMessage msgObj = new WXMediaMessage();
		msgObj.mediaObject = textObj;
		// The title argument goes into the description, while msg becomes the text body.
		msgObj.description = shareTitle;//描述文本属性
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msgObj;
		if (isFriendCircle){
			req.scene = SendMessageToWX.Req.WXSceneTimeline;//分享到微信朋友圈
		}else{
			req.scene = SendMessageToWX.Req.WXSceneSession;//分享给微信好友（会话）
		}
		req.openId = "";
		//调用api接口发送数据到微信
		api.sendReq(req);
	}
	
	
	public void reqWebPageToWX(String webPageUrl,String description,String title,int showPicResourceId){
		MyLog.d("000", "进行分享");
		WXWebpageObject webPageObject = new WXWebpageObject(webPageUrl);
		WXMediaMessage msgObj = new WXMediaMessage(webPageObject);
		msgObj.description=description;//描述文本属性
		msgObj.title = title;//描述标题属性
		//配一张缩略图
		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), showPicResourceId);
		msgObj.thumbData = ImageUtil.bitmapToByteArray(thumb, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msgObj;
		
		if (isFriendCircle){
			req.scene = SendMessageToWX.Req.WXSceneTimeline;//分享到微信朋友圈
		}else{
			req.scene = SendMessageToWX.Req.WXSceneSession;//分享给微信好友（会话）
		}
		//调用api接口发送数据到微信
		api.sendReq(req);
	}

	/**
	 * Gives the type prefix followed by the epoch millis, such as "text" plus the millisecond
	 * count; a null type gives only the millis. Two calls in the same millisecond get equal ids.
	 */
	private String buildTransaction(String type){
		return type==null?String.valueOf(System.currentTimeMillis()): type+System.currentTimeMillis();
	}
	
	public void applyLogin(){
		SendAuth.Req req=new SendAuth.Req();
	    req.scope="snsapi_userinfo";
	    // WeChat returns the state with the authorization response, so the receiver can match it
	    // to this request.
	    req.state="com.dalvotor.job";
	    api.sendReq(req);
	}
	
}
