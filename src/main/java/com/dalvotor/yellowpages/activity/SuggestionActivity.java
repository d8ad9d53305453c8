/*
 * Feedback form: a text watcher keeps a remaining-character label that counts down from 300, stops
 * at 0, and is visible only while the text is non-empty. Tapping the label clears the text. Commit
 * posts the username, the emoji-filtered text and an "ANDROID_V" version string, and finishes the
 * screen when the reply's error is 0. The QQ row opens the QQ app by package name.
 */
package com.dalvotor.yellowpages.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvotor.yellowpages.ActionBarActivity;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.CommonMethodUtil;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 *
 */
public class SuggestionActivity extends ActionBarActivity
		implements View.OnClickListener,TextWatcher {
	@ViewInject(R.id.suggestion_edt_content)
	private EditText mEdtContent;
	@ViewInject(R.id.suggestion_qq_method)
	private RelativeLayout mRlQQmethod;
	@ViewInject(R.id.suggestion_btn_commit)
	private Button mBtnCommit;
	
	@ViewInject(R.id.suggestion_length_text)
	private TextView mTvTextLength;
	
	/**
	 * Bounds only the displayed counter; input length is not limited here.
	 */
	private int maxNum = 300;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_suggestion);
		
		setNeedBackGesture(true);
		
		setListener();
		initContent();
	}
	

	private void setListener() {
		setOnLeftClickListener(this);
		mBtnCommit.setOnClickListener(this);
		mRlQQmethod.setOnClickListener(this);
		
		mEdtContent.addTextChangedListener(this);
		// The counter label also works as a clear button.
		mTvTextLength.setOnClickListener(this);
	}
		
	private void initContent() {
		setTitle("意见反馈");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.suggestion_btn_commit:
			feedback();
			break;
		case R.id.suggestion_qq_method:
			CommonMethodUtil.openApplicationByPName(mContext,
					"com.tencent.mobileqq", -1);
			break;
		case R.id.actionbar_layout_left:
			hideSoftInput();
			
			finish();
			break;
		case R.id.suggestion_length_text:
			mEdtContent.setText("");
			break;
		default:
			break;
		}
	}
	
	private void feedback() {
		// Trimmed, so text that is only whitespace counts as empty.
		String content = mEdtContent.getText().toString().trim();
		
		if (StringUtil.isEmpty(content)) {
			showToast("请输入您的宝贵意见");
		} else {
			// For an app version of 1.2 this gives "ANDROID_V1.2".
			String version = "ANDROID_V"
					+ CommonMethodUtil.getCurrentAppVersion(mContext);
			
			Map<String, String> map = new HashMap<String, String>();
			// Expects DataManager to hold a user; getUserName is called on it directly.
			map.put("username", DataManager.getInstance().getUser().getUserName());
			map.put("feedback", StringUtil.filterEmoji(content));
			map.put("version", version);
			
			MyLog.d("000", "content = " + StringUtil.filterEmoji(content));
			
			HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, 
					InterfaceConstants.FEED_BACK, 
					map, 
					new HttpRequestCallBack<String>(this, mLoadingDialog) {
						
						@Override
						public void onSuccessed(ResponseInfo<String> responseInfo) {
							try {
								JSONObject object = new JSONObject(responseInfo.result);
								
								int error = object.getInt("error");
								
								// Any nonzero error, like a parse failure, shows the failure toast
								// and keeps the screen open so the text can be sent again.
								if (error == 0) {
									showToast("提交成功");
									finish();
								} else {
									showToast("提交失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								showToast("提交失败");
							}
						}
						
						@Override
						public void onFailed(HttpException exception,
								String errorMsg) {
							
						}
					});
		}
	}
	
	
	private void hideSoftInput(){
		InputMethodManager imm = (InputMethodManager) 
				mContext.getSystemService(RegisterActivity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),0);  
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}


	@Override
	public void afterTextChanged(Editable s) {
		// With 280 characters the label shows 20, and with 310 it shows 0 instead of -10. An empty
		// field hides the label and sets it to 300.
		if (s != null) {
			if (s.length() > 0) {
				mTvTextLength.setVisibility(View.VISIBLE);
			} else {
				mTvTextLength.setVisibility(View.GONE);
			}
			
			int number = maxNum - s.length();
			number = number > 0 ? number : 0;
			mTvTextLength.setText("" + number);

			// Moves the cursor to the end after every change, including the clear triggered from
			// the label.
			mEdtContent.setSelection(mEdtContent.getText().length());
		}
	}
}
