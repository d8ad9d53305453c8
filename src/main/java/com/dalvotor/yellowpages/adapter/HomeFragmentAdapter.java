/*
 * Lists companies by name, number and address, each with a delete button that slides the row's
 * content left to reveal a confirm button. Only one row is open at a time. mLastPosition records
 * it, each tap changes it and calls notifyDataSetChanged, and getView then scrolls that row's
 * content by the confirm button's width and resets every other row. The confirm button shows a
 * toast with the row's position and closes the row. Two private helpers build left and return
 * slide animations sized by mSlidWidth.
 */
package com.dalvotor.yellowpages.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.entity.CompanyInfoEntity;
import com.dalvotor.yellowpages.utils.ToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class HomeFragmentAdapter extends BaseAdapter {
	
	private Context mContext ;
	private List<CompanyInfoEntity> mListData;
	/**
	 * Row whose confirm button is showing, or -1 for none.
	 */
	private int mLastPosition = -1;
	private Scroller scroller;
	private int width = 0;
	private int rightWidth = 0 ;
	/**
	 * Slide distance as a fraction of a width, 0.2 until the first row is inflated.
	 */
	private float mSlidWidth = 0.2f;
	
	public HomeFragmentAdapter(Context context,List<CompanyInfoEntity> listViewDatas) {
		super();
		this.mContext = context;
		this.mListData = listViewDatas;
		scroller = new Scroller (context);
	};

	@Override
	public int getCount() {
		return mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_home_fragment, null) ;
			holder = new ViewHolder();
			ViewUtils.inject(holder,convertView);
			// measure(0, 0) passes an unspecified spec on both axes, so the views report their
			// natural size before any layout; width then becomes the scroll needed to reveal the
			// confirm button.
			holder.mTvSureDelete.measure(0, 0);
			holder.mTvDelete.measure(0, 0);
			width = holder.mTvSureDelete.getMeasuredWidth();
			rightWidth = holder.mTvDelete.getMeasuredWidth() ;
			rightWidth = -holder.mRelContent.getPaddingRight() + rightWidth - holder.mRelContent.getScrollX();
			// Confirm width as a fraction of the screen width, rounded to two places, plus 0.01.
			// For example, 216 px on a 1080 px screen gives 21600 / 1080 = 20, which becomes 0.20,
			// plus 0.01 = 0.21.
			mSlidWidth = (float) (Math.round(( width * 100 )/ BaseApplication.getInstance().mScreenWidth)) / 100 + 0.01f ;
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		CompanyInfoEntity entry = mListData.get(position);
		holder.mTvTitle.setText(entry.getCompanyName());
		holder.mId.setText("编号：" + entry.getCompanyMobile());
		holder.mAddress.setText(entry.getCompanyAddress());
		// A recycled view keeps its scroll, so every bind sets it: open by width for the recorded
		// row, closed otherwise.
		if (position == mLastPosition) {
			holder.mRelContent.scrollTo(width,0) ;
		} else {
			holder.mRelContent.scrollTo(0,0) ;
		}
		holder.mRelContent.postInvalidate();
		
		setListener(holder,position,entry);
		return convertView;
	}
	
	private void setListener(final ViewHolder holder,final int position,final CompanyInfoEntity entry){
		
		holder.mTvDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping delete on the open row closes it. On any other row the open mark moves
				// there, so the earlier row closes on the redraw.
				if (position == mLastPosition) {
					mLastPosition = -1 ;
				} else {
					mLastPosition = position ;
				}
				notifyDataSetChanged();
			}
		});
		
		holder.mTvSureDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Names the tapped position in a toast, then clears the open mark and redraws,
				// which scrolls the row closed.
				ToastUtil.showToast(mContext, "删除" + position, Toast.LENGTH_SHORT);
				mLastPosition = -1;
				notifyDataSetChanged();
			}
		});
	}
	
	class ViewHolder {
		@ViewInject(R.id.title)
		private TextView mTvTitle ;
		@ViewInject(R.id.id)
		private TextView mId ;
		@ViewInject(R.id.address)
		private TextView mAddress ;
		@ViewInject(R.id.item_sild_content)
		private LinearLayout mLyContent ;
		@ViewInject(R.id.delete)
		private TextView mTvDelete ;
		@ViewInject(R.id.layout_content)
		private RelativeLayout mRelContent;
		@ViewInject(R.id.sure_delete)
		private TextView mTvSureDelete;
	}
	
	
	/**
	 * Slides the view left by mSlidWidth of its own width over 500 ms; setFillAfter keeps it at
	 * the end offset once the animation is done.
	 */
	private void initAnmiation(View view){
		final TranslateAnimation toLeftAnmiantion = new TranslateAnimation (Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,-mSlidWidth,Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,0f);
		toLeftAnmiantion.setDuration(500);
		toLeftAnmiantion.setFillAfter(true);
		view.setAnimation(toLeftAnmiantion);
		toLeftAnmiantion.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
	}
	
	/**
	 * Reverse of initAnmiation: moves the content from -mSlidWidth back to its place over the
	 * given time and holds the final position.
	 */
	private void initAnmiationOut(final ViewHolder holder,final long time) {
		final TranslateAnimation toLeftAnmiantion = new TranslateAnimation (Animation.RELATIVE_TO_SELF,-mSlidWidth,Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,0f);
		toLeftAnmiantion.setDuration(time);
		toLeftAnmiantion.setFillAfter(true);
		holder.mRelContent.setAnimation(toLeftAnmiantion);
		toLeftAnmiantion.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

}
