/*
 * Shows update text in a BaseDialog with a cancel button that only dismisses and a confirm button
 * whose behaviour the caller supplies. No title is set here. Confirm does not dismiss by itself,
 * so the listener passed to setConfirmListener decides whether the dialog closes.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalvotor.yellowpages.R;

/**
 * 版本更新对话框：标题、更新内容、“立即更新”（setConfirmListener）和“以后再说”（关闭）
 */
public class VersionUpdateDialog extends BaseDialog {

	private TextView mTvContent;

	public VersionUpdateDialog(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_version_update, null);
		addView(view);
		mTvContent = (TextView) findViewById(R.id.dialog_version_tv_content);
		dismissOnClick(findViewById(R.id.dialog_version_bn_cancel));
	}

	public void setContent(String content) {
		mTvContent.setText(content);
	}

	public void setConfirmListener(View.OnClickListener listener) {
		findViewById(R.id.dialog_version_bn_confirm).setOnClickListener(listener);
	}
}
