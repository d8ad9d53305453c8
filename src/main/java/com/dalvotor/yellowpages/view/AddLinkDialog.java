/*
 * Collects a contact name and a mobile number, and passes them to the listener only when both pass
 * validation. The content layout is added through addView before the fields are looked up, because
 * findViewById searches the dialog's whole view tree and the fields exist only after that. Invalid
 * input only shows a toast and leaves the dialog open.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.listener.OnDialogCallBackListener;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.dalvotor.yellowpages.utils.ToastUtil;

/**
 * 添加联系人对话框：姓名非空且手机号有效时回调onDiaCallBackAddLink
 */
public class AddLinkDialog extends BaseDialog {

	private EditText mEtName;
	private EditText mEtMobile;

	public AddLinkDialog(Context context, final OnDialogCallBackListener listener) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_add_link, null);
		addView(view);
		setTitle("添加联系人");
		mEtName = (EditText) findViewById(R.id.dialog_link_et_name);
		mEtMobile = (EditText) findViewById(R.id.dialog_link_et_mobile);

		findViewById(R.id.dialog_link_bn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = mEtName.getText().toString().trim();
				String mobile = mEtMobile.getText().toString().trim();
				if (StringUtil.isEmpty(name)) {
					ToastUtil.showToast(getContext(), "联系人姓名不能为空");
				} else if (!StringUtil.isMobileNo(mobile)) {
					ToastUtil.showToast(getContext(), "手机号输入有误");
				} else {
					// The dialog closes first, then the listener gets the trimmed values.
					dismiss();
					listener.onDiaCallBackAddLink(name, mobile);
				}
			}
		});
		dismissOnClick(findViewById(R.id.dialog_link_bn_cancel));
	}
}
