/*
 * Shows CityEntity rows grouped by letter, with a letter header only on the first row of each
 * group and a divider line on the others. The constructor walks the list in order and fills the
 * caller's indexer map with each letter's first position. It also writes that letter into the
 * sections array at the same index, so the list is expected to arrive sorted by letter.
 */
package com.dalvotor.yellowpages.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.entity.CityEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityAdapter extends BaseObjectListAdapter<CityEntity> {

	private Map<String, Integer> mIndexer = new HashMap<String, Integer>();
	private String[] mSections;

	public CityAdapter(BaseApplication application, Context context,
			List<CityEntity> datas, Map<String, Integer> indexer,
			String[] withSectionsArraySorted) {
		super(application, context, datas);

		mIndexer = indexer;
		mSections = withSectionsArraySorted;

		String temp = null;
		// Letters A, A, B give A→0 and B→2. A letter counts as new only when it differs from the
		// previous row's, so a letter that reappears later overwrites its earlier start.
		for (int i = 0; i < getCount(); i++) {
			String curChar = get(i).getLetter();
			if (!curChar.equals(temp)) {
				temp = curChar;
				mIndexer.put(curChar, i);
				mSections[i] = curChar;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_city, null);

			holder = new ViewHolder();
			holder.mLayoutName = (LinearLayout) convertView
					.findViewById(R.id.listitem_city_layout_name);
			holder.mLayoutLoading = (LinearLayout) convertView
					.findViewById(R.id.listitem_city_layout_loading);
			holder.mTvAlpha = (TextView) convertView
					.findViewById(R.id.listitem_city_tv_alpha);
			holder.mTvName = (TextView) convertView
					.findViewById(R.id.listitem_city_tv_name);
			holder.mVLine = convertView
					.findViewById(R.id.listitem_city_v_line);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CityEntity city = get(position);

		String hotCityName = "热门城市";
		// A "#" entity with code "-1" is a placeholder row that shows the loading layout instead
		// of the name layout.
		if (city.getLetter().equals("#") && city.getCode().equals("-1")) {
			holder.mLayoutLoading.setVisibility(View.VISIBLE);
			holder.mLayoutName.setVisibility(View.GONE);
		} else {
			holder.mLayoutLoading.setVisibility(View.GONE);
			holder.mLayoutName.setVisibility(View.VISIBLE);
		}

		// Rows with letter "#" show a fixed hot-cities heading in place of the letter.
		holder.mTvAlpha.setText(city.getLetter().equals("#") ? hotCityName
				: city.getLetter());

		holder.mTvName.setText(city.getName());

		// The header appears only where this position is the group's recorded start; later rows in
		// the group show the divider line instead.
		if (mIndexer.containsKey(city.getLetter())) {
			int index = mIndexer.get(city.getLetter());
			if (index == position) {
				holder.mTvAlpha.setVisibility(View.VISIBLE);
				holder.mVLine.setVisibility(View.GONE);
			} else {
				holder.mTvAlpha.setVisibility(View.GONE);
				holder.mVLine.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	class ViewHolder {
		LinearLayout mLayoutName, mLayoutLoading;
		TextView mTvAlpha;
		TextView mTvName;
		View mVLine;
	}
}
