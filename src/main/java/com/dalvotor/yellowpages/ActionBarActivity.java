/*
 * Wraps every subclass screen in one shared layout that has an ActionBar above a content
 * container. onCreate inflates that parent layout and looks up the bar and the container. The
 * setContentView overloads then put the subclass content into the container and pass the whole
 * parent to BaseActivity. findViewById searches the detached parent first, so ids in the bar and
 * the content resolve even before the parent is attached to the window. The remaining methods
 * forward to the ActionBar found in onCreate, so none of them may be called before onCreate has
 * run.
 */
package com.dalvotor.yellowpages;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotor.yellowpages.view.ActionBar;

/**
 * 含有actionbar的activity基类，如果不使用默认的actionbar，请使用BaseActivity
 *
 */
public abstract class ActionBarActivity extends BaseActivity {
	
	/**显示内容的布局*/
	private LinearLayout mLayoutContent;
	/**父view*/
	private View mParent;
	/**内容view*/
	private View mContent;
	/**ActionBar对象*/
	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//加载父view
		mParent = getLayoutInflater().inflate(
				R.layout.activity_actionbar, null);
		//获取默认的actionbar对象
		mActionBar = (ActionBar) findViewById(R.id.actionbar);
		//获取显示内容的布局
		mLayoutContent = (LinearLayout) findViewById(
				R.id.actionbar_content);
		// The bar starts out focusable and focused, so when the screen opens focus sits on the bar
		// and not on a view in the content.
		setActionBarFocusable(true);
	}
	
	/**
	 *  重写方法，解决content区域id冲突
	 *  @param id id
	 */
	@Override
	public View findViewById(int id) {
		//优先在父view上搜索id
		View v = mParent.findViewById(id);
		// Ids outside mParent, and any views added to the window by other means, fall back to the
		// normal window lookup.
		if (v == null) {
			v = super.findViewById(id);
		}
		return v;
	}

	/**
	 *  重写方法，绑定内容布局
	 *  @param layoutResID layout
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Inflating with a null root drops the root layout parameters from the XML, so
		// MATCH_PARENT for both sides is set here explicitly.
		mContent = getLayoutInflater().inflate(layoutResID, null);
		mLayoutContent.addView(mContent, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// BaseActivity then runs its xUtils injection, after the content is already inside
		// mParent, so the injected ids can be found through findViewById.
		super.setContentView(mParent);
	}
	
	/**
	 *  重写方法，绑定内容view
	 *  @param view view
	 */
	@Override
	public void setContentView(View view) {
		mContent = view ;
		// No params are given here, so the LinearLayout's default params apply, unlike the
		// resource overload, which uses MATCH_PARENT. Each call adds one more child to the
		// container, and earlier content stays in place.
		mLayoutContent.addView(mContent);
		super.setContentView(mParent);
	}
	
	/**
	 *  重写方法，绑定内容view
	 *  @param view view
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		mContent = view ;
		mLayoutContent.addView(mContent,params);
		super.setContentView(mParent);
	}
	
	/***
     * 获取actionbar
     */
    public ActionBar getDefaultActionBar(){
    	return mActionBar ;
    }
    
    /**
     * 获取actionbar标题view
     */
    public TextView getTitleView(){
    	return mActionBar.getTitleView();
    }
    
    /**
     * 获取actionbar左边view
     */
	public ImageView getLeftView(){
    	return mActionBar.getLeftView();
    }
    
    /**
     * 获取actionbar右边view
     */
	public ImageView getRightView(){
    	return mActionBar.getRightView();
    }
	
	/**
	 *  设置获取焦点
	 *  @param focusable 可获取焦点
	 */
	public void setActionBarFocusable(boolean focusable){
		// Both flags are set together so the bar can take focus in touch mode as well;
		// requestFocus only succeeds once the bar is focusable.
		mActionBar.setFocusable(focusable);
		mActionBar.setFocusableInTouchMode(focusable);
		if(focusable){
			mActionBar.requestFocus();
		} else {
			mActionBar.clearFocus();
		}
	}
	
	/**
	 *  设置左边图片
	 *  @param resId 资源id
	 */
	public void setLeftImageResource(int resId){
		mActionBar.setLeftImageResource(resId);
	}
	/**
	 *  设置左边图片
	 *  @param bm bitmap
	 */
	public void setLeftImageBitmap(Bitmap bm){
		mActionBar.setLeftImageBitmap(bm);
	}
	/**
	 *  设置左边图片
	 *  @param dr 图片对象
	 */
	public void setLeftImageDrawable(Drawable dr){
		mActionBar.setLeftImageDrawable(dr);
	}
	/**
	 *  设置左边图片显示状态
	 *  @param visibility 显示状态
	 */
	public void setLeftVisibility(int visibility){
		mActionBar.setLeftVisibility(visibility);
	}
	
	/**
	 *  设置标题
	 *  @param title 标题
	 */
	@Override
	public void setTitle(CharSequence title) {
		// super.setTitle is not called, so only the bar's title text changes.
		mActionBar.setTitle(title);
	}
	/**
	 *  设置标题是否可以点击
	 *  @param clickable 是否可以点击
	 */
	public void setTitleClickable(boolean clickable){
		mActionBar.setTitleClickable(clickable);
	}
	/**
	 *  设置标题文字居左展示
	 */
	public void setTitleAlignLeft(){
		mActionBar.setTitleLeft();
	}
	/**
	 *  设置标题文字居中展示
	 */
	public void setTitleAlignCenter(){
		mActionBar.setTitleCenter();
	}
	
	/**
	 * 设置右边图片资源
	 */
	public void setRightImageResource(int resId){
		mActionBar.setRightImageResource(resId);
	}
	/**
	 * 设置右边图片bitmap
	 */
	public void setRightImageBitmap(Bitmap bitmap){
		mActionBar.setRightImageBitmap(bitmap);
	}
	/**
	 * 设置右边图片资源
	 */
	public void setRightImageDrawable(Drawable drawable){
		mActionBar.setRightImageDrawable(drawable);
	}
	/**
	 * 设置右边图片显示状态
	 */
	public void setRightVisibility(int visibility){
		mActionBar.setRightVisibility(visibility);
	}
	/**
	 * 设置右边文字显示状态
	 */
	public void setRightTextVisibility(int visibility){
		mActionBar.setRightTextVisibility(visibility);
	}
	/**
	 * 设置右边文字内容
	 */
	public void setRightText(String content){
		mActionBar.setRightText(content);
	}
	
	/**
	 *  actionbar左边点击事件
	 * @param listener 监听器
	 */
	public void setOnLeftClickListener(View.OnClickListener listener){
		mActionBar.setOnLeftClickListener(listener);
	}
	/**
	 *  actionbar标题点击事件
	 * @param listener 监听器
	 */
	public void setOnTitleClickListener(View.OnClickListener listener){
		mActionBar.setOnTitleClickListener(listener);
	}
	/**
	 *  actionbar右边点击事件
	 * @param listener 监听器
	 */
	public void setOnRightClickListener(View.OnClickListener listener){
		mActionBar.setOnRightClickListener(listener);
	}
	
}
