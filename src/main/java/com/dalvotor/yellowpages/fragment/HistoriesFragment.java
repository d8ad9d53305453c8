/*
 * Lists previously browsed industries from the local database and re-syncs that history from the
 * server when a broadcast arrives. onResume calls getData, which loads IndustryEntity rows tagged
 * 1 on a background task into mList, the list the adapter draws. The broadcast triggers
 * getDataFromServer. When the response's error code is 0, UpdateDataTask clears the list, writes
 * the server history into the database for the current city and deletes cached company and contact
 * rows. It then reloads via getData and has the IndustriesFragment reload from the database.
 * Clicking an item re-stamps its time and opens the company list for that industry.
 */
package com.dalvotor.yellowpages.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalvotor.yellowpages.BaseFragment;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.activity.CompanyListActivity;
import com.dalvotor.yellowpages.adapter.HistoryListAdapter;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.CompanyListEntity;
import com.dalvotor.yellowpages.entity.ContactsListEntity;
import com.dalvotor.yellowpages.entity.HistoryBase;
import com.dalvotor.yellowpages.entity.HistoryEntity;
import com.dalvotor.yellowpages.entity.IndustryEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class HistoriesFragment extends BaseFragment implements AdapterView.OnItemClickListener{

	@ViewInject( R.id.lv_history)
	private ListView mListView;
	@ViewInject( R.id.tv_tip )
	private TextView mTvTip;
	private HistoryListAdapter mAdapter;
	/**
	 * Shared with the adapter; the tasks change it in place instead of replacing it.
	 */
	private List<IndustryEntity> mList;
	private BroadcastReceiver historyReceiver;
	/**
	 * Public flag that getData and showTip set to match whether the tip or the list is shown.
	 */
	public boolean isListEmpty = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_histories, null);
		ViewUtils.inject(this, view);
		initMember();
		registerHistoryRecevier();
		return view;
	}
	
	private void initMember(){
		mList = new ArrayList<IndustryEntity>();
		mAdapter = new HistoryListAdapter(getActivity(), mList,this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}
	
	private void registerHistoryRecevier(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvotor.yellowpages.GetHistoryReceiver.Get");
		historyReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				getDataFromServer();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(historyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(historyReceiver, filter);
		}
		
	}
	
	private void getDataFromServer(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", DataManager.getInstance().getToken());
		map.put("imei", DataManager.getInstance().getIMEI());
		map.put("localcity", DataManager.getInstance().getFirstDataCityCode());
		HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {
			
			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				String json = responseInfo.result;
				
				HistoryBase base = new HistoryBase();
				base = new Gson().fromJson(json, HistoryBase.class);
				if( base.getError() == 0){
					new UpdateDataTask().execute(base);
				}
			}
			
			@Override
			public void onFailed(HttpException exception, String reason) {
				MyLog.d("history", reason);
			}
		};
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.GET_HISTORY, map, callBack );
	}
	
	public HistoryListAdapter getAdapter(){
		return mAdapter;
	}
	@Override
	public void onResume() {
		// Reloading on every resume picks up database changes made while away, such as the time
		// stamped by onItemClick.
		getData();
		super.onResume();
		
	}
	
	/**
	 * Runs on the background thread of UpdateDataTask, after the history rows are written. A
	 * DbException is logged and the sync still finishes.
	 */
	private void delData(){
		try {
			mDbUtils.deleteAll(CompanyListEntity.class);
			mDbUtils.deleteAll(ContactsListEntity.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	private void getData(){
		try {
			// If the table has never been created, the tip is shown straight away without a query.
			if(mDbUtils.tableIsExist(IndustryEntity.class)){
				new GetDataTask().execute();
			}else{
				isListEmpty = true;
				mTvTip.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Switches between the tip text and the list by size: any positive size shows the list, and
	 * zero shows the tip.
	 */
	public void showTip(int listSize){
		if(listSize>0){
			isListEmpty = false;
			mTvTip.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}else{
			isListEmpty = true;
			mTvTip.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Stamping the current time, limited to the time column of rows with the same trade,
			// moves this industry to the top on the next load.
			IndustryEntity item = mList.get(position);
			item.setTime(System.currentTimeMillis()+"");
			mDbUtils.update(item, WhereBuilder.b("trade", "=", item.getTrade()),"time");
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent(getActivity(), CompanyListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("entity", mList.get(position));
		intent.putExtras(bundle);
		getActivity().startActivity(intent);
		mAdapter.setLastPosition(-1);
		mAdapter.notifyDataSetChanged();
	}
	
	private class GetDataTask extends AsyncTask<Void,Void,List<IndustryEntity>>{

		@Override
		protected List<IndustryEntity> doInBackground(Void... params) {
			List<IndustryEntity> list;
			try {
				// Selects rows tagged 1, newest time first. A database error yields an empty list,
				// so onPostExecute still runs.
				list = mDbUtils.findAll(Selector.from(IndustryEntity.class)
														.where("tag", " = ", "1")
														.orderBy("time", true));
			} catch (DbException e) {
				e.printStackTrace();
				list = new ArrayList<IndustryEntity>();
			}
			return list;
		}
		@Override
		protected void onPostExecute(List<IndustryEntity> result) {
			// Empties mList in place so the adapter keeps the same list reference.
			mList.removeAll(mList);
			mList.addAll(result);
			mAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
		
	}
	
	private class UpdateDataTask extends AsyncTask<HistoryBase,Void,Void>{

		
		@Override
		protected void onPreExecute() {
			// The old entries are cleared on the UI thread before the background write begins.
			if( mList != null ){
				mList.clear();
				mAdapter.notifyDataSetChanged();
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(HistoryBase... params) {
			// Each entry gets a time one lower than the previous one, in server order. Starting at
			// t, the entries get t, t-1, t-2, so the server's first item sorts first.
			long time = System.currentTimeMillis();
			for( HistoryEntity hEntity : params[0].getData() ){
				try {
					IndustryEntity iEntity = new IndustryEntity();
					iEntity.setTrade(hEntity.getIndustry());
					iEntity.setTag(1);
					iEntity.setTime((time--)+"");
					iEntity.setCurrent(hEntity.getPage());
					String currentCityCode = SharedPreferenceUtil.getSharedStringData(mContext, "sp_city_code_current");
					// Only entries for the currently selected city are written. The update touches
					// just the current, tag and time columns.
					if( hEntity.getLocalcity().equals(currentCityCode))
						mDbUtils.update(iEntity, "current", "tag", "time");
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			
			delData();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			getData();
			
			// Looked up by its fragment tag, so the industries screen reloads from the same
			// database.
			IndustriesFragment fragment = (IndustriesFragment)getFragmentManager().findFragmentByTag("IndustriesFragment");
			fragment.getDataFromDB();
			SharedPreferenceUtil.setSharedBooleanData(getActivity(), "is_new_accout",false);
			super.onPostExecute(result);
		}
		
	}
	
	@Override
	public void onDestroy() {
		// Unregisters only if the receiver was created, before the base class tears down.
		if(historyReceiver!=null)
			getActivity().unregisterReceiver(historyReceiver);
		super.onDestroy();
	}
}
