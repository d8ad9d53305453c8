package com.dalvotor.yellowpages.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvotor.yellowpages.entity.SearchEntity;

import java.util.List;

/**
 * 搜索结果列表，第一项为关键字本身
 */
public class SearchListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<SearchEntity> mList;

	public SearchListAdapter(Context context, List<SearchEntity> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(mList.get(position).getName());
		return convertView;
	}
}
