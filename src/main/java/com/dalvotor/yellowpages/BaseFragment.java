/*
 * Base for fragments. At attach it caches the host activity, context, inflater, shared DbUtils and
 * a new loading dialog, and at detach it drops the host references. Page start and end events go
 * to Baidu StatService on resume and pause, and also when the fragment is shown or hidden. The
 * alreadyEnd flag links these paths so that one visible period is not reported twice. onCreateView
 * returns mView, which subclasses are to assign.
 */
package com.dalvotor.yellowpages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.baidu.mobstat.StatService;
import com.dalvotor.yellowpages.utils.ToastUtil;
import com.dalvotor.yellowpages.view.LoadingDialog;
import com.lidroid.xutils.DbUtils;

/**
 * 基类fragment
 */
public abstract class BaseFragment extends Fragment {
	/**百度统计启用*/
	protected static final int STAT_ON = 0 ;
	/**百度统计停用*/
	protected static final int STAT_OFF = -1 ;
	
	/**设置debug用于测试*/
	protected boolean mDebug = false;
    
	/**上下文*/
    protected Context mContext;
    /**activity*/
    protected Activity mActivity;
    /**布局inflater*/
    protected LayoutInflater mInflater;
    /**window manager*/
    protected WindowManager mWindowManager;
    /***view*/
    protected View mView;
    /**base application*/
    protected BaseApplication mApplication;
    /**db*/
    protected DbUtils mDbUtils;
    /**等待窗口*/
    protected LoadingDialog mLoadingDialog;
    
    //百度统计类型
  	private int mBDMobStatType = STAT_ON; 
  	/**
  	 * True while the fragment is hidden. For example: hide sends onPageEnd and sets it to true;
  	 * the activity then pauses and resumes, and both onPause and onResume skip their events; show
  	 * sends onPageStart and sets it to false.
  	 */
  	private boolean alreadyEnd = false;
    
    /**
     *  获取宿主activity，
     *  @param activity activity
     */
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity ;
		mContext = activity ;
		mDbUtils = BaseApplication.getDbUtils();
		mInflater = activity.getLayoutInflater();
		// A new dialog is made on every attach, bound to that host activity.
		mLoadingDialog = new LoadingDialog(mContext);
	}
	
    /**
     * 撤销对宿主activity的引用，释放资源
     */
    @Override
	public void onDetach() {
		super.onDetach();
		// mDbUtils and mLoadingDialog are not cleared here; only the host-bound references below
		// are set to null.
		mActivity = null;
		mContext = null;
		mInflater = null;
		mWindowManager = null;
		mApplication = null;
		
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// If the fragment is not added yet, it adds itself with its simple class name as the tag.
		// commitAllowingStateLoss lets the commit go through even after the host's state has been
		// saved.
		if (!isAdded()) {
			getFragmentManager().beginTransaction().add(this, getClass()
					.getSimpleName()).commitAllowingStateLoss();
		}
		// mView is returned as it is; if a subclass never assigns it, this returns null and the
		// fragment has no UI.
		return mView;
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	switch(mBDMobStatType){
		case STAT_ON:
			if (!alreadyEnd){
				StatService.onPageStart(getActivity(), this.getClass().getSimpleName());
			}
			break;
		case STAT_OFF:
			//百度统计停用,如果不使用百度统计，这里加上关闭统计的方法即可
			break;
		}
    }
    
	/**
	 * 显示提示
	 * @param text 要显示的文字
	 */
	protected void showToast(String text){
		ToastUtil.showToast(mContext, text);
	}
	
    @Override
    public void onPause() {
    	super.onPause();
    	switch(mBDMobStatType){
		case STAT_ON:
			if (!alreadyEnd){
				StatService.onPageEnd(getActivity(), this.getClass().getSimpleName());
			}
			break;
		case STAT_OFF:
			//百度统计停用,如果不使用百度统计，这里加上关闭统计的方法即可
			break;
		}
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
    	if(hidden){
    		if(mBDMobStatType == STAT_ON)
    			StatService.onPageEnd(getActivity(), this.getClass().getSimpleName());
    		// The flag is set whatever the stat type is, so it always tracks the hidden state.
    		alreadyEnd = true;
    	} else {
    		if(mBDMobStatType == STAT_ON)
    			StatService.onPageStart(getActivity(), this.getClass().getSimpleName());
    		alreadyEnd = false;
    	}
    	// super is called after the stat events, so the events go out before the base class
    	// handles the change.
    	super.onHiddenChanged(hidden);
    }
    
    /**
	 * 设置百度统计方式
	 * @param bDMobStatType 百度统计方式
	 */
	protected void setBDMobStatType(int bDMobStatType){
		this.mBDMobStatType = bDMobStatType;
	}

}
