/*
 * Runs a search screen that offers live company-name suggestions from the server and a local
 * history of recent keywords. Text edits pass the trimmed input to doKeywordSearch, which either
 * shows the stored history or posts the text to the server and fills the suggestion list, whose
 * first row is the keyword itself. The two ListViews take turns being visible, and the history
 * list carries a footer row that clears all history. Tapping an item saves the keyword to a small
 * database table that is trimmed back to four rows, then opens the company list or detail screen.
 * Touch-scrolling either list closes the soft keyboard.
 */
package com.dalvotor.yellowpages.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalvotor.yellowpages.BaseActivity;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.adapter.KeywordListAdapter;
import com.dalvotor.yellowpages.adapter.SearchListAdapter;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.KeywordEntity;
import com.dalvotor.yellowpages.entity.SearchBase;
import com.dalvotor.yellowpages.entity.SearchEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.ToastUtil;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索页面
 */
@SuppressLint("InflateParams")
public class SearchActivity extends BaseActivity implements TextWatcher, TextView.OnEditorActionListener, AbsListView.OnScrollListener {

    /**
     * showKeywordData reads at most this many history rows. saveKeyword keeps the table the same
     * size by deleting the oldest row whenever a save leaves exactly five.
     */
    private static final int LIST_SIZE = 4;

    /**
     * Root layout. postInvalidate is called on it after each change to which list is visible or
     * what it holds.
     */
    @ViewInject(R.id.layout_container)
    private RelativeLayout mRlContainer;

    /**
     * Query field. This activity listens both to its text changes and to the search action of its
     * soft keyboard.
     */
    @ViewInject(R.id.et_search)
    private EditText mEtSearch;

    @ViewInject(R.id.iv_back)
    private ImageView mIvBack;

    @ViewInject(R.id.iv_search_icon)
    private ImageView mIvSearch;

    /**
     * Clear-text icon. It is hidden while a request runs and for empty text, and shown again when
     * a request ends.
     */
    @ViewInject(R.id.iv_del)
    private ImageView mIvDel;

    /**
     * Suggestion list. Row 0 is the keyword that produced the list, and any later rows come from
     * the server response.
     */
    @ViewInject(R.id.lv_search)
    private ListView mLvSearch;

    /**
     * History list. Its footer row also serves as the clear-all action.
     */
    @ViewInject(R.id.lv_keyword)
    private ListView mLvKeyword;

    @ViewInject(R.id.pb_searching)
    private ProgressBar mPbSearch;

    /**
     * History rows that back mKeywordAdapter. Code edits this list in place and then calls
     * notifyDataSetChanged, so the view reflects it.
     */
    private List<KeywordEntity> mKeywordList;

    private KeywordListAdapter mKeywordAdapter;

    /**
     * Suggestion rows that back mSearchAdapter, edited in place in the same way as mKeywordList.
     */
    private List<SearchEntity> mSearchList;

    private SearchListAdapter mSearchAdapter;

    /**
     * Handle of the latest search request. It is kept so that a newer query can cancel it before
     * its callbacks touch mSearchList.
     */
    private HttpHandler mHandler;

    /**
     * Single footer view, inflated once in initView. It is removed and re-added as history comes
     * and goes, so the list never holds two copies.
     */
    private View mFooter;

    /**
     * Last keyword sent or chosen. The request's onStart reads it, and item clicks overwrite it
     * before saving to history.
     */
    private String keyword;

    /**
     * Obtained in initMember. The back button and list scrolling use it to close the soft
     * keyboard.
     */
    private InputMethodManager mInputManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // 开启右滑返回手势
        setNeedBackGesture(true);
        // initView needs the layout set above, and showKeywordData needs the lists and adapters
        // made by initMember. These three calls must stay in this order.
        initView();
        initMember();
        // 显示历史搜索信息
        showKeywordData();
    }

    /**
     * Does nothing beyond the superclass call.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // 控件监听
        mEtSearch.addTextChangedListener(this);
        // 软键盘搜索的监听
        mEtSearch.setOnEditorActionListener(this);
        // 创建页尾
        mFooter = getLayoutInflater().inflate(R.layout.footer_keyword, null);
        // 滚动监听，隐藏输入法
        mLvKeyword.setOnScrollListener(this);
        // 添加页尾
        mLvKeyword.addFooterView(mFooter);
        // 滚动监听，隐藏输入法
        mLvSearch.setOnScrollListener(this);
    }

    /**
     * Creates both backing lists and binds each to its adapter. Later code clears and refills
     * these same list objects rather than replacing them.
     */
    private void initMember() {
        mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mSearchList = new ArrayList<SearchEntity>();
        mSearchAdapter = new SearchListAdapter(this, mSearchList);
        mLvSearch.setAdapter(mSearchAdapter);

        mKeywordList = new ArrayList<KeywordEntity>();
        mKeywordAdapter = new KeywordListAdapter(this, mKeywordList);
        mLvKeyword.setAdapter(mKeywordAdapter);
    }

    /**
     * 显示搜索关键字列表
     */
    private void showKeywordData() {
        // Switches the screen to history. Removing the footer first keeps repeated calls from
        // stacking footers, and it is re-added below only when rows exist.
        mLvKeyword.removeFooterView(mFooter);
        mLvKeyword.setVisibility(View.VISIBLE);
        mLvSearch.setVisibility(View.GONE);
        try {
            mKeywordList.clear();
            // If the table has never been created, no query runs and the history list stays empty
            // after the clear above.
            if (mDbUtils.tableIsExist(KeywordEntity.class)) {
                // Returns the newest rows first, capped at LIST_SIZE. For example, with six stored
                // rows only the four most recent come back.
                List<KeywordEntity> list = mDbUtils.findAll(Selector
                        .from(KeywordEntity.class).limit(LIST_SIZE)
                        // 按时间降序
                        .orderBy("time", true));
                mKeywordList.addAll(list);
                // 有数据时加入“清空历史”按钮
                if (list.size() > 0) {
                    mLvKeyword.addFooterView(mFooter);
                }
                mKeywordAdapter.notifyDataSetChanged();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Queues a redraw of the container after the visibility changes above.
        mRlContainer.postInvalidate();
    }

    /**
     * 查询关键字
     */
    public void doKeywordSearch(String key, final boolean isClickSearch) {
        // Cancelling the previous request first means fast typing only lets the latest query's
        // results reach the list. Each keystroke drops the request made for the shorter text.
        if (null != mHandler) {
            mHandler.cancel();
        }
        // Null, empty or one-character input never reaches the server and shows history instead.
        // The progress bar is hidden in case a cancelled request left it showing.
        if (TextUtils.isEmpty(key) || key.length() < 2) {
            mPbSearch.setVisibility(View.GONE);
            showKeywordData();
        } else {
            // Stored in the field so onStart can use it.
            keyword = key;
            // POST parameters are the session token, the device IMEI, a city code and the keyword,
            // sent to the company-name search endpoint.
            Map<String, String> map = new HashMap<String, String>();
            map.put("token", DataManager.getInstance().getToken());
            map.put("imei", DataManager.getInstance().getIMEI());
            map.put("localcity", DataManager.getInstance().getFirstDataCityCode());
            map.put("keyword", key);
            // The returned handle replaces mHandler, so the next call can cancel this request.
            mHandler = HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.COMPANY_NAME_SEARCH, map,
                    new HttpRequestCallBack<String>(mContext) {
                        // Before the response arrives, the list is reset to a single row built
                        // from the keyword with "0". The progress bar replaces the clear icon.
                        @Override
                        public void onStart() {
                            // 显示查询列表
                            mLvKeyword.setVisibility(View.GONE);
                            mLvSearch.setVisibility(View.VISIBLE);
                            // 清除上次结果
                            mSearchList.clear();
                            // 第一项为关键字本身
                            mSearchList.add(new SearchEntity(keyword, "0"));
                            mSearchAdapter.notifyDataSetChanged();
                            // 显示搜索进度
                            mPbSearch.setVisibility(View.VISIBLE);
                            mIvDel.setVisibility(View.GONE);
                            mRlContainer.postInvalidate();
                        }

                        // The JSON body is parsed into SearchBase. An error code of 0 appends the
                        // results after the keyword row. Any other code leaves only that row and
                        // shows a toast only when isClickSearch is true, and afterTextChanged
                        // passes false.
                        @Override
                        public void onSuccessed(ResponseInfo<String> responseInfo) {
                            // 显示查询数据
                            SearchBase searchBase = new Gson().fromJson(responseInfo.result, SearchBase.class);
                            if (0 == searchBase.getError()) {
                                mSearchList.addAll(searchBase.getData());
                            } else if (isClickSearch) {
                                showToast("没有查询到相关信息");
                            }
                            // Runs for both outcomes: the adapter is refreshed, the progress bar
                            // hidden and the clear icon restored.
                            mSearchAdapter.notifyDataSetChanged();
                            mPbSearch.setVisibility(View.GONE);
                            mIvDel.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFailed(HttpException error, String msg) {
                            // On failure the list keeps only the keyword row added in onStart.
                            // Only the progress and icon state is reset.
                            MyLog.d("search", msg);
                            mPbSearch.setVisibility(View.GONE);
                            mIvDel.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * 删除某条关键字记录
     */
    public void removeKeyword(int position) {
        // Deletes one history entry, using its name as the database id. position must index
        // mKeywordList; the footer's position equals the list size and would throw
        // IndexOutOfBoundsException.
        try {
            String name = mKeywordList.get(position).getName();
            // The database delete runs before the list removal, so if it throws DbException the
            // list and view stay unchanged.
            mDbUtils.deleteById(KeywordEntity.class, name);
            mKeywordList.remove(position);
            // 没有记录时移除页尾
            if (mKeywordList.size() == 0) {
                // Removing the last row also drops the clear-history footer, matching the rule in
                // showKeywordData.
                mLvKeyword.removeFooterView(mFooter);
            }
            mKeywordAdapter.notifyDataSetChanged();
            mRlContainer.postInvalidate();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the back, search and clear icons. Any other id in this annotation falls to default
     * and does nothing here.
     */
    @OnClick({R.id.iv_back, R.id.iv_search_icon, R.id.iv_del, R.id.ll_clear_keyword})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // The keyboard is hidden before finish so it does not stay open after this screen
                // closes.
                mInputManager.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
                finish();
                break;
            case R.id.iv_search_icon:
                // Blank or whitespace-only input does nothing.
                if (TextUtils.isEmpty(mEtSearch.getText().toString().trim())) {
                    break;
                }
                // 输入内容为地区名或公司通用词时不搜索
                if ("\u5317\u4eac,\u4e0a\u6d77,\u5929\u6d25,\u91cd\u5e86,\u5c71\u4e1c,\u6d4e\u5357,\u9752\u5c9b,\u6dc4\u535a,\u5fb7\u5dde,\u70df\u53f0,\u6f4d\u574a,\u6d4e\u5b81,\u6cf0\u5b89,\u4e34\u6c82,\u83cf\u6cfd,\u5a01\u6d77,\u65e5\u7167,\u4e1c\u8425,\u83b1\u829c,\u6ee8\u5dde,\u804a\u57ce,\u67a3\u5e84,\u6cb3\u5317,\u77f3\u5bb6\u5e84,\u4fdd\u5b9a,\u627f\u5fb7,\u5510\u5c71,\u5eca\u574a,\u6ca7\u5dde,\u8861\u6c34,\u90a2\u53f0,\u90af\u90f8,\u79e6\u7687\u5c9b,\u5f20\u5bb6\u53e3,\u5c71\u897f,\u592a\u539f,\u5927\u540c,\u9633\u6cc9,\u957f\u6cbb,\u664b\u57ce,\u4e34\u6c7e,\u8fd0\u57ce,\u5ffb\u5dde,\u6714\u5dde,\u5415\u6881,\u664b\u4e2d,\u5185\u8499\u53e4,\u547c\u548c\u6d69\u7279,\u5305\u5934,\u4e4c\u6d77,\u901a\u8fbd,\u8d64\u5cf0,\u8fbd\u5b81,\u6c88\u9633,\u5927\u8fde,\u978d\u5c71,\u629a\u987a,\u672c\u6eaa,\u4e39\u4e1c,\u9526\u5dde,\u8425\u53e3,\u961c\u65b0,\u8fbd\u9633,\u94c1\u5cad,\u846b\u82a6\u5c9b,\u671d\u9633,\u76d8\u9526,\u5409\u6797,\u957f\u6625,\u56db\u5e73,\u901a\u5316,\u767d\u57ce,\u8fbd\u6e90,\u5ef6\u8fb9,\u677e\u539f,\u767d\u5c71,\u9ed1\u9f99\u6c5f,\u54c8\u5c14\u6ee8,\u9f50\u9f50\u54c8\u5c14,\u7261\u4e39\u6c5f,\u4f73\u6728\u65af,\u7ee5\u5316,\u9ed1\u6cb3,\u4f0a\u6625,\u5927\u5e86,\u4e03\u53f0\u6cb3,\u9e64\u5c97,\u5927\u5174\u5b89\u5cad,\u53cc\u9e2d\u5c71,\u7ee5\u82ac\u6cb3,\u9e21\u897f,\u6c5f\u82cf,\u5357\u4eac,\u82cf\u5dde,\u5e38\u5dde,\u65e0\u9521,\u9547\u6c5f,\u5357\u901a,\u626c\u5dde,\u76d0\u57ce,\u5f90\u5dde,\u6dee\u5b89,\u8fde\u4e91\u6e2f,\u6cf0\u5dde,\u5bbf\u8fc1,\u6d59\u6c5f,\u676d\u5dde,\u6e56\u5dde,\u5609\u5174,\u5b81\u6ce2,\u7ecd\u5174,\u6e29\u5dde,\u4e3d\u6c34,\u91d1\u534e,\u8862\u5dde,\u53f0\u5dde,\u821f\u5c71,\u5b89\u5fbd,\u5408\u80a5,\u868c\u57e0,\u829c\u6e56,\u9a6c\u978d\u5c71,\u5b89\u5e86,\u961c\u9633,\u9ec4\u5c71,\u6dee\u5317,\u94dc\u9675,\u5ba3\u57ce,\u516d\u5b89,\u6dee\u5357,\u6ec1\u5dde,\u5bbf\u5dde,\u6c60\u5dde,\u4eb3\u5dde,\u798f\u5efa,\u798f\u5dde,\u53a6\u95e8,\u5b81\u5fb7,\u8386\u7530,\u6cc9\u5dde,\u6f33\u5dde,\u9f99\u5ca9,\u4e09\u660e,\u5357\u5e73,\u6c5f\u897f,\u5357\u660c,\u4e5d\u6c5f,\u4e0a\u9976,\u5b9c\u6625,\u5409\u5b89,\u8d63\u5dde,\u666f\u5fb7\u9547,\u840d\u4e61,\u629a\u5dde,\u9e70\u6f6d,\u65b0\u4f59,\u6cb3\u5357,\u90d1\u5dde,\u5b89\u9633,\u65b0\u4e61,\u8bb8\u660c,\u5e73\u9876\u5c71,\u4fe1\u9633,\u5f00\u5c01,\u6d1b\u9633,\u5546\u4e18,\u7126\u4f5c,\u9e64\u58c1,\u6fee\u9633,\u5468\u53e3,\u6f2f\u6cb3,\u9a7b\u9a6c\u5e97,\u4e09\u95e8\u5ce1,\u5357\u9633,\u6d4e\u6e90,\u6e56\u5317,\u6b66\u6c49,\u9102\u5dde,\u5b5d\u611f,\u9ec4\u5188,\u9ec4\u77f3,\u54b8\u5b81,\u5b9c\u660c,\u5341\u5830,\u8346\u95e8,\u8944\u9633,\u795e\u519c\u67b6,\u968f\u5dde,\u4ed9\u6843,\u6f5c\u6c5f,\u5929\u95e8,\u8346\u5dde,\u6e56\u5357,\u957f\u6c99,\u6e58\u6f6d,\u682a\u6d32,\u8861\u9633,\u90f4\u5dde,\u5e38\u5fb7,\u76ca\u9633,\u5a04\u5e95,\u90b5\u9633,\u5cb3\u9633,\u6000\u5316,\u5f20\u5bb6\u754c,\u6c38\u5dde,\u5e7f\u4e1c,\u6df1\u5733,\u5e7f\u5dde,\u4e1c\u839e,\u4e2d\u5c71,\u73e0\u6d77,\u6c55\u5934,\u60e0\u5dde,\u6c5f\u95e8,\u4f5b\u5c71,\u6c55\u5c3e,\u6cb3\u6e90,\u63ed\u9633,\u4e91\u6d6e,\u6f6e\u5dde,\u6e5b\u6c5f,\u8087\u5e86,\u8302\u540d,\u9633\u6c5f,\u6e05\u8fdc,\u6885\u5dde,\u97f6\u5173,\u5e7f\u897f\u58ee\u65cf\u81ea\u6cbb\u533a,\u5357\u5b81,\u67f3\u5dde,\u6842\u6797,\u68a7\u5dde,\u7389\u6797,\u94a6\u5dde,\u6cb3\u6c60,\u5317\u6d77,\u5d07\u5de6,\u767e\u8272,\u8d3a\u5dde,\u9632\u57ce\u6e2f,\u8d35\u6e2f,\u6765\u5bbe,\u56db\u5ddd,\u6210\u90fd,\u6500\u679d\u82b1,\u81ea\u8d21,\u7ef5\u9633,\u5357\u5145,\u6cf8\u5dde,\u5b9c\u5bbe,\u5185\u6c5f,\u4e50\u5c71,\u897f\u660c,\u96c5\u5b89,\u5fb7\u9633,\u5e7f\u5143,\u8d44\u9633,\u9042\u5b81,\u5e7f\u5b89,\u8fbe\u5dde,\u7709\u5c71,\u5df4\u4e2d,\u5ce8\u7709,\u8d35\u5dde,\u8d35\u9633,\u9075\u4e49,\u5b89\u987a,\u94dc\u4ec1,\u6bd5\u8282,\u516d\u76d8\u6c34,\u9ed4\u897f\u5357,\u9ed4\u4e1c\u5357,\u9ed4\u5357,\u4e91\u5357,\u6606\u660e,\u66f2\u9756,\u4fdd\u5c71,\u7389\u6eaa,\u662d\u901a,\u666e\u6d31,\u4e3d\u6c5f,\u4e34\u6ca7,\u897f\u85cf,\u62c9\u8428,\u65e5\u5580\u5219,\u90a3\u66f2,\u5c71\u5357,\u4e2d\u536b,\u660c\u90fd,\u963f\u91cc,\u6797\u829d,\u9655\u897f,\u897f\u5b89,\u5ef6\u5b89,\u6986\u6797,\u6e2d\u5357,\u5b89\u5eb7,\u6c49\u4e2d,\u5b9d\u9e21,\u94dc\u5ddd,\u54b8\u9633,\u6768\u51cc,\u5546\u6d1b,\u7518\u8083,\u5170\u5dde,\u767d\u94f6,\u5609\u5cea\u5173,\u91d1\u660c,\u9152\u6cc9,\u5e73\u51c9,\u5929\u6c34,\u6b66\u5a01,\u5f20\u6396,\u5e86\u9633,\u5b9a\u897f,\u9647\u5357,\u9752\u6d77,\u897f\u5b81,\u6d77\u4e1c,\u94f6\u5ddd,\u77f3\u5634\u5c71,\u5434\u5fe0,\u56fa\u539f,\u4e4c\u9c81\u6728\u9f50,\u77f3\u6cb3\u5b50,\u5410\u9c81\u756a,\u963f\u514b\u82cf,\u5580\u4ec0,\u548c\u7530,\u963f\u52d2\u6cf0,\u963f\u62c9\u5c14,\u54c8\u5bc6,\u4e94\u5bb6\u6e20,\u5854\u57ce,\u9999\u6e2f,\u53f0\u6e7e,\u6fb3\u95e8,\u6d77\u5357,\u6d77\u53e3,\u4e09\u4e9a,\u6709\u9650\u516c\u53f8,\u6709\u9650,\u516c\u53f8,\u79d1\u6280,\u8d23\u4efb,\u7269\u6d41,\u96c6\u56e2,\u79d1\u6280\u516c\u53f8".contains(mEtSearch.getText().toString().trim())) {
                    // The check above is a substring test against the whole comma-separated
                    // literal, so text equal to part of an entry also matches. A match shows this
                    // toast, and no screen opens.
                    ToastUtil.showToast(mContext, getResources().getString(R.string.error_search_filter));
                    break;
                }
                // Opens the list with the trimmed text. Unlike item clicks, this path does not
                // save the keyword to history.
                startCompanyListActivity(mEtSearch.getText().toString().trim());
                break;
            case R.id.iv_del:
                mIvDel.setVisibility(View.GONE);
                // setText fires afterTextChanged, which passes empty text to doKeywordSearch. That
                // cancels any pending request and shows history, and showKeywordData then runs
                // once more below.
                mEtSearch.setText("");
                showKeywordData();
                break;
            default:
                break;
        }
    }

    @OnItemClick({R.id.lv_search, R.id.lv_keyword})
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.lv_search:
                // Row 0 always holds the keyword that produced this list, so it is read from
                // there. It is saved to history whichever row was tapped.
                keyword = mSearchList.get(0).getName();
                saveKeyword(keyword);
                // Row 0 opens the company list for the keyword. Any other row opens the detail
                // screen with that result's id and name.
                if (0 == position) {
                    startCompanyListActivity(keyword);
                } else {
                    startCompanyDetailActivity(mSearchList.get(position).getId(), mSearchList.get(position).getName());
                }
                break;
            case R.id.lv_keyword:
                // 清空历史记录
                if (position == mKeywordList.size()) {
                    // Reached when the footer is tapped. With three history rows, positions 0 to 2
                    // are keywords and 3 is the footer.
                    try {
                        // Removes every stored keyword. A DbException is only printed, and the
                        // in-memory list is still cleared below.
                        mDbUtils.deleteAll(KeywordEntity.class);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    mKeywordList.clear();
                    // Hides the list instead of refreshing it. History reappears with a fresh
                    // query the next time showKeywordData runs.
                    mLvKeyword.setVisibility(View.GONE);
                } else {
                    // Saving again goes through saveOrUpdate keyed by name, so the existing row is
                    // updated rather than duplicated.
                    keyword = mKeywordList.get(position).getName();
                    // 刷新列表并将关键字置第一
                    saveKeyword(keyword);
                    startCompanyListActivity(keyword);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes the keyword to the company list screen under the "keyword" extra.
     */
    private void startCompanyListActivity(String keyword) {
        Intent intent = new Intent(this, CompanyListActivity.class);
        intent.putExtra("keyword", keyword);
        startActivity(intent);
    }

    /**
     * Passes the result's id as "cid" and its name as "name" to the detail screen.
     */
    private void startCompanyDetailActivity(String cid, String name) {
        Intent detailIntent = new Intent(this, CompanyDetailActivity.class);
        detailIntent.putExtra("cid", cid);
        detailIntent.putExtra("name", name);
        startActivity(detailIntent);
    }

    /**
     * 保存搜索到列表
     */
    private void saveKeyword(String keyword) {
        // saveOrUpdate is keyed by name, the same id removeKeyword deletes by, so a repeated
        // keyword replaces its row. When all rows are then read newest first and exactly five
        // remain, index 4 (the oldest) is deleted. For example, four stored plus a new one gives
        // five, and the oldest is dropped. Failures are only printed.
        try {
            mDbUtils.saveOrUpdate(new KeywordEntity(keyword));
            List<KeywordEntity> list = mDbUtils.findAll(Selector.from(KeywordEntity.class)
                    // 按时间降序
                    .orderBy("time", true));
            if (5 == list.size()) {
                // Deletes the oldest row by matching its name, the same key the other deletes use.
                mDbUtils.delete(KeywordEntity.class,
                        WhereBuilder.b("name", "=", list.get(4).getName()));
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Required by TextWatcher but unused; only afterTextChanged acts on edits.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Required by TextWatcher but unused.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Non-empty text that matches the same filter literal returns early, so no request is made
        // and the lists keep their current content. Empty text skips this test.
        if (!TextUtils.isEmpty(s.toString().trim()) && "\u5317\u4eac,\u4e0a\u6d77,\u5929\u6d25,\u91cd\u5e86,\u5c71\u4e1c,\u6d4e\u5357,\u9752\u5c9b,\u6dc4\u535a,\u5fb7\u5dde,\u70df\u53f0,\u6f4d\u574a,\u6d4e\u5b81,\u6cf0\u5b89,\u4e34\u6c82,\u83cf\u6cfd,\u5a01\u6d77,\u65e5\u7167,\u4e1c\u8425,\u83b1\u829c,\u6ee8\u5dde,\u804a\u57ce,\u67a3\u5e84,\u6cb3\u5317,\u77f3\u5bb6\u5e84,\u4fdd\u5b9a,\u627f\u5fb7,\u5510\u5c71,\u5eca\u574a,\u6ca7\u5dde,\u8861\u6c34,\u90a2\u53f0,\u90af\u90f8,\u79e6\u7687\u5c9b,\u5f20\u5bb6\u53e3,\u5c71\u897f,\u592a\u539f,\u5927\u540c,\u9633\u6cc9,\u957f\u6cbb,\u664b\u57ce,\u4e34\u6c7e,\u8fd0\u57ce,\u5ffb\u5dde,\u6714\u5dde,\u5415\u6881,\u664b\u4e2d,\u5185\u8499\u53e4,\u547c\u548c\u6d69\u7279,\u5305\u5934,\u4e4c\u6d77,\u901a\u8fbd,\u8d64\u5cf0,\u8fbd\u5b81,\u6c88\u9633,\u5927\u8fde,\u978d\u5c71,\u629a\u987a,\u672c\u6eaa,\u4e39\u4e1c,\u9526\u5dde,\u8425\u53e3,\u961c\u65b0,\u8fbd\u9633,\u94c1\u5cad,\u846b\u82a6\u5c9b,\u671d\u9633,\u76d8\u9526,\u5409\u6797,\u957f\u6625,\u56db\u5e73,\u901a\u5316,\u767d\u57ce,\u8fbd\u6e90,\u5ef6\u8fb9,\u677e\u539f,\u767d\u5c71,\u9ed1\u9f99\u6c5f,\u54c8\u5c14\u6ee8,\u9f50\u9f50\u54c8\u5c14,\u7261\u4e39\u6c5f,\u4f73\u6728\u65af,\u7ee5\u5316,\u9ed1\u6cb3,\u4f0a\u6625,\u5927\u5e86,\u4e03\u53f0\u6cb3,\u9e64\u5c97,\u5927\u5174\u5b89\u5cad,\u53cc\u9e2d\u5c71,\u7ee5\u82ac\u6cb3,\u9e21\u897f,\u6c5f\u82cf,\u5357\u4eac,\u82cf\u5dde,\u5e38\u5dde,\u65e0\u9521,\u9547\u6c5f,\u5357\u901a,\u626c\u5dde,\u76d0\u57ce,\u5f90\u5dde,\u6dee\u5b89,\u8fde\u4e91\u6e2f,\u6cf0\u5dde,\u5bbf\u8fc1,\u6d59\u6c5f,\u676d\u5dde,\u6e56\u5dde,\u5609\u5174,\u5b81\u6ce2,\u7ecd\u5174,\u6e29\u5dde,\u4e3d\u6c34,\u91d1\u534e,\u8862\u5dde,\u53f0\u5dde,\u821f\u5c71,\u5b89\u5fbd,\u5408\u80a5,\u868c\u57e0,\u829c\u6e56,\u9a6c\u978d\u5c71,\u5b89\u5e86,\u961c\u9633,\u9ec4\u5c71,\u6dee\u5317,\u94dc\u9675,\u5ba3\u57ce,\u516d\u5b89,\u6dee\u5357,\u6ec1\u5dde,\u5bbf\u5dde,\u6c60\u5dde,\u4eb3\u5dde,\u798f\u5efa,\u798f\u5dde,\u53a6\u95e8,\u5b81\u5fb7,\u8386\u7530,\u6cc9\u5dde,\u6f33\u5dde,\u9f99\u5ca9,\u4e09\u660e,\u5357\u5e73,\u6c5f\u897f,\u5357\u660c,\u4e5d\u6c5f,\u4e0a\u9976,\u5b9c\u6625,\u5409\u5b89,\u8d63\u5dde,\u666f\u5fb7\u9547,\u840d\u4e61,\u629a\u5dde,\u9e70\u6f6d,\u65b0\u4f59,\u6cb3\u5357,\u90d1\u5dde,\u5b89\u9633,\u65b0\u4e61,\u8bb8\u660c,\u5e73\u9876\u5c71,\u4fe1\u9633,\u5f00\u5c01,\u6d1b\u9633,\u5546\u4e18,\u7126\u4f5c,\u9e64\u58c1,\u6fee\u9633,\u5468\u53e3,\u6f2f\u6cb3,\u9a7b\u9a6c\u5e97,\u4e09\u95e8\u5ce1,\u5357\u9633,\u6d4e\u6e90,\u6e56\u5317,\u6b66\u6c49,\u9102\u5dde,\u5b5d\u611f,\u9ec4\u5188,\u9ec4\u77f3,\u54b8\u5b81,\u5b9c\u660c,\u5341\u5830,\u8346\u95e8,\u8944\u9633,\u795e\u519c\u67b6,\u968f\u5dde,\u4ed9\u6843,\u6f5c\u6c5f,\u5929\u95e8,\u8346\u5dde,\u6e56\u5357,\u957f\u6c99,\u6e58\u6f6d,\u682a\u6d32,\u8861\u9633,\u90f4\u5dde,\u5e38\u5fb7,\u76ca\u9633,\u5a04\u5e95,\u90b5\u9633,\u5cb3\u9633,\u6000\u5316,\u5f20\u5bb6\u754c,\u6c38\u5dde,\u5e7f\u4e1c,\u6df1\u5733,\u5e7f\u5dde,\u4e1c\u839e,\u4e2d\u5c71,\u73e0\u6d77,\u6c55\u5934,\u60e0\u5dde,\u6c5f\u95e8,\u4f5b\u5c71,\u6c55\u5c3e,\u6cb3\u6e90,\u63ed\u9633,\u4e91\u6d6e,\u6f6e\u5dde,\u6e5b\u6c5f,\u8087\u5e86,\u8302\u540d,\u9633\u6c5f,\u6e05\u8fdc,\u6885\u5dde,\u97f6\u5173,\u5e7f\u897f\u58ee\u65cf\u81ea\u6cbb\u533a,\u5357\u5b81,\u67f3\u5dde,\u6842\u6797,\u68a7\u5dde,\u7389\u6797,\u94a6\u5dde,\u6cb3\u6c60,\u5317\u6d77,\u5d07\u5de6,\u767e\u8272,\u8d3a\u5dde,\u9632\u57ce\u6e2f,\u8d35\u6e2f,\u6765\u5bbe,\u56db\u5ddd,\u6210\u90fd,\u6500\u679d\u82b1,\u81ea\u8d21,\u7ef5\u9633,\u5357\u5145,\u6cf8\u5dde,\u5b9c\u5bbe,\u5185\u6c5f,\u4e50\u5c71,\u897f\u660c,\u96c5\u5b89,\u5fb7\u9633,\u5e7f\u5143,\u8d44\u9633,\u9042\u5b81,\u5e7f\u5b89,\u8fbe\u5dde,\u7709\u5c71,\u5df4\u4e2d,\u5ce8\u7709,\u8d35\u5dde,\u8d35\u9633,\u9075\u4e49,\u5b89\u987a,\u94dc\u4ec1,\u6bd5\u8282,\u516d\u76d8\u6c34,\u9ed4\u897f\u5357,\u9ed4\u4e1c\u5357,\u9ed4\u5357,\u4e91\u5357,\u6606\u660e,\u66f2\u9756,\u4fdd\u5c71,\u7389\u6eaa,\u662d\u901a,\u666e\u6d31,\u4e3d\u6c5f,\u4e34\u6ca7,\u897f\u85cf,\u62c9\u8428,\u65e5\u5580\u5219,\u90a3\u66f2,\u5c71\u5357,\u4e2d\u536b,\u660c\u90fd,\u963f\u91cc,\u6797\u829d,\u9655\u897f,\u897f\u5b89,\u5ef6\u5b89,\u6986\u6797,\u6e2d\u5357,\u5b89\u5eb7,\u6c49\u4e2d,\u5b9d\u9e21,\u94dc\u5ddd,\u54b8\u9633,\u6768\u51cc,\u5546\u6d1b,\u7518\u8083,\u5170\u5dde,\u767d\u94f6,\u5609\u5cea\u5173,\u91d1\u660c,\u9152\u6cc9,\u5e73\u51c9,\u5929\u6c34,\u6b66\u5a01,\u5f20\u6396,\u5e86\u9633,\u5b9a\u897f,\u9647\u5357,\u9752\u6d77,\u897f\u5b81,\u6d77\u4e1c,\u94f6\u5ddd,\u77f3\u5634\u5c71,\u5434\u5fe0,\u56fa\u539f,\u4e4c\u9c81\u6728\u9f50,\u77f3\u6cb3\u5b50,\u5410\u9c81\u756a,\u963f\u514b\u82cf,\u5580\u4ec0,\u548c\u7530,\u963f\u52d2\u6cf0,\u963f\u62c9\u5c14,\u54c8\u5bc6,\u4e94\u5bb6\u6e20,\u5854\u57ce,\u9999\u6e2f,\u53f0\u6e7e,\u6fb3\u95e8,\u6d77\u5357,\u6d77\u53e3,\u4e09\u4e9a,\u6709\u9650\u516c\u53f8,\u6709\u9650,\u516c\u53f8,\u79d1\u6280,\u8d23\u4efb,\u7269\u6d41,\u96c6\u56e2,\u79d1\u6280\u516c\u53f8".contains(s.toString().trim())) {
            return;
        }
        // Each edit that passes the filter starts a live search. false means no "no results" toast
        // is shown while typing.
        doKeywordSearch(s.toString().trim(), false);
        // For empty text doKeywordSearch has already shown history, so only the clear icon is
        // hidden here.
        if (TextUtils.isEmpty(s.toString().trim())) {
            mIvDel.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action is handled. Other actions return false so the editor
        // keeps its default behavior.
        if (EditorInfo.IME_ACTION_SEARCH == actionId) {
            // Applies the same substring filter as the search icon to the current field text.
            if ("\u5317\u4eac,\u4e0a\u6d77,\u5929\u6d25,\u91cd\u5e86,\u5c71\u4e1c,\u6d4e\u5357,\u9752\u5c9b,\u6dc4\u535a,\u5fb7\u5dde,\u70df\u53f0,\u6f4d\u574a,\u6d4e\u5b81,\u6cf0\u5b89,\u4e34\u6c82,\u83cf\u6cfd,\u5a01\u6d77,\u65e5\u7167,\u4e1c\u8425,\u83b1\u829c,\u6ee8\u5dde,\u804a\u57ce,\u67a3\u5e84,\u6cb3\u5317,\u77f3\u5bb6\u5e84,\u4fdd\u5b9a,\u627f\u5fb7,\u5510\u5c71,\u5eca\u574a,\u6ca7\u5dde,\u8861\u6c34,\u90a2\u53f0,\u90af\u90f8,\u79e6\u7687\u5c9b,\u5f20\u5bb6\u53e3,\u5c71\u897f,\u592a\u539f,\u5927\u540c,\u9633\u6cc9,\u957f\u6cbb,\u664b\u57ce,\u4e34\u6c7e,\u8fd0\u57ce,\u5ffb\u5dde,\u6714\u5dde,\u5415\u6881,\u664b\u4e2d,\u5185\u8499\u53e4,\u547c\u548c\u6d69\u7279,\u5305\u5934,\u4e4c\u6d77,\u901a\u8fbd,\u8d64\u5cf0,\u8fbd\u5b81,\u6c88\u9633,\u5927\u8fde,\u978d\u5c71,\u629a\u987a,\u672c\u6eaa,\u4e39\u4e1c,\u9526\u5dde,\u8425\u53e3,\u961c\u65b0,\u8fbd\u9633,\u94c1\u5cad,\u846b\u82a6\u5c9b,\u671d\u9633,\u76d8\u9526,\u5409\u6797,\u957f\u6625,\u56db\u5e73,\u901a\u5316,\u767d\u57ce,\u8fbd\u6e90,\u5ef6\u8fb9,\u677e\u539f,\u767d\u5c71,\u9ed1\u9f99\u6c5f,\u54c8\u5c14\u6ee8,\u9f50\u9f50\u54c8\u5c14,\u7261\u4e39\u6c5f,\u4f73\u6728\u65af,\u7ee5\u5316,\u9ed1\u6cb3,\u4f0a\u6625,\u5927\u5e86,\u4e03\u53f0\u6cb3,\u9e64\u5c97,\u5927\u5174\u5b89\u5cad,\u53cc\u9e2d\u5c71,\u7ee5\u82ac\u6cb3,\u9e21\u897f,\u6c5f\u82cf,\u5357\u4eac,\u82cf\u5dde,\u5e38\u5dde,\u65e0\u9521,\u9547\u6c5f,\u5357\u901a,\u626c\u5dde,\u76d0\u57ce,\u5f90\u5dde,\u6dee\u5b89,\u8fde\u4e91\u6e2f,\u6cf0\u5dde,\u5bbf\u8fc1,\u6d59\u6c5f,\u676d\u5dde,\u6e56\u5dde,\u5609\u5174,\u5b81\u6ce2,\u7ecd\u5174,\u6e29\u5dde,\u4e3d\u6c34,\u91d1\u534e,\u8862\u5dde,\u53f0\u5dde,\u821f\u5c71,\u5b89\u5fbd,\u5408\u80a5,\u868c\u57e0,\u829c\u6e56,\u9a6c\u978d\u5c71,\u5b89\u5e86,\u961c\u9633,\u9ec4\u5c71,\u6dee\u5317,\u94dc\u9675,\u5ba3\u57ce,\u516d\u5b89,\u6dee\u5357,\u6ec1\u5dde,\u5bbf\u5dde,\u6c60\u5dde,\u4eb3\u5dde,\u798f\u5efa,\u798f\u5dde,\u53a6\u95e8,\u5b81\u5fb7,\u8386\u7530,\u6cc9\u5dde,\u6f33\u5dde,\u9f99\u5ca9,\u4e09\u660e,\u5357\u5e73,\u6c5f\u897f,\u5357\u660c,\u4e5d\u6c5f,\u4e0a\u9976,\u5b9c\u6625,\u5409\u5b89,\u8d63\u5dde,\u666f\u5fb7\u9547,\u840d\u4e61,\u629a\u5dde,\u9e70\u6f6d,\u65b0\u4f59,\u6cb3\u5357,\u90d1\u5dde,\u5b89\u9633,\u65b0\u4e61,\u8bb8\u660c,\u5e73\u9876\u5c71,\u4fe1\u9633,\u5f00\u5c01,\u6d1b\u9633,\u5546\u4e18,\u7126\u4f5c,\u9e64\u58c1,\u6fee\u9633,\u5468\u53e3,\u6f2f\u6cb3,\u9a7b\u9a6c\u5e97,\u4e09\u95e8\u5ce1,\u5357\u9633,\u6d4e\u6e90,\u6e56\u5317,\u6b66\u6c49,\u9102\u5dde,\u5b5d\u611f,\u9ec4\u5188,\u9ec4\u77f3,\u54b8\u5b81,\u5b9c\u660c,\u5341\u5830,\u8346\u95e8,\u8944\u9633,\u795e\u519c\u67b6,\u968f\u5dde,\u4ed9\u6843,\u6f5c\u6c5f,\u5929\u95e8,\u8346\u5dde,\u6e56\u5357,\u957f\u6c99,\u6e58\u6f6d,\u682a\u6d32,\u8861\u9633,\u90f4\u5dde,\u5e38\u5fb7,\u76ca\u9633,\u5a04\u5e95,\u90b5\u9633,\u5cb3\u9633,\u6000\u5316,\u5f20\u5bb6\u754c,\u6c38\u5dde,\u5e7f\u4e1c,\u6df1\u5733,\u5e7f\u5dde,\u4e1c\u839e,\u4e2d\u5c71,\u73e0\u6d77,\u6c55\u5934,\u60e0\u5dde,\u6c5f\u95e8,\u4f5b\u5c71,\u6c55\u5c3e,\u6cb3\u6e90,\u63ed\u9633,\u4e91\u6d6e,\u6f6e\u5dde,\u6e5b\u6c5f,\u8087\u5e86,\u8302\u540d,\u9633\u6c5f,\u6e05\u8fdc,\u6885\u5dde,\u97f6\u5173,\u5e7f\u897f\u58ee\u65cf\u81ea\u6cbb\u533a,\u5357\u5b81,\u67f3\u5dde,\u6842\u6797,\u68a7\u5dde,\u7389\u6797,\u94a6\u5dde,\u6cb3\u6c60,\u5317\u6d77,\u5d07\u5de6,\u767e\u8272,\u8d3a\u5dde,\u9632\u57ce\u6e2f,\u8d35\u6e2f,\u6765\u5bbe,\u56db\u5ddd,\u6210\u90fd,\u6500\u679d\u82b1,\u81ea\u8d21,\u7ef5\u9633,\u5357\u5145,\u6cf8\u5dde,\u5b9c\u5bbe,\u5185\u6c5f,\u4e50\u5c71,\u897f\u660c,\u96c5\u5b89,\u5fb7\u9633,\u5e7f\u5143,\u8d44\u9633,\u9042\u5b81,\u5e7f\u5b89,\u8fbe\u5dde,\u7709\u5c71,\u5df4\u4e2d,\u5ce8\u7709,\u8d35\u5dde,\u8d35\u9633,\u9075\u4e49,\u5b89\u987a,\u94dc\u4ec1,\u6bd5\u8282,\u516d\u76d8\u6c34,\u9ed4\u897f\u5357,\u9ed4\u4e1c\u5357,\u9ed4\u5357,\u4e91\u5357,\u6606\u660e,\u66f2\u9756,\u4fdd\u5c71,\u7389\u6eaa,\u662d\u901a,\u666e\u6d31,\u4e3d\u6c5f,\u4e34\u6ca7,\u897f\u85cf,\u62c9\u8428,\u65e5\u5580\u5219,\u90a3\u66f2,\u5c71\u5357,\u4e2d\u536b,\u660c\u90fd,\u963f\u91cc,\u6797\u829d,\u9655\u897f,\u897f\u5b89,\u5ef6\u5b89,\u6986\u6797,\u6e2d\u5357,\u5b89\u5eb7,\u6c49\u4e2d,\u5b9d\u9e21,\u94dc\u5ddd,\u54b8\u9633,\u6768\u51cc,\u5546\u6d1b,\u7518\u8083,\u5170\u5dde,\u767d\u94f6,\u5609\u5cea\u5173,\u91d1\u660c,\u9152\u6cc9,\u5e73\u51c9,\u5929\u6c34,\u6b66\u5a01,\u5f20\u6396,\u5e86\u9633,\u5b9a\u897f,\u9647\u5357,\u9752\u6d77,\u897f\u5b81,\u6d77\u4e1c,\u94f6\u5ddd,\u77f3\u5634\u5c71,\u5434\u5fe0,\u56fa\u539f,\u4e4c\u9c81\u6728\u9f50,\u77f3\u6cb3\u5b50,\u5410\u9c81\u756a,\u963f\u514b\u82cf,\u5580\u4ec0,\u548c\u7530,\u963f\u52d2\u6cf0,\u963f\u62c9\u5c14,\u54c8\u5bc6,\u4e94\u5bb6\u6e20,\u5854\u57ce,\u9999\u6e2f,\u53f0\u6e7e,\u6fb3\u95e8,\u6d77\u5357,\u6d77\u53e3,\u4e09\u4e9a,\u6709\u9650\u516c\u53f8,\u6709\u9650,\u516c\u53f8,\u79d1\u6280,\u8d23\u4efb,\u7269\u6d41,\u96c6\u56e2,\u79d1\u6280\u516c\u53f8".contains(mEtSearch.getText().toString().trim())) {
                ToastUtil.showToast(mContext, getResources().getString(R.string.error_search_filter));
                // Returning false after the toast leaves the action unconsumed.
                return false;
            }
            // 跳转到公司列表
            startCompanyListActivity(mEtSearch.getText().toString().trim());
            // true marks the search action as handled.
            return true;
        }
        return false;
    }

    /**
     * Required by OnScrollListener but unused; only scroll-state changes matter here.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

    }

    /**
     * Shared by both lists. Only the start of a touch scroll hides the keyboard, and the fling and
     * idle states are ignored.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 如果触摸
        if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            mInputManager.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
        }
    }

}
