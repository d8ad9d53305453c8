/*
 * Lets a signed-in user change their password. The save button checks the three input boxes on the
 * device. Only when every check passes does it post the old and new passwords, together with
 * session values from DataManager, to the change-password endpoint. The integer error field of the
 * server's reply decides which toast is shown, and a zero closes the screen. The action-bar left
 * button hides the keyboard and closes the screen.
 */
package com.dalvotor.yellowpages.activity;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.dalvotor.yellowpages.ActionBarActivity;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.dalvotor.yellowpages.view.DeleteEditText;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AltPasswordActivity extends ActionBarActivity implements
		View.OnClickListener {
	@ViewInject(R.id.altpassword_edt_oldpwd)
	private DeleteEditText mEdtOldpassword;

	@ViewInject(R.id.altpassword_edt_newpwd)
	private DeleteEditText mEdtNewpassword;

	@ViewInject(R.id.altpassword_edt_repwd)
	private DeleteEditText mEdtRepassword;

	@ViewInject(R.id.altpassword_btn_save)
	private Button mBtnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_altpassword);
		setNeedBackGesture(true);
		setListener();
		initContent();
	}

	/**
	 * @Title: setListener
	 * @Description: 设置监听器
	 */
	private void setListener() {
		// The activity itself handles both the action-bar left button and the save button, and
		// onClick tells them apart by view id.
		setOnLeftClickListener(this);
		mBtnSave.setOnClickListener(this);
	}

	/**
	 * @Title: initContent
	 * @Description: 初始化内容
	 */
	private void initContent() {
		setTitle("密码修改");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.altpassword_btn_save:
			alt();
			break;
		case R.id.actionbar_layout_left:
			hideSoftInput();
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * @Title: alt
	 * @Description: 修改密码
	 */
	private void alt() {
		// All three values are trimmed first, so a box holding only spaces counts as empty and
		// surrounding spaces never reach the server.
		String oldPwd = mEdtOldpassword.getText().toString().trim();
		String newPwd = mEdtNewpassword.getText().toString().trim();
		String rePwd = mEdtRepassword.getText().toString().trim();
		// The checks run in this order and only the first failure is shown; for example, an empty
		// confirmation box with a 4-character new password reports the missing confirmation, not
		// the length.
		if (StringUtil.isEmpty(oldPwd)) {
			showToast("请输入原密码");
		} else if (StringUtil.isEmpty(newPwd)) {
			showToast("请输入新密码");
		} else if (StringUtil.isEmpty(rePwd)) {
			showToast("请确认密码");
		} else if (newPwd.length() < 6) {
			// The length is measured after trimming, so at least 6 characters must remain once the
			// spaces are removed.
			showToast("密码不能少于6位");
		} else if (!rePwd.equals(newPwd)) {
			showToast("两次输入的新密码不一样");
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", DataManager.getInstance().getToken());
			map.put("imei", DataManager.getInstance().getIMEI());
			map.put("localcity", DataManager.getInstance().getFirstDataCityCode());
			map.put("username", DataManager.getInstance().getUser().getUserName());
			map.put("old_pwd", oldPwd);
			map.put("new_pwd", newPwd);

			HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.ALT_PASSWORD, map,
					new HttpRequestCallBack<String>(this, mLoadingDialog) {

						@Override
						public void onSuccessed(ResponseInfo<String> responseInfo) {
							try {
								JSONObject jo = new JSONObject(responseInfo.result);
								// A reply of 0 closes the screen, 1 means the old password was
								// wrong and 2 is a failed change; any other value shows nothing
								// and leaves the screen open.
								int error = jo.getInt("error");
								if (error == 0) {
									showToast("修改成功");
									finish();
								} else if (error == 1) {
									showToast("原密码错误");
								} else if (error == 2) {
									showToast("修改失败");
								}
							} catch (JSONException e) {
								// A reply that is not JSON, or that has no integer error field, is
								// reported as a failed change.
								e.printStackTrace();
								showToast("修改失败");
							}
						}

						@Override
						public void onFailed(HttpException exception, String reason) {
							showToast("修改失败");
						}
					});
		}
	}

	/**
	 * @Title: hideSoftInput
	 * @Description: 隐藏软键盘
	 */
	private void hideSoftInput() {
		// Hides the keyboard attached to the window of the currently focused view before the
		// screen closes.
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}
}
