/*
 * Shows the industries browsed earlier as rows that slide open to reveal a delete-confirm button,
 * and deletes entries before the server has answered. getView binds each row's name and its
 * current/pages progress, and reopens the one row recorded in mLastPosition. The delete icon
 * toggles which row is open. The confirm button closes the row, sends the delete request and
 * removes the row at once. The server reply then either clears the entry's history fields and its
 * cached company and contact rows in the local database, or puts the entry back in time order.
 * Every list change goes through notifyDataSetChanged, so the fragment always gets the new row
 * count.
 */
package com.dalvotor.yellowpages.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.CompanyListEntity;
import com.dalvotor.yellowpages.entity.ContactsListEntity;
import com.dalvotor.yellowpages.entity.IndustryEntity;
import com.dalvotor.yellowpages.fragment.HistoriesFragment;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.DisplayUtil;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.ToastUtil;
import com.dalvotor.yellowpages.view.SlideView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class HistoryListAdapter extends BaseAdapter {
	private Context mContext;
	private List<IndustryEntity> mList ;
	/**
	 * Position of the row whose slide is open, or -1 when none is open; getView uses it to reopen
	 * only that row after views are recycled.
	 */
	private int mLastPosition = -1;
	private HistoriesFragment mFragment;
	/**
	 * Slide view opened last, kept so the next tap can shrink it; since views are recycled, it may
	 * by then show a different row.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	
	public HistoryListAdapter(Context mContext, List<IndustryEntity> mListData, HistoriesFragment fragment) {
		super();
		this.mContext = mContext;
		this.mFragment = fragment;
		this.mList = mListData;
	}
	
	/**
	 * Lets the owner set which row is open, or pass -1 to close every row on the next redraw.
	 */
	public void setLastPosition (int position) {
		this.mLastPosition = position;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,ViewGroup parent) {
		ViewHolder holder ;
		// Each row nests the item_history layout inside the SlideView of the container layout; the
		// holder keeps views from both, so a recycled view skips both inflations and all lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_history_container, null) ;
			View view = LayoutInflater.from(mContext).inflate(R.layout.item_history, null) ;
			holder.svContent = (SlideView) convertView.findViewById(R.id.sv_content);
			holder.ivDel = (ImageView) convertView.findViewById(R.id.iv_del);
			holder.tvName = (TextView) view.findViewById(R.id.tv_history_name);
			holder.tvPage = (TextView) view.findViewById(R.id.tv_history_page);
			holder.tvConfirm = (TextView) view.findViewById(R.id.tv_history_del);
			holder.svContent.addView(view);
			// The slide can open by 79 dp, converted to pixels for the screen's density.
			holder.svContent.setmHolderWidth(DisplayUtil.dip2px(79, mContext.getResources().getDisplayMetrics().density));
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tvName.setText(mList.get(position).getName());
		// Shows progress as current/pages, so current 3 of 12 pages reads "3/12".
		holder.tvPage.setText(new StringBuilder().append(mList.get(position).getCurrent()).append("/").append(mList.get(position).getPages()).toString());
		
		// A recycled view may still be scrolled open for another row, so every bind sets the
		// offset: the open row scrolls by the confirm button's measured width, and every other row
		// goes back to 0.
		if (mLastPosition == position) {
			holder.svContent.scrollTo(holder.tvConfirm.getMeasuredWidth(), 0);
			mLastSlideViewWithStatusOn = holder.svContent;
		} else {
			holder.svContent.scrollTo(0, 0);
		}
		
		holder.svContent.postInvalidate();
		// Listeners are bound again on every bind, so the position they capture matches the row
		// this view now shows.
		setListener(holder,position);
		return convertView;
	}
	
	private void setListener(final ViewHolder holder, final int position)  {
		holder.tvConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLastSlideViewWithStatusOn.shrink();
				mLastPosition = -1;
				// deleteOnServer must run before deleteOnList, because it reads the entry at this
				// position; after the removal that index would hold the next row.
				deleteOnServer(position);
				deleteOnList(position);
			}
		});
		
		holder.ivDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Whatever row is open closes first. A tap on the same row then leaves all rows
				// closed (mLastPosition 2, tap row 2, result -1), while a tap on another row opens
				// that row and records it.
				if (mLastSlideViewWithStatusOn != null) {
					mLastSlideViewWithStatusOn.shrink();
				}
				
				if (mLastPosition != position) {
					mLastSlideViewWithStatusOn = holder.svContent ;
					holder.svContent.showSlide();
					mLastPosition = position ;
				} else {
					mLastPosition = -1;
				}
			}
		});
	}
	
	
	private class ViewHolder{
		SlideView svContent;
		ImageView ivDel ;
		TextView tvName ;
		TextView tvPage ;
		TextView tvConfirm ;
	}
	
	/**
	 * Posts the token, the IMEI, the city code and the entry's trade code to the delete endpoint.
	 * An error value of 0 in the JSON reply commits the delete locally. Any other value, a reply
	 * that is not JSON, or a failed request restores the row. optInt yields 0 when the field is
	 * absent, so a reply without it also counts as success.
	 */
	private void deleteOnServer(final int position) {
		// The reply acts on this entry, wherever later deletes have moved it by then.
		final IndustryEntity industry = mList.get(position);
		Map<String, String> map = new HashMap<String, String >();
		map.put("token", DataManager.getInstance().getToken());
		map.put("imei", DataManager.getInstance().getIMEI());
		map.put("localcity", DataManager.getInstance().getFirstDataCityCode());
		map.put("industry", industry.getTrade());
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.DEL_HISTORY, map, new HttpRequestCallBack<String>() {
			
			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result ;
				try {
					JSONObject jsonObject = new JSONObject(result);
					int error = jsonObject.optInt("error");
					if (error == 0) {
						deleteOnDB(industry);
					} else {
						recoverOnList(industry);
					}
				} catch (JSONException e) {
					recoverOnList(industry);
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed(HttpException error, String msg) {
				recoverOnList(industry);
			}
		});
	}
	
	/**
	 * 尝试从本地删除
	 */
	private void deleteOnList (int position) {
		// Removes the row by entry rather than by index, before any reply, so the list updates at
		// once.
		mList.remove(mList.get(position));
		notifyDataSetChanged();
	}
	
	/**
	 * 删除失败返回
	 */
	private void recoverOnList (IndustryEntity industry) {
		// Reinserts before the first row browsed earlier, as the list is newest first: other
		// deletes may have moved the rows since this one was removed.
		int position = 0;
		// Times compare as strings. With rows "300", "200", "100" and an entry of "250", the loop
		// passes "300" and stops at index 1; on an empty list the entry goes in at 0.
		while (position < mList.size() && mList.get(position).getTime().compareTo(industry.getTime()) > 0) {
			position++;
		}
		mList.add(position, industry) ;
		notifyDataSetChanged();
		ToastUtil.showToast(mContext, "删除失败");
	}
	
	/**
	 * 从本地数据库删除
	 */
	private void deleteOnDB(IndustryEntity industryDel) {
		// Tag 0 undoes the tag of 1 set when the industry was opened in IndustryListAdapter, and
		// current goes back to "1". Only those two columns are written, for every row with the
		// same trade.
		industryDel.setTag(0);
		industryDel.setCurrent("1");
		DbUtils dbUtils = BaseApplication.getDbUtils() ;
		try {
			dbUtils.update(industryDel, WhereBuilder.b("trade", "=", industryDel.getTrade()),"tag","current") ;
			// The cached company and contact lists for this trade go too. A DbException stops at
			// the failing step, and any steps before it stay done.
			dbUtils.delete(CompanyListEntity.class, WhereBuilder.b("mTrade", "=", industryDel.getTrade()));
			dbUtils.delete(ContactsListEntity.class, WhereBuilder.b("mTrade", "=", industryDel.getTrade()));
		} catch (DbException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void notifyDataSetChanged() {
		// Every data change, deletes and restores included, reports the new row count to the
		// fragment before the list redraws.
		mFragment.showTip(mList.size());
		super.notifyDataSetChanged();
	}
}
