/*
 * Lists a company's phone contacts and dials the one tapped. Each row joins the contact name,
 * blank when null, with the number. Tapping an entry with an empty number does nothing and keeps
 * the dialog open. Any other tap closes the dialog, stores the state the calling page reads later,
 * and opens the dialer.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.entity.ContactsListEntity;
import com.dalvotor.yellowpages.utils.CommonMethodUtil;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 公司联系人列表。选中一项后记下其位置（sp_link_position）和拨号标记（sp_call）再拨号，
 * 页面onResume时据此标记已联系
 */
public class LinkmanDialog extends BaseDialog {

	public LinkmanDialog(final Context context, final List<ContactsListEntity> tels) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_linkman, null);
		addView(view);
		setTitle("选择联系人");

		List<String> rows = new ArrayList<String>();
		for (ContactsListEntity tel : tels) {
			rows.add((tel.getmLinkMan() == null ? "" : tel.getmLinkMan()) + "  " + tel.getmTel());
		}
		ListView listView = (ListView) findViewById(R.id.dialog_linkman_lv);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes both rows and tels because the adapter is built from tels in
				// the same order, with no header rows in the ListView.
				String tel = tels.get(position).getmTel();
				if (TextUtils.isEmpty(tel)) {
					return;
				}
				dismiss();
				// Both values are written before dialing, so they are already stored when the
				// screen comes back after the call.
				SharedPreferenceUtil.setSharedIntData(context, "sp_link_position", position);
				SharedPreferenceUtil.setSharedBooleanData(context, "sp_call", true);
				CommonMethodUtil.intentToDIAL(context, tel);
			}
		});
		dismissOnClick(findViewById(R.id.dialog_linkman_bn_close));
	}
}
