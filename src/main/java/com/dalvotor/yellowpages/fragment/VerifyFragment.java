/*
 * Lets a user enter a membership activation code and submit it, with the button enabled only while
 * the trimmed input is non-empty. Submission, from the button or the keyboard's Done action, posts
 * the code with the stored token and device ID. On success the response is stored as the user's
 * data-city JSON, the user type becomes "2", and the current-city preferences are replaced. Before
 * they are replaced, isCityChanged compares the old current city with the returned one and may set
 * the is_new_accout flag, which then decides whether MainActivity is reopened. A parse or database
 * failure logs the user out to LoginActivity.
 */
package com.dalvotor.yellowpages.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dalvotor.yellowpages.BaseFragment;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.activity.LoginActivity;
import com.dalvotor.yellowpages.activity.MainActivity;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.UserEntity;
import com.dalvotor.yellowpages.entity.VerifyEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.Map;

public class VerifyFragment extends BaseFragment implements TextWatcher, TextView.OnEditorActionListener {
    /**
     * Filled by ViewUtils.inject in onCreateView, so it is null until that call has run.
     */
    @ViewInject(R.id.et_verify)
    private EditText mETVerify;
    @ViewInject(R.id.bn_verify)
    private Button mBnVerify;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are dropped; the SuppressLint
        // silences the lint warning about that.
        View view = mInflater.inflate(R.layout.fragment_verify, null);
        // Must run before the two listener calls below, since it assigns mETVerify and mBnVerify
        // and binds the @OnClick handler to the private verify method.
        ViewUtils.inject(this, view);
        mETVerify.addTextChangedListener(this);
        mETVerify.setOnEditorActionListener(this);
        return view;
    }

    @OnClick(R.id.bn_verify)
    private void verify(View v) {
        // 验证码
        String verifyCode = mETVerify.getText().toString().trim();
        // Request fields: the saved token, the cached IMEI from DataManager, and the trimmed code
        // as vip_code.
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", DataManager.getInstance().getToken());
        map.put("imei", DataManager.getInstance().getIMEI());
        map.put("vip_code", verifyCode);
        // The callback is given the fragment's context and loading dialog; both outcomes report to
        // the user through a toast.
        HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.VERIFY_CODE, map, new HttpRequestCallBack<String>(mContext, mLoadingDialog) {

            @Override
            public void onSuccessed(ResponseInfo<String> responseInfo) {
                MyLog.d("verify", responseInfo.result);
                VerifyEntity ve = new VerifyEntity();
                try {
                    Gson gson = new Gson();
                    ve = gson.fromJson(responseInfo.result, VerifyEntity.class);
                    // error 0 is success, 1 is an unknown or already used code, and any other
                    // value gets the generic failure toast.
                    if (ve.getError() == 0) {
                        showToast("验证成功，您已成为会员");
                        UserEntity userInfo = DataManager.getInstance().getUser();
                        // The single response object is wrapped into a one-element JSON array,
                        // e.g. {"error":0,...} is stored as [{"error":0,...}].
                        userInfo.setDataCityJson("[" + responseInfo.result + "]");
                        userInfo.setType("2");
                        // Only the dataCityJson and type columns are written, for the row whose
                        // uid matches the current user.
                        mDbUtils.update(userInfo, WhereBuilder.b("uid", "=", userInfo.getUid()), "dataCityJson", "type");

                        // Must come before the next line: it reads sp_city_code_current while it
                        // still holds the previous city, and compares that with the city returned
                        // by the server.
                        isCityChanged(ve.getLocalcity());
                        SharedPreferenceUtil.setSharedStringData(mContext, "sp_city_code_current", ve.getLocalcity());
                        SharedPreferenceUtil.setSharedStringData(mContext, "sp_city_name_current", ve.getName());
                        // Matches the "2" written to the user row, which DataManager.isVip checks.
                        SharedPreferenceUtil.setSharedIntData(mContext, "sp_city_user_type", 2);
                        // Drops the cached comma-joined city list, so
                        // DataManager.getAllDataCityCode rebuilds it from the updated user row on
                        // its next call.
                        SharedPreferenceUtil.remove(mContext, "sp_city_code_all");

                        // The flag may have been set by isCityChanged just above or earlier; when
                        // it is set, MainActivity is brought back with new_account set to true.
                        if (SharedPreferenceUtil.getSharedBooleanData(mContext, "is_new_accout")) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("new_account", true);
                            startActivity(intent);
                        }
                    } else if (ve.getError() == 1) {
                        showToast("该激活码不存在或已被使用");
                    } else {
                        showToast("验证失败，请稍后重试");
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    showToast("解析异常，请重新登录");
                    // Deletes the stored user, token, reminder alarms and chat table before the
                    // user is sent to LoginActivity, and this activity is finished.
                    DataManager.getInstance().clear();
                    getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                } catch (DbException e) {
                    e.printStackTrace();
                    showToast("存储异常，请重新登录");
                    DataManager.getInstance().clear();
                    getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                }
            }

            @Override
            public void onFailed(HttpException exception, String reason) {
                showToast("验证失败，请稍后重试");
            }
        });
    }


    /**
     * 判断当前城市与支付城市是否不同
     */
    private void isCityChanged(String payCityCode) {
        String currentCityCode = SharedPreferenceUtil.getSharedStringData(mContext, "sp_city_code_current");
        // Sets the flag only when the codes differ; an equal code leaves any earlier value of
        // is_new_accout unchanged.
        if (!currentCityCode.equals(payCityCode)) {
            SharedPreferenceUtil.setSharedBooleanData(mContext, "is_new_accout", true);
            MyLog.d("000", "新城市！");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Submits exactly as a button click would, passing the button as the clicked view.
            verify(mBnVerify);
        }
        // Returning false leaves the action to the editor's default handling.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming keeps the button disabled for whitespace-only input, e.g. "   " gives an empty
        // string.
        mBnVerify.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
    }

}
