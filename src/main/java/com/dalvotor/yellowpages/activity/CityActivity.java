/*
 * Shows a city picker built from a city list cached as JSON in shared preferences or, when that
 * cache is empty, fetched from the server. Hot cities are copied to the top under the letter "#",
 * and the list is then sorted by initial letter. A side letter bar jumps the list by initial and
 * flashes a large letter in a window overlay. A pick either returns the city to the calling screen
 * or, when opened from settings, saves it as the current city, reports it to the server and
 * restarts MainActivity.
 */
package com.dalvotor.yellowpages.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvotor.yellowpages.ActionBarActivity;
import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.adapter.CityAdapter;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.CityEntity;
import com.dalvotor.yellowpages.utils.DisplayUtil;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.dalvotor.yellowpages.view.MyLetterListView;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 城市选择
 */
public class CityActivity extends ActionBarActivity implements View.OnClickListener,
		MyLetterListView.OnTouchingLetterChangedListener, AdapterView.OnItemClickListener {

	@ViewInject(R.id.city_mllv_letter)
	private MyLetterListView mMllvLetter;
	@ViewInject(R.id.city_lv_display)
	private ListView mLvDisplay;
	/**
	 * Rebuilt whenever mCities is reloaded, because the list view keeps the adapter that was last
	 * set on it.
	 */
	private CityAdapter mAdapter;
	private TextView mTvOverlay;
	/**
	 * Posted on mHandler to hide the letter overlay; it is a Runnable on the UI thread, not a
	 * separate thread.
	 */
	private OverlayThread mOverlayThread = new OverlayThread();
	private Handler mHandler = new Handler();

	private ArrayList<CityEntity> mCities = new ArrayList<CityEntity>();
	private List<CityEntity> mHotCities = new ArrayList<CityEntity>();

	private String[] mSections;// 存放存在的汉语拼音首字母
	/**
	 * Both lookups are created empty and handed to the adapter; onTouchingLetterChanged reads them
	 * by letter and then by list position.
	 */
	private Map<String, Integer> mIndexer = new HashMap<String, Integer>();// 存放存在的汉语拼音首字母和与之对应的列表位置

	private WindowManager mWindowManager;
	private String mFrom = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city);
		setNeedBackGesture(true);

		setListener();
		initContent();
		initOverlay();

	}

	// 按首字母排序，"#"（热门城市）排在最前
	Comparator<CityEntity> comparator = new Comparator<CityEntity>() {
		// Two "#" entries compare as 0, and Collections.sort is stable, so hot cities keep their
		// server order. For example, letters [B, #, A] sort to [#, A, B].
		public int compare(CityEntity o1, CityEntity o2) {
			int comparison = 0;
			if (!o1.getLetter().equals("#") || !o2.getLetter().equals("#")) {
				if (o1.getLetter().equals("#") && !o2.getLetter().equals("#")) {
					comparison = -1;
				} else if (!o1.getLetter().equals("#") && o2.getLetter().equals("#")) {
					comparison = 1;
				} else if (!o1.getLetter().equals("#") && !o2.getLetter().equals("#")) {
					comparison = o1.getLetter().compareTo(o2.getLetter());
				}

			}

			return comparison;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void setListener() {
		setOnLeftClickListener(this);
		mMllvLetter.setOnTouchingLetterChangedListener(this);
		mLvDisplay.setOnItemClickListener(this);
	}

	/**
	 * getCityFromSp fills mCities synchronously, so it is sorted here. After getCityFromServer the
	 * list is still empty at this point, and the network callback sorts it and sets a fresh
	 * adapter later.
	 */
	protected void initContent() {
		setTitle("选择城市");

		if (mCities.size() == 0) {
			getCities();
		}

		if (getIntent().hasExtra("from")) {
			mFrom = getIntent().getStringExtra("from");
		}

		Collections.sort(mCities, comparator);

		mIndexer.clear();
		mSections = new String[mCities.size()];
		mAdapter = new CityAdapter(BaseApplication.getInstance(), CityActivity.this, mCities, mIndexer, mSections);
		mLvDisplay.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.actionbar_layout_left:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		// Letters with no city are ignored. Each accepted touch cancels the pending hide and
		// reposts it, so the overlay stays up while the finger moves and disappears 500 ms after
		// the last change.
		if (mIndexer.containsKey(s)) {
			int position = mIndexer.get(s);
			mLvDisplay.setSelection(position);
			mTvOverlay.setText(mSections[position]);
			mTvOverlay.setVisibility(View.VISIBLE);
			mHandler.removeCallbacks(mOverlayThread);
			// 延迟500毫秒后执行，让overlay为不可见
			mHandler.postDelayed(mOverlayThread, 500);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The entry is looked up by the adapter's row id rather than by position.
		CityEntity checked = mCities.get((int) id);
		// The "#" header row is expected to carry code "-1". Tapping it neither finishes the
		// screen nor removes the overlay.
		if (checked.getCode().equals("-1") && checked.getLetter().equals("#")) {
			// 热门城市栏目，不响应点击。它只是一个分隔行。
		} else {
			// Re-picking the city already saved as current skips saving and the server call, but
			// the screen still closes below.
			if (mFrom.equals("setting")) {
				// 如果选择同一城市，不做其他操作
				if (checked.getCode().equals(
						SharedPreferenceUtil.getSharedStringData(mContext, "sp_city_code_current"))) {

				} else {
					SharedPreferenceUtil.setSharedBooleanData(mContext, "is_new_accout", true);
					SharedPreferenceUtil.setSharedStringData(mContext, "sp_city_code_current",
							checked.getCode());
					SharedPreferenceUtil.setSharedStringData(mContext, "sp_city_name_current",
							checked.getName());

					addScanCity(checked.getCode());

					// 从设置点击城市时，跳转到MainActivity重新刷新信息
					Intent intent = new Intent(mContext, MainActivity.class);
					// CLEAR_TOP drops the screens above an existing MainActivity, and the
					// "new_account" extra tells it to reload for the new city.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("new_account", true);
					startActivity(intent);

				}

			} else {
				// When not opened from settings, the caller receives the chosen entity under
				// "checked" with RESULT_OK.
				Intent intent = new Intent();
				intent.putExtra("checked", checked);
				this.setResult(android.app.Activity.RESULT_OK, intent);

			}

			// The overlay was added to the WindowManager directly, so it has to be removed before
			// the activity goes away.
			removeOverlay();
			finish();
		}
	}

	// 从sp或服务器获取城市信息
	private void getCities() {
		// 优先取本地保存的城市信息
		if (!StringUtil.isEmpty(SharedPreferenceUtil.getSharedStringData(mContext, "sp_all_city_json"))) {
			// A non-empty cache is used as is, so the server list is only fetched when no JSON has
			// been stored under that key.
			getCityFromSp();
		} else {
			getCityFromServer();
		}
	}

	private class OverlayThread implements Runnable {

		public void run() {
			mTvOverlay.setVisibility(View.GONE);
		}

	}

	/**
	 * Replaces the stored CityEntity table with mCities on a background thread; database errors
	 * are only printed.
	 */
	private class SaveCityAsy extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// 更新最新的城市列表
				if (mDbUtils.tableIsExist(CityEntity.class)) {
					mDbUtils.deleteAll(CityEntity.class);
				}
				mDbUtils.saveOrUpdateAll(mCities);
			} catch (DbException e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	// 初始化汉语拼音首字母弹出提示框
	private void initOverlay() {
		// The overlay is a 100 dp square that is neither focusable nor touchable, so touches pass
		// through to the list and letter bar. It starts invisible and is shown only by
		// onTouchingLetterChanged.
		mTvOverlay = (TextView) getLayoutInflater().inflate(R.layout.include_overlay, null);
		mTvOverlay.setVisibility(View.INVISIBLE);
		int size = DisplayUtil.dip2px(100.0F, BaseApplication.getInstance().mScreenDensity);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.addView(mTvOverlay, lp);
	}

	private void removeOverlay() {
		// Nulling mWindowManager makes a second call a no-op. Both onItemClick and onDestroy call
		// this, and removing the same view twice would fail.
		if (mWindowManager != null && mTvOverlay != null) {
			mWindowManager.removeView(mTvOverlay);
			mWindowManager = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Leaving without a pick (back) has not removed the overlay yet.
		removeOverlay();
		super.onDestroy();
	}

	// 从sp获取城市信息
	private void getCityFromSp() {
		// If parsing throws, the error is only printed and mCities keeps whatever was added before
		// the failure.
		try {
			JSONObject jsonObject = new JSONObject(SharedPreferenceUtil.getSharedStringData(mContext,
					"sp_all_city_json"));
			JSONArray jsonArray = jsonObject.getJSONArray("data");

			// An empty "data" array leaves the previous list untouched.
			if (jsonArray.length() > 0) {
				mCities.clear();
				mHotCities.clear();

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObjectCity = jsonArray.getJSONObject(i);
					String name = jsonObjectCity.optString("name");
					String code = jsonObjectCity.optString("code");
					String letter = jsonObjectCity.optString("letter");
					int isHot = jsonObjectCity.optInt("is_hot");
					int price = jsonObjectCity.optInt("price");

					CityEntity city = new CityEntity(name, code, letter, isHot, 0,price);
					if (isHot == 1) {
						mHotCities.add(city);
					}
					mCities.add(city);
				}

				// Each hot city is inserted at the front again with letter "#". For example, data
				// [A(hot), B] gives [A#, A, B], so hot cities appear twice.
				for (int i = 0; i < mHotCities.size(); i++) {
					CityEntity hotCity = mHotCities.get(i);
					mCities.add(i, new CityEntity(hotCity.getName(), hotCity.getCode(), "#", 1, 0,hotCity.getPrice()));
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 从网络获取城市信息
	private void getCityFromServer() {
		// On failure nothing is shown and the list stays as initContent left it. A non-numeric or
		// missing is_hot or price makes Integer.valueOf throw, which ends in the catch below.
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.CITY_LIST,
				new HttpRequestCallBack<String>(mContext, mLoadingDialog) {

					@Override
					public void onSuccessed(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							JSONArray jsonArray = jsonObject.getJSONArray("data");
							CityEntity otherCity = null;

							if (jsonArray.length() > 0) {
								mCities.clear();
								mHotCities.clear();

								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObjectCity = jsonArray.getJSONObject(i);
									String name = jsonObjectCity.optString("name");
									String code = jsonObjectCity.optString("code");
									String letter = jsonObjectCity.optString("letter");
									int isHot = Integer.valueOf(jsonObjectCity.optString("is_hot"));
									int price = Integer.valueOf(jsonObjectCity.optString("price"));

									CityEntity city = new CityEntity(name, code, letter, isHot, 0,price);

									if (isHot == 1) {
										mHotCities.add(city);
									} else {
										// 取一个非热门城市设为其他
										if (otherCity == null) {
											otherCity = new CityEntity("其他", "0000", letter, isHot, 0,price);
										}
									}

									mCities.add(city);
								}

								for (int i = 0; i < mHotCities.size(); i++) {
									CityEntity hotCity = mHotCities.get(i);
									mCities.add(i, new CityEntity(hotCity.getName(), hotCity.getCode(), "#", 1, 0,hotCity.getPrice()));
								}

								if (mDbUtils.tableIsExist(CityEntity.class)) {
									mDbUtils.deleteAll(CityEntity.class);
								}

								try {
									// 更新最新的城市列表
									if (mDbUtils.tableIsExist(CityEntity.class)) {
										mDbUtils.deleteAll(CityEntity.class);
									}
									// Stores the list including the "#" copies of hot cities,
									// before sorting.
									mDbUtils.saveOrUpdateAll(mCities);
								} catch (DbException e) {
									e.printStackTrace();
								}

								// 对list按首字母进行排序
								Collections.sort(mCities, comparator);
								// initContent already set an adapter on the empty list, so a new
								// adapter over the sorted data is needed for it to show.
								mIndexer.clear();
								mSections = new String[mCities.size()];
								mAdapter = new CityAdapter(BaseApplication.getInstance(), CityActivity.this, mCities,
										mIndexer, mSections);
								mLvDisplay.setAdapter(mAdapter);

							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(HttpException exception, String error) {
					}
				});
	}

	/**
	 * 往扫码数量城市列表增加城市
	 * 
	 * @param cityCode
	 */
	private void addScanCity(String cityCode) {
		// Sends the chosen city code with the stored token and IMEI. The reply is only logged and
		// does not affect the selection.
		Map<String, String> map = new HashMap<String, String>();
		map.put("localcity", cityCode);
		map.put("token", SharedPreferenceUtil.getSharedStringData(BaseApplication.instance, "sp_user_token"));
		map.put("imei", SharedPreferenceUtil.getSharedStringData(BaseApplication.instance, "sp_user_imei"));

		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.ADD_SCAN_CITY, map, new HttpRequestCallBack<String>() {

			@Override
			public void onSuccessed(ResponseInfo<String> result) {
				MyLog.d("000", "result = " + result.result);
			}

			@Override
			public void onFailed(HttpException e, String reason) {
				MyLog.d("000", "reason = " + reason);
			}

		});
	}
}
