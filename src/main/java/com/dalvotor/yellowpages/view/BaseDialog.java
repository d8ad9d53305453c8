/*
 * Provides the shared dialog frame: a styled Dialog whose fixed content view holds a title
 * TextView and a FrameLayout that subclasses fill through addView. Subclasses call addView before
 * findViewById, since Dialog.findViewById searches the whole window, including the added layout.
 */
package com.dalvotor.yellowpages.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvotor.yellowpages.R;

/**
 * 对话框基类：标题栏加内容区，子类用addView放入自己的布局
 */
public class BaseDialog extends Dialog {

	private TextView mTvTitle;
	private FrameLayout mLayoutContent;

	public BaseDialog(Context context) {
		super(context, R.style.dialogs_style);
		setContentView(R.layout.dialog_base);
		mTvTitle = (TextView) findViewById(R.id.dialog_base_tv_title);
		mLayoutContent = (FrameLayout) findViewById(R.id.dialog_base_layout_content);
	}

	/**
	 * 设置标题，未设置时不显示标题栏
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTvTitle.setText(title);
		mTvTitle.setVisibility(View.VISIBLE);
	}

	@Override
	public void setTitle(int titleId) {
		// Resolves the resource to text and reuses the CharSequence overload, so both paths make
		// the title bar visible.
		setTitle(getContext().getText(titleId));
	}

	/**
	 * 加入内容布局，之后findViewById可找到其中的控件
	 */
	public void addView(View view) {
		mLayoutContent.addView(view);
	}

	/**
	 * 点击view时关闭对话框
	 */
	protected void dismissOnClick(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
