/*
 * Lists industries with their name and total, and opens an industry's company list when its row is
 * tapped. Before opening it, the tap stamps the entry with the current time and a tag of 1 and
 * saves it to the local database. Those are the fields HistoryListAdapter later orders by and
 * clears.
 */
package com.dalvotor.yellowpages.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.activity.CompanyListActivity;
import com.dalvotor.yellowpages.entity.IndustryEntity;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

@SuppressLint("InflateParams")
public class IndustryListAdapter extends ArrayAdapter<IndustryEntity> {
	private Context mContext;
	/**
	 * The same list that is passed to ArrayAdapter; getView reads it directly.
	 */
	private List<IndustryEntity> mList;
	private DbUtils mDbUtils ;
	
	public IndustryListAdapter(Context context, List<IndustryEntity> objects) {
		super(context, 0, objects);
		this.mContext = context ;
		this.mList = objects ;
		mDbUtils = BaseApplication.getDbUtils();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_industries, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvNum = (TextView) convertView.findViewById(R.id.tv_num);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tvName.setText(mList.get(position).getName());
		holder.tvNum.setText(mList.get(position).getTotal());
		
		// The listener is set again on each bind, so the position it captures follows view
		// recycling.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IndustryEntity entity;
				try {
					entity = mList.get(position);
					// Milliseconds as a string; HistoryListAdapter.recoverOnList orders rows by
					// comparing these strings.
					entity.setTime(System.currentTimeMillis() + ""); //记录时间戳
					entity.setTag(1); //标记为有记录
					// startActivity sits inside the try, so a DbException from this save means the
					// company list is not opened.
					mDbUtils.saveOrUpdate(entity);
					Intent intent = new Intent(mContext, CompanyListActivity.class);
					Bundle bundle = new Bundle() ;
					bundle.putSerializable("entity", entity);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				} catch (DbException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		return convertView;
	}
	
	private class ViewHolder {
		TextView tvName ;
		TextView tvNum ;
	}
	
	
}
