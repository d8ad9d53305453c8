/*
 * A modal wait indicator in the shared dialog style; a touch outside does not close it, though the
 * back key still can.
 */
package com.dalvotor.yellowpages.view;

import android.app.Dialog;
import android.content.Context;

import com.dalvotor.yellowpages.R;

/**
 * 等待窗口
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.dialogs_style);
		setContentView(R.layout.dialog_loading);
		setCanceledOnTouchOutside(false);
	}
}
