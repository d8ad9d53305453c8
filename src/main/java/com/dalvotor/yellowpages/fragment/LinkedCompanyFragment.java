/*
 * Shows three expandable lists of linked companies (today, yesterday, this week) and loads each
 * one page by page from a POST endpoint. Each header tap animates its panel open and the previous
 * one shut. The expanded section decides which list receives pull-to-refresh, load-more and item
 * taps. The three lists and page counters are shared by the request callbacks, a broadcast
 * receiver that patches entries in place, and the public refresh method. The receiver is
 * registered when the view is created and unregistered in onDestroy.
 */
package com.dalvotor.yellowpages.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

public class LinkedCompanyFragment extends BaseFragment implements View.OnClickListener,
		OnRefreshListener, AdapterView.OnItemClickListener {

	@ViewInject(R.id.tv_linked_today)
	private TextView tvToday;
	@ViewInject(R.id.tv_linked_yestoday)
	private TextView tvYestoday;
	@ViewInject(R.id.tv_linked_week)
	private TextView tvWeek;
	@ViewInject(R.id.el_linked_today)
	private ExpandLayout plToday;
	@ViewInject(R.id.el_linked_yestoday)
	private ExpandLayout plYestoday;
	@ViewInject(R.id.el_linked_week)
	private ExpandLayout plWeek;
	@ViewInject(R.id.lv_linked_today)
	private SlideListView lvToday;
	@ViewInject(R.id.lv_linked_yestoday)
	private SlideListView lvYestoday;
	@ViewInject(R.id.lv_linked_week)
	private SlideListView lvWeek;
	@ViewInject(R.id.layout_linked_container)
	private RelativeLayout rlContainer;
	@ViewInject(R.id.linked_week_no_data_iamge)
	private ImageView mIvWeekNoData;
	@ViewInject(R.id.linked_yestoday_no_data_iamge)
	private ImageView mIvYeTodayNoData;
	@ViewInject(R.id.linked_today_no_data_iamge)
	private ImageView mIvTodayNoData;

	private View view;
	private static final int ANIM_DURATION = 100;
	private static final String ANIM_PROPERTY = "panelHeight";

	/**
	 * The section flags reuse the header view ids, so onClick can store v.getId() directly and the
	 * switches compare against them.
	 */
	private static final int EXPAND_TODAY = R.id.tv_linked_today;
	private static final int EXPAND_YESTODAY = R.id.tv_linked_yestoday;
	private static final int EXPAND_WEEK = R.id.tv_linked_week;
	/**
	 * Today starts expanded; this must match which panel the layout opens at start, or the first
	 * tap collapses the wrong one.
	 */
	private int expandFlag = EXPAND_TODAY;

	/**
	 * One-based page counters, one per section; load-more raises them and a failed load lowers
	 * them again.
	 */
	private int mTodayPage = 1;
	private int mYestdoayPage = 1;
	private int mWeekPage = 1;

	private CompanyListAdapter mTodayAdapter;
	private CompanyListAdapter mYestodayAdapter;
	private CompanyListAdapter mWeekAdapter;
	private ArrayList<CompanyListEntity> mTodayData = new ArrayList<CompanyListEntity>();
	private ArrayList<CompanyListEntity> mYestodayData = new ArrayList<CompanyListEntity>();
	private ArrayList<CompanyListEntity> mWeekData = new ArrayList<CompanyListEntity>();
	/**
	 * Shared across one broadcast: set when today gains a new entry or yesterday re-inserts one,
	 * so later sections only drop their copy instead of re-adding it.
	 */
	private boolean isAdded = false;// 是否已经向first list中添加过一条数据
	private BroadcastReceiver mDataFreshReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_linked_company, null);
		// Injection must come before initContent, which uses the injected views.
		ViewUtils.inject(this, view);
		initContent();
		registerModifyReceiver();
		return view;
	}

	/**
	 * Returns the adapter of the expanded section; stays null only if expandFlag held an id
	 * outside the three headers.
	 */
	public CompanyListAdapter getAdapter() {
		CompanyListAdapter adapter = null;
		switch (expandFlag) {
		case EXPAND_TODAY:
			adapter = mTodayAdapter;
			break;
		case EXPAND_YESTODAY:
			adapter = mYestodayAdapter;
			break;
		case EXPAND_WEEK:
			adapter = mWeekAdapter;
			break;
		}
		return adapter;
	}

	private void initContent() {
		mTodayAdapter = new CompanyListAdapter(mContext, mTodayData, lvToday,
				CompanyListAdapter.FromType.CLIENT_LINKED);
		mYestodayAdapter = new CompanyListAdapter(mContext, mYestodayData,
				lvYestoday, CompanyListAdapter.FromType.CLIENT_LINKED);
		mWeekAdapter = new CompanyListAdapter(mContext, mWeekData, lvWeek,
				CompanyListAdapter.FromType.CLIENT_LINKED);

		tvToday.setOnClickListener(this);
		tvYestoday.setOnClickListener(this);
		tvWeek.setOnClickListener(this);
		initListView(mTodayAdapter, lvToday);
		initListView(mYestodayAdapter, lvYestoday);
		initListView(mWeekAdapter, lvWeek);
		// The type argument 1, 2 or 3 picks today, yesterday or week on the server and in the
		// response switch.
		getLinkedList(mTodayPage, 1);
		getLinkedList(mYestdoayPage, 2);
		getLinkedList(mWeekPage, 3);
	}

	private void initListView(CompanyListAdapter adapter, SlideListView listView) {
		// 设置左右滑动
		listView.initSlideMode(SlideListView.MOD_RIGHT);

		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		listView.setAdapter(adapter);

		// Each list starts in the refreshing state, with load-more off until setData finds more
		// pages.
		listView.setRefreshIng();
		listView.setCanRefreshIng(true);
		listView.setCanLoadMore(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_linked_today:
		case R.id.tv_linked_yestoday:
		case R.id.tv_linked_week:
			// Tapping the already open header does nothing; otherwise the new panel expands before
			// the old one, still named by expandFlag, collapses.
			if (expandFlag != v.getId()) {
				expandLayout(v.getId());
				collapseLayout(expandFlag);
				expandFlag = v.getId();
			}
			break;
		}
	}

	private void registerModifyReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvotor.yellows.CompanyListReceiver.update");
		mDataFreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String type = intent.getStringExtra("actionType");
				
				// Other action types are ignored, and a broadcast without an entity changes
				// nothing.
				if ("call_phone".equals(type) || "collect".equals(type)
						|| "add_remind".equals(type) || "add_people".equals(type)) {
					CompanyListEntity entity = (CompanyListEntity) intent
							.getSerializableExtra("entity");
					if (entity == null)
						return;
					// Reset before each pass so a previous broadcast's insert does not stop this
					// one from updating yesterday and week.
					isAdded = false;
					modifyTodayData(entity, type);
					modifyYestodayData(entity);
					modifyWeekData(entity);
				} 
			}
		};
		mActivity.registerReceiver(mDataFreshReceiver, filter);
	}

	private void modifyTodayData(CompanyListEntity entity, String type) {
		boolean hasEntity = false;
		int entityIndex = 0;

		// There is no break, so if the company id appears twice the last match is replaced.
		for (int i = 0; i < mTodayData.size(); i++) {
			if (entity.getCompanyId() == mTodayData.get(i).getCompanyId()) {
				hasEntity = true;
				entityIndex = i;
			}
		}
		
		if (hasEntity) {
			mTodayData.remove(entityIndex);
			mTodayData.add(entityIndex, entity);
		} else {
			// Only a call adds a missing company to the top of today; collect or reminder actions
			// only update existing rows. Example: a call on a company listed only in week puts it
			// at today's index 0, and modifyWeekData then removes the week copy.
			if ("call_phone".equals(type)) {
				mTodayData.add(0, entity);
				isAdded = true;
			}
		}
		
		if (mTodayData.isEmpty()) {
			mIvTodayNoData.setVisibility(View.VISIBLE);
		} else {
			mIvTodayNoData.setVisibility(View.GONE);
		}
		
		mTodayAdapter.notifyDataSetChanged();
	}

	private void modifyYestodayData(CompanyListEntity entity) {
		for (int j = 0; j < mYestodayData.size(); j++) {
			if (entity.getCompanyId() == mYestodayData.get(j).getCompanyId()) {
				mYestodayData.remove(j);
				// Re-inserts in place only when today did not add it, then marks it added so week
				// drops its copy.
				if (!isAdded) {
					mYestodayData.add(j, entity);
					isAdded = true;
				}
				mYestodayAdapter.notifyDataSetChanged();
				break;
			}
		}

	}

	private void modifyWeekData(CompanyListEntity entity) {
		for (int k = 0; k < mWeekData.size(); k++) {
			if (entity.getCompanyId() == mWeekData.get(k).getCompanyId()) {
				mWeekData.remove(k);
				// If not added higher up, the week row is replaced in place; otherwise it is
				// removed so the company shows only once.
				if (!isAdded) {
					mWeekData.add(k, entity);
				}
				mWeekAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	private void getLinkedList(final int page, final int type) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("localcity", SharedPreferenceUtil.getSharedStringData(
				BaseApplication.getInstance(), "sp_city_code_current", ""));
		try {
			MCrypt mcrypt = new MCrypt();
			// The page number is encrypted and hex-encoded; if that throws, the request goes out
			// without a page field.
			String encrypted = MCrypt.bytesToHex(mcrypt.encrypt(page + ""));
			map.put("page", encrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}
		map.put("type", type + "");
		map.put("token", SharedPreferenceUtil.getSharedStringData(
				BaseApplication.instance, "sp_user_token"));
		map.put("imei", SharedPreferenceUtil.getSharedStringData(
				BaseApplication.instance, "sp_user_imei"));

		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.COMPANY_LINKED_LIST, map,
				new HttpRequestCallBack<String>(mContext) {
					@Override
					public void onSuccessed(ResponseInfo<String> responseInfo) {
						// setData reads the page field as it is when the response arrives, not the
						// page argument of this request.
						switch (type) {
						case 1:
							setData(responseInfo.result, mTodayPage,
									mTodayData, lvToday, mTodayAdapter,
									mIvTodayNoData);
							break;
						case 2:
							setData(responseInfo.result, mYestdoayPage,
									mYestodayData, lvYestoday,
									mYestodayAdapter, mIvYeTodayNoData);
							break;
						case 3:
							setData(responseInfo.result, mWeekPage, mWeekData,
									lvWeek, mWeekAdapter, mIvWeekNoData);
							break;
						}
					}

					@Override
					public void onFailed(HttpException exception,
							String strMsg) {
						// 加载数据时的特殊情况
						if (!("please login".equals(strMsg))
								&& !("please pay".equals(strMsg))
								&& !("please renew".equals(strMsg))) {
							LinkedCompanyFragment.this.showToast("加载数据失败");
						}
						switch (type) {
						case 1:
							mTodayPage = setFailedData(mTodayPage, lvToday);
							break;
						case 2:
							mYestdoayPage = setFailedData(mYestdoayPage, lvYestoday);
							break;
						case 3:
							mWeekPage = setFailedData(mWeekPage, lvWeek);
							break;
						}
						MyLog.d("000", "失败原因：" + strMsg);
					}

				});
	}

	/**
	 * Steps the page back so the next load-more asks for the same page again. Example: page 3
	 * fails, the counter returns to 2, and onLoadingMore raises it to 3 again. Page 1 stays at 1.
	 */
	private int setFailedData(int currentPage, SlideListView mListView) {
		if (currentPage > 1) {
			currentPage--;
		}
		mListView.completeLoadMore();
		mListView.completeRefresh();
		return currentPage;
	}

	private void setData(String response, int currentPage,
			ArrayList<CompanyListEntity> mListData, SlideListView mListView,
			CompanyListAdapter adapter, ImageView mIvnoData) {
		try {
			// error stays -1 when the response has no error key, which skips the data branch like
			// any nonzero code.
			int error = -1;
			int mTotal = 0;
			int mallPage = -1;
			JSONObject result = new JSONObject(response);
			if (result.has("error")) {
				error = result.getInt("error");
			}
			// Page 1 replaces the list; later pages append to it.
			if (currentPage == 1) {
				mListData.clear();
			}
			if (error == 0) {
				mTotal = result.getInt("total");
				// Twenty rows per page. Example: total 45 gives ceil(2.25) = 3 pages, so load-more
				// turns off once page 3 is loaded.
				mallPage = (int) Math.ceil(mTotal / 20.0);
				JSONArray data = result.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					CompanyListEntity entity = new CompanyListEntity();
					entity.setDataFromJson(data.getJSONObject(i));
					mListData.add(entity);
				}
				// A zero total, or an empty first page, clears the list and shows the section's
				// empty image.
				if ((mTotal == 0) || (currentPage == 1 && data.length() == 0)) {
					mListData.clear();
					mIvnoData.setVisibility(View.VISIBLE);
				} else {
					mIvnoData.setVisibility(View.GONE);
				}

				adapter.notifyDataSetChanged();

			}
			mListView.completeRefresh();
			mListView.completeLoadMore();
			// mTotal is still 0 on any error response, so load-more is disabled then too.
			if ((currentPage == mallPage) || (mTotal == 0)) {
				mListView.setCanLoadMore(false);
			} else {
				mListView.setCanLoadMore(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON still ends the refresh and load-more states so the list does not stay
			// stuck.
			mListView.completeRefresh();
			mListView.completeLoadMore();
		}
	}

	private void collapseLayout(int expandFlag) {
		// The header height of today stands in for every header. Example: container 900 and header
		// 100 animate the panel from 700 down to 100.
		startAnimation(expandFlag, (rlContainer.getHeight() - tvToday
				.getHeight() * 2), tvToday.getHeight());
	}

	private void expandLayout(int expandFlag) {
		startAnimation(expandFlag, tvToday.getHeight(), (rlContainer
				.getHeight() - tvToday.getHeight() * 2));
	}

	/**
	 * ObjectAnimator drives the panel through a setPanelHeight(int) setter on the ExpandLayout,
	 * found by the property name.
	 */
	private void startAnimation(int expandFlag, int start, int end) {
		ViewGroup expandVp = null;
		switch (expandFlag) {
		case EXPAND_TODAY:
			expandVp = plToday;
			break;
		case EXPAND_YESTODAY:
			expandVp = plYestoday;
			break;
		case EXPAND_WEEK:
			expandVp = plWeek;
			break;
		}
		ObjectAnimator anim = ObjectAnimator.ofInt(expandVp, ANIM_PROPERTY,
				start, end);
		anim.setDuration(ANIM_DURATION);
		anim.start();
		// Only expanding animations also resize the panel's children at index 1 and 2 on each
		// frame; collapsing changes the panel height alone.
		if (end > start)
			anim.addUpdateListener(new AnimUpdateListener(expandVp));
	}

	private class AnimUpdateListener implements ValueAnimator.AnimatorUpdateListener {
		ViewGroup vp;

		public AnimUpdateListener(ViewGroup vp) {
			this.vp = vp;
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			// Children 1 and 2 get the animated height, so the panel must have at least three
			// children.
			vp.getChildAt(1).getLayoutParams().height = (Integer) animation
					.getAnimatedValue();
			vp.getChildAt(2).getLayoutParams().height = (Integer) animation
					.getAnimatedValue();

		}
	}

	@Override
	public void onDownPullRefresh() {
		// Only the expanded section reloads, starting again from page 1.
		switch (expandFlag) {
		case EXPAND_TODAY:
			mTodayPage = 1;
			getLinkedList(mTodayPage, 1);
			break;
		case EXPAND_YESTODAY:
			mYestdoayPage = 1;
			getLinkedList(mYestdoayPage, 2);
			break;
		case EXPAND_WEEK:
			mWeekPage = 1;
			getLinkedList(mWeekPage, 3);
			break;
		}
	}

	@Override
	public void onLoadingMore() {
		switch (expandFlag) {
		case EXPAND_TODAY:
			// The counter rises before the request; setFailedData lowers it again if the request
			// fails.
			mTodayPage++;
			getLinkedList(mTodayPage, 1);
			break;
		case EXPAND_YESTODAY:
			mYestdoayPage++;
			getLinkedList(mYestdoayPage, 2);
			break;
		case EXPAND_WEEK:
			mWeekPage++;
			getLinkedList(mWeekPage, 3);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CompanyListEntity entity = new CompanyListEntity();
		Intent intent = new Intent(mContext, CompanyDetailActivity.class);
		switch (expandFlag) {
		case EXPAND_TODAY:
			// The position is shifted by one, so the row at position 1 maps to index 0 of the
			// expanded section's data.
			entity = mTodayData.get(position - 1);
			break;
		case EXPAND_YESTODAY:
			entity = mYestodayData.get(position - 1);
			break;
		case EXPAND_WEEK:
			entity = mWeekData.get(position - 1);
			break;
		}
		// The whole entity is passed along with its id as a string and its name.
		intent.putExtra("entity", entity);
		intent.putExtra("cid", entity.getCompanyId() + "");
		intent.putExtra("name", entity.getmCompanyName());
		startActivity(intent);
	}

	public void refreashData() {
		// mTodayAdapter is set in initContent, so this does nothing before the view has been
		// created.
		if (mTodayAdapter != null) {
			mTodayPage = mYestdoayPage = mWeekPage = 1;
			getLinkedList(1, 1);
			getLinkedList(1, 2);
			getLinkedList(1, 3);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in registerModifyReceiver on the same activity.
		if (mDataFreshReceiver != null) {
			mActivity.unregisterReceiver(mDataFreshReceiver);
		}
	}
}
