/*
 * Shows a URL in a full-screen WebView inside a dialog, with JavaScript enabled. A plain
 * WebViewClient keeps link navigation inside this WebView instead of handing it to another app.
 * onBackPressed walks the WebView history before closing the dialog.
 */
package com.dalvotor.yellowpages.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 全屏显示网页的对话框，页面内链接在本对话框中打开
 */
public class BrowserDialog extends Dialog {

	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	public BrowserDialog(Context context, String url) {
		super(context, android.R.style.Theme_Light_NoTitleBar);
		mWebView = new WebView(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);
		mWebView.loadUrl(url);
	}

	/**
	 * 返回键先回退网页，无可回退时关闭
	 */
	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
