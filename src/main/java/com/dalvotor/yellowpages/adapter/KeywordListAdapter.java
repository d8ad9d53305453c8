/*
 * Adapter for the search history. Each row shows a keyword's name, and its delete icon calls back
 * into the owning SearchActivity with the row position.
 */
package com.dalvotor.yellowpages.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.activity.SearchActivity;
import com.dalvotor.yellowpages.entity.KeywordEntity;

import java.util.List;

/**
 * 搜索历史关键字列表，每行的删除按钮交给SearchActivity.removeKeyword
 */
public class KeywordListAdapter extends BaseObjectListAdapter<KeywordEntity> {

	private SearchActivity mActivity;

	public KeywordListAdapter(SearchActivity activity, List<KeywordEntity> list) {
		super(BaseApplication.getInstance(), activity, list);
		mActivity = activity;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_keyword_list, parent, false);
		}
		((TextView) convertView.findViewById(R.id.item_keyword_tv_name)).setText(get(position).getName());
		// A fresh listener is set on every getView call, so a recycled row always deletes its
		// current position rather than the one it was first built for.
		convertView.findViewById(R.id.item_keyword_iv_del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.removeKeyword(position);
			}
		});
		return convertView;
	}
}
