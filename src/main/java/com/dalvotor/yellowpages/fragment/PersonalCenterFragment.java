/*
 * Runs the personal-center screen: it shows the signed-in user's name and company in editable
 * fields, along with membership status, current city, the app version line and an unread-message
 * badge, and it routes taps to other screens, the reminder switch, the update check and logout.
 * Screen state is rebuilt from the DataManager user and shared preferences in onResume and
 * whenever the fragment is shown again. Edits to the name or company are sent to the server by
 * altUserInfo when the fragment pauses, is hidden or logs out. On success they are written to the
 * user entity and the database; on failure the fields are reset. Two broadcast receivers,
 * registered in onCreateView and released in onDestroy, refresh the version text and the badge.
 */
package com.dalvotor.yellowpages.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseFragment;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.activity.AboutUsActivity;
import com.dalvotor.yellowpages.activity.AltPasswordActivity;
import com.dalvotor.yellowpages.activity.ChatActivity;
import com.dalvotor.yellowpages.activity.CityActivity;
import com.dalvotor.yellowpages.activity.LoginActivity;
import com.dalvotor.yellowpages.activity.PayActivity;
import com.dalvotor.yellowpages.activity.RegisterActivity;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.CityEntity;
import com.dalvotor.yellowpages.entity.UserEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.manager.VersionUpdateManager;
import com.dalvotor.yellowpages.utils.CommonMethodUtil;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.dalvotor.yellowpages.view.BtnDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心
 */
@SuppressLint("InflateParams")
public class PersonalCenterFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener,
        View.OnTouchListener, TextWatcher {
    /**
     * Request code for the city picker; onActivityResult only acts on results that carry this
     * code.
     */
    private static final int CHOOSE_CITY_CODE = 0x01;
    private static final int REQUEST_CODE_FEEDBACK = 0x00;

    private View view;
    /**
     * Mirrors the "sp_remark" preference, which defaults to true. initContent loads it, and each
     * tap on the reminder icon flips it and writes it back at once.
     */
    private boolean mRemarkIsOn;

    /**
     * Copy of the DataManager user taken in initContent; null means nobody is signed in, and most
     * view decisions branch on it. altUserInfo, isNameOrCompanyChanged and resetUserInfo read
     * DataManager directly instead of this field.
     */
    private UserEntity mLogedUser;
    /**
     * Kept as a field so onDestroy can unregister the same instance it registered.
     */
    private BroadcastReceiver receiver;

    /**
     * Badge shown only while the stored unread count is above zero.
     */
    @ViewInject(R.id.tv_unread)
    private ImageView mIvUnread;
    @ViewInject(R.id.personal_layout_change_city)
    private RelativeLayout mLayoutChooseCity;
    @ViewInject(R.id.personal_layout_current_city_text)
    private TextView mTvCurrentCity;
    @ViewInject(R.id.personal_layout_suggestion)
    private RelativeLayout mLayoutSuggestion;
    @ViewInject(R.id.personal_layout_logout)
    private LinearLayout mLayoutLogout;
    @ViewInject(R.id.personal_layout_parent)
    private LinearLayout mLayoutParent;
    @ViewInject(R.id.personal_layout_tovip)
    private RelativeLayout mLayoutToVip;
    @ViewInject(R.id.personal_layout_isvip)
    private RelativeLayout mLayoutIsVip;
    @ViewInject(R.id.personal_tv_viptime)
    private TextView mTvViptime;
    @ViewInject(R.id.personal_iv_remark)
    private ImageView mIvRemark;
    @ViewInject(R.id.personal_layout_altpwd)
    private RelativeLayout mLayoutAltpwd;
    @ViewInject(R.id.personal_edt_name)
    private EditText mEdtName;
    @ViewInject(R.id.personal_edt_company)
    private EditText mEdtCompany;
    @ViewInject(R.id.personal_tv_version)
    private TextView mTvVersion;
    @ViewInject(R.id.personal_layout_two)
    private LinearLayout mLayoutTwo;
    @ViewInject(R.id.personal_layout_update)
    private LinearLayout mLayoutUpdate;
    @ViewInject(R.id.personal_layout_about_us)
    private LinearLayout mLyAboutUs;
    /**
     * Holds whichever dialog showRegistDialog or showLoginDialog built last, so that its button
     * listeners can dismiss it; each call replaces it.
     */
    private BtnDialog mBtnDialog;
    @ViewInject(R.id.personal_layout_hotline)
    private LinearLayout mLayoutHotline;
    /**
     * Listens for chat-list changes and refreshes the badge; it is unregistered in onDestroy
     * alongside receiver.
     */
    private BroadcastReceiver unReadReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, which is why the class suppresses InflateParams; the fragment
        // manager attaches the returned view.
        view = inflater.inflate(R.layout.fragment_main_personal_center, null);
        // Fills every @ViewInject field from this view, so it must run before any of those fields
        // is touched.
        ViewUtils.inject(this, view);
        // Registered once per view creation and paired with the unregister calls in onDestroy.
        registerReceiver(); // 动态注册BroadcastReceiver
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The order matters: initContent loads mLogedUser and mRemarkIsOn, which initViews reads.
        // Running all of this on every resume picks up changes made on other screens, such as
        // login, payment or city choice.
        initContent();
        initViews();
        setListener();
        showUnreadBadge();
    }

    private void showUnreadBadge() {
        // Count stored under "unread_num"; the default of 0 hides the badge when the key was never
        // written.
        int unreads = SharedPreferenceUtil.getSharedIntData(getActivity(), "unread_num", 0);
        mIvUnread.setVisibility(unreads > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending name or company edits are sent before the screen leaves the foreground.
        altUserInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CHOOSE_CITY_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The city picker returns a CityEntity under "checked". Only the label is
                    // updated here, and a cancelled pick leaves it unchanged.
                    CityEntity city = data.getParcelableExtra("checked");
                    mTvCurrentCity.setText("当前城市：" + city.getName());
                }
                break;
        }
    }

    /**
     * 初始化内容
     */
    private void initContent() {
        // Reminders count as on until the user turns them off.
        mRemarkIsOn = SharedPreferenceUtil.getSharedBooleanData(mContext, "sp_remark", true);
        mLogedUser = DataManager.getInstance().getUser();
        // With no user, or an empty value, the field is blanked. Otherwise the stored value is
        // URL-decoded for display, so a stored "A+B" shows as "A B".
        if (mLogedUser == null || StringUtil.isEmpty(mLogedUser.getRealName())) {
            mEdtName.setText("");
        } else {
            mEdtName.setText(URLDecoder.decode(mLogedUser.getRealName()));
        }
        if (mLogedUser == null || StringUtil.isEmpty(mLogedUser.getCompanyName())) {
            mEdtCompany.setText("");
        } else {
            mEdtCompany.setText(URLDecoder.decode(mLogedUser.getCompanyName()));
        }
        // When there is no user a null type is passed in; setViewBaseOnUserType checks mLogedUser
        // before it reads the type.
        setViewBaseOnUserType(mLogedUser != null ? mLogedUser.getType() : null);
        setAppVersion();
    }

    /**
     * Type "0" hides password change but shows the city chooser; "1" and "3" show both; "2" shows
     * password change and hides the city chooser. Every branch that shows the chooser also
     * refreshes its label from "sp_city_name_current". An unknown code leaves visibility
     * untouched, and with no user only the password row is hidden.
     */
    private void setViewBaseOnUserType(String userType) {
        if (mLogedUser != null) {
            // 0：试用用户 2：会员用户
            if (userType.equals("0")) {
                mLayoutAltpwd.setVisibility(View.GONE);
                mLayoutChooseCity.setVisibility(View.VISIBLE);
                mTvCurrentCity.setText("当前城市："
                        + SharedPreferenceUtil.getSharedStringData(mContext, "sp_city_name_current"));
            } else if (userType.equals("1")) {
                mLayoutAltpwd.setVisibility(View.VISIBLE);
                mLayoutChooseCity.setVisibility(View.VISIBLE);
                mTvCurrentCity.setText("当前城市："
                        + SharedPreferenceUtil.getSharedStringData(mContext, "sp_city_name_current"));
            } else if (userType.equals("2")) {
                mLayoutAltpwd.setVisibility(View.VISIBLE);
                mLayoutChooseCity.setVisibility(View.GONE);
            } else if (userType.equals("3")) {
                mLayoutAltpwd.setVisibility(View.VISIBLE);
                mLayoutChooseCity.setVisibility(View.VISIBLE);
                mTvCurrentCity.setText("当前城市："
                        + SharedPreferenceUtil.getSharedStringData(mContext, "sp_city_name_current"));
            }
        } else {
            mLayoutAltpwd.setVisibility(View.GONE);
        }
    }

    private void setAppVersion() {
        // A result above zero means the stored version is newer than the installed one, so the
        // line turns red and prompts for an update; otherwise it shows the installed version in
        // gray.
        String newVersion = SharedPreferenceUtil.getSharedStringData(mContext, "sp_new_version");
        // Version parts are compared as numbers, so "1.10" counts as newer than "1.9". The stored
        // value is refreshed by the broadcast registered in registerReceiver.
        if (CommonMethodUtil.compareVersion(newVersion, CommonMethodUtil.getCurrentAppVersion(mContext)) > 0) {
            mTvVersion.setTextColor(getResources().getColor(R.color.red));
            mTvVersion.setText("发现新版本，立即更新！ ");
        } else {
            mTvVersion.setTextColor(getResources().getColor(R.color.text_gray_selector));
            mTvVersion.setText("当前版本 " + CommonMethodUtil.getCurrentAppVersion(mContext));
        }
    }

    private void initViews() {
        // The parent layout takes focus so that neither EditText is focused on entry, which keeps
        // their edit frames hidden through onFocusChange.
        mLayoutParent.setFocusable(true);
        mLayoutParent.setFocusableInTouchMode(true);
        mLayoutParent.requestFocus();

        // Without a background the fields read as plain text until they gain focus.
        mEdtName.setBackgroundDrawable(null);
        mEdtCompany.setBackgroundDrawable(null);
        // With no token the fields are made non-clickable.
        if (StringUtil.isEmpty(DataManager.getInstance().getToken())) {
            mEdtName.setClickable(false);
            mEdtCompany.setClickable(false);
        }
        // Same as setSelected(mRemarkIsOn); the selected state draws the icon as switched on.
        mIvRemark.setSelected(!mRemarkIsOn ? false : true);
        if (mLogedUser == null) {
            mLayoutLogout.setVisibility(View.GONE);
        }

        MyLog.d("000", "当前城市信息：" + SharedPreferenceUtil.getSharedStringData(mContext, "sp_city_code_current"));
        MyLog.d("000", "会员信息：" + (mLogedUser != null ? mLogedUser.getDataCityJson() : null));
        // Only type "2" members see a validity range. The loop looks for the member's data city
        // whose localcity equals the stored current city code and whose type is 2 or 3, then shows
        // "S 至 E" from its start and end dates. It stops at the first match; if nothing matches,
        // mTvViptime keeps its earlier text.
        if (mLogedUser != null && "2".equals(mLogedUser.getType())) {
            mLayoutToVip.setVisibility(View.GONE);
            mLayoutIsVip.setVisibility(View.VISIBLE);
            for (int i = 0; i < mLogedUser.getDataCities().size(); i++) {
                if (SharedPreferenceUtil.getSharedStringData(mContext, "sp_city_code_current").equals(
                        mLogedUser.getDataCities().get(i).getLocalcity())) {
                    if (mLogedUser.getDataCities().get(i).getType() == 2
                            || mLogedUser.getDataCities().get(i).getType() == 3) {
                        String vipTime = new StringBuilder(mLogedUser.getDataCities().get(i).getStartDate() + "").append(" 至 ")
                                .append(mLogedUser.getDataCities().get(i).getEndDate()).toString();
                        mTvViptime.setText(vipTime);
                        return;
                    }
                }

            }
        } else {
            mLayoutToVip.setVisibility(View.VISIBLE);
            mLayoutIsVip.setVisibility(View.GONE);
        }
    }

    private void setListener() {
        // Touches on either layout go to onTouch, which pulls focus away from the fields and hides
        // the keyboard.
        mLayoutParent.setOnTouchListener(this);
        mLayoutTwo.setOnTouchListener(this);
        mEdtName.setOnFocusChangeListener(this);
        // Removing the watcher before adding it keeps repeated onResume calls from stacking
        // duplicate watchers. Only the name field is watched; the company length is checked only
        // in altUserInfo.
        mEdtName.removeTextChangedListener(this);
        mEdtName.addTextChangedListener(this);
        mEdtCompany.setOnFocusChangeListener(this);
        mLayoutToVip.setOnClickListener(this);
        mLayoutChooseCity.setOnClickListener(this);
        mLayoutIsVip.setOnClickListener(this);
        mLayoutAltpwd.setOnClickListener(this);
        mIvRemark.setOnClickListener(this);
        mLayoutUpdate.setOnClickListener(this);
        mLyAboutUs.setOnClickListener(this);
        mLayoutHotline.setOnClickListener(this);
        mLayoutSuggestion.setOnClickListener(this);
        mLayoutLogout.setOnClickListener(this);
        // onFocusChange ignores ids other than the two fields, so focus changes on the parent
        // layout are no-ops there.
        this.mLayoutParent.setOnFocusChangeListener(this);
    }

    /**
     * 注册接收器
     */
    private void registerReceiver() {
        // 注册BroadcastReceiver，以监听检查到新版本
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-reads "sp_new_version" so the version line reflects a newly found release.
                setAppVersion();
            }
        };
        IntentFilter filter = new IntentFilter();
        // This action string must match the one the version checker broadcasts, or the line is
        // never refreshed.
        filter.addAction("com.dalvotor.yellows.AppVersionRecevier.Update"); // 检查新版本
        getActivity().registerReceiver(receiver, filter);

        // 注册消息未读数量变化接收器
        unReadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context content, Intent intent) {
                showUnreadBadge();
            }
        };
        IntentFilter unreadFilter = new IntentFilter();
        // Sent when the conversation list changes; the handler re-reads the stored unread count.
        unreadFilter.addAction("com.dalvotor.yellowpages.Chat.List"); // 会话列表变化
        getActivity().registerReceiver(unReadReceiver, unreadFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.personal_layout_altpwd: // 修改密码
                // checkIsTrial shows a dialog and returns true when there is no user or the user
                // is on trial; only otherwise does the password screen open. Null arguments select
                // the default dialog texts.
                if (!checkIsTrial(null, null, null)) {
                    startActivity(new Intent(getActivity(), AltPasswordActivity.class));
                }
                break;
            case R.id.personal_layout_change_city: // 选择城市
                // The "from"="setting" extra goes to CityActivity, and the chosen city comes back
                // through onActivityResult under CHOOSE_CITY_CODE.
                startActivityForResult(new Intent(mContext, CityActivity.class).putExtra("from", "setting"),
                        CHOOSE_CITY_CODE);
                break;
            case R.id.personal_layout_tovip: // 转为VIP用户
                toBeVip();
                break;
            case R.id.personal_iv_remark: // 开启/关闭消息提醒
                // Flips the flag, mirrors it on the icon and persists it immediately, so the
                // setting survives even if the fragment is destroyed.
                if (mRemarkIsOn) {
                    mRemarkIsOn = false;
                } else {
                    mRemarkIsOn = true;
                }
                mIvRemark.setSelected(mRemarkIsOn);
                SharedPreferenceUtil.setSharedBooleanData(mContext, "sp_remark", mRemarkIsOn);
                break;
            case R.id.personal_layout_update: // 检查更新
                // A new manager is built for each tap, and checkVersion runs the lookup.
                VersionUpdateManager m = new VersionUpdateManager(mContext, true);
                m.checkVersion();
                break;
            case R.id.personal_layout_about_us: // 关于我们
                startActivity(new Intent(mContext, AboutUsActivity.class));
                break;
            case R.id.personal_layout_hotline: // 客服热线
                CommonMethodUtil.intentToDIAL(mContext, "000-00000000");
                break;
            case R.id.personal_layout_suggestion: // 我要反馈
                startActivity(new Intent(getActivity(), ChatActivity.class));
                break;
            case R.id.personal_layout_logout:
                // Pending edits are sent before the logout request, and both run asynchronously.
                // If logout clears DataManager first, the edit callback sees a null user and
                // returns without touching storage.
                if (isNameOrCompanyChanged()) {
                    altUserInfo();
                }
                logout();
                break;
        }

    }


    /**
     * 转为VIP
     */
    private void toBeVip() {
        // Without a user a login dialog is shown. Type "0" is sent to registration, "1" and "3" to
        // payment, and "2" does nothing. The parent layout takes focus first, so any field being
        // edited loses focus.
        if (mLogedUser == null) {
            mLayoutParent.requestFocus();
            showLoginDialog();
        } else {
            String userType = mLogedUser.getType();
            if ("0".equals(userType)) {
                mLayoutParent.requestFocus();
                showToast("您还是试用用户，请先注册");
                startActivity(new Intent(getActivity(), RegisterActivity.class));
            } else if ("1".equals(userType)) {
                startActivity(new Intent(getActivity(), PayActivity.class));
            } else if ("2".equals(userType)) { // 已经是会员用户

            } else if ("3".equals(userType)) {
                startActivity(new Intent(getActivity(), PayActivity.class));
            }
        }
    }

    /**
     * 检查用户是否为试用用户
     */
    private boolean checkIsTrial(String content, String ok, String cancel) {
        // Returns true when the caller must stop because a dialog has been shown instead.
        boolean isTrial = false;
        if (mLogedUser == null) {
            mLayoutParent.requestFocus();
            showLoginDialog();
            isTrial = true;
        } else {
            String userType = mLogedUser.getType();
            // 试用用户需先注册
            if ("0".equals(userType)) {
                mLayoutParent.requestFocus();
                showRegistDialog(content, ok, cancel);
                isTrial = true;
            }
        }
        return isTrial;
    }

    /**
     * 显示注册对话框
     */
    private void showRegistDialog(String content, String ok, String cancel) {
        // Each empty argument is replaced by a default text, so callers can pass null for any of
        // them.
        if (StringUtil.isEmpty(content)) {
            content = "您还是体验用户，请先注册";
        }
        if (StringUtil.isEmpty(ok)) {
            ok = "去注册";
        }
        if (StringUtil.isEmpty(cancel)) {
            cancel = "取消";
        }
        // The positive button dismisses the dialog and opens registration; the negative button
        // only dismisses it.
        mBtnDialog = new BtnDialog(getActivity(), "提示", content, ok, cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnDialog.dismiss();
                startActivity(new Intent(getActivity(), RegisterActivity.class));
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnDialog.dismiss();
            }
        });

        mBtnDialog.show();
    }

    /**
     * 显示登录对话框
     */
    private void showLoginDialog() {
        // The positive button leads to LoginActivity. The dialog text is fixed, unlike
        // showRegistDialog.
        mBtnDialog = new BtnDialog(getActivity(), "提示", "请先登录", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnDialog.dismiss();
                Intent i = new Intent(getActivity(), LoginActivity.class);
                startActivity(i);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnDialog.dismiss();
            }
        });

        mBtnDialog.show();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding sends pending edits, and showing again reloads the user and views. Listeners stay
        // attached, so setListener is not repeated here, and the badge is not refreshed on this
        // path.
        if (hidden) {
            altUserInfo();
        } else {
            initContent();
            initViews();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.personal_edt_name:
                // The edit frame appears only while a field has focus, so an unfocused field looks
                // like a plain label.
                if (hasFocus) {
                    mEdtName.requestFocus();
                    mEdtName.setBackgroundResource(R.drawable.personal_alt_edt);
                } else {
                    mEdtName.clearFocus();
                    mEdtName.setBackgroundDrawable(null);
                }
                break;
            case R.id.personal_edt_company:
                if (hasFocus) {
                    mEdtCompany.requestFocus();
                    mEdtCompany.setBackgroundResource(R.drawable.personal_alt_edt);
                } else {
                    mEdtCompany.clearFocus();
                    mEdtCompany.setBackgroundDrawable(null);
                }
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the parent or second layout moves focus to the parent, which strips the
        // edit frames through onFocusChange, and hides the keyboard. Returning false lets the
        // touch continue to other handlers.
        mLayoutParent.setFocusable(true);
        mLayoutParent.setFocusableInTouchMode(true);
        mLayoutParent.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        return false;
    }

    /**
     * 修改姓名或公司名称
     */
    private void altUserInfo() {
        // Does nothing without a user or without a change. A name over 5 characters (for example
        // "ABCDEF", length 6) shows a toast and restores the old name. A company over 25
        // characters restores the decoded old company. Otherwise a POST carries the token, IMEI,
        // first data-city code, act "all" and the URL-encoded name and company.
        UserEntity user = DataManager.getInstance().getUser();
        if (user == null)
            return;
        final String oldName = user.getRealName();
        final String oldCompany = user.getCompanyName();
        final String newName = mEdtName.getText().toString();
        final String newCompany = mEdtCompany.getText().toString();
        if (isNameOrCompanyChanged()) {
            if (newName.length() > 5) {
                showToast("最多5个字");
                mEdtName.setText(oldName);
            } else if (newCompany.length() > 25) {
                showToast("最多25个字");
                mEdtCompany.setText(URLDecoder.decode(oldCompany));
            } else { // 名字和公司的长度满足要求时
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", DataManager.getInstance().getToken());
                map.put("imei", DataManager.getInstance().getIMEI());
                map.put("localcity", DataManager.getInstance().getFirstDataCityCode());
                map.put("act", "all");
                map.put("name", URLEncoder.encode(newName));
                map.put("company", URLEncoder.encode(newCompany));
                // The request is asynchronous: the fields keep the new text at once, and the
                // stored user changes only in onSuccessed.
                HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.ALT_USER_INFO, map,
                        new HttpRequestCallBack<String>() {

                            @Override
                            public void onSuccessed(ResponseInfo<String> responseInfo) {
                                try {
                                    JSONObject json = new JSONObject(responseInfo.result);
                                    int error = json.getInt("error");
                                    // Only error 0 counts as success. Any other code, a JSON parse
                                    // error or a database error all go to onFailed, which shows a
                                    // toast and resets the fields.
                                    if (error == 0) {
                                        /** 更新当前用户信息 */
                                        UserEntity user = DataManager.getInstance().getUser();
                                        if (user == null) // 已注销
                                            return;
                                        // Stored URL-encoded, as the server hands them back at login.
                                        user.setRealName(URLEncoder.encode(newName));
                                        user.setCompanyName(URLEncoder.encode(newCompany));
                                        // Only the realName and companyName columns of the row
                                        // with this uid are written, so other stored user data
                                        // stays as it is.
                                        mDbUtils.update(user, WhereBuilder.b("uid", "=", user.getUid()), new String[] {
                                                "realName", "companyName" });
                                    } else if (error == 1) { // 修改失败
                                        onFailed(null, null);
                                    } else { // 未知错误
                                        onFailed(null, null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    onFailed(null, null);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                    onFailed(null, null);
                                }
                            }

                            @Override
                            public void onFailed(HttpException error, String msg) {
                                showToast("修改失败");
                                // Restores the fields from the in-memory user, which a failed
                                // request has not changed.
                                resetUserInfo();
                            }
                        });
            }
        }
    }

    /**
     * Name or Company changed or not
     */
    private boolean isNameOrCompanyChanged() {
        // Compares the field text with the stored values exactly as they are, and returns true if
        // either differs. altUserInfo and the logout tap both use this result to decide whether to
        // send an update.
        UserEntity user = DataManager.getInstance().getUser();
        String oldName = user.getRealName();
        String oldCompany = user.getCompanyName();
        String newName = mEdtName.getText().toString();
        String newCompany = mEdtCompany.getText().toString();
        if (!newName.equals(oldName) || !newCompany.equals(oldCompany)) {
            return true;
        }
        return false;
    }

    /**
     * 重置名字公司信息
     */
    private void resetUserInfo() {
        // Puts the decoded stored values back into both fields; it does nothing when no one is
        // signed in.
        UserEntity user = DataManager.getInstance().getUser();
        if (user == null)
            return;
        mEdtName.setText(URLDecoder.decode(user.getRealName()));
        mEdtCompany.setText(URLDecoder.decode(user.getCompanyName()));
    }

    /**
     * 注销用户
     */
    private void logout() {
        // Sends the token, IMEI and first data-city code. The callback is built with the activity
        // and mLoadingDialog.
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", DataManager.getInstance().getToken());
        map.put("imei", DataManager.getInstance().getIMEI());
        map.put("localcity", DataManager.getInstance().getFirstDataCityCode());
        HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.LOGOUT, map, new HttpRequestCallBack<String>(
                getActivity(), mLoadingDialog) {
            @Override
            public void onSuccessed(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    int error = json.getInt("error");
                    // On success the login screen opens, every notification is cancelled, and
                    // DataManager is cleared last. Any other result only shows a failure toast and
                    // keeps the session.
                    if (error == 0) {
                        showToast("注销成功");
                        try {
                            Intent intent = new Intent(mContext, LoginActivity.class);
                            mContext.startActivity(intent);
                        } catch (Exception e) {
                            // A failure to start the login screen is logged but does not stop the
                            // cleanup below.
                            MyLog.e("注销", e.toString());
                        }
                        // 清除通知栏所有消息
                        NotificationManager nManager = (NotificationManager) getActivity().getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        nManager.cancelAll();
                        DataManager.getInstance().clear();
                    } else { // 注销失败
                        showToast("注销失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("注销失败");
                }
            }

            @Override
            public void onFailed(HttpException error, String errorMsg) {
                showToast("注销失败");
            }
        });
    }

    @Override
    public void onDestroy() {
        // The null checks cover the case where a receiver was never created before destruction.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        if (unReadReceiver != null) {
            getActivity().unregisterReceiver(unReadReceiver);
        }
        super.onDestroy();
    }

    /**
     * Empty because only afterTextChanged is needed; TextWatcher requires all three methods.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Left empty; length enforcement happens after the edit in afterTextChanged.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Cuts the name to 5 characters while typing: typing "ABCDEF" leaves "ABCDE" with the
        // cursor at the end. The setText call triggers this method again, but the length is then
        // 5, so it does not loop.
        if (s.length() > 5) {
            showToast("名字不能超过5个字");
            mEdtName.setText(s.subSequence(0, 5));
            mEdtName.setSelection(mEdtName.getText().length());
        }
    }

}
