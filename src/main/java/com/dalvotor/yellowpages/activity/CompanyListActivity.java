/*
 * Shows a paged list of companies, either for one industry or for a search keyword, and lets the
 * user move between pages. Industry rows are also cached per trade in the local database. Pages
 * are fetched by POST through getCompanyList, whose orderBy code tells setData how to apply the
 * page: 1 prepends an earlier page, 2 appends a later page or reloads page 1, and 3 replaces the
 * list with a jumped-to page. mPage tracks the topmost loaded page, mMorePage the bottommost, and
 * mLastOperatePage the last page that loaded; callers move them before a request and onFailed
 * rolls them back. onCreate must run getInentData, initContent and getData in that order, since
 * getData builds the adapter that onResume, the broadcast receiver and setData use.
 */
package com.dalvotor.yellowpages.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseActivity;
import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.adapter.CompanyListAdapter;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.CompanyListEntity;
import com.dalvotor.yellowpages.entity.ContactsListEntity;
import com.dalvotor.yellowpages.entity.IndustryEntity;
import com.dalvotor.yellowpages.listener.OnDialogCallBackListener;
import com.dalvotor.yellowpages.listener.OnRefreshListener;
import com.dalvotor.yellowpages.listener.OnScrollStateChangedListener;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.thridparty.ShareDialog;
import com.dalvotor.yellowpages.utils.CommonMethodUtil;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MCrypt;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.dalvotor.yellowpages.view.AddRemarkDialog;
import com.dalvotor.yellowpages.view.KeyboardListenRelativeLayout;
import com.dalvotor.yellowpages.view.SlideListView;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, item-click, pull-refresh, scroll-state and keyboard listener, so
 * all list and page-bar events land in the methods below and share the page counters and
 * mListData.
 */
public class CompanyListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnRefreshListener,
        OnScrollStateChangedListener, KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener {

    // View控件
    @ViewInject(R.id.company_list_title_tv)
    private TextView                 mTvTitle;
    @ViewInject(R.id.company_list_back_layout)
    private LinearLayout             mLyBack;
    @ViewInject(R.id.acitivty_company_listview)
    private SlideListView            mListView;
    @ViewInject(R.id.company_list_guide_image)
    private ImageView mIvGuide;
    // 数据Adapter
    private CompanyListAdapter       adapter;
    // 企业名录数据集
    private List<CompanyListEntity>  mListData   = new ArrayList<>();
    @ViewInject(R.id.activity_company_list_page_layout)
    private LinearLayout             mLyPageLayout;
    @ViewInject(R.id.activity_company_list_current_page_et)
    private EditText                 mEtCurrentPage;
    @ViewInject(R.id.activity_company_list_change_page_btn)
    private Button                   mBtnChangePage;
    @ViewInject(R.id.activity_company_list_page_text)
    private TextView                 mTvPageText;
    @ViewInject(R.id.activity_company_list_all_page)
    private TextView                 mTvAllPage;
    @ViewInject(R.id.activity_company_list_all_layout)
    private KeyboardListenRelativeLayout                mAllLayout;
    @ViewInject(R.id.activity_company_list_edit_page_layout)
    private LinearLayout             mLyEditPageLayout;
    // 行业数据体
    private IndustryEntity           mIndustryEntity;
    // 页数
    private int                      mPage       = 1;
    // 实际显示的页数
    private int                      mMorePage   = 1;
    // 上一次操作的页数
    private int                      mLastOperatePage = 1;
    // 跳页前的 mPage、mMorePage、mLastOperatePage，跳页失败时恢复
    private int[]                    mPagesBeforeJump;

    /**
     * Total page count, taken from the industry entity at start and recomputed in setData as
     * ceil(total / 20); it caps page jumps and decides when load-more is switched off. It stays 0
     * in keyword mode until the first page arrives, which keeps the page bar hidden.
     */
    private int                      mAllPage;
    // 无数据时显示的图片
    @ViewInject(R.id.activity_company_list_no_data_iamge)
    private ImageView                mIvNoData;
    private InputMethodManager       mInputManager;
    // 分享APP的Handler
    private SsoHandler mSsoHandler;
    // 总条数
    private int                      mTotal;

    /**
     * Search mode sent as the "type" request parameter: 2 reads and writes the per-trade database
     * cache, 1 is a keyword search that never touches the database.
     */
    private int                      mType       = 2;
    // 关键字
    private String                   mStrKeyWord = "";
    // 分享
    @ViewInject(R.id.company_list_share_layout)
    private RelativeLayout           mRlShare;

    /**
     * Trade id sent as the "industry" parameter; it is only set in industry mode, so keyword
     * requests send it as null.
     */
    private String                   mIndustryId;
    /**
     * Registered in onCreate and unregistered in onDestroy; the null check there guards against an
     * onDestroy that runs before registration.
     */
    private BroadcastReceiver recevier;

    /**
     * Created on the first share click and reused afterwards, so the sign-in handler captured from
     * it stays the same for onActivityResult.
     */
    private ShareDialog shareDialog;
    private boolean isFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_list);
        // Must run before initContent, because initContent prints mPage and mAllPage, which this
        // step reads from the intent.
        getInentData();// 获取intent中的数据
        initContent();// 初始化布局文件
        // Builds the adapter; onResume dereferences it right after onCreate, so this call cannot
        // be moved later.
        getData();// 数据加载
        registerModifyReceiver();
    }

    /**
     * 增加广播来刷新列表数据
     */
    private void registerModifyReceiver() {
        IntentFilter filter = new IntentFilter();
        // Other screens send this action after the user changes a company there, for example a
        // call, a favourite, a new contact or a reminder, so that this list shows the change
        // without a reload.
        filter.addAction("com.dalvotor.yellows.CompanyListReceiver.update");
        recevier = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context1, Intent intent) {
                // Only these four actionType values trigger an update; any other broadcast on the
                // same action is ignored.
                if("call_phone".equals(intent.getStringExtra("actionType")) ||
                        "collect".equals(intent.getStringExtra("actionType")) ||
                        "add_people".equals(intent.getStringExtra("actionType")) ||
                        "add_remind".equals(intent.getStringExtra("actionType"))
                        ){
                    CompanyListEntity entity = (CompanyListEntity) intent.getSerializableExtra("entity");
                    if(entity != null){
                        // Finds the row with the same company id and swaps in the received entity
                        // at the same index, so the scroll position and order are kept. The loop
                        // stops at the first match.
                        for (int i = 0;i<mListData.size();i++){
                            if(entity.getCompanyId() == mListData.get(i).getCompanyId()){
                                mListData.remove(i);
                                mListData.add(i,entity);
                                try {
                                    // Writes back only the listed columns (saved id, favourite,
                                    // linked, last link time and last remark) for that company id,
                                    // so the rest of the cached row is left as it is.
                                    mDbUtils.update(entity, WhereBuilder.b("mCompanyId","=",entity.getCompanyId()),"saveId","mIsFavorite","mIsLinked","mLastLinkTime","mLastRemark");
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }

            }
        };
        registerReceiver(recevier, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no pending dialled entity, a leftover call flag is cleared so that a later return
        // cannot attach a remark to the wrong company.
        if(adapter.getDialEntity() == null){
            SharedPreferenceUtil.setSharedBooleanData(CompanyListActivity.this, "sp_call", false);
        }
        boolean hasCalled = SharedPreferenceUtil.getSharedBooleanData(CompanyListActivity.this, "sp_call");
        // The remark prompt defaults to shown; it is switched off only once the user ticks the
        // checkbox in the dialog.
        boolean showDialog = SharedPreferenceUtil.getSharedBooleanData(CompanyListActivity.this, "sp_remark",true);
        // Runs once per call: the called mark and the optional remark dialog happen, then the flag
        // is reset so that the next resume skips this block.
        if (hasCalled && adapter.getDialEntity() != null) {
            adapter.remarkCalled(adapter.getDialEntity(),true);
            if (showDialog) {
                showRemarkDialog();
            }
            SharedPreferenceUtil.setSharedBooleanData(CompanyListActivity.this, "sp_call", false);
        }
    }

    private void showRemarkDialog() {
        new AddRemarkDialog(CompanyListActivity.this, new OnDialogCallBackListener() {
            @Override
            public void onDiaCallBackAddRemarkIsCheck(boolean isCheck) {
                // The preference stores the opposite of the checkbox, so a ticked box suppresses
                // the dialog on later calls.
                SharedPreferenceUtil.setSharedBooleanData(CompanyListActivity.this, "sp_remark", !isCheck);
            }

            @Override
            public void onDiaCallBackAddRemark(String content, boolean check) {
                SharedPreferenceUtil.setSharedBooleanData(CompanyListActivity.this, "sp_remark", !check);
                // The remark is attached to the entity the adapter last dialled, which is the same
                // one marked as called in onResume.
                adapter.addRemark(adapter.getDialEntity(), content);
            }
        }, true).show();
    }

    /**
     * 获取intent中的数据
     */
    private void getInentData() {
        // An industry entity means industry mode: the saved page position and page count are
        // restored from it. getPages and getCurrent must hold numeric strings, or Integer.valueOf
        // throws.
        if (getIntent().hasExtra("entity")) {
            mIndustryEntity = (IndustryEntity) getIntent().getSerializableExtra("entity");
            mType = 2;
            mIndustryId = mIndustryEntity.getTrade();
            mTvTitle.setText(mIndustryEntity.getName());
            mAllPage = Integer.valueOf(mIndustryEntity.getPages());
            mPage = Integer.valueOf(mIndustryEntity.getCurrent());
            // All three counters start on the restored page, so pull-down, load-more and the saved
            // position begin from the same place.
            mLastOperatePage = mMorePage = mPage;
        } else if (getIntent().hasExtra("keyword")) {
            // Keyword mode keeps mPage at 1 and mAllPage at 0 until the first response sets the
            // real count.
            mType = 1;
            mStrKeyWord = getIntent().getStringExtra("keyword");
            mTvTitle.setText(mStrKeyWord);
        } else {
            mTvTitle.setText("企业名录");
        }
        // The swipe guide overlay stays visible until the user taps it once, which stores the
        // flag.
        if (!SharedPreferenceUtil.getSharedBooleanData(mContext, "sp_companylist_guide")) {
            mIvGuide.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化布局文件
     */
    private void initContent() {
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mAllLayout.setOnKeyboardStateChangedListener(this);
        // Rows slide to the right to show their actions. Load-more is off at first and is turned
        // on only by getData or setData once it is known the current page is not the last.
        mListView.initSlideMode(SlideListView.MOD_RIGHT);
        mLyBack.setOnClickListener(this);
        mRlShare.setOnClickListener(this);
        mIvGuide.setOnClickListener(this);
        mListView.setCanRefreshIng(true);
        mListView.setCanLoadMore(false);
        mListView.setOnRefreshListener(this);
        mListView.setOnScrollStateChangedListener(this);
        mListView.setHeaderBackGround(getResources().getColor(R.color.white));
        mTvPageText.setOnClickListener(this);
        mBtnChangePage.setOnClickListener(this);
        mTvPageText.setText(mPage + "/" + mAllPage);
        mTvAllPage.setText("共" + mAllPage + "页");
        // With no known page count, the floating page bar is hidden; setData shows it again after
        // a successful load.
        if (mAllPage == 0) {
            mLyPageLayout.setVisibility(View.GONE);
        }
        mEtCurrentPage.setSelection(mEtCurrentPage.getText().toString().length());
        // Pressing Done on the keyboard jumps the same way as the jump button, but without the
        // user-type check that onClick applies above page 4. Returning false leaves the action
        // unconsumed.
        mEtCurrentPage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    changePage();
                }
                return false;
            }
        });
    }

    /**
     * 获取数据
     */
    private void getData() {
        if (mType == 2) {// 行业,到数据库中读取
            try {
                // Cached companies for this trade come back newest-id first. Each then gets its
                // contacts, oldest first, split by getIsSelf: 0 goes to the company phone list,
                // anything else to the personal list, and all of them to the full list.
                if (mDbUtils.tableIsExist(CompanyListEntity.class)) {
                    mListData = mDbUtils
                            .findAll(Selector.from(CompanyListEntity.class).where("mTrade", "=", mIndustryEntity.getTrade())
                                    .orderBy("id", false));
                    for (int i = 0; i < mListData.size(); i++) {
                        CompanyListEntity entity = mListData.get(i);
                        List<ContactsListEntity> mContacts = mDbUtils.findAll(Selector.from(ContactsListEntity.class).where("mCompanyId", "=", entity.getCompanyId())
                        .orderBy("id", true));
                        entity.setmPersonalTelList(new ArrayList<ContactsListEntity>());
                        entity.setmComTelList(new ArrayList<ContactsListEntity>());
                        for(ContactsListEntity cEntity:mContacts){
                            if(cEntity.getIsSelf()==0){
                                entity.getmComTelList().add(cEntity);
                            }else{
                                entity.getmPersonalTelList().add(cEntity);
                            }
                        }
                        entity.setmAllTelList(mContacts);
                    }
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
            // A non-empty cache is shown as it is, with no network request. Load-more is turned on
            // unless the cached page is the last one.
            if (mListData != null && !mListData.isEmpty()) {// 如果本地有数据
                if (mPage != mAllPage) {// 如果不是最后一页
                    mListView.setCanLoadMore(true);
                }
            } else {// 没有本地数据
                mListData = new ArrayList<>();
                // With an empty cache, the header shows "(page/total)" while the current page is
                // requested with orderBy 1, which prepends it to the empty list.
                mListView.setRefreshIng();
                mListView.setReFreshState("(" + mPage + "/" + mAllPage + "页 )");
                getCompanyList(1, mPage);
            }
            MyLog.d("000", "本地数据：" + mListData.size() + "条");
            // The adapter is created after the request has been sent; this is possible because the
            // response callback runs later, by which time the adapter exists.
            adapter = new CompanyListAdapter(mContext, mListData, mListView, CompanyListAdapter.FromType.COMPANY_LIST);
            mListView.setAdapter(adapter);
        } else {// 关键字
            // Keyword mode has no cache, so the adapter is bound to the empty list first and page
            // 1 is requested.
            adapter = new CompanyListAdapter(mContext, mListData, mListView, CompanyListAdapter.FromType.COMPANY_LIST);
            mListView.setAdapter(adapter);
            mListView.setRefreshIng();
            getCompanyList(1, mPage);
        }
    }

    /**
     * 访问网络拉取数据
     */
    private void getCompanyList(final int orderBy, int page) {
        Map<String, String> map = new HashMap<>();
        map.put("localcity",
                SharedPreferenceUtil.getSharedStringData(BaseApplication.getInstance(), "sp_city_code_current", ""));
        map.put("type", mType + "");
        map.put("industry", mIndustryId);
        map.put("keyword", mStrKeyWord);
        try {
            MCrypt mcrypt = new MCrypt();
            String encrypted = MCrypt.bytesToHex(mcrypt.encrypt(page + ""));
            // If encryption throws, the page parameter is left out and the request is still sent.
            map.put("page", encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("token", SharedPreferenceUtil.getSharedStringData(BaseApplication.instance, "sp_user_token"));
        map.put("imei", SharedPreferenceUtil.getSharedStringData(BaseApplication.instance, "sp_user_imei"));
        HttpRequestCallBack<String> callback = new HttpRequestCallBack<String>(mContext) {

            @Override
            public void onSuccessed(ResponseInfo<String> responseInfo){
                    MyLog.d("000", "result = " + responseInfo.result);
                    // A response that arrives after the activity has started finishing is dropped,
                    // so setData never updates views that are being torn down.
                    if (!isFinishing()) {
                        setData(responseInfo.result, orderBy + "", page + "");
                    }
            }
            @Override
            public void onFailed(HttpException exception, String reason) {
                // For these three server reasons, the spinners are stopped but the page counters
                // are not rolled back and no failure toast is shown.
                if("please login".equals(reason)||"please pay".equals(reason)||"please renew".equals(reason)){
                    mListView.completeRefresh();
                    mListView.completeLoadMore();
                }else{
                    // Rolls back the counter the caller moved before the request.
                    // onDownPullRefresh decremented mPage for orderBy 1, onLoadingMore
                    // incremented mMorePage for orderBy 2, and changePage moved all three page
                    // counters and the page label for orderBy 3. mMorePage never drops below 1.
                    switch (orderBy) {
                        case 1:
                            mPage++;
                            break;
                        case 2:
                            // For example, a failed load of page 3 after load-more moved mMorePage
                            // from 2 to 3 returns it to 2.
                            if (mMorePage > 1) {
                                mMorePage--;
                            }
                            break;
                        case 3:
                            mPage = mPagesBeforeJump[0];
                            mMorePage = mPagesBeforeJump[1];
                            mLastOperatePage = mPagesBeforeJump[2];
                            mTvPageText.setText(mLastOperatePage + "/" + mAllPage);
                            break;
                    }
                    mListView.completeRefresh();
                    mListView.completeLoadMore();
                    showToast("加载数据失败");
                    MyLog.d("000", "失败原因："+reason);
                }
            }
        };
        HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.GET_COMPANY_LIST, map, callback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back arrow goes through onBackPressed, so the page position is saved in the same
            // way as with the system back key.
            case R.id.company_list_back_layout:// 返回键
                onBackPressed();
                break;
            case R.id.company_list_title_tv:// 隐藏滑动遮罩
                if (mIvGuide.getVisibility() == View.VISIBLE) {
                    mIvGuide.setVisibility(View.GONE);
                }
                break;
            case R.id.company_list_share_layout:// 两个分享
                // The handler is read again after each show, so that onActivityResult can forward
                // a share sign-in result to it.
                if (shareDialog == null) {
                    shareDialog = new ShareDialog(mContext);
                }
                shareDialog.show();
                mSsoHandler = shareDialog.getSinaHandler();
                break;
            case R.id.activity_company_list_page_text:// 点击页数文本
                // Swaps the page label for the editor and opens the keyboard. The field is cleared
                // so the user types a fresh page number.
                mTvPageText.setVisibility(View.GONE);
                mLyEditPageLayout.setVisibility(View.VISIBLE);
                mEtCurrentPage.requestFocus();
                mEtCurrentPage.setText("");
                mInputManager.showSoftInput(mEtCurrentPage, 0);
                break;
            case R.id.activity_company_list_change_page_btn:// 点击跳转按钮
                if(!StringUtil.isEmpty(mEtCurrentPage.getText().toString())){
                    // Jumps to pages above 4 depend on DataManager's user type: type 2 jumps,
                    // types 0, 1 and 3 each show their own dialog, and any other value does
                    // nothing. Pages up to 4 always jump.
                    if(Integer.valueOf(mEtCurrentPage.getText().toString())>4){
                        switch (DataManager.getInstance().getUserType()) {
                            case 0:
                                CommonMethodUtil.showReginDialog(mContext);
                                break;
                            case 1:
                                CommonMethodUtil.showPayDialog(mContext);
                                break;
                            case 2:

                                changePage();
                                break;
                            case 3:
                                CommonMethodUtil.showRenewalsDialog(mContext);
                                break;
                        }
                    }else{
                        changePage();
                    }
                    // For user type 2, changePage has already handled the editor and keyboard. For
                    // every other type, the label is restored here, including after an allowed
                    // jump to a page of 4 or less.
                    if(DataManager.getInstance().getUserType()!=2){
                        mTvPageText.setVisibility(View.VISIBLE);
                        mLyEditPageLayout.setVisibility(View.GONE);
                        mInputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                }
                break;
            case R.id.company_list_guide_image://遮罩层点击
                mIvGuide.setVisibility(View.GONE);
                // The flag is saved so that getInentData does not show the guide again on later
                // visits.
                SharedPreferenceUtil.setSharedBooleanData(mContext, "sp_companylist_guide", true);
                break;
        }
    }

    /**
     * 翻页处理
     **/
    private void changePage() {
        // Empty input falls back to the current top page, which always equals mLastOperatePage or
        // differs from it only after a pull-down.
        int mSetPage = mPage;
        if (!StringUtil.isEmpty(mEtCurrentPage.getText().toString())) {
            mSetPage = Integer.valueOf(mEtCurrentPage.getText().toString());
        }
        mEtCurrentPage.setText("");
        // Re-entering the page already shown closes the editor without a request. For example,
        // typing 3 while on page 3 does nothing else.
        if (mLastOperatePage == mSetPage) {
            mTvPageText.setVisibility(View.VISIBLE);
            mLyEditPageLayout.setVisibility(View.GONE);
            mInputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }else{
            // A valid target, 1 to mAllPage, saves the old counters for onFailed, moves all three
            // counters to the target and requests it with orderBy 3. For example, with 10 pages,
            // typing 7 while on 3 fetches page 7 and replaces the list.
            if (mSetPage > 0 && mSetPage <= mAllPage) {
                mEtCurrentPage.clearFocus();
                mListView.setRefreshIng();
                mListView.setSelection(0);
                mPagesBeforeJump = new int[] {mPage, mMorePage, mLastOperatePage};
                mPage = mSetPage;
                mLastOperatePage = mMorePage = mPage;

                mListView.setReFreshState("(" + mPage + "/" + mAllPage + "页 )");
                mTvPageText.setText(mPage + "/" + mAllPage);
                mTvPageText.setVisibility(View.VISIBLE);
                mLyEditPageLayout.setVisibility(View.GONE);
                mInputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                getCompanyList(3, mPage);
            } else {
                // Out-of-range input is reset to the current top page and the editor stays open so
                // the user can correct it.
                mEtCurrentPage.setText("" + mPage);
                mEtCurrentPage.setSelection(mEtCurrentPage.getText().toString().length());
                showToast("页码超出范围");
            }
        }
    }

    // 点击返回键
    @Override
    public void onBackPressed() {
        // The first back press only dismisses the guide overlay; a second one leaves the screen.
        if (mIvGuide.getVisibility() == View.VISIBLE) {// 是否显示滑动遮罩
            mIvGuide.setVisibility(View.GONE);
        } else {
            if (mType == 2) {
                // Saves the last successfully loaded page into the industry entity's "current"
                // column, so that getInentData resumes there the next time this industry is
                // opened.
                mIndustryEntity.setCurrent(mLastOperatePage + "");// 保存页码
                try {
                    mDbUtils.update(mIndustryEntity, "current");
                } catch (DbException e1) {
                    e1.printStackTrace();
                }
            }
            mInputManager.hideSoftInputFromWindow(mEtCurrentPage.getWindowToken(), 0);
            finish();
        }
    }

    /**
     * 点击每个Item的事件
     */
    @Override
    @OnItemClick(R.id.acitivty_company_listview)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(CompanyListActivity.this, CompanyDetailActivity.class);
        // 企业详情需要展示的数据写入Intent，进行跳转
        intent.putExtra("entity", mListData.get(position - 1));
        // Positions are offset by one against mListData, so the first company is at position 1 and
        // position 0 is not a company row.
        intent.putExtra("cid", mListData.get(position - 1).getCompanyId() + "");
        intent.putExtra("name", mListData.get(position - 1).getmCompanyName());
        startActivity(intent);
    }

    // 下拉刷新
    @Override
    public void onDownPullRefresh() {
        // Pulling down from above page 4 is gated by user type after a 500 ms delay. Types 0, 1
        // and 3 stop the spinner and show their dialog. Type 2 never reaches this branch because
        // of the condition above.
        if (mPage > 4&&DataManager.getInstance().getUserType()!=2) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (DataManager.getInstance().getUserType()) {
                        case 0:
                            mListView.completeRefresh();
                            CommonMethodUtil.showReginDialog(mContext);
                            break;
                        case 1:
                            mListView.completeRefresh();
                            CommonMethodUtil.showPayDialog(mContext);
                            break;
                        case 2:

                            break;
                        case 3:
                            mListView.completeRefresh();
                            CommonMethodUtil.showRenewalsDialog(mContext);
                            break;
                    }
                }
            }, 500);
        } else {
            // When earlier pages exist, the previous one is fetched and prepended with orderBy 1.
            // For example, with mPage 3, page 2 is requested and mPage becomes 2.
            if (mPage > 1) {
                mPage--;
                mListView.setReFreshState("(" + mPage + "/" + mAllPage + "页 )");
                getCompanyList(1, mPage);
            } else {
                // On page 1, pull-down reloads page 1 with orderBy 2. Since the page is 1, setData
                // clears the list first, and the bottom counter restarts at 1.
                mMorePage = 1;// 置首元素页码为1
                mListView.setReFreshState("正在刷新");
                getCompanyList(2, mPage);
            }
        }
    }

    // 加载更多监听
    @Override
    public void onLoadingMore() {
        // Loading past page 4 uses the same user-type gate as pull-down. Here the check is on
        // mMorePage, so reaching page 5 needs type 2.
        if (mMorePage >= 4&&DataManager.getInstance().getUserType()!=2) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (DataManager.getInstance().getUserType()) {
                        case 0:
                            mListView.completeLoadMore();
                            CommonMethodUtil.showReginDialog(mContext);
                            break;
                        case 1:
                            mListView.completeLoadMore();
                            CommonMethodUtil.showPayDialog(mContext);
                            break;
                        case 2:
                            break;
                        case 3:
                            mListView.completeLoadMore();
                            CommonMethodUtil.showRenewalsDialog(mContext);
                            break;
                    }
                }
            }, 500);
        } else {
            // The bottom page is already the last one, so load-more is switched off and the
            // spinners are stopped without a request.
            if (mMorePage == mAllPage) {
                mListView.setCanLoadMore(false);
                mListView.completeRefresh();
                mListView.completeLoadMore();
            } else {
                // The next page after the bottom one is appended. For example, with 5 pages and
                // mMorePage 2, page 3 is requested.
                mMorePage++;
                mListView.setLoadMoreDescription("(" + mMorePage + "/" + mAllPage + "页 )");
                getCompanyList(2, mMorePage);
            }
        }
    }

    @Override
    public void onScrollIng(int position) {
        // While the list scrolls, the page bar slides out and any open page editor is closed, so
        // the keyboard does not stay up over a moving list.
        mLyPageLayout.clearAnimation();
        mLyPageLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_out));
        if(mLyEditPageLayout.getVisibility() == View.VISIBLE){
            mInputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            mLyEditPageLayout.setVisibility(View.GONE);
            mTvPageText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScrollStoped(final int position) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation enter = AnimationUtils.loadAnimation(mContext, R.anim.right_enter);
                // Turns the stop position into a page using 20 rows per page, offset from the top
                // loaded page. For example, with position 45 and mPage 3, ceil(2.25) is 3 and 3 +
                // 3 - 1 gives page 5.
                int currentPage =  (int) Math.ceil((position/20.0));
                MyLog.d("000", "position = "+position);
                currentPage = mPage+currentPage-1;
                mTvPageText.setText(currentPage + "/" + mAllPage);
                mLyPageLayout.getParent().requestDisallowInterceptTouchEvent(true);
                // The editor is pre-filled with the same page, so opening it and pressing Done
                // without typing does not trigger a jump.
                mEtCurrentPage.setText(""+currentPage);
                mLyPageLayout.clearAnimation();
                mLyPageLayout.startAnimation(enter);
            }
        }, 10);
        // Runs 500 ms after the first runnable to clear the entry animation and redraw the page
        // bar.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mLyPageLayout.clearAnimation();
                mLyPageLayout.postInvalidate();

            }
        }, 510);
    }

    /**
     * 键盘监听回调
     *
     * @param state 键盘状态，-2为键盘隐藏
     */
    @Override
    public void onKeyboardStateChanged(int state) {
        switch (state) {
            // The keyboard was hidden; the page editor is then swapped back to the label.
            case KeyboardListenRelativeLayout.KEYBOARD_STATE_HIDE:
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mLyEditPageLayout.setVisibility(View.GONE);
                        mTvPageText.setVisibility(View.VISIBLE);
                        mLyPageLayout.postInvalidate();
                    }
                }, 10);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(recevier != null){
            // Removes the receiver registered in onCreate.
            unregisterReceiver(recevier);
        }
    }

    /**
     * params holds, in order, the response body, the orderBy code and the page, as passed by
     * getCompanyList. The body's "error" defaults to -1 when missing, so only an explicit 0
     * changes the list or the page labels.
     */
    private void setData(String... params) {
        int orderBy = 0;
        int page = 1;
        String dataResult = null;
        try {
            orderBy = Integer.valueOf(params[1]);
            page = Integer.valueOf(params[2]);
            dataResult = params[0];
            int error = -1;
            JSONObject result = new JSONObject(dataResult);
            if (result.has("error")) {
                error = result.getInt("error");
            }
            if (error == 0) {
                mTotal = result.getInt("total");
                // Page count is derived from the total at 20 rows per page. For example, a total
                // of 45 gives ceil(2.25), so 3 pages.
                mAllPage = (int) Math.ceil((mTotal / 20.0));
                JSONArray data = result.getJSONArray("data");
                if (orderBy == 1) {
                    if (mType == 2) {
                        if (mDbUtils.tableIsExist(CompanyListEntity.class)) {
                            // Before a prepend, this trade's cached companies and contacts are
                            // deleted, so the cache holds only the page being saved here.
                            mDbUtils.delete(CompanyListEntity.class,
                                    WhereBuilder.b("mTrade", "=", mIndustryEntity.getTrade()));
                        }
                        if (mDbUtils.tableIsExist(ContactsListEntity.class)) {
                            mDbUtils.delete(ContactsListEntity.class,
                                    WhereBuilder.b("mTrade", "=", mIndustryEntity.getTrade()));
                        }
                    }
                    List<CompanyListEntity> mDbList = new ArrayList<>();
                    // Walking the rows backwards and inserting each at index 0 places the page
                    // above the existing rows in server order. For example, rows A, B, C go in as
                    // C, then B, then A, leaving A, B, C at the top.
                    for (int i = data.length() - 1; i >= 0; i--) {
                        CompanyListEntity entity = new CompanyListEntity();
                        if (mIndustryEntity != null) {
                            entity.setmTrade(mIndustryEntity.getTrade()); // 设置关联主键
                        }
                        entity.setDataFromJson(data.getJSONObject(i));
                        mListData.add(0, entity);
                        mDbList.add(0, entity);
                    }
                    if (mType == 2) {
                        mDbUtils.saveOrUpdateAll(mDbList);
                    }
                } else {
                    // A reload of page 1 or a jump starts from an empty list. Other appends keep
                    // the rows already shown.
                    if (page == 1 || orderBy == 3) {
                        mListData.clear();
                    }
                    // Appends also wipe this trade's cache first, so afterwards the cache holds
                    // only the rows saved one by one in the loop below.
                    if (mType == 2) {
                        if (mDbUtils.tableIsExist(CompanyListEntity.class)) {
                            mDbUtils.delete(CompanyListEntity.class,
                                    WhereBuilder.b("mTrade", "=", mIndustryEntity.getTrade()));
                        }
                        if (mDbUtils.tableIsExist(ContactsListEntity.class)) {
                            mDbUtils.delete(ContactsListEntity.class,
                                    WhereBuilder.b("mTrade", "=", mIndustryEntity.getTrade()));
                        }
                    }
                    if (data.length() != 0) {
                    }
                    for (int i = 0; i < data.length(); i++) {
                        CompanyListEntity entity = new CompanyListEntity();
                        if (mIndustryEntity != null) {
                            entity.setmTrade(mIndustryEntity.getTrade()); // 设置关联主键
                        }
                        entity.setDataFromJson(data.getJSONObject(i));
                        if (mType == 2) {
                            mDbUtils.saveOrUpdate(entity);
                        }
                        mListData.add(entity);
                    }
                }
                // The page just loaded becomes the position that onBackPressed saves and that
                // changePage compares against.
                mLastOperatePage = page;
                mIvNoData.setVisibility(View.GONE);
                mTvPageText.setText(page + "/" + mAllPage);
                mTvAllPage.setText("共" + mAllPage + "页");
                if (mLyPageLayout.getVisibility() == View.GONE) {
                    mLyPageLayout.setVisibility(View.VISIBLE);
                }
                if (mTvPageText.getVisibility() == View.GONE) {
                    mTvPageText.setVisibility(View.VISIBLE);
                    mLyEditPageLayout.setVisibility(View.GONE);
                }
                // Reaching the last page turns load-more off; any other page turns it back on, for
                // example after a jump back from the last page.
                if (page == mAllPage) {
                    mListView.setCanLoadMore(false);
                } else {
                    mListView.setCanLoadMore(true);
                }
            }
            // Shown both for an empty result and after a non-zero error when nothing was loaded
            // before.
            if (mListData.size() == 0) {
                mIvNoData.setVisibility(View.VISIBLE);
            }
            // A JSON or database error skips these last steps, since the catch blocks only print
            // the exception.
            adapter.notifyDataSetChanged();
            mListView.completeRefresh();
            mListView.completeLoadMore();
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取数据
     */
    class DataAsyncTask extends AsyncTask<String, Void, Boolean> {

        String dataResult  = null;
        int    orderBy;
        int    page;
        /**
         * params has the same order as for setData: the response body, then orderBy, then page,
         * the last two as numeric strings.
         */
        DataAsyncTask(String... params) {
            dataResult = params[0];
            orderBy = Integer.valueOf(params[1]);
            page = Integer.valueOf(params[2]);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                int error = -1;
                JSONObject result = new JSONObject(dataResult);
                if (result.has("error")) {
                    error = result.getInt("error");
                }
                // Any error value other than 0 still returns true, so onPostExecute then updates
                // the page labels without adding rows.
                if (error == 0) {
                    mTotal = result.getInt("total");
                    mAllPage = (int) Math.ceil((mTotal / 20.0));
                    JSONArray data = result.getJSONArray("data");
                    if (orderBy == 1) {
                        if (mType == 2) {
                            if (mDbUtils.tableIsExist(CompanyListEntity.class)) {
                                mDbUtils.delete(CompanyListEntity.class, WhereBuilder.b("mTrade", "=", mIndustryEntity
                                        .getTrade()));
                            }
                            if (mDbUtils.tableIsExist(ContactsListEntity.class)) {
                                mDbUtils.delete(ContactsListEntity.class, WhereBuilder.b("mTrade", "=", mIndustryEntity
                                        .getTrade()));
                            }
                            MyLog.d("000", "save_Db_sucess");
                        }
                        for (int i = data.length() - 1; i >= 0; i--) {
                            CompanyListEntity entity = new CompanyListEntity();
                            if (mIndustryEntity != null) {
                                entity.setmTrade(mIndustryEntity.getTrade()); // 设置关联主键
                            }
                            entity.setDataFromJson(data.getJSONObject(i));
                            if (mType == 2) {
                                mDbUtils.saveOrUpdate(entity);
                                MyLog.d("000", "save_Db_sucess");
                            }
                            mListData.add(0, entity);
                        }
                    } else {
                        if (page == 1 || orderBy == 3) {
                            mListData.clear();
                        }
                        if (mType == 2) {
                            if (mDbUtils.tableIsExist(CompanyListEntity.class)) {
                                mDbUtils.delete(CompanyListEntity.class, WhereBuilder.b("mTrade", "=", mIndustryEntity
                                        .getTrade()));
                            }
                            if (mDbUtils.tableIsExist(ContactsListEntity.class)) {
                                mDbUtils.delete(ContactsListEntity.class, WhereBuilder.b("mTrade", "=", mIndustryEntity
                                        .getTrade()));
                            }
                            MyLog.d("000", "save_Db_sucess");
                        }
                        // An empty data array or a total of 0 on an append returns false, after
                        // the list may already have been cleared and the cache deleted, so
                        // onPostExecute shows the no-data image.
                        if (data.length() == 0 || mTotal == 0) {
                            return false;
                        } else {

                        }
                        for (int i = 0; i < data.length(); i++) {
                            CompanyListEntity entity = new CompanyListEntity();
                            if (mIndustryEntity != null) {
                                entity.setmTrade(mIndustryEntity.getTrade()); // 设置关联主键
                            }
                            entity.setDataFromJson(data.getJSONObject(i));
                            if (mType == 2) {
                                mDbUtils.saveOrUpdate(entity);
                                MyLog.d("000", "save_Db_sucess");
                            }
                            mListData.add(entity);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            } catch (DbException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            MyLog.d("000", "onPostExecute_refresh_page");
            // On true, the page labels and the load-more switch are updated in the same way as in
            // setData. On false, only the no-data image is checked.
            if (result) {
                mLastOperatePage = page;
                mIvNoData.setVisibility(View.GONE);
                mTvPageText.setText(page + "/" + mAllPage);
                mTvAllPage.setText("共" + mAllPage + "页");
                if (mLyPageLayout.getVisibility() == View.GONE) {
                    mLyPageLayout.setVisibility(View.VISIBLE);
                }
                if (mTvPageText.getVisibility() == View.GONE) {
                    mTvPageText.setVisibility(View.VISIBLE);
                    mLyEditPageLayout.setVisibility(View.GONE);
                }
                if (page == mAllPage) {
                    mListView.setCanLoadMore(false);
                } else {
                    mListView.setCanLoadMore(true);
                }
            } else {
                if (mListData.size() == 0) {
                    mIvNoData.setVisibility(View.VISIBLE);
                }
            }
            adapter.notifyDataSetChanged();
            mListView.completeRefresh();
            mListView.completeLoadMore();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sign-in handler exists only after the share dialog has been opened once; before
        // that, results are passed only to the superclass.
        if (mSsoHandler != null){
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
