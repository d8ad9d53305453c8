/*
 * Builds a message dialog on BaseDialog whose title, text and two buttons come from constructor
 * arguments. Each button goes through initButton, which hides it when its label is empty and
 * otherwise attaches either the given listener or a plain dismiss.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvotor.yellowpages.R;

/**
 * 带标题、内容及确定/取消按钮的对话框。按钮文字为空时隐藏该按钮，监听为空时点击只关闭对话框
 */
public class BtnDialog extends BaseDialog {

	public BtnDialog(Context context, String title, String text, String okStr, String cancelStr,
			View.OnClickListener okListener, View.OnClickListener cancelListener) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_btn, null);
		addView(view);
		// An empty title leaves setTitle uncalled, so the title bar is never forced visible.
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		}
		((TextView) findViewById(R.id.dialog_btn_tv_text)).setText(text);
		initButton((Button) findViewById(R.id.dialog_btn_bn_ok), okStr, okListener);
		initButton((Button) findViewById(R.id.dialog_btn_bn_cancel), cancelStr, cancelListener);
	}

	private void initButton(Button button, String label, View.OnClickListener listener) {
		if (TextUtils.isEmpty(label)) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setText(label);
		if (listener == null) {
			dismissOnClick(button);
		} else {
			// A supplied listener replaces the dismiss behaviour, so it must close the dialog
			// itself if that is wanted.
			button.setOnClickListener(listener);
		}
	}
}
