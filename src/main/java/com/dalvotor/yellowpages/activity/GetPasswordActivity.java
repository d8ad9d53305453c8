/*
 * Resets a password by phone number in two server calls. The first asks for a verification code
 * and locks the button behind a 60-second countdown. The second sends the phone, new password,
 * code and IMEI once local checks pass. Server "error" values are mapped to toasts, and success
 * opens LoginActivity.
 */
package com.dalvotor.yellowpages.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.dalvotor.yellowpages.ActionBarActivity;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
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

public class GetPasswordActivity extends ActionBarActivity implements View.OnClickListener {

	@ViewInject(R.id.getpassword_edt_phone)
	private DeleteEditText mEdtPhone;
	@ViewInject(R.id.getpassword_btn_getcode)
	private Button mBtnGetCode;
	@ViewInject(R.id.getpassword_edt_code)
	private DeleteEditText mEdtCode;
	@ViewInject(R.id.getpassword_edt_newpwd)
	private DeleteEditText mEdtPassword;
	@ViewInject(R.id.getpassword_edt_repwd)
	private DeleteEditText mEdtRepassword;
	@ViewInject(R.id.getpassword_btn_next)
	private Button mBtnNext;
	/**
	 * Created in initContent and cancelled in onDestroy, so its callbacks never touch the button
	 * after the screen closes.
	 */
	private TimeCount mTimeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getpassword);

		setNeedBackGesture(true);

		setListener();
		initContent();
	}

	private void setListener() {
		setOnLeftClickListener(this);
		mBtnGetCode.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
	}

	private void initContent() {
		setTitle("找回密码");
		// Counts 60 seconds in one-second ticks. onTick shows the whole seconds left, for example
		// 45200 ms as "45秒".
		mTimeCount = new TimeCount(60000, 1000);

		// 有上一次登陆账号，自动填充
		String lastUser = SharedPreferenceUtil.getSharedStringData(mContext, "sp_last_login_user", "");
		if (!StringUtil.isEmpty(lastUser)) {
			mEdtPhone.setText(lastUser);
			mEdtPhone.setSelection(lastUser.length());
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.getpassword_btn_getcode:
			getCode();
			break;
		case R.id.getpassword_btn_next:
			getPassword();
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
	 * Keeps the get-code button disabled while counting down and re-enables it as "重新获取" when
	 * finished.
	 */
	public class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			resetGetcodeBtn();
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			mBtnGetCode.setEnabled(false);
			mBtnGetCode.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	@Override
	protected void onDestroy() {
		// The countdown would otherwise keep running for the closed screen.
		mTimeCount.cancel();
		super.onDestroy();
	}

	private void resetGetcodeBtn() {
		mBtnGetCode.setEnabled(true);
		mBtnGetCode.setText("重新获取");
	}

	/**
	 * Both password fields must be filled before a code is requested, although only the mobile
	 * number and IMEI are sent. The number's format is checked only in getPassword.
	 */
	private void getCode() {
		String phone = mEdtPhone.getText().toString().trim();
		String password = mEdtPassword.getText().toString().trim();
		String repassword = mEdtRepassword.getText().toString().trim();

		if (StringUtil.isEmpty(phone)) {
			showToast("请输入手机号");
		} else if (StringUtil.isEmpty(password)) {
			showToast("请输入新密码");
		} else if (StringUtil.isEmpty(repassword)) {
			showToast("请确认密码");
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("mobile", phone);
			map.put("imei", DataManager.getInstance().getIMEI());
			HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.IDENTIFY_CODE, map,
					new HttpRequestCallBack<String>() {

						@Override
						public void onStart() {
							super.onStart();
							// The button is disabled before the reply arrives, so repeated taps
							// cannot send duplicate requests.
							mBtnGetCode.setEnabled(false);
							mBtnGetCode.setText("请稍后……");
						}

						@Override
						public void onSuccessed(ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObject = new JSONObject(responseInfo.result);
								int error = jsonObject.getInt("error");
								if (error == 0) {
									showToast("验证码已发送，请注意查收");
									// After a successful send the countdown takes over the button.
									// Every other outcome re-enables it at once.
									mTimeCount.start();
								} else if (error == 1) {
									showToast("抱歉，您今天已获取三次验证码");
									resetGetcodeBtn();
								} else if (error == 2) {
									showToast("该账号未注册");
									resetGetcodeBtn();
								} else {
									// Unknown error values and unparseable JSON reuse onFailed, so
									// they show the same retry toast and reset.
									onFailed(null, null);
								}

							} catch (JSONException e) {
								e.printStackTrace();
								onFailed(null, null);
							}

						}

						@Override
						public void onFailed(HttpException e, String error) {
							showToast("获取失败，请重试");
							resetGetcodeBtn();
						}
					});
		}
	}

	private void getPassword() {

		String phone = mEdtPhone.getText().toString().trim();
		String password = mEdtPassword.getText().toString().trim();
		String repassword = mEdtRepassword.getText().toString().trim();
		String code = mEdtCode.getText().toString().trim();

		// Checks run in this order and only the first failure is shown. For example, a 5-character
		// matching password is rejected by length before the code or phone format is checked.
		if (StringUtil.isEmpty(phone)) {
			showToast("请输入手机号");
		} else if (StringUtil.isEmpty(password)) {
			showToast("请输入新密码");
		} else if (StringUtil.isEmpty(repassword)) {
			showToast("请确认密码");
		} else if (!password.equals(repassword)) {
			showToast("两次密码输入不一致");
		} else if (password.length() < 6) {
			showToast("密码不能少于6位");
		} else if (StringUtil.isEmpty(code)) {
			showToast("请输入验证码");
		} else if (!StringUtil.isMobileNo(phone)) {
			showToast("请输入正确的手机号");
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("username", phone);
			map.put("password", password);
			map.put("code", code);
			map.put("imei", DataManager.getInstance().getIMEI());
			HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.GET_PASSWORD, map,
					new HttpRequestCallBack<String>(this, mLoadingDialog) {

						@Override
						public void onSuccessed(ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObject = new JSONObject(responseInfo.result);
								int error = jsonObject.getInt("error");
								if (error == 0) {
									showToast("密码重置成功，请登录");
									// Starts the login screen without finishing this one, and
									// error values other than 0–3 produce no message.
									startActivity(new Intent(GetPasswordActivity.this, LoginActivity.class));
								} else if (error == 1) {
									showToast("密码重置失败");
								} else if (error == 2) {
									showToast("验证码无效");
								} else if (error == 3) {
									showToast("该账号未注册");
								}

							} catch (JSONException e) {
								e.printStackTrace();
								showToast("密码重置失败");
							}

						}

						@Override
						public void onFailed(HttpException e, String error) {
						}
					});
		}
	}

	private void hideSoftInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) (mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
		// getCurrentFocus supplies the window token for the keyboard to hide.
		inputMethodManager.hideSoftInputFromWindow(GetPasswordActivity.this.getCurrentFocus().getWindowToken(), 0);
	}
}
