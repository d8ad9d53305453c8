/*
 * Asks for remark text and reports it, with the optional checkbox state, through
 * OnDialogCallBackListener. Confirm calls dismiss() and then onDiaCallBackAddRemark. Cancel goes
 * through cancel(), so the OnCancelListener fires; dismiss() on confirm never triggers it. When
 * needCheck is false the checkbox is GONE, but its isChecked() value is still passed on confirm
 * even though the user cannot see it.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.listener.OnDialogCallBackListener;
import com.dalvotor.yellowpages.utils.ToastUtil;

/**
 * 添加备注对话框。needCheck为true时显示“不再提示”选框：
 * 确定时随内容回调onDiaCallBackAddRemark，取消时回调onDiaCallBackAddRemarkIsCheck
 */
public class AddRemarkDialog extends BaseDialog {

	private EditText mEtContent;
	private CheckBox mCbCheck;

	public AddRemarkDialog(Context context, final OnDialogCallBackListener listener, final boolean needCheck) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_add_remark, null);
		addView(view);
		setTitle("添加备注");
		mEtContent = (EditText) findViewById(R.id.dialog_remark_et_content);
		mCbCheck = (CheckBox) findViewById(R.id.dialog_remark_cb_check);
		mCbCheck.setVisibility(needCheck ? View.VISIBLE : View.GONE);

		findViewById(R.id.dialog_remark_bn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = mEtContent.getText().toString().trim();
				// The text is trimmed, so input of only spaces counts as empty.
				if (content.length() == 0) {
					ToastUtil.showToast(getContext(), "备注内容不能为空");
					return;
				}
				dismiss();
				listener.onDiaCallBackAddRemark(content, mCbCheck.isChecked());
			}
		});
		findViewById(R.id.dialog_remark_bn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() rather than dismiss(), so the cancel listener below runs and can report
				// the checkbox state.
				cancel();
			}
		});
		// 取消按钮与返回键都经过这里
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (needCheck) {
					listener.onDiaCallBackAddRemarkIsCheck(mCbCheck.isChecked());
				}
			}
		});
	}
}
