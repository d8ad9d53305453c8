/*
 * Adapter that shows each search result's name in a single text row.
 */
package com.dalvotor.yellowpages.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.entity.SearchEntity;

import java.util.List;

/**
 * 搜索结果列表，第一项为关键字本身
 */
public class SearchListAdapter extends BaseObjectListAdapter<SearchEntity> {

	public SearchListAdapter(Context context, List<SearchEntity> list) {
		super(BaseApplication.getInstance(), context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(get(position).getName());
		return convertView;
	}
}
