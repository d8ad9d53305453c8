/*
 * Lists a company's contact links with phone, last call time and contact name, and lets the user
 * dial or delete each one. Deleting takes two steps: the delete icon toggles the link's isClickDel
 * flag, which swaps the call icon for a confirm view. The confirm view toggles the flag back and
 * asks CompanyDetailActivity to remove the link. Dialing sets the "sp_call" shared preference,
 * stores the link in activity.callLink and opens the dialer. Every refresh first runs
 * info.compareLinkTime().
 */
package com.dalvotor.yellowpages.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.activity.CompanyDetailActivity;
import com.dalvotor.yellowpages.entity.CompanyInfo;
import com.dalvotor.yellowpages.entity.CompanyInfoLink;
import com.dalvotor.yellowpages.utils.CommonMethodUtil;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class CompanyDeatilLinksAdapter extends
		BaseObjectListAdapter<CompanyInfoLink> {

	private CompanyDetailActivity activity;

	private CompanyInfo info;

	public CompanyDeatilLinksAdapter(BaseApplication application,
			Context context, CompanyInfo info) {
		super(application, context, info.getLinks());
		// The context is cast to CompanyDetailActivity, so the adapter must be created from that
		// activity; the rows come from info.getLinks().
		this.activity = (CompanyDetailActivity) context;
		this.info = info;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_company_detail_link,
					null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CompanyInfoLink link = get(position);
		holder.mTvTell.setText(link.getTel());

		// When there is a phone number, isClickDel chooses between the call icon and the confirm
		// view; with no number the call icon is hidden.
		if (!TextUtils.isEmpty(link.getTel())) {
			if (link.isClickDel()) {
				holder.mIvTel.setVisibility(View.GONE);
				holder.mTvDelSure.setVisibility(View.VISIBLE);
			} else {
				holder.mIvTel.setVisibility(View.VISIBLE);
				holder.mTvDelSure.setVisibility(View.GONE);
			}
		} else {
			holder.mIvTel.setVisibility(View.GONE);
		}

		// The formatted time is recomputed from lastCallTime on every bind. When it is empty the
		// view is set INVISIBLE, which keeps its space in the row.
		link.setFormatTime(link.getLastCallTime());
		String lastCallTime = link.getFormatTime();

		if (TextUtils.isEmpty(lastCallTime)) {
			holder.mTextViewDialTime.setVisibility(View.INVISIBLE);
		} else {
			holder.mTextViewDialTime.setVisibility(View.VISIBLE);
			holder.mTextViewDialTime.setText(lastCallTime);
		}

		holder.mTvLinkMan.setText(link.getName());

		// The first row drops its divider and gets a different left-bar color from the rows below
		// it.
		if (position == 0) {
			holder.mDivider.setVisibility(View.GONE);
			holder.mLeftView.setBackgroundColor(Color.parseColor("#72ABFC"));
		} else {
			holder.mDivider.setVisibility(View.VISIBLE);
			holder.mLeftView.setBackgroundColor(Color.parseColor("#D9D9D9"));
		}

		// 根据注册状态显示或隐藏删除入口
		if (1 == link.getIsRegist()) {
			// isRegist 1 hides the delete icon and the left delete view; 2 shows them.
			holder.mIvDel.setVisibility(View.INVISIBLE);
			holder.mViewDelLeft.setVisibility(View.INVISIBLE);
		} else if (2 == link.getIsRegist()) {
			holder.mViewDelLeft.setVisibility(View.VISIBLE);
			holder.mIvDel.setVisibility(View.VISIBLE);
		}

		holder.mIvDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling the flag and refreshing redraws the row with the confirm view in place
				// of the call icon, or the reverse.
				link.setClickDel(!link.isClickDel());
				notifyDataSetChanged();
			}
		});

		holder.mTvDelSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is reset before the activity is asked to drop the link.
				link.setClickDel(!link.isClickDel());
				notifyDataSetChanged();

				// 点击确定删除该条联系人
				activity.reduceCompanyLink(link);
			}
		});

		holder.mIvTel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The call icon and the info area below dial the same way; an empty number does
				// nothing.
				if (!TextUtils.isEmpty(link.getTel())) {
					SharedPreferenceUtil.setSharedBooleanData(activity,
							"sp_call", true);
					activity.callLink = link;
					CommonMethodUtil.intentToDIAL(activity, link.getTel());
				}
			}
		});

		holder.mLlInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(link.getTel())) {
					SharedPreferenceUtil.setSharedBooleanData(activity,
							"sp_call", true);
					activity.callLink = link;
					CommonMethodUtil.intentToDIAL(activity, link.getTel());
				}
			}
		});

		return convertView;
	}

	/**
	 * Replaces the base class's data list and redraws. info is not replaced, so compareLinkTime
	 * still works on the CompanyInfo given to the constructor.
	 */
	public void changeDataNotifition(ArrayList<CompanyInfoLink> list) {
		mDatas = list;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		info.compareLinkTime();

		super.notifyDataSetChanged();
	}

	class ViewHolder {
		@ViewInject(R.id.item_company_detail_link_phone)
		TextView mTvTell;
		@ViewInject(R.id.item_company_detail_link_phone_calltime)
		TextView mTextViewDialTime;
		@ViewInject(R.id.item_company_detail_link_linkman)
		TextView mTvLinkMan;
		@ViewInject(R.id.item_company_detail_tell)
		ImageView mIvTel;
		@ViewInject(R.id.item_company_detail_del)
		ImageView mIvDel;
		@ViewInject(R.id.item_company_detail_link_info)
		LinearLayout mLlInfo;
		@ViewInject(R.id.item_company_detail_link_view)
		View mLeftView;
		@ViewInject(R.id.view_divider)
		View mDivider;
		@ViewInject(R.id.item_company_detail_del_sure)
		TextView mTvDelSure;
		@ViewInject(R.id.item_company_detail_del_sure)
		TextView mTvConfirm;
		@ViewInject(R.id.item_company_detail_del_left_view)
		View mViewDelLeft;
		@ViewInject(R.id.item_company_detail_del_right_view)
		View mViewDelRight;
	}
}
