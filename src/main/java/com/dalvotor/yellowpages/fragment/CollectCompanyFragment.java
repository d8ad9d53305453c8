/*
 * Shows a paged list of saved companies from the server in a sliding, pull-to-refresh list and
 * keeps it in step with changes broadcast from elsewhere in the app. onCreateView injects the
 * views, builds the adapter over the shared mListData, registers the update receiver and requests
 * page 1. Pull-down and load-more set mPage and call getCollectList again. Both the HTTP callback
 * and the receiver change mListData in place and then call notifyDataSetChanged. The receiver is
 * unregistered in onDestroy.
 */
package com.dalvotor.yellowpages.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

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
import com.dalvotor.yellowpages.view.SlideListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class CollectCompanyFragment extends BaseFragment implements OnRefreshListener,
																AdapterView.OnItemClickListener{

	@ViewInject(R.id.save_company_list)
	private SlideListView mListView;
	private CompanyListAdapter adapter;
	/**
	 * One-based page number sent to the server; onLoadingMore raises it and onFailed steps it
	 * back.
	 */
	private int mPage = 1;
	/**
	 * Page count derived from mTotal at 20 entries per page; it decides when load-more is switched
	 * off.
	 */
	private int mAllPage;
	private int mTotal;
	private ArrayList<CompanyListEntity> mListData = new ArrayList<CompanyListEntity>();
	
	private View view;
    @ViewInject(R.id.company_collect_list_no_data_iamge)
	private ImageView mIvnoData;
    private BroadcastReceiver mDataFreshReceiver;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_collect_company, null);
		ViewUtils.inject(this,view);
		// initContent must run first, because the receiver and the request callback both use the
		// adapter it creates.
		initContent();
		registerModifyReceiver();
		getCollectList();
		
		return view;
	}
	
	public CompanyListAdapter getAdapter() {
		return adapter;
	}

	private void initContent() {
		// The adapter is handed mListData itself, so every later change to that list appears after
		// notifyDataSetChanged.
		adapter = new CompanyListAdapter(mContext, mListData,mListView, CompanyListAdapter.FromType.CLIENT_COLLECT);
		mListView.initSlideMode(SlideListView.MOD_RIGHT);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(adapter);
		// The list starts in the refreshing state because getCollectList is called right after
		// setup. Load-more stays off until the first response shows whether more pages exist.
		mListView.setRefreshIng();
		mListView.setCanRefreshIng(true);
		mListView.setCanLoadMore(false);
		mListView.setOnRefreshListener(this);
	}
	
	
	/**
	 * Entries are matched by company id. A match is replaced in place if its favorite flag is
	 * still 1, or dropped otherwise. An unmatched entity with flag 1 goes to the top. For example,
	 * un-saving company 7 removes it, and saving new company 9 inserts it at index 0.
	 */
	private void registerModifyReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvotor.yellows.CompanyListReceiver.update");
		mDataFreshReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String type = intent.getStringExtra("actionType");
				if( "call_phone".equals(type) || "collect".equals(type)||"add_remind".equals(type)
						 || "add_people".equals(type)){
					CompanyListEntity entity = (CompanyListEntity)intent.getSerializableExtra("entity");
					// A broadcast without an entity carries nothing to merge.
					if( entity == null )return;
					
					boolean add = false;
					for( int i = 0; i < mListData.size(); i++ ){
						if( entity.getCompanyId() == mListData.get(i).getCompanyId() ){
							mListData.remove(i);
							if(entity.getmIsFavorite()==1)
								mListData.add(i,entity);
							add = true;
							break;
						}
					}
					if( !add && entity.getmIsFavorite()==1 ){
						mListData.add(0, entity);
					}
					
					// The no-data image follows the list size after each merge, so removing the
					// last entry shows it.
					if(mListData.size()==0){
						mIvnoData.setVisibility(View.VISIBLE);
					}else{
						mIvnoData.setVisibility(View.GONE);
					}
					
					adapter.notifyDataSetChanged();
				}

			}
		};
		// From API 33 the flag can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts from other
		// apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mActivity.registerReceiver(mDataFreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(mDataFreshReceiver, filter);
		}
	}

	/**
	 * Builds the POST parameters: current city code, the page number encrypted and hex-encoded,
	 * token and IMEI. If encryption throws, the request is still sent without a page value.
	 */
	private void getCollectList() {
		Map<String, String> map = new HashMap<String, String>();
		
		map.put("localcity", SharedPreferenceUtil.getSharedStringData
				(BaseApplication.getInstance(), "sp_city_code_current",""));
		
			MCrypt mcrypt;
			try {
				mcrypt = new MCrypt();
				String s = MCrypt.bytesToHex(mcrypt.encrypt(mPage+""));
				map.put("page", s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		map.put("token", SharedPreferenceUtil.getSharedStringData(BaseApplication.instance, "sp_user_token"));
		map.put("imei", SharedPreferenceUtil.getSharedStringData(BaseApplication.instance, "sp_user_imei"));
		
		HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>(mContext) {
			
			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				try {
					JSONObject object = new JSONObject(responseInfo.result);
					// A missing error field counts as -1, so only an explicit 0 loads data.
					int error = -1;
					if(object.has("error"))
						error = object.getInt("error");
					// A first-page response replaces the list. Later pages are appended.
					if(mPage==1){
						mListData.clear();
						adapter.notifyDataSetChanged();
					}
					if(error==0){
						mTotal = object.getInt("total");
						// For example, a total of 45 gives ceil(2.25) = 3 pages, and a total of 40
						// gives 2.
						mAllPage = (int)Math.ceil(mTotal/20.0);
						MyLog.d("page", mTotal+"-"+mPage+"-"+mAllPage);
						JSONArray array = object.getJSONArray("data");
						for( int i = 0; i < array.length(); i++){
							JSONObject data = array.getJSONObject(i);
							CompanyListEntity item = new CompanyListEntity();
							item.setDataFromJson(data);
							mListData.add(item);
						}
						
						// An empty result leaves the list empty and shows the no-data image. An empty
						// later page keeps the entries loaded before.
						if(mTotal==0||(mPage==1&&array.length()==0)){
							mListData.clear();
							mIvnoData.setVisibility(View.VISIBLE);
						}else{
							mIvnoData.setVisibility(View.GONE);
						}
						adapter.notifyDataSetChanged();
						
						
					}
					// Both indicators are ended whatever the error code, so the list never stays
					// in a loading state.
					mListView.completeRefresh();
					mListView.completeLoadMore();
					
					// For example, with a total of 45, load-more turns off once page 3 has
					// arrived.
					if(mPage==mAllPage|| mTotal==0)
						mListView.setCanLoadMore(false);
					else 
						mListView.setCanLoadMore(true);
				} catch (JSONException e) {
					e.printStackTrace();
					mListView.completeRefresh();
					mListView.completeLoadMore();
				}
			}
			
			@Override
			public void onFailed(HttpException exception, String reason) {
				// Undoes the increment from onLoadingMore so the next attempt asks for the same
				// page. Page 1 is never lowered.
				if(mPage>1){
					mPage=mPage-1;
				}
				mListView.completeLoadMore();
				mListView.completeRefresh();
					// No failure toast is shown for the login, payment and renewal replies.
					if(!("please login".equals(reason))&&!("please pay".equals(reason))&&!("please renew".equals(reason))){
						showToast("加载数据失败");
						MyLog.d("000","失败原因："+reason);
					}
			}
		};
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.GET_FAVRITE_LIST, map, callBack );
	}
	
	@Override
	public void onDownPullRefresh() {
		// Resetting to page 1 makes the callback clear the old entries before adding new ones.
		mPage = 1;
		mListView.setCanLoadMore(true);
		getCollectList();
	}

	@Override
	public void onLoadingMore() {
		// At the last page no request is sent; the loading indicator is just closed.
		if(mPage==mAllPage){
			mListView.setCanLoadMore(false);
			mListView.completeLoadMore();
		}else{
			mPage++;
			getCollectList();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(mContext,CompanyDetailActivity.class);
		// List positions run one ahead of mListData indexes, so position - 1 selects the entry.
		intent.putExtra("entity", mListData.get(position-1));
		intent.putExtra("cid", mListData.get(position-1).getCompanyId()+"");
		intent.putExtra("name", mListData.get(position-1).getmCompanyName());
		startActivity(intent);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters only when registration happened in onCreateView.
		if(mDataFreshReceiver!=null)
			mActivity.unregisterReceiver(mDataFreshReceiver);
	}

	
}
