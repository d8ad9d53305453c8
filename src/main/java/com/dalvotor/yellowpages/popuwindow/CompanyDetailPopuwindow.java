/*
 * Action menu popup for the company detail screen that offers four actions: toggle favorite, add a
 * follow-up reminder, search the web and look up the address on a map. It reads companyInfo, cid
 * and companyListEntity from the owning activity. It writes the favorite flag back to them after
 * the server confirms the change. Every click runs its action and then dismisses the popup. The
 * reminder and favorite paths continue afterwards in a dialog or in an asynchronous HTTP callback.
 */
package com.dalvotor.yellowpages.popuwindow;

import android.content.ActivityNotFoundException;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.activity.CompanyDetailActivity;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.RemindEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.AlarmUtil;
import com.dalvotor.yellowpages.utils.DateUtil;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.IntentUtil;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.ToastUtil;
import com.dalvotor.yellowpages.view.BrowserDialog;
import com.dalvotor.yellowpages.view.LoadingDialog;
import com.dalvotor.yellowpages.view.RemindDialog;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyDetailPopuwindow extends BasePopuwindow implements View.OnClickListener{
	
	/**
	 * Owning screen; every action reads its companyInfo, and the favorite callback changes it.
	 */
	private CompanyDetailActivity activity;
	
	@ViewInject(R.id.tv_favor)
	private TextView mTvFavor;
	
	@ViewInject(R.id.tv_remind)
	private TextView mTvRemind;
	
	@ViewInject(R.id.tv_search)
	private TextView mTvSearch;
	
	@ViewInject(R.id.tv_position)
	private TextView mTvPosition;
	
	public CompanyDetailPopuwindow(CompanyDetailActivity activity, View view,
			int width, int height) {
		// The superclass constructor injects the @ViewInject fields, so setListener must run after
		// it. These fields have no initializers, so the injected views are kept.
		super(view, width, height);
		this.activity = activity;
		setListener();
	}
	
	private void setListener() {
		mTvFavor.setOnClickListener(this);
		mTvRemind.setOnClickListener(this);
		mTvSearch.setOnClickListener(this);
		mTvPosition.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_favor:
			// A flag of 0 means the company is not yet a favorite, so the click sends act=add; any
			// other value sends act=del.
			favour(activity.companyInfo.getComIsFav() == 0, activity.cid, DataManager.getInstance().getFirstDataCityCode());
			break;
		case R.id.tv_remind:
			try {
				// Both branches open the dialog, so the table check only matters when it throws;
				// in that case the dialog is not shown.
				if(BaseApplication.getDbUtils().tableIsExist(RemindEntity.class)){
					showRemindDialog();
				} else {
					showRemindDialog();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		case R.id.tv_search:
			// The name is URL-encoded with the platform default charset and opened as a search
			// page in a BrowserDialog.
			BrowserDialog dialog = new BrowserDialog(activity, "http://www.baidu.com/s?wd=" + URLEncoder.encode(activity.companyInfo.getCompName()));
			dialog.show();
			break;
		case R.id.tv_position:
			// With an empty address, nothing happens besides dismissing the popup.
			if(!TextUtils.isEmpty(activity.companyInfo.getCompAddress())){
				// A geo URI with 0,0 coordinates and a q query asks the map app to search for the
				// address text.
				String uri = "geo:0,0?q=" + URLEncoder.encode(activity.companyInfo.getCompAddress());
				try{
					IntentUtil.intentToMap(activity, uri);
				} catch(ActivityNotFoundException e){
					ToastUtil.showToast(activity, "手机中暂无地图应用，为您跳转至浏览器");
					BrowserDialog browDialog = new BrowserDialog(activity, "http://www.baidu.com/s?wd=" + URLEncoder.encode(activity.companyInfo.getCompName()));
					browDialog.show();
				}
			}
			break;
		}
		dismiss();
	}
	
	/**
	 * 显示提醒对话框
	 */
	private void showRemindDialog() {
		// Final so the OK listener can read the picked time and note back from the same dialog.
		final RemindDialog remindDialog = new RemindDialog(activity);
		remindDialog.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Times at or before now are rejected with a toast, and the dialog stays open
				// because dismiss is only reached in the else branch.
				if(remindDialog.getMillisecond() <= System.currentTimeMillis()){
					ToastUtil.showToast(activity, "不能选择之前的时间");
				} else {
					String remark = remindDialog.getContent();
					if(TextUtils.isEmpty(remark)){
						// An empty note falls back to a default follow-up text that contains the
						// company name.
						remark = "对" + activity.companyInfo.getCompName() + "进行回访";
					}
					RemindEntity entity = new RemindEntity(activity.companyInfo.getCompID() + "", activity.companyInfo.getCompName(), remark, remindDialog.getYear(), remindDialog.getMonth(), remindDialog.getDay(), remindDialog.getHour(), remindDialog.getMinute());
					// The reminder is handed to AlarmUtil before the dialog closes;
					// companyListEntity may be null here, and the check below only guards the
					// broadcast.
					AlarmUtil.uploadRemind(activity, entity, activity.companyListEntity);
					remindDialog.dismiss();
					//发广播刷新列表
					if(activity.companyListEntity != null){
						String diff = DateUtil.getDiffence(remindDialog.getMillisecond());
						String action = "";
						// Only reminders that fall today or tomorrow refresh the list. For
						// example, a time tomorrow gives 明天 and the action add_tomorrow_alarm,
						// while a later day returns without a broadcast.
						if("今天".equals(diff)){
							action = "add_today_alarm";
						} else if("明天".equals(diff)){
							action = "add_tomorrow_alarm";
						} else{
							return;
						}
						activity.sendModifyBroadcast(action);
					}
				}
			}
		});
		remindDialog.show();
	}
	
	/**
	 * 访问收藏企业数据接口
	 * @param isfav true:添加收藏  false:取消收藏
	 * @param cid 企业id
	 */
	public void favour(final boolean isfav, String cid, String localCity) {
		// Posts add or del for the company with the stored token and imei; the result is handled
		// asynchronously in the callback below.
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("token", SharedPreferenceUtil.getSharedStringData(activity, "sp_user_token"));
		maps.put("imei", SharedPreferenceUtil.getSharedStringData(activity, "sp_user_imei"));
		if(isfav){
			maps.put("act", "add");
		} else {
			maps.put("act", "del");
		}
		maps.put("cid", cid);
		maps.put("localcity", localCity);
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.OPERATE_USER_COLLECT, maps, new HttpRequestCallBack<String>(activity, new LoadingDialog(activity)) {

			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				String responseBody = responseInfo.result;
				try {
					JSONObject obj = new JSONObject(responseBody);
					// optInt yields 0 when error is missing, so such a response counts as success;
					// any nonzero code ends with no toast.
					int error = obj.optInt("error");
					if(error == 0){
						if(isfav){
							ToastUtil.showToast(activity, "收藏成功");
							activity.companyInfo.setComIsFav(1);
						} else {
							ToastUtil.showToast(activity, "已取消收藏");
							activity.companyInfo.setComIsFav(0);
						}
						// Called after the local flag changes; its body is empty in this class, so
						// nothing on the popup is relabeled here.
						setCompanyIsFav();
						//发广播刷新列表
						if(activity.companyListEntity != null){
							// The list entity takes the new flag before the collect broadcast, so
							// the list can show it.
							activity.companyListEntity.setmIsFavorite(activity.companyInfo.getComIsFav());
							activity.sendModifyBroadcast("collect");
						}
					}
				} catch (JSONException e) {
					// An unparseable response is only logged, with no toast.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(HttpException error, String msg) {
				ToastUtil.showToast(activity, isfav ? "添加收藏失败" : "取消收藏失败");
			}
		});
	}

	public void setCompanyIsFav() {
		
	}
}
