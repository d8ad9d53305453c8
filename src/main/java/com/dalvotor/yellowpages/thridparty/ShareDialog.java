/*
 * Bottom-anchored share sheet with four targets: WeChat chat, WeChat moments, QQ Zone and Weibo.
 * The constructor sets up the window and click wiring, then creates a SinaSSOAuth whose SsoHandler
 * can be read back through getSinaHandler. Each click builds the matching share helper with the
 * fixed promotional text and target page, starts the share and dismisses the dialog right away, so
 * any later result shows up only through that SDK's own callbacks or toasts.
 */
package com.dalvotor.yellowpages.thridparty;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.ToastUtil;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class ShareDialog extends Dialog implements View.OnClickListener {
	private View view;
	private String mShareContent = "还在为找不到目标客户烦恼吗？赶快试用“示例通”，840万企业大数据精诚奉献，使用它可以轻松得到比对手更多的目标客户，销售业绩提升60倍！还在等什么现在就行动";
	private String mTargetUrl = "http://www.share-site.example/wap.html";
	private String mWeChatUrl = "http://api.share-site.example/m";
	private SsoHandler mSsoHanlder;
	private SinaSSOAuth sinaSso;

	private Context mCotnext;

	public ShareDialog(Context context) {
		// The context must be an Activity, because initViews and SinaSSOAuth both cast it, so any
		// other Context throws ClassCastException while the dialog is being built.
		super(context, R.style.dialog_style1);
		mCotnext = context;
		initViews();
		initContent();
	}

	private void initViews() {
		setOwnerActivity((Activity) mCotnext);
		Window dialogWindow = getWindow();
		// The attributes are read and written back without change; the bottom gravity and the menu
		// animation are what place the dialog.
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setWindowAnimations(R.style.dialogMenu);
		dialogWindow.setAttributes(lp);
		view = LayoutInflater.from(mCotnext).inflate(R.layout.share_dialog, null);
		setContentView(view);
		setCanceledOnTouchOutside(true);
		// All four rows route to onClick, and a view id that matches no case falls through the
		// switch without doing anything.
		view.findViewById(R.id.share_layout_wechat).setOnClickListener(this);
		view.findViewById(R.id.share_layout_wechat_circle).setOnClickListener(this);
		view.findViewById(R.id.share_layout_QQZone).setOnClickListener(this);
		view.findViewById(R.id.share_layout_sina).setOnClickListener(this);

	}

	private void initContent() {
		sinaSso = new SinaSSOAuth(mCotnext);
		mSsoHanlder = sinaSso.getSsoHandler();
	}
	
	public SsoHandler getSinaHandler(){
		return mSsoHanlder;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_layout_wechat:
			// The chat branch passes false and a fixed title, while the moments branch below
			// passes true and uses the share text as its title.
			WeChatShare share = new WeChatShare(mCotnext, false);
			share.reqWebPageToWX(mTargetUrl, mShareContent, "示例通-中国第一个商用级企业大数据产品", R.drawable.icon_logo_wechat);
			MyLog.d("000", "微信");
			dismiss();
			break;

		case R.id.share_layout_wechat_circle:
			WeChatShare share1 = new WeChatShare(mCotnext, true);
			// The share text is passed as both title and description.
			share1.reqWebPageToWX(mTargetUrl, mShareContent, mShareContent, R.drawable.icon_logo_wechat);
			MyLog.d("000", "微信朋友圈");
			dismiss();
			break;

		case R.id.share_layout_sina:
			// If the Weibo share API cannot register, nothing is sent and the user is told so.
			if (sinaSso.isWeiboAppInStalled()) {
				// Weibo gets the share text and the target page joined into one string, and
				// sendMuiltMessage attaches the logo image.
				sinaSso.sendMuiltMessage(mShareContent+mTargetUrl);
			} else {
				ToastUtil.showToast(mCotnext, "您还没有安装微博客户端，暂不能分享到微博");
			}
			dismiss();
			break;

		case R.id.share_layout_QQZone:
			TencentAuth auth = new TencentAuth(mCotnext);
			String imageUrl = "";
			// The listener only shows a toast for failure, success or cancel, and the dismiss
			// below does not wait for any of them.
			auth.sendToQQZone(mShareContent, mTargetUrl, imageUrl, new IUiListener() {
				@Override
				public void onError(UiError error) {
					ToastUtil.showToast(mCotnext, "分享失败");
				}

				@Override
				public void onComplete(JSONObject response) {
					ToastUtil.showToast(mCotnext, "分享成功");
				}

				@Override
				public void onCancel() {
					ToastUtil.showToast(mCotnext, "取消分享");
				}
			});
			dismiss();
			break;
		}

	}
}
