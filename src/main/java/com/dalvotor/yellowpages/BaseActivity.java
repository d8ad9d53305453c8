/*
 * Base for every activity. On create it registers the activity with BaseApplication and
 * unregisters it on destroy, and caches a context, an inflater, the shared DbUtils, a loading
 * dialog and the notification manager. Every setContentView overload runs xUtils ViewUtils.inject
 * after the view is in place. onResume and onPause report to Baidu StatService unless a subclass
 * switches the stat type off. A swipe-back gesture can be turned on, in which case
 * dispatchTouchEvent hands every touch to the gesture detector first.
 */
package com.dalvotor.yellowpages;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.dalvotor.yellowpages.listener.BackGestureListener;
import com.dalvotor.yellowpages.utils.ToastUtil;
import com.dalvotor.yellowpages.view.LoadingDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;

/**
 * 基类activity
 *
 */
public class BaseActivity extends FragmentActivity {
	/**百度统计启用*/
	protected static final int STAT_ON = 0 ;
	/**百度统计停用*/
	protected static final int STAT_OFF = -1 ;
	
	
	/**上下文*/
	protected Context mContext;
	/**布局inflater*/
	protected LayoutInflater mInflater;
	/**db*/
	protected DbUtils mDbUtils;
	/**等待窗口*/
	protected LoadingDialog mLoadingDialog;
	/**通知管理器*/
	protected NotificationManager mNotificationManager;
	
	//是否需要手势滑动
	private boolean mNeedBackGesture = false;
	//百度统计类型
	private int mBDMobStatType = STAT_ON; 
	//手势滑动的监听器
	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//添加activity
		BaseApplication.addActivity(this);
		
		mContext = this ;
		mInflater = LayoutInflater.from(this);
		// One DbUtils instance comes from the application, so every activity works on the same
		// database object.
		mDbUtils = BaseApplication.getDbUtils();
	    mLoadingDialog = new LoadingDialog(this);
	    mNotificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
	    
	    // The detector is built even when the gesture is off, so setNeedBackGesture(true) can be
	    // called later without any other setup.
	    initGestureDetector();
	    
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The type is read on every resume, so setBDMobStatType only takes effect if it is called
		// before onResume. Values other than STAT_ON and STAT_OFF do nothing.
		switch(mBDMobStatType){
		case STAT_ON:
			StatService.onResume(this);
			break;
		case STAT_OFF:
			//百度统计停用,如果不使用百度统计，这里加上关闭统计的方法即可
			break;
		}
	}
	
	/**
	 *  重写绑定方法，使用xutil注解
	 *  @param layoutResID layout
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Injection runs after the view is set, because the annotated ids can only be found once
		// the layout exists.
		ViewUtils.inject(this);
	}
	
	/**
	 *  重写绑定方法，使用xutil注解
	 *  @param view view
	 */
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		ViewUtils.inject(this);
	}
	
	/**
	 *  重写绑定方法，使用xutil注解
	 *  @param view view
	 *  @param params params
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		ViewUtils.inject(this);
	}
	
	/**
	 *  初始化手势监听器
	 */
	private void initGestureDetector() {
        // The null check keeps the detector created only once.
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(
            		getApplicationContext(), 
            		new BackGestureListener(this));
        }
    }
	
	@Override
    public boolean dispatchTouchEvent( MotionEvent ev) {
        if(mNeedBackGesture){
	        // When the detector consumes an event, true is returned and child views never receive
	        // that touch.
	        if (mGestureDetector.onTouchEvent(ev))  
	        	return true;  
	        return super.dispatchTouchEvent(ev);
        } else {
        	 return super.dispatchTouchEvent(ev);
        }
    }
	
	/**
	 * 设置是否需要手势滑动退出
	 * @param needBackGesture 横滑手势是否可用
	 */
	public void setNeedBackGesture(boolean needBackGesture){
		// Read on each touch event, so the change applies from the next event on.
		this.mNeedBackGesture = needBackGesture;
	}
	
	/**
	 * 设置百度统计方式
	 * @param bDMobStatType 百度统计方式
	 */
	protected void setBDMobStatType(int bDMobStatType){
		this.mBDMobStatType = bDMobStatType;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// This mirrors onResume. The type should stay the same between the two calls so that every
		// StatService.onResume has a matching onPause.
		switch(mBDMobStatType){
		case STAT_ON:
			StatService.onPause(this);
			break;
		case STAT_OFF:
			//百度统计停用,如果不使用百度统计，这里加上关闭统计的方法即可
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
						
		//移除该activity
		BaseApplication.delActivity(this);
	    
	}
	
	/**
	 * 显示提示
	 * @param text 要显示的文字
	 */
	protected void showToast(String text){
		// Uses mContext, which is set in onCreate, so it must not be called before that.
		ToastUtil.showToast(mContext, text);
	}


}
