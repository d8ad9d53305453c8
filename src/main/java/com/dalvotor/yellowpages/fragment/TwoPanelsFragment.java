/*
 * Splits the screen vertically between an industries fragment on top and a histories fragment
 * below, each a child fragment. The split comes from a weight stored under "panel_weight" (default
 * 0.9), which is read when the view is created and written back in onPause. The root panel is kept
 * in a static field and exposed through getRootPanel.
 */
package com.dalvotor.yellowpages.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalvotor.yellowpages.BaseFragment;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.view.TwoPaneLayout;

/**
 * 两个Panel
 * 
 */
public class TwoPanelsFragment extends BaseFragment {

	protected Fragment mLeftFragment = new IndustriesFragment();
	protected Fragment mRightFragment = new HistoriesFragment();

	/**
	 * Static, so every instance shares it; it is null until the first onCreateView and then points
	 * to the most recently created panel.
	 */
	private static TwoPaneLayout mRootPanel = null;

	private View view;

	public static TwoPaneLayout getRootPanel() {
		return mRootPanel;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setBDMobStatType(STAT_OFF);

		view = inflater.inflate(R.layout.fragment_two_panels, container, false);

		float topWeight = SharedPreferenceUtil.getSharedFloatData(getActivity(), "panel_weight", 0.9f);

		mRootPanel = (TwoPaneLayout) view.findViewById(R.id.root);
		mRootPanel.setOrientation(LinearLayout.VERTICAL);
		// A weight of 0.9 gives the top pane 0.9 and the bottom pane 0.1.
		mRootPanel.setHeightsFromWeight(topWeight, 1.0f - topWeight);

		// 直接用Fragment的id显示
		getChildFragmentManager().beginTransaction().replace(R.id.layout_bottom, mRightFragment, "HistoriesFragment")
		.commitAllowingStateLoss();
		// commitAllowingStateLoss lets these transactions go through even if state has already
		// been saved.
		getChildFragmentManager().beginTransaction().replace(R.id.layout_top, mLeftFragment, "IndustriesFragment")
		.commitAllowingStateLoss();

		return view;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// Replaces the fields with whatever the activity's support fragment manager finds in the
		// two containers; the result is null for a container it does not hold.
		mRightFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.layout_bottom);
		mLeftFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.layout_top);
	}

	@Override
	public void onPause() {
		// Saves the current split before super.onPause, so the next onCreateView restores it.
		SharedPreferenceUtil.setSharedFloatData(getActivity(), "panel_weight",
				mRootPanel.getWeightFromHeight());
		super.onPause();
	}
}
