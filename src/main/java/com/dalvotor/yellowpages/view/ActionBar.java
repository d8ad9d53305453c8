/*
 * Inflates a fixed title-bar layout into this RelativeLayout and exposes its left image, title,
 * and right image or text through setters. The left and right click areas are wrappers around the
 * icons, so listeners and visibility apply to the whole area. The right area's visibility follows
 * its two children through updateRightLayout. The title can be switched between centered and
 * placed next to the left area.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvotor.yellowpages.R;

/**
 * 默认的标题栏：左边图片，中间标题，右边图片或文字。
 * 左右两边的点击区域 id 为 actionbar_layout_left / actionbar_layout_right，页面按这两个 id 区分点击。
 */
public class ActionBar extends RelativeLayout {

	/**左边点击区域*/
	private View mLayoutLeft;
	/**右边点击区域*/
	private View mLayoutRight;
	private ImageView mIvLeft;
	private ImageView mIvRight;
	private TextView mTvTitle;
	private TextView mTvRight;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with this as the root attaches the layout's views as children, so the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.layout_action_bar, this);
		// A background set in XML is kept, and only a bar without one gets the default color.
		if (getBackground() == null) {
			setBackgroundResource(R.color.widgets_actionbar_bg);
		}
		mLayoutLeft = findViewById(R.id.actionbar_layout_left);
		mLayoutRight = findViewById(R.id.actionbar_layout_right);
		mIvLeft = (ImageView) findViewById(R.id.actionbar_iv_left);
		mIvRight = (ImageView) findViewById(R.id.actionbar_iv_right);
		mTvTitle = (TextView) findViewById(R.id.actionbar_tv_title);
		mTvRight = (TextView) findViewById(R.id.actionbar_tv_right);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 未指定高度时使用默认高度
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// A wrap_content or unspecified height is replaced by the fixed dimen height, while an
			// exact height from the layout is honored.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(
					getResources().getDimensionPixelSize(R.dimen.widgets_actionbar_height), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public TextView getTitleView() {
		return mTvTitle;
	}

	public ImageView getLeftView() {
		// Returns the left image, not its click area. Listeners for the area go through
		// setOnLeftClickListener.
		return mIvLeft;
	}

	public ImageView getRightView() {
		return mIvRight;
	}

	public void setLeftImageResource(int resId) {
		mIvLeft.setImageResource(resId);
	}

	public void setLeftImageBitmap(Bitmap bm) {
		mIvLeft.setImageBitmap(bm);
	}

	public void setLeftImageDrawable(Drawable dr) {
		mIvLeft.setImageDrawable(dr);
	}

	/**
	 *  左边整个点击区域一起显示或隐藏
	 */
	public void setLeftVisibility(int visibility) {
		// Hiding the wrapper area hides the icon with it.
		mLayoutLeft.setVisibility(visibility);
	}

	public void setTitle(CharSequence title) {
		mTvTitle.setText(title);
	}

	public void setTitleClickable(boolean clickable) {
		// The title reports clicks only while clickable, and setOnTitleClickListener also makes it
		// clickable.
		mTvTitle.setClickable(clickable);
	}

	/**
	 *  标题紧靠左边区域
	 */
	public void setTitleLeft() {
		LayoutParams lp = (LayoutParams) mTvTitle.getLayoutParams();
		// A subject of 0 clears CENTER_IN_PARENT, which would otherwise keep the title centered
		// despite RIGHT_OF.
		lp.addRule(CENTER_IN_PARENT, 0);
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(RIGHT_OF, R.id.actionbar_layout_left);
		// setLayoutParams requests a new layout so the changed rules take effect.
		mTvTitle.setLayoutParams(lp);
	}

	/**
	 *  标题居中
	 */
	public void setTitleCenter() {
		LayoutParams lp = (LayoutParams) mTvTitle.getLayoutParams();
		// RIGHT_OF is cleared first, so the title is no longer pinned beside the left area.
		// CENTER_VERTICAL left over from setTitleLeft does no harm alongside CENTER_IN_PARENT.
		lp.addRule(RIGHT_OF, 0);
		lp.addRule(CENTER_IN_PARENT);
		mTvTitle.setLayoutParams(lp);
	}

	public void setRightImageResource(int resId) {
		mIvRight.setImageResource(resId);
	}

	public void setRightImageBitmap(Bitmap bitmap) {
		mIvRight.setImageBitmap(bitmap);
	}

	public void setRightImageDrawable(Drawable drawable) {
		mIvRight.setImageDrawable(drawable);
	}

	public void setRightVisibility(int visibility) {
		// Without updateRightLayout, hiding both children would leave an empty right area that
		// still takes clicks.
		mIvRight.setVisibility(visibility);
		updateRightLayout();
	}

	public void setRightTextVisibility(int visibility) {
		mTvRight.setVisibility(visibility);
		updateRightLayout();
	}

	public void setRightText(String content) {
		// Only the text changes. Whether it shows is set separately through
		// setRightTextVisibility.
		mTvRight.setText(content);
	}

	/**
	 *  右边图片和文字都不显示时，右边点击区域也不显示
	 */
	private void updateRightLayout() {
		// INVISIBLE counts as hidden here, so both children set to INVISIBLE also make the area
		// GONE.
		boolean shown = mIvRight.getVisibility() == VISIBLE || mTvRight.getVisibility() == VISIBLE;
		// GONE rather than INVISIBLE, so the empty area takes no space in the bar.
		mLayoutRight.setVisibility(shown ? VISIBLE : GONE);
	}

	public void setOnLeftClickListener(View.OnClickListener listener) {
		mLayoutLeft.setOnClickListener(listener);
	}

	public void setOnTitleClickListener(View.OnClickListener listener) {
		mTvTitle.setOnClickListener(listener);
	}

	public void setOnRightClickListener(View.OnClickListener listener) {
		mLayoutRight.setOnClickListener(listener);
	}
}
