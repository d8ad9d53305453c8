/*
 * Adapter for company remarks that shows each note's remark and time, limited to a row count the
 * caller sets.
 */
package com.dalvotor.yellowpages.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.entity.CompanyInfoNote;

import java.util.List;

/**
 * 公司备注列表，只显示前setCount(n)条
 */
public class CompanyDeatilRemarksAdapter extends BaseObjectListAdapter<CompanyInfoNote> {

	/**
	 * Starts at 0, so no rows appear until setCount is called.
	 */
	private int mCount = 0;

	public CompanyDeatilRemarksAdapter(BaseApplication application, Context context, List<CompanyInfoNote> datas) {
		super(application, context, datas);
	}

	/**
	 * 设置显示条数，超出备注数时按备注数显示
	 */
	public void setCount(int count) {
		mCount = count;
	}

	@Override
	public int getCount() {
		// Clamped to both the list size and zero: with 5 notes, setCount(3) shows 3 rows,
		// setCount(10) shows 5 and setCount(-1) shows none.
		return Math.max(0, Math.min(mCount, mDatas.size()));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_company_deatil_remarks, parent, false);
		}
		CompanyInfoNote note = get(position);
		((TextView) convertView.findViewById(R.id.item_remark_tv_content)).setText(note.getRemark());
		((TextView) convertView.findViewById(R.id.item_remark_tv_time)).setText(note.getTime());
		return convertView;
	}
}
