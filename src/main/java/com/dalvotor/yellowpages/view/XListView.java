/*
 * Extends ListView with a pull-down header and a pull-up footer, both driven from onTouchEvent.
 * Moves at the top grow the header's inner container, and moves at the bottom add to
 * mPullUpDistance. The release branch decides whether to call startRefresh or startLoadMore, which
 * report to IXListViewListener. The caller must end each cycle: stopRefresh collapses the header,
 * and calling setPullLoadEnable(true) resets loading more. mPullRefreshing and mPullLoading block
 * a second callback while one is running.
 */
package com.dalvotor.yellowpages.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvotor.yellowpages.R;

/**
 * 下拉刷新、上拉加载更多的ListView。头部是列表第0项，高度随下拉变化；
 * 底部"查看更多"在开启加载更多时显示，点击或上拉松开后加载。
 */
public class XListView extends ListView {

	/**普通状态*/
	private static final int STATE_NORMAL = 0;
	/**松开即刷新/加载*/
	private static final int STATE_READY = 1;
	/**刷新/加载中*/
	private static final int STATE_LOADING = 2;
	/**下拉阻尼*/
	private static final float OFFSET_RADIO = 1.8f;
	/**头部回弹时长(毫秒)*/
	private static final int SCROLL_DURATION = 300;

	private IXListViewListener mListener;

	private View mHeaderView;
	/**头部中高度可变的部分*/
	private View mHeaderContainer;
	private View mHeaderArrow;
	private View mHeaderProgress;
	private TextView mHeaderHint;
	/**头部内容高度，下拉超过它即可刷新*/
	private int mHeaderContentHeight;
	private ValueAnimator mHeaderAnimator;

	private View mFooterView;
	private View mFooterContent;
	private View mFooterProgress;
	private TextView mFooterHint;
	private boolean mFooterAdded;

	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	/**
	 * -1 means no earlier y is known; the release branch resets it, so the next move starts fresh.
	 */
	private float mLastY = -1;
	/**在底部时向上拉的距离*/
	private float mPullUpDistance;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderContentHeight = getResources().getDimensionPixelSize(R.dimen.widgets_xlistview_header_height);

		// Inflated against this list to get layout params but not attached here; addHeaderView
		// makes it item 0.
		mHeaderView = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContainer = mHeaderView.findViewById(R.id.xlistview_header_container);
		mHeaderArrow = mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		// The header row is not selectable and carries no data object.
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		// Only the inner content is hidden; the footer row itself stays in the list once added.
		mFooterContent.setVisibility(View.GONE);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部放在最后，只加一次
		if (!mFooterAdded) {
			mFooterAdded = true;
			// Added on the first setAdapter only, before the adapter reaches super, so repeated
			// calls never stack footers.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/**
	 *  开启/关闭下拉刷新
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// INVISIBLE rather than GONE keeps the header as item 0; a running refresh stays visible
		// even if pulling is disabled.
		mHeaderView.setVisibility(enable || mPullRefreshing ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 *  开启/关闭加载更多
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Enabling also clears a running load, which is how a finished load resets the footer.
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		mFooterView.setClickable(enable);
	}

	/**
	 *  直接进入刷新状态(显示头部)，并回调onRefresh
	 */
	public void doFirstRefresh() {
		mHeaderView.setVisibility(View.VISIBLE);
		// The header opens at content height, so the loading state is visible without a pull.
		setHeaderHeight(mHeaderContentHeight);
		startRefresh();
	}

	/**
	 *  结束刷新，头部收起
	 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			// Re-applied now that mPullRefreshing is false, so a disabled header finally hides.
			setPullRefreshEnable(mEnablePullRefresh);
			// With mPullRefreshing false, this animates the header down to 0.
			resetHeaderHeight();
		}
	}

	private void startRefresh() {
		// Guards against a second onRefresh while one is still running.
		if (mPullRefreshing) {
			return;
		}
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private int getHeaderHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// A direct height set cancels any running bounce so the two never fight over the height.
		if (mHeaderAnimator != null) {
			mHeaderAnimator.cancel();
		}
		applyHeaderHeight(height);
	}

	private void applyHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		// Negative heights from an upward drag are clamped to 0.
		lp.height = Math.max(0, height);
		mHeaderContainer.setLayoutParams(lp);
	}

	/**
	 *  头部回弹：刷新中回到内容高度，否则收起
	 */
	private void resetHeaderHeight() {
		int height = getHeaderHeight();
		int target = mPullRefreshing ? mHeaderContentHeight : 0;
		// While refreshing, a header shorter than its content is left alone: with content height
		// 120, a height of 200 animates to 120 but a height of 90 stays.
		if (height == target || (mPullRefreshing && height < mHeaderContentHeight)) {
			return;
		}
		if (mHeaderAnimator != null) {
			mHeaderAnimator.cancel();
		}
		mHeaderAnimator = ValueAnimator.ofInt(height, target);
		mHeaderAnimator.setDuration(SCROLL_DURATION);
		mHeaderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyHeaderHeight((Integer) animation.getAnimatedValue());
			}
		});
		mHeaderAnimator.start();
	}

	private void setHeaderState(int state) {
		mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		// The arrow flips at the ready state to show that releasing will trigger a refresh.
		mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
		mHeaderHint.setText(state == STATE_LOADING ? R.string.widgets_xlistview_header_hint_loading
				: state == STATE_READY ? R.string.widgets_xlistview_header_hint_ready
						: R.string.widgets_xlistview_header_hint_normal);
	}

	private void setFooterState(int state) {
		mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		mFooterHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mFooterHint.setText(state == STATE_READY ? R.string.widgets_xlistview_footer_hint_ready
				: R.string.widgets_xlistview_footer_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen y, so the header growing under the finger does not shift the reference
			// point.
			mLastY = ev.getRawY();
			mPullUpDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves that arrive without a preceding down start measuring from here.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Taken at the top when the header is already open or the finger moves down, so an
			// upward drag can also shrink an open header.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				// 在顶部下拉：头部随手指变高
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
				if (!mPullRefreshing) {
					setHeaderState(getHeaderHeight() > mHeaderContentHeight ? STATE_READY : STATE_NORMAL);
				}
				// Keeps the list pinned to the header while it grows.
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1) {
				// 在底部上拉
				mPullUpDistance = Math.max(0, mPullUpDistance - deltaY);
				// The header content height also serves as the footer's pull-up threshold.
				setFooterState(mPullUpDistance > mHeaderContentHeight ? STATE_READY : STATE_NORMAL);
			}
			break;
		default:
			// This branch covers up, cancel and every other action.
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (mEnablePullRefresh && getHeaderHeight() > mHeaderContentHeight) {
					// Must run before resetHeaderHeight, which then holds the header at content
					// height instead of collapsing it.
					startRefresh();
				}
				resetHeaderHeight();
			}
			if (mEnablePullLoad && !mPullLoading && mPullUpDistance > mHeaderContentHeight) {
				startLoadMore();
			}
			mPullUpDistance = 0;
			break;
		}
		// Always passed on, so normal list scrolling and item clicks still work.
		return super.onTouchEvent(ev);
	}

	/**
	 * 下拉刷新/加载更多的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
