/*
 * Shows a list of industries, reading it from the local database or, when a shared flag is set or
 * the industry table is missing, fetching it from the server and storing it. getData is called on
 * every resume and picks the path. On the server path an HTTP POST hands its result to
 * UpdateDataTask, which rebuilds the table. On the database path GetDataTask reads rows sorted by
 * "trade". Both paths fill the one mList that initMember gave to the adapter. Two broadcast
 * receivers are registered in onCreateView and removed in onDestroy: one reloads the data and the
 * other refreshes the title's company count.
 */
package com.dalvotor.yellowpages.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.BaseFragment;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.activity.AboutUsActivity;
import com.dalvotor.yellowpages.adapter.IndustryListAdapter;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.IndustryBase;
import com.dalvotor.yellowpages.entity.IndustryEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.view.DataUpdateDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndustriesFragment extends BaseFragment implements View.OnClickListener {

	private DbUtils mDbUtils;
	/**
	 * Always the same instance given to the adapter; the tasks clear and refill it rather than
	 * replace it, so the adapter only sees changes after notifyDataSetChanged.
	 */
	private List<IndustryEntity> mList;
	private IndustryListAdapter mAdapter;
	
	/**
	 * These views are filled by ViewUtils.inject in onCreateView and stay null before it.
	 */
	@ViewInject(R.id.tv_title)
	private TextView mTvTitle;
	@ViewInject(R.id.lv_industry)
	private ListView mLvIndustry;
	@ViewInject(R.id.industries_iv_big_data)
	private ImageView mIvBigData;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_industries, container, false);
		// Injection must come before initMember, which sets the adapter on the injected
		// mLvIndustry.
		ViewUtils.inject(this, view);
		
		initMember();
		
		registerReceiver();
		
		return view;
	}
	
	@Override
	public void onResume() {
		// Because this runs on each resume, returning to the fragment reloads from the database or
		// the server every time.
		getData();
		super.onResume();
	}
	
	private void initMember(){
		mDbUtils = BaseApplication.getDbUtils();
		mList = new ArrayList<IndustryEntity>();
		mAdapter = new IndustryListAdapter(getActivity(), mList);
		
		mLvIndustry.setAdapter(mAdapter);
	}
	
	/**
	 * 获取数据，本地有则读取数据，没有则获取服务器数据
	 */
	private void getData(){
		try {
			// The server is queried when the shared boolean is true or no IndustryEntity table
			// exists; otherwise the cached count and rows are used.
			if(SharedPreferenceUtil.getSharedBooleanData(getActivity(), "is_new_accout") || !mDbUtils.tableIsExist(IndustryEntity.class)){
				getDataFromServer();
			}else{
				setTotalCompaniesCount(SharedPreferenceUtil.getSharedIntData(mContext, "sp_city_copany_count"));
				getDataFromDB();
			}
		} catch (DbException e) {
			showToast("出现异常，稍后再试");
			e.printStackTrace();
		}
	}
	
	private void setTotalCompaniesCount(int count){
		String cityName = SharedPreferenceUtil.getSharedStringData(BaseApplication.getInstance(), "sp_city_name_current", "");
		// City names longer than four characters are dropped, so a five-character name gives a
		// title with no city prefix.
		if(cityName.length() > 4)
			cityName = "";
		// A negative count shows the title without a number, while zero still shows "0".
		if(count >= 0){
			mTvTitle.setText(Html.fromHtml("<font color='#838484'>" + cityName + "</font><font color='#838484'>"+ "掘金企业共:" +"</font><font color='#ff3e3e'>" + (count ) + "</font><font color='#ff3e3e'>"+ "家" +"</font>"));
		}else{
			mTvTitle.setText(Html.fromHtml("<font color='#838484'>" + cityName + "</font><font color='#838484'>"+ "掘金企业" +"</font>"));
		}
		// The count is saved even when negative, so the database path and the total receiver later
		// rebuild the same title.
		SharedPreferenceUtil.setSharedIntData(mContext, "sp_city_copany_count", count);
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, List<IndustryEntity>>{

		@Override
		protected List<IndustryEntity> doInBackground(Void... params) {
			List<IndustryEntity> list;
			try {
				list = mDbUtils.findAll(Selector.from(IndustryEntity.class).orderBy("trade"));
			} catch (DbException e) {
				// A read failure is only logged and yields an empty list.
				e.printStackTrace();
				list = new ArrayList<IndustryEntity>();
			}
			
			return list;
		}

		@Override
		protected void onPostExecute(List<IndustryEntity> result) {
			// An empty result keeps whatever the list already shows instead of clearing it.
			if(result.size() > 0){
				mList.clear();
				mList.addAll(result);
				mAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
		
	}
	
	public void getDataFromDB(){
		
		new GetDataTask().execute();
		
	};
	
	private BroadcastReceiver receiver;
	
	private BroadcastReceiver totalCountReceiver;
	
	private void registerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvotor.yellows.DataUpdateReceiver.Complete");
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reloads first, then opens a dialog only when some stored rows have "increased"
				// greater than zero.
				getData();
				
				try {
					List<IndustryEntity> dataUpdateList = mDbUtils.findAll(Selector.from(IndustryEntity.class).where("increased", ">", "0"));
					if(dataUpdateList.size() > 0){
						new DataUpdateDialog(getActivity(), dataUpdateList).show();
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		};
		
		getActivity().registerReceiver(receiver, filter);
		
		totalCountReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Rebuilds the title from the count last saved in shared preferences.
				setTotalCompaniesCount(SharedPreferenceUtil.getSharedIntData(mContext, "sp_city_copany_count"));
			}
		};
		IntentFilter total = new IntentFilter();
		total.addAction("com.dalvotor.yellowpages.company.total");
		getActivity().registerReceiver(totalCountReceiver, total);
	}
	
	private void getDataFromServer(){
		Map<String, String> map = new HashMap<String, String>();
		// The current city code is sent as the "localcity" parameter.
		map.put("localcity", DataManager.getInstance().getFirstDataCityCode());
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.GET_INDUSTRIES, map, new HttpRequestCallBack<String>(getActivity()) {
			
			@Override
			public void onStart() {
				super.onStart();
				// The loading dialog shown here is dismissed on a non-zero error, on failure, or
				// when UpdateDataTask finishes.
				mLoadingDialog.show();
			}
			
			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				IndustryBase entity = new IndustryBase();
				entity = new Gson().fromJson(responseInfo.result, IndustryBase.class);
				// Only an error value of 0 starts the database update; any other value ends with a
				// toast.
				if(entity.getError() == 0){
					new UpdateDataTask(entity).execute();
				}else{
					mLoadingDialog.dismiss();
					showToast("暂无数据");
				}
			}
			
			@Override
			public void onFailed(HttpException error, String msg) {
				mLoadingDialog.dismiss();
				MyLog.d("industry", msg);
				showToast("获取行业信息失败");
			}
		});
		
	}

	private class UpdateDataTask extends AsyncTask<Void, Void, List<IndustryEntity>>{
		IndustryBase entity;

		public UpdateDataTask(IndustryBase entity) {
			super();
			this.entity = entity;
		}

		@Override
		protected void onPreExecute() {
			try {
				// onPreExecute runs on the main thread, so the table is dropped and the list
				// emptied before the background save begins.
				mDbUtils.dropTable(IndustryEntity.class);
				mList.clear();
				mAdapter.notifyDataSetChanged();
			} catch (DbException e) {
				e.printStackTrace();
			}
			
			super.onPreExecute();
		}

		@Override
		protected List<IndustryEntity> doInBackground(Void... params) {
			
			List<IndustryEntity> industryList = new ArrayList<IndustryEntity>();
			for(IndustryEntity industry: entity.getData()){
				// Pages are the total divided by 20, rounded up: a total of "45" gives 2.25,
				// stored as "3"; "40" gives "2". A total that is not a number throws
				// NumberFormatException here.
				industry.setPages((int) Math.ceil(Integer.parseInt(industry.getTotal())/20.0) + "");
				industryList.add(industry);
			}
			
			try {
				// A save failure is only logged; the rows are still returned and displayed though
				// not stored.
				mDbUtils.saveOrUpdateAll(industryList);
			} catch (DbException e) {
				e.printStackTrace();
			}
			return industryList;
		}

		@Override
		protected void onPostExecute(List<IndustryEntity> result) {
			mLoadingDialog.dismiss();
			// The list was emptied in onPreExecute, so this fills it with the new rows only.
			mList.addAll(result);
			mAdapter.notifyDataSetChanged();
			
			// The data version from the response is stored before the history broadcast is sent
			// and the title is updated from the overall total.
			SharedPreferenceUtil.setSharedIntData(getActivity(), "sp_data_version", entity.getDataVersion());
			
			sendBroadcast2History();
			
			setTotalCompaniesCount(entity.getAlltotal());
			
			super.onPostExecute(result);
		}
		
	}
	
	
	private void sendBroadcast2History(){
		Intent intent = new Intent("com.dalvotor.yellowpages.GetHistoryReceiver.Get");
		getActivity().sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// Unregisters against the activity the receivers were registered with in registerReceiver.
		if(receiver != null)
			getActivity().unregisterReceiver(receiver);
		
		if(totalCountReceiver != null)
			getActivity().unregisterReceiver(totalCountReceiver);
		super.onDestroy();
	}

	@Override
	@OnClick(R.id.industries_iv_big_data)
	public void onClick(View v) {
		// Tapping the image opens AboutUsActivity.
		startActivity(new Intent(mContext, AboutUsActivity.class));
	}
}
