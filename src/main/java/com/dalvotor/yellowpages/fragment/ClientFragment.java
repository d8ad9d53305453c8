/*
 * Hosts three child list fragments, for collected, to-link and linked companies, switched by a
 * RadioGroup. Each switch shows one child and hides the others in a single child transaction.
 * onResume refreshes the to-link and linked lists when the last pause fell on an earlier day.
 * After a call, it marks the dialed entry of the visible list's adapter as called and may open a
 * remark dialog. State is passed through SharedPreferences keys: client_last_resume_date, written
 * in onPause, and sp_call and sp_remark.
 */
package com.dalvotor.yellowpages.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.dalvotor.yellowpages.BaseFragment;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.adapter.CompanyListAdapter;
import com.dalvotor.yellowpages.listener.OnDialogCallBackListener;
import com.dalvotor.yellowpages.utils.DateUtil;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.view.AddRemarkDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

@SuppressLint("InflateParams")
public class ClientFragment extends BaseFragment {
	private View view;
	/**
	 * Skips the day check on the first resume, since the children have only just been set up then.
	 */
	private boolean isFirst = true;
	@ViewInject(R.id.fragment_client_menu_group)
	private RadioGroup mMenuGroup;
	private CollectCompanyFragment collectCompany;
	private ToLinkCompangyFragment toLinkCompany;
	private LinkedCompanyFragment linkedCompany;
	private Fragment selectedFragment;
	private CompanyListAdapter adapter;
	private FragmentTransaction mFragmentTransaction;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_main_client, null);
		ViewUtils.inject(this, view);
		initViews();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Defaults to the current time, so when no stored value exists the check treats it as
		// today and nothing is refreshed.
		long time = SharedPreferenceUtil.getSharedlongData(mContext,
				"client_last_resume_date", System.currentTimeMillis());
		// Only the linked and to-link lists are refreshed; the collected list is left as it is.
		if (!DateUtil.isToday(time) && isFirst == false) {
			linkedCompany.refreashData();
			toLinkCompany.refreashData();
		}
		if (isFirst) {
			isFirst = false;
		}
		adapter = getAdapter();
		if (adapter != null) {
			// A true sp_call with no dialed entity is reset here, so no remark is marked or asked
			// for.
			if (adapter.getDialEntity() == null) {
				SharedPreferenceUtil.setSharedBooleanData(getActivity(),
						"sp_call", false);
			}
			boolean mIsCalled = SharedPreferenceUtil.getSharedBooleanData(
					getActivity(), "sp_call", false);
			// sp_remark defaults to true, so the dialog appears after each call until the user
			// turns it off.
			boolean remarkIsOn = SharedPreferenceUtil.getSharedBooleanData(
					getActivity(), "sp_remark", true);
			if (mIsCalled) {
				adapter.remarkCalled(adapter.getDialEntity(), true);
				if (remarkIsOn) {
					showRemarkDialog();
				}
				// The flag is cleared so that the next resume does not mark the same call again.
				SharedPreferenceUtil.setSharedBooleanData(getActivity(),
						"sp_call", false);
			}
		}
	}

	private void showRemarkDialog() {
		new AddRemarkDialog(getActivity(), new OnDialogCallBackListener() {

			@Override
			public void onDiaCallBackAddRemarkIsCheck(boolean isEnble) {
				// Stores the negation of the checkbox, so a checked box writes false and stops the
				// dialog from showing later.
				SharedPreferenceUtil.setSharedBooleanData(getActivity(),
						"sp_remark", !isEnble);
			}

			@Override
			public void onDiaCallBackAddRemark(String remark, boolean isEnble) {
				SharedPreferenceUtil.setSharedBooleanData(getActivity(),
						"sp_remark", !isEnble);
				// Uses the adapter captured in onResume, which is the adapter of the list that was
				// visible when the call was detected.
				adapter.addRemark(adapter.getDialEntity(), remark);// 添加备注
			}
		}, true).show();
	}

	/**
	 * Picks the adapter from the checked button, and returns null if no known button is checked.
	 */
	private CompanyListAdapter getAdapter() {
		CompanyListAdapter adapter = null;
		switch (mMenuGroup.getCheckedRadioButtonId()) {
		case R.id.fragment_client_raido_collect:
			adapter = collectCompany.getAdapter();
			break;
		case R.id.fragment_client_raido_to_link:
			adapter = toLinkCompany.getAdapter();
			break;
		case R.id.fragment_client_raido_linked:
			adapter = linkedCompany.getAdapter();
			break;
		default:
			break;
		}
		return adapter;
	}

	public void initViews() {
		// After the activity is rebuilt the child manager brings back the children added before,
		// so those are taken up again instead of adding new ones over them.
		collectCompany = (CollectCompanyFragment) getChildFragmentManager().findFragmentByTag("collect");
		toLinkCompany = (ToLinkCompangyFragment) getChildFragmentManager().findFragmentByTag("toLink");
		linkedCompany = (LinkedCompanyFragment) getChildFragmentManager().findFragmentByTag("linked");
		// A new child is created only when none was restored under its tag.
		if (collectCompany == null)
			collectCompany = new CollectCompanyFragment();
		if (toLinkCompany == null)
			toLinkCompany = new ToLinkCompangyFragment();
		if (linkedCompany == null)
			linkedCompany = new LinkedCompanyFragment();
		// select(0) runs before the listener is attached, so check() does not start a second
		// transaction.
		select(0);
		mMenuGroup.check(R.id.fragment_client_raido_collect);
		mMenuGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						// 收藏
						case R.id.fragment_client_raido_collect:
							select(0);
							break;
						// 待联系
						case R.id.fragment_client_raido_to_link:
							select(1);
							break;
						// 已联系
						case R.id.fragment_client_raido_linked:
							select(2);
							break;
						}

					}
				});
	}

	private void select(int select) {
		// A fresh transaction is used on each call. Children are added with tags the first time
		// they are chosen, so findFragmentByTag can find them after a rebuild, and only children
		// already added are hidden.
		mFragmentTransaction = getChildFragmentManager().beginTransaction();
		switch (select) {
		// 收藏
		case 0:
			if (collectCompany.isAdded()) {
				mFragmentTransaction.show(collectCompany);
			} else {
				mFragmentTransaction.add(
						R.id.fragment_client_fragment_layout, collectCompany, "collect");
			}
			if (toLinkCompany.isAdded()) {
				mFragmentTransaction.hide(toLinkCompany);
			}
			if (linkedCompany.isAdded()) {
				mFragmentTransaction.hide(linkedCompany);
			}
			selectedFragment = collectCompany;
			break;
		// 待联系
		case 1:
			if (collectCompany.isAdded()) {
				mFragmentTransaction.hide(collectCompany);
			}
			if (toLinkCompany.isAdded()) {
				mFragmentTransaction.show(toLinkCompany);
			} else {
				mFragmentTransaction.add(
						R.id.fragment_client_fragment_layout, toLinkCompany, "toLink");
			}
			if (linkedCompany.isAdded()) {
				mFragmentTransaction.hide(linkedCompany);
			}
			selectedFragment = toLinkCompany;
			break;
		// 已联系
		case 2:
			if (collectCompany.isAdded()) {
				mFragmentTransaction.hide(collectCompany);
			}
			if (toLinkCompany.isAdded()) {
				mFragmentTransaction.hide(toLinkCompany);
			}
			if (linkedCompany.isAdded()) {
				mFragmentTransaction.show(linkedCompany);
			} else {
				mFragmentTransaction.add(
						R.id.fragment_client_fragment_layout, linkedCompany, "linked");
			}
			selectedFragment = linkedCompany;
			break;
		}
		// Commits even after the state has been saved; a switch made at that point may not survive
		// a restore.
		mFragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The time of this pause is read by the next onResume to decide whether a day has passed.
		SharedPreferenceUtil.setSharedlongData(mContext,
				"client_last_resume_date", System.currentTimeMillis());
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

}
