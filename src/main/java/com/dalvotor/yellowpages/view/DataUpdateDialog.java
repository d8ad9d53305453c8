/*
 * Turns a list of IndustryEntity values into one text row each, the name followed by the increased
 * count. The rows are shown in a plain ListView with a close button.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.entity.IndustryEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据更新提示：列出各行业新增的公司数量
 */
public class DataUpdateDialog extends BaseDialog {

	public DataUpdateDialog(Context context, List<IndustryEntity> list) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_data_update, null);
		addView(view);
		setTitle("数据更新");

		List<String> rows = new ArrayList<String>();
		// An empty list gives an empty ListView; a null list throws a NullPointerException here.
		for (IndustryEntity entity : list) {
			// For example, an entity named X with an increased count of 5 gives the row "X  新增5家".
			rows.add(entity.getName() + "  新增" + entity.getIncreased() + "家");
		}
		ListView listView = (ListView) findViewById(R.id.dialog_data_update_lv);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
		dismissOnClick(findViewById(R.id.dialog_data_update_bn_close));
	}
}
