/*
 * Base list adapter that keeps the caller's list and a LayoutInflater; subclasses supply getView
 * and use get for typed access to rows.
 */
package com.dalvotor.yellowpages.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.dalvotor.yellowpages.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类，持有数据列表，子类只需实现getView
 */
public abstract class BaseObjectListAdapter<T> extends BaseAdapter {

	protected LayoutInflater mInflater;
	protected List<T> mDatas = new ArrayList<T>();

	public BaseObjectListAdapter(BaseApplication application, Context context, List<T> datas) {
		mInflater = LayoutInflater.from(context);
		// A non-null list is kept by reference, so changes the caller makes show up after
		// notifyDataSetChanged; null leaves an empty list.
		if (datas != null) {
			mDatas = datas;
		}
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public T get(int position) {
		return mDatas.get(position);
	}
}
