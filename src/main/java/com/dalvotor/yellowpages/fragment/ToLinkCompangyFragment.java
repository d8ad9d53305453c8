/*
 * Shows two paged company lists, one for today and one for tomorrow, in collapsible panels where
 * only one panel is open at a time. Each list asks a POST endpoint for pages with type 1 (today)
 * or 2 (tomorrow), and setData writes each response into that list's data, adapter and empty-image
 * view. expandFlag picks the list that pull-to-refresh, load-more and item clicks act on. A
 * broadcast receiver is registered in onCreateView and unregistered in onDestroy, and it patches
 * changed companies into both lists.
 */
package com.dalvotor.yellowpages.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.BaseFragment;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.activity.CompanyDetailActivity;
import com.dalvotor.yellowpages.adapter.CompanyListAdapter;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.CompanyListEntity;
import com.dalvotor.yellowpages.listener.OnRefreshListener;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MCrypt;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.view.ExpandLayout;
import com.dalvotor.yellowpages.view.SlideListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToLinkCompangyFragment extends BaseFragment implements
		View.OnClickListener, OnRefreshListener, AdapterView.OnItemClickListener {
	private View view;

	@ViewInject(R.id.layout_tolink_container)
	private RelativeLayout rlContainer;
	@ViewInject(R.id.el_tolink_today)
	private ExpandLayout elToday;
	@ViewInject(R.id.el_tolink_tomorrow)
	private ExpandLayout elTomorrow;
	@ViewInject(R.id.tv_tolink_today)
	private TextView tvToday;
	@ViewInject(R.id.tv_tolink_tomorrow)
	private TextView tvTomorrow;
	@ViewInject(R.id.lv_tolink_today)
	private SlideListView lvToday;
	@ViewInject(R.id.lv_tolink_tomorrow)
	private SlideListView lvTomorrow;
	@ViewInject(R.id.to_linke_text)
	private TextView mTvLink;
	@ViewInject(R.id.tolink_today_no_data_iamge)
	private ImageView mIvTodayNoData;
	@ViewInject(R.id.tolink_tomorrow_no_data_iamge)
	private ImageView mIvTomorrowNoData;

	/**
	 * Non-null only after registerModifyReceiver has run, which is why onDestroy checks it before
	 * unregistering.
	 */
	private BroadcastReceiver mDataFreshReceiver;

	private CompanyListAdapter mTodayAdapter;
	private CompanyListAdapter mTomorrowAdapter;

	private static final int ANIM_DURATION = 100;
	private static final String ANIM_PROPERTY = "panelHeight";

	/**
	 * The header view ids are used as the panel keys, so onClick can compare v.getId() directly
	 * with expandFlag, and getAdapter and startAnimation can switch on it.
	 */
	private static final int EXPAND_TODAY = R.id.tv_tolink_today;
	private static final int EXPAND_TOMOTTOW = R.id.tv_tolink_tomorrow;
	/**
	 * Holds the id of the open panel and starts on today; onClick only ever sets it to one of the
	 * two header ids.
	 */
	private int expandFlag = EXPAND_TODAY;

	/** 今日列表的当前页面 */
	private int mTodayPage = 1;
	/** 明日列表的当前页面 */
	private int mTomorrowPage = 1;

	/**
	 * These lists are passed to the adapters in initContent; setData and the modify methods change
	 * them in place and then call notifyDataSetChanged.
	 */
	private ArrayList<CompanyListEntity> mTodayData = new ArrayList<CompanyListEntity>();
	private ArrayList<CompanyListEntity> mTomorrodData = new ArrayList<CompanyListEntity>();

	/**
	 * 创建View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_to_link_company, null);
		// Must run before initContent, which uses the injected views.
		ViewUtils.inject(this, view);
		initContent();
		registerModifyReceiver();
		return view;
	}
    /** 获得当前页的Adapter */
	public CompanyListAdapter getAdapter(){
		// Returns the adapter of the open panel; with the values onClick gives expandFlag, the
		// null default is not reached.
		CompanyListAdapter adapter = null;
		switch (expandFlag) {
		case EXPAND_TOMOTTOW:
			adapter = mTomorrowAdapter;
			break;
		case EXPAND_TODAY:
			adapter = mTodayAdapter;
			break;
		default:
			adapter = null;
			break;
		}
		return adapter;
	}
	/**
	 * 初始化显示内容
	 */
	private void initContent() {
		mTodayAdapter = new CompanyListAdapter(mContext, mTodayData, lvToday,
				CompanyListAdapter.FromType.CLIENT_TOLINK);
		mTomorrowAdapter = new CompanyListAdapter(mContext, mTomorrodData,
				lvTomorrow, CompanyListAdapter.FromType.CLIENT_TOLINK);
		tvToday.setOnClickListener(this);
		tvTomorrow.setOnClickListener(this);
		initListView(mTodayAdapter, lvToday);
		initListView(mTomorrowAdapter, lvTomorrow);
		// Both lists start loading page 1 at once; each response finds its list by the type
		// argument.
		getToLinkList(mTodayPage, 1);
		getToLinkList(mTomorrowPage, 2);
	}

	private void initListView(CompanyListAdapter adapter,
			SlideListView mListView) {
		mListView.initSlideMode(SlideListView.MOD_RIGHT);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		mListView.setAdapter(adapter);
		// The list shows a refreshing state until setData or setFailedData calls completeRefresh,
		// and load-more stays off until setData finds more pages.
		mListView.setRefreshIng();
		mListView.setCanRefreshIng(true);
		mListView.setCanLoadMore(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case EXPAND_TOMOTTOW:
		case EXPAND_TODAY:
			// Clicking the header that is already open does nothing. collapseLayout is given the
			// old flag before expandFlag is overwritten.
			if (expandFlag != v.getId()) {
				expandLayout(v.getId());
				collapseLayout(expandFlag);
				expandFlag = v.getId();
			}
			break;
		default:
			break;
		}
	}

	private void registerModifyReceiver() {
		IntentFilter filter = new IntentFilter();
		// A sender must broadcast this exact action for the lists to update.
		filter.addAction("com.dalvotor.yellows.CompanyListReceiver.update");
		mDataFreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				CompanyListEntity entity = (CompanyListEntity) intent
						.getSerializableExtra("entity");
				String type = intent.getStringExtra("actionType");
				// Broadcasts without an actionType or an entity are ignored.
				if(TextUtils.isEmpty(type)||entity == null){
					return;
				}
				// Both lists are checked because the company may be in either one.
				modifyTodayData(entity, type);
				modifyTomorrowData(entity, type);
			}

		};
		mActivity.registerReceiver(mDataFreshReceiver, filter);
	}

	private void modifyTodayData(CompanyListEntity entity, String type) {
		boolean hasEntity = false;
		int entityIndex = 0;
		// If several entries share the id, the loop keeps the last match.
		for (int i = 0; i < mTodayData.size(); i++) {
			if (entity.getCompanyId() == mTodayData.get(i).getCompanyId()) {
				hasEntity = true;
				entityIndex = i;
			}
		}
		// A match is replaced at its old position. A missing company is inserted only for
		// "add_today_alarm", and since entityIndex is still 0 it goes to the top: [A, B] plus C
		// gives [C, A, B]. Any other type leaves the list unchanged.
		if (hasEntity) {
			mTodayData.remove(entityIndex);
			mTodayData.add(entityIndex, entity);
		} else {
			if ("add_today_alarm".equals(type)) {
				mTodayData.add(entityIndex, entity);
			}
		}
		mIvTodayNoData.setVisibility(mTodayData.size() == 0 ? View.VISIBLE
				: View.GONE);
		mTodayAdapter.notifyDataSetChanged();
	}

	private void modifyTomorrowData(CompanyListEntity entity, String type) {
		boolean hasEntity = false;
		int entityIndex = 0;
		for (int i = 0; i < mTomorrodData.size(); i++) {
			if (entity.getCompanyId() == mTomorrodData.get(i).getCompanyId()) {
				hasEntity = true;
				entityIndex = i;
			}
		}
		// Same rule as for today, except the type that inserts a missing company is
		// "add_tomorrow_alarm".
		if (hasEntity) {
			mTomorrodData.remove(entityIndex);
			mTomorrodData.add(entityIndex, entity);
		} else {
			if ("add_tomorrow_alarm".equals(type)) {
				mTomorrodData.add(entityIndex, entity);
			}
		}
		mIvTomorrowNoData
				.setVisibility(mTomorrodData.size() == 0 ? View.VISIBLE
						: View.GONE);
		mTomorrowAdapter.notifyDataSetChanged();
	}

	private void collapseLayout(int expandFlag) {
		// tvToday's height serves as the header height for either panel. With a 1000px container
		// and a 100px header, collapse animates from 900 to 100.
		startAnimation(expandFlag, rlContainer.getHeight() - tvToday.getHeight(),
				tvToday.getHeight());
	}

	private void expandLayout(int expandFlag) {
		// The reverse of collapse: with the same sizes, the height runs from 100 to 900.
		startAnimation(expandFlag, tvToday.getHeight(),
				rlContainer.getHeight() - tvToday.getHeight());
	}

	/**
	 * On each frame, sets the height of children 1 and 2 of the expanding panel to the animated
	 * value.
	 */
	private class AnimUpdateListener implements ValueAnimator.AnimatorUpdateListener {
		ViewGroup vp;

		public AnimUpdateListener(ViewGroup vp) {
			this.vp = vp;
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			vp.getChildAt(1).getLayoutParams().height = (Integer) animation
					.getAnimatedValue();
			vp.getChildAt(2).getLayoutParams().height = (Integer) animation
					.getAnimatedValue();
		}
	}

	private void startAnimation(int expandFlag, int start, int end) {
		ViewGroup expandVp = null;
		switch (expandFlag) {
		case EXPAND_TOMOTTOW:
			expandVp = elTomorrow;
			break;
		case EXPAND_TODAY:
			expandVp = elToday;
			break;
		default:
			break;
		}
		// The nineoldandroids ObjectAnimator drives "panelHeight" through the matching setter on
		// the ExpandLayout, over 100 ms.
		ObjectAnimator anim = ObjectAnimator.ofInt(expandVp, ANIM_PROPERTY,
				start, end);
		anim.setDuration(ANIM_DURATION);
		anim.start();
		// The per-frame child resize is added only when expanding, after start() has been called.
		if (end > start) { // expand
			anim.addUpdateListener(new AnimUpdateListener(expandVp));
		}
	}
	
	/** 获取 今日或者明日 列表 数据
	 * @param mPage
	 * @param type  1 => 今日，2 => 明日
	 */
	private void getToLinkList(int mPage, final int type) {
		Map<String, String> map = new HashMap<String, String>();
		// The city code falls back to an empty string when none is stored.
		map.put("localcity",   			//城市代码
				SharedPreferenceUtil.getSharedStringData(BaseApplication.getInstance(),
				"sp_city_code_current",""));
		MCrypt mcrypt;
		try {
			mcrypt = new MCrypt();
			String encrypted = MCrypt.bytesToHex(mcrypt.encrypt(mPage + ""));
			// If encryption throws, the "page" parameter is left out and the request is still
			// sent.
			map.put("page", encrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}
		map.put("type", type + "");
		map.put("token", SharedPreferenceUtil.getSharedStringData(
				BaseApplication.instance, "sp_user_token"));
		map.put("imei", SharedPreferenceUtil.getSharedStringData(
				BaseApplication.instance, "sp_user_imei"));
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST,
				InterfaceConstants.COMPANY_TO_LINK_LIST, map,
				new HttpRequestCallBack<String>(mContext) {
					@Override
					public void onSuccessed(ResponseInfo<String> responseInfo) {
						// Reads the page field when the response arrives, not the mPage value that
						// was sent.
						switch (type) {
						case 1:
							setData(responseInfo.result, mTodayPage,
									mTodayData, lvToday, mTodayAdapter,
									mIvTodayNoData);
							break;
						case 2:
							setData(responseInfo.result, mTomorrowPage,
									mTomorrodData, lvTomorrow, mTomorrowAdapter,
									mIvTomorrowNoData);
							break;

						default:
							break;
						}
					}

					@Override
					public void onFailed(HttpException exception, String reason) {
						// The toast is not shown for these three reasons, but the list's loading
						// state and page count are still reset.
						if (!"please login".equals(reason)
								&& !"please pay".equals(reason)
								&& !"please renew".equals(reason)) {
							showToast("加载数据失败");
						}
						switch (type) {
						case 1:
							mTodayPage = setFailedData(mTodayPage, lvToday);
							break;
						case 2:
							mTomorrowPage = setFailedData(mTomorrowPage, lvTomorrow);
							break;
						default:
							break;
						}
						MyLog.d("000", "失败原因：" + reason);
					}
				});
	}

	/**
	 * Steps the page back so that a later load-more asks for the same page again, but never below
	 * 1: page 3 becomes 2, page 1 stays 1.
	 */
	private int setFailedData(int currentPage, SlideListView mListView) {
		if (currentPage > 1) {
			currentPage--;
		}
		mListView.completeLoadMore();
		mListView.completeRefresh();
		return currentPage;
	}

	/** 数据反馈更新成功后Listview的相应更新
	 * @param response 数据反馈
	 * @param currentPage 更新的listview 的当前页
	 * @param mListData 使用的数据集合
	 * @param mListView 绑定的ListView
	 * @param mIvnoData  无数据时显示的imageView
	 */
	private void setData(String response, int currentPage,
			ArrayList<CompanyListEntity> mListData, SlideListView mListView,
			CompanyListAdapter adapter, ImageView mIvnoData) {
		try {
			int error = -1;
			int mTotal = 0;
			// With no "error" key, error stays -1, so no rows are added but the loading indicators
			// still stop.
			int mallPage = -1;
			JSONObject result = new JSONObject(response);
			if (result.has("error")) {
				error = result.getInt("error");
			}
			// Page 1 clears the list before the error check, so a failed first page leaves it
			// empty without showing the empty image.
			if (currentPage == 1) {
				mListData.clear();
				adapter.notifyDataSetChanged();
			}
			if (error == 0) {
				mTotal = result.getInt("total");
				// Assumes 20 rows per page: a total of 45 gives ceil(2.25) = 3 pages.
				mallPage = (int) Math.ceil(mTotal / 20.0);

				JSONArray data = result.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					CompanyListEntity entity = new CompanyListEntity();
					entity.setDataFromJson(data.getJSONObject(i));
					mListData.add(entity);
				}
				// A zero total, or an empty first page, clears any rows already added and shows the
				// empty image. An empty later page keeps the rows loaded before.
				if (mTotal == 0 || (currentPage == 1 && data.length() == 0)) {
					mListData.clear();
					mIvnoData.setVisibility(View.VISIBLE);
				} else {
					mIvnoData.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			}
			mListView.completeRefresh();
			mListView.completeLoadMore();
			// Load-more is turned off on the last page or when the total is 0. When error is not
			// 0, mTotal stays 0, so load-more is turned off as well.
			if (currentPage == mallPage || mTotal == 0) {
				mListView.setCanLoadMore(false);
			} else {
				mListView.setCanLoadMore(true);
			}

		} catch (JSONException e) {
			// Rows parsed before the exception stay in the list, and the load-more setting is left
			// as it was.
			e.printStackTrace();
			mListView.completeRefresh();
			mListView.completeLoadMore();
		}
	}
	/** 下拉刷新 */
	@Override
	public void onDownPullRefresh() {
		// Only the open list reloads, starting again from page 1.
		switch (expandFlag) {
		case EXPAND_TODAY:
			mTodayPage = 1;
			getToLinkList(mTodayPage, 1);
			break;
		case EXPAND_TOMOTTOW:
			mTomorrowPage = 1;
			getToLinkList(mTomorrowPage, 2);
			break;
		}
	}
    /** 加载更多 */
	@Override
	public void onLoadingMore() {
		switch (expandFlag) {
		case EXPAND_TODAY:
			// The page is raised before the request; setFailedData lowers it again if the request
			// fails.
			mTodayPage++;
			getToLinkList(mTodayPage, 1);
			break;
		case EXPAND_TOMOTTOW:
			mTomorrowPage++;
			getToLinkList(mTomorrowPage, 2);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		Intent intent = new Intent(mContext, CompanyDetailActivity.class);
		switch (expandFlag) {
		case EXPAND_TODAY:
			// The click position is one more than the data index, so row 1 opens entry 0.
			intent.putExtra("entity", mTodayData.get(position - 1));
			intent.putExtra("cid", mTodayData.get(position - 1).getCompanyId() + "");
			intent.putExtra("name", mTodayData.get(position -1).getmCompanyName());
			break;
		case EXPAND_TOMOTTOW:
			intent.putExtra("entity", mTomorrodData.get(position - 1));
			intent.putExtra("cid", mTomorrodData.get(position - 1).getCompanyId() + "");
			intent.putExtra("name", mTomorrodData.get(position -1).getmCompanyName());
			break;
		}
		startActivity(intent);
	}

	/**
	 * The adapter null check skips refreshing before onCreateView has run. Both lists reload from
	 * page 1, and the stored page fields go back to 1 with them.
	 */
	public void refreashData() {
		if (mTodayAdapter != null) {
			mTodayPage = mTomorrowPage = 1;
			getToLinkList(1, 1);
			getToLinkList(1, 2);
		}
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if(mDataFreshReceiver!=null){
    		// Unregisters from the same activity that registerModifyReceiver used.
    		mActivity.unregisterReceiver(mDataFreshReceiver);
    	}
    }
	
}
