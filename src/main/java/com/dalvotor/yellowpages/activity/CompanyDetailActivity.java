/*
 * Shows the detail screen for one company. It takes the company id and name from the launch intent
 * and posts them, with the stored token, IMEI and first city code, to the detail endpoint. The
 * parsed CompanyInfo then fills the address, email, web, intro, contact and remark views.
 * Favouriting, adding or deleting contacts, adding remarks, reporting calls and setting reminders
 * each post to the server, change companyInfo in place, refresh the adapters that share it, and
 * copy the change into companyListEntity before broadcasting it for list screens. A receiver
 * registered in onCreate and removed in onDestroy shows reminder messages.
 */
package com.dalvotor.yellowpages.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvotor.yellowpages.ActionBarActivity;
import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.adapter.CompanyDeatilLinksAdapter;
import com.dalvotor.yellowpages.adapter.CompanyDeatilRemarksAdapter;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.CompanyInfo;
import com.dalvotor.yellowpages.entity.CompanyInfoLink;
import com.dalvotor.yellowpages.entity.CompanyInfoNote;
import com.dalvotor.yellowpages.entity.CompanyListEntity;
import com.dalvotor.yellowpages.entity.ContactsListEntity;
import com.dalvotor.yellowpages.entity.RemindEntity;
import com.dalvotor.yellowpages.listener.OnDialogCallBackListener;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.thridparty.ShareDialog;
import com.dalvotor.yellowpages.utils.AlarmUtil;
import com.dalvotor.yellowpages.utils.DateUtil;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.IntentUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.dalvotor.yellowpages.utils.ToastUtil;
import com.dalvotor.yellowpages.view.AddLinkDialog;
import com.dalvotor.yellowpages.view.AddRemarkDialog;
import com.dalvotor.yellowpages.view.BrowserDialog;
import com.dalvotor.yellowpages.view.BtnDialog;
import com.dalvotor.yellowpages.view.LoadingDialog;
import com.dalvotor.yellowpages.view.RemindDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class CompanyDetailActivity extends ActionBarActivity implements View.OnClickListener {

	
	@ViewInject(R.id.company_detail_address_layout)
	private LinearLayout mLyAddress;        //地址
	
	@ViewInject(R.id.company_detail_net_layout)
	private LinearLayout mLyNet;            //网址layout
	
	@ViewInject(R.id.company_detail_email_layout)
	private LinearLayout mLyEmail;          //邮箱layout
	
	@ViewInject(R.id.company_detail_address)
	private TextView mTextViewCompanyAdd;   //公司地址
	
	@ViewInject(R.id.company_detail_email)
	private TextView mTextViewCompanyEmail; //公司邮箱
	
	@ViewInject(R.id.company_detail_net)
	private TextView mTextViewCompanyNet;   //公司网址
	
	
	@ViewInject(R.id.company_detail_introduce)
	private TextView mTextViewIntro;        //公司简介
	
	@ViewInject(R.id.company_detail_remark_right)
	private ImageView mIvRemarkAdd;  //添加备注
	
	@ViewInject(R.id.company_detail_link_right)
	private ImageView mIvLinkAdd;     //添加公司联系人
	
	@ViewInject(R.id.company_detail_remark)
	private ListView mListViewRemark;     //公司备注列表
	
	@ViewInject(R.id.company_detail_listview_link)
	private ListView mListViewLinks;      //公司联系人列表
	
	/**
	 * Toggle under the remark list that pages remarks in steps of two;
	 * changeNumberOfDisplayedRemark hides it or swaps its add/reduce icon.
	 */
	@ViewInject(R.id.iv_showmore)
	private ImageView mIvShowRemark;
	
	@ViewInject(R.id.tv_favor)
	private TextView mTvFav;
	
	@ViewInject(R.id.tv_remind)
	private TextView mTvRemind;
	
	@ViewInject(R.id.tv_search)
	private TextView mTvSearch;
	
	@ViewInject(R.id.tv_position)
	private TextView mTvPos;

	/**
	 * Built by initContent around the current companyInfo, so it must be rebuilt whenever
	 * companyInfo is replaced.
	 */
	private CompanyDeatilLinksAdapter adapterLink;         //联系人适配器
	
	private CompanyDeatilRemarksAdapter adapterRemark;     //备注适配器
	
	/**
	 * How many remarks the remark adapter is told to show. It starts at 0, becomes 2 after the
	 * first load when there are more than two remarks, and never exceeds the remark count.
	 */
	private int displayedCount = 0;      
	
	/**
	 * Replaced by a fresh instance on every initContent call and filled in place by toObject when
	 * the detail response arrives. Click handlers that read it before then see an empty object.
	 */
	public CompanyInfo companyInfo;                     //公司对象
	
	private String companyName;
	
	/**
	 * Company id kept as a string because it is sent as a request parameter;
	 * convertInfoEntity2ListEntity and setContact parse it with Integer.parseInt, so it must be
	 * numeric there or a NumberFormatException is thrown.
	 */
	public String cid;
	
	/**
	 * Contact whose call should be reported. onResume only acts when this is non-null and the
	 * stored sp_call flag is true, then clears both.
	 */
	public CompanyInfoLink  callLink= null;
	
	/**
	 * First data city code from DataManager, taken in initContent and sent as localcity with the
	 * detail, contact and remark requests.
	 */
	private String cityCode;
	
	/**
	 * Kept so onDestroy can unregister the same instance registered in onCreate.
	 */
	private BroadcastReceiver showReceiver;
	
	/**
	 * List-row copy of the company that changes are mirrored into and broadcast. initContent sets
	 * it from one of two extras or to an empty entity; convertInfoEntity2ListEntity fills the
	 * empty case once details arrive.
	 */
	public CompanyListEntity companyListEntity;           //公司传过来的对象
	
	// 分享
	private ShareDialog shareDialog;
	
	/**
	 * Taken from the share dialog after it is shown, so onActivityResult can pass sign-in results
	 * back to it; it stays null until the share button is used.
	 */
	private SsoHandler mSsoHandler;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The layout must be set before setListener, because the annotated view fields are used
    	// there.
    	setContentView(R.layout.activity_company_detail);
    	setNeedBackGesture(true);
    	setListener();
    	initContent();
    	// Registered last and unregistered in onDestroy; each onCreate must be matched by that
    	// onDestroy, or the receiver leaks.
    	registerRemindReceiver();
    }
    
    /**
     * Listens for the reminder "show" action while this screen exists and passes each intent to
     * showRemindMsg, which shows the message dialog.
     */
    private void registerRemindReceiver(){
		IntentFilter showFilter = new IntentFilter();
		showFilter.addAction("com.dalvotor.yellowpages.RemindReceiver.show");
		showReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				showRemindMsg(intent);
				
			}
		};
		registerReceiver(showReceiver, showFilter);
    }
	
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	
    	//resume时显示报备框
    	if (callLink == null) {
	   		 SharedPreferenceUtil.setSharedBooleanData(CompanyDetailActivity.this, "sp_call", false);
		}
    	boolean isCall = SharedPreferenceUtil.getSharedBooleanData(CompanyDetailActivity.this, "sp_call");
    	// The remark prompt is on by default: the preference read defaults to true when it was
    	// never stored.
    	boolean isRemark = SharedPreferenceUtil.getSharedBooleanData(CompanyDetailActivity.this, "sp_remark", true);
    	// Both conditions are needed. The flag records that a call was made and callLink says
    	// which contact it was. callLink is nulled before the dialog opens, so a second resume
    	// does not report the same call again.
    	if(isCall && callLink != null){
    		remarkCalled(callLink);
    		callLink = null;
    		if(isRemark){
    			showRemarkDialog(true);
    		}
    		SharedPreferenceUtil.setSharedBooleanData(CompanyDetailActivity.this, "sp_call", false);
    	}
    }
    
    @Override
    protected void onNewIntent(Intent intent){
    	super.onNewIntent(intent);
    	// Views are injected again before initContent, which rebuilds companyInfo and both
    	// adapters and re-requests details for the company in the new intent.
    	ViewUtils.inject(this);
    	// setIntent must come before initContent, because initContent and showRemindMsg read
    	// getIntent().
    	setIntent(intent);
    	initContent();
    }
    
    private void setListener(){
    	// All clicks, including the action bar's left and right areas, go to this activity's
    	// onClick, which switches on the view id.
    	setOnLeftClickListener(this);
    	setOnRightClickListener(this);
    	setRightVisibility(View.VISIBLE);
    	setRightImageResource(R.drawable.icon_share);
    	mIvLinkAdd.setOnClickListener(this);
    	mIvRemarkAdd.setOnClickListener(this);
    	mTextViewCompanyEmail.setOnClickListener(this);
    	mTextViewCompanyAdd.setOnClickListener(this);
    	mTextViewCompanyNet.setOnClickListener(this);
    	mIvShowRemark.setOnClickListener(this);
    	mTvFav.setOnClickListener(this);
    	mTvRemind.setOnClickListener(this);
    	mTvSearch.setOnClickListener(this);
    	mTvPos.setOnClickListener(this);
    }
    
    /**
     * Detail data arrives asynchronously, so the lists are bound first to an empty CompanyInfo and
     * filled when getCompanyDetail succeeds. The remark adapter holds the same remarks list object
     * that later insertions change.
     */
    private void initContent(){
    	companyInfo = new CompanyInfo();
    	adapterLink = new CompanyDeatilLinksAdapter(BaseApplication.getInstance(), this, companyInfo);
    	mListViewLinks.setAdapter(adapterLink);
    	
    	adapterRemark = new CompanyDeatilRemarksAdapter(BaseApplication.getInstance(), this, companyInfo.getRemarks());
    	mListViewRemark.setAdapter(adapterRemark);
    	// Three launch sources: an "entity" extra from a list supplies id and name itself; a
    	// "comEntity" extra from a reminder, or no extra at all from search, supply them as "cid"
    	// and "name" string extras. In the last two cases an empty entity stands in so later null
    	// checks pass.
    	if(getIntent().hasExtra("entity")){
    		MyLog.d("entity", "from list");
    		companyListEntity =  (CompanyListEntity) getIntent().getSerializableExtra("entity");
    		// Concatenation with an empty string turns the int id into text for the request map.
    		cid = companyListEntity.getCompanyId()+"";
    		companyName = companyListEntity.getmCompanyName();
    	} else if (getIntent().hasExtra("comEntity")) {//from remind
    		MyLog.d("entity", "from remind");
    		companyListEntity =  (CompanyListEntity) getIntent().getSerializableExtra("comEntity");
    		if (companyListEntity == null) {
    			companyListEntity = new CompanyListEntity();
			}
    		cid = getIntent().getStringExtra("cid");
    		companyName = getIntent().getStringExtra("name");
		} else {												//from search
			MyLog.d("entity", "from search");
			companyListEntity = new CompanyListEntity();		
			cid = getIntent().getStringExtra("cid");
			companyName = getIntent().getStringExtra("name");
		}
    	
    	setTitle(companyName);
    	cityCode = DataManager.getInstance().getFirstDataCityCode();
    	// Requires cid to be set by one of the branches above; a null id is still sent as is.
    	getCompanyDetail(cityCode, cid);
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.company_detail_link_right:
			new AddLinkDialog(this, new OnDialogCallBackListener() {
				@Override
				public void onDiaCallBackAddLink(String linkman, String mobile) {
					// The server call runs only after the user confirms the dialog; the new
					// contact appears only if the response reports success.
					addCompanyLink(cid, cityCode, linkman, mobile);
				}
			}).show();
			break;
		case R.id.company_detail_remark_right:
			showRemarkDialog(false);
			break;
		case R.id.iv_showmore:
			changeNumberOfDisplayedRemark(true);
			break;
		case R.id.company_detail_email:
			// A missing email shows a toast instead of opening a mail app.
			if (StringUtil.isEmpty(companyInfo.getCompEmail())) {
				showToast("邮箱为空，不能发送");
			} else {
				IntentUtil.intentToEmail(mContext, companyInfo.getCompEmail(), "");
			}
			break;
			
		case R.id.company_detail_address:
			String addr = companyInfo.getCompAddress();
			if (StringUtil.isEmpty(addr)) {
				showToast("地址为空，不能查看");
			}else {
				
				try {
					// The address is URL-encoded into a geo query so spaces and non-ASCII text
					// survive. If no app handles the intent, the same encoded address opens as a
					// web search in an in-app browser dialog.
					IntentUtil.intentToMap(mContext, "geo:0,0?q="+URLEncoder.encode(addr));
				} catch (ActivityNotFoundException e) {
					showToast("手机中暂无地图应用，为您跳转至浏览器");
					new BrowserDialog(CompanyDetailActivity.this, "http://www.baidu.com/s?wd=" + URLEncoder.encode(addr)).show();
				}
			}
			break;
		case R.id.company_detail_net:
			String url = companyInfo.getComNet();
			if (!TextUtils.isEmpty(url)) {
				if (!url.contains("http://") && !url.contains("https://")) {
					url = "http://"+url;
				}
				new BrowserDialog(CompanyDetailActivity.this,url).show();
			}
			
			break;	
		case R.id.tv_favor:
			
			// A current value of 0 means not favourited, so the call asks to add; any other value
			// asks to remove.
			favour(companyInfo.getComIsFav()==0?true:false, cid, DataManager.getInstance().getFirstDataCityCode());
			
			break;	
		case R.id.tv_remind:
			showRemindDialog();
			break;
		case R.id.tv_search:
			// Opens a web search for the company name followed by the word for phone, URL-encoded
			// as one query.
			new BrowserDialog(this, "http://www.baidu.com/s?wd="+URLEncoder.encode(companyInfo.getCompName()+" 电话")).show();
			break;	
		case R.id.tv_position:
			if (!TextUtils.isEmpty(companyInfo.getCompAddress())) {
				
				try {
					// Unlike the address row, the address is put into the geo query without
					// encoding; the browser fallback searches by company name rather than by
					// address.
					IntentUtil.intentToMap(CompanyDetailActivity.this, "geo:0,0?q=" + companyInfo.getCompAddress());
				} catch (ActivityNotFoundException e) {
					ToastUtil.showToast(CompanyDetailActivity.this, "手机中暂无地图应用，为您跳转至浏览器");
					new BrowserDialog(CompanyDetailActivity.this, "http://www.baidu.com/s?wd="+URLEncoder.encode(companyInfo.getCompName())).show();
				}
			}
			break;	
		case R.id.actionbar_layout_left:
			finish();
			break;
		case R.id.actionbar_layout_right:
			// The share dialog is created once and reused; its single sign-on handler is stored so
			// onActivityResult can forward results to it.
			if(shareDialog == null){
				shareDialog = new ShareDialog(mContext);
			}
    		shareDialog.show();
    		mSsoHandler = shareDialog.getSinaHandler();
			break;	
		default:
			break;
		}
	}
	
	//收藏公司
		public void favour(final boolean isfav,String cid,String localCity){
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", SharedPreferenceUtil.getSharedStringData(this, "sp_user_token"));
			params.put("imei",  SharedPreferenceUtil.getSharedStringData(this, "sp_user_imei"));
			if(isfav){
				params.put("act", "add");
			}else{
				params.put("act", "del");
			}
			params.put("cid", cid);
			params.put("localcity", localCity);
			// Uses its own new loading dialog instead of the shared mLoadingDialog used by the
			// other requests.
			HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.OPERATE_USER_COLLECT, params, new HttpRequestCallBack<String>(this, new LoadingDialog(this)) {

						@Override
						public void onSuccessed(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							try {
								JSONObject json = new JSONObject(result);
								// optInt returns 0 when "error" is missing, so a response without
								// that field counts as success here.
								int errCode = json.optInt("error");
								if(errCode == 0){
									if(isfav){
										ToastUtil.showToast(mContext, "收藏成功");
										companyInfo.setComIsFav(1);
									}else{
										ToastUtil.showToast(mContext, "已取消收藏");
										companyInfo.setComIsFav(0);
									}
									setCompanyIsFav();
									// The list entity gets the new flag and a "collect" broadcast
									// so list screens can update the row without reloading.
									if(companyListEntity != null){
										companyListEntity.setmIsFavorite(companyInfo.getComIsFav());
										sendModifyBroadcast("collect");
									}
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailed(HttpException exception, String errmsg) {
							ToastUtil.showToast(mContext, isfav?"添加收藏失败":"取消收藏失败");
							
						}
					});
		}
		/**
		 * Sets the favourite button's text and top icon from companyInfo.getComIsFav(): 0 shows
		 * the add state, any other value shows the cancel state.
		 */
		public void setCompanyIsFav(){
			Drawable pressedDrawable ;
			if(companyInfo.getComIsFav()==0){
				mTvFav.setText("收藏");
				pressedDrawable = getResources().getDrawable(R.drawable.bn_detail_unfav);
			}else{
				mTvFav.setText("取消");
				pressedDrawable = getResources().getDrawable(R.drawable.bn_detail_fav);
			}
			// setCompoundDrawables draws a drawable only within bounds already set on it, so the
			// bounds must be given here or the icon has zero size.
			pressedDrawable.setBounds(0, 0,
					pressedDrawable.getMinimumWidth(),
					pressedDrawable.getMinimumHeight());
			mTvFav.setCompoundDrawables(null,  pressedDrawable, null, null);
		}
	
    /**
     * needCheck is passed through to the dialog; onResume passes true after a call, the add-remark
     * button passes false. The checked value returned by the dialog is not used here.
     */
    private void showRemarkDialog(boolean needCheck){
    	new AddRemarkDialog(CompanyDetailActivity.this, new OnDialogCallBackListener() {
			@Override
			public void onDiaCallBackAddRemark(String remark,boolean checked) {
				addCompanyRemark(cid,  cityCode,remark);
			}
		}, needCheck).show();
    }
    
    private void showRemindDialog(){
    	final RemindDialog remindDialog = new RemindDialog(this);
    	remindDialog.setOkClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A chosen time equal to or before now is rejected, and the dialog stays open so
				// the user can pick again.
				if(remindDialog.getMillisecond() <= System.currentTimeMillis()){
					ToastUtil.showToast(mContext, "不能选择之前的时间");
					return;
				}
				String remind = remindDialog.getContent();
				if(TextUtils.isEmpty(remind)){
					// An empty message is replaced by the default reminder text; showRemindMsg
					// later skips showing a dialog for exactly that text.
					remind = getString(R.string.default_remind_msg);
				}
				RemindEntity remindEntity = new RemindEntity(companyInfo.getCompID()+"", companyInfo.getCompName(), remind,
						remindDialog.getYear(), remindDialog.getMonth(), remindDialog.getDay(), 
						remindDialog.getHour(), remindDialog.getMinute());
				// The reminder is uploaded before the dialog closes; the list entity is passed
				// along and may be null.
				AlarmUtil.uploadRemind(mContext, remindEntity, companyListEntity);
				remindDialog.dismiss();
				if (companyListEntity != null) {
					String actionType;
					// Only reminders that DateUtil labels as today or tomorrow are broadcast, as
					// add_today_alarm or add_tomorrow_alarm; any later day returns without a
					// broadcast.
					if ("今天".equals(DateUtil.getDiffence(remindDialog.getMillisecond()))) {
						actionType = "add_today_alarm";
					} else if("明天".equals(DateUtil.getDiffence(remindDialog.getMillisecond()))) {
						actionType = "add_tomorrow_alarm";
					} else {
						return;
					}
					MyLog.d("remind", "day->"+actionType);
					sendModifyBroadcast(actionType);
				} 
				
			}
		});
    	remindDialog.show();
    }
    
    /**
     * 设置公司详细内容
     */
    private void setContent(){
    	// Each row is hidden when its value is empty; otherwise its HTML is rendered into the text
    	// view.
    	setData(mLyAddress, mTextViewCompanyAdd, companyInfo.getCompAddress());
    	setData(mLyEmail, mTextViewCompanyEmail, companyInfo.getCompEmail());
    	setData(mLyNet, mTextViewCompanyNet, companyInfo.getComNet());
    	// The intro is shown as rendered HTML after a label, or a placeholder text when empty.
    	mTextViewIntro.setText(!TextUtils.isEmpty(companyInfo.getComIntro()) ? "公司简介："+Html.fromHtml(companyInfo.getComIntro()) : "暂无公司简介");
    	setCompanyIsFav();
    	// Must run after companyInfo is filled, because an entity with no source is built from the
    	// parsed contacts, favourite flag and remarks.
    	convertInfoEntity2ListEntity();
    }
    
    
    /**
     * Shows a reminder's message in a dialog unless it equals the default reminder text. It is
     * called both by the broadcast receiver and, after details load, with the launch intent.
     */
    private void showRemindMsg(Intent intent){
    	if(intent.hasExtra("remindEntity")){
    		RemindEntity remindEntity = (RemindEntity) intent.getSerializableExtra("remindEntity");
    		// getRemark is called on the deserialized entity directly, so the extra must hold a
    		// RemindEntity with a non-null remark.
    		if(!remindEntity.getRemark().equals(getString(R.string.default_remind_msg))){
    			new BtnDialog(mContext, "提醒消息", remindEntity.getRemark(), "", "", null, null).show();
    		}
    	}
    }
    
    /**
     * 设置公司信息
     * @param layout 需要隐藏、显示的linearlayout
     * @param textView 公司信息内容
     * @param data
     */
    private void setData(View layout,TextView textView, String data){
    	if(TextUtils.isEmpty(data)){
    		layout.setVisibility(View.GONE);
    	}else{
    		layout.setVisibility(View.VISIBLE);
    		textView.setText(Html.fromHtml(data));
    	}
    }
    
    /**
     * Pages the remark list by twos. With 5 remarks and 0 shown, a call with needAdd true gives 2,
     * then 4, then 6, which is clamped to 5 and switches the icon to reduce; the next call sees 5
     * equal to the count and resets to 2 with the add icon. With two or fewer remarks the toggle
     * is hidden and all are shown.
     */
    private void changeNumberOfDisplayedRemark(boolean needAdd){
    	// The count comes from getComRemarkCount, not from the size of the remarks list.
    	if(companyInfo.getComRemarkCount() <=2 ){
    		mIvShowRemark.setVisibility(View.GONE);
    		displayedCount = companyInfo.getComRemarkCount();
    	}else{
    		mIvShowRemark.setVisibility(View.VISIBLE);
    		if(displayedCount == companyInfo.getComRemarkCount()){
    			displayedCount = 2;
    			mIvShowRemark.setImageResource(R.drawable.company_detail_remark_show_add);
    		}else{
    			// needAdd false keeps the current page size, so after a remark is added the list
    			// still shows the same number of rows, now starting with the new one.
    			if(needAdd){
    				displayedCount += 2;
    			}
    			if(displayedCount >= companyInfo.getComRemarkCount()){
    				displayedCount = companyInfo.getComRemarkCount();
    				mIvShowRemark.setImageResource(R.drawable.company_detail_remark_show_reduce);
    			}
    		}
    	}
    	// The adapter is told the count explicitly, so it shows only the first displayedCount
    	// remarks.
    	adapterRemark.setCount(displayedCount);
    	adapterRemark.notifyDataSetChanged();
    }
    
    
    
    
    /**
     * 获取公司详细信息
     * @param code  城市编号
     * @param cid 公司id
     */
	private void getCompanyDetail(String code, String cid) {
		String token = SharedPreferenceUtil.getSharedStringData(this, "sp_user_token");
		String imei = SharedPreferenceUtil.getSharedStringData(this, "sp_user_imei");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("imei", imei);
		params.put("localcity", code);
		params.put("cid", cid);
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.GET_COMPANT_DETAIL, params, new HttpRequestCallBack<String>(this, mLoadingDialog) {

						@Override
						public void onSuccessed(ResponseInfo<String> responseInfo) {
							
							String result = responseInfo.result;
							
							JSONObject json;
							try {
								json = new JSONObject(result);
								if(1 == json.getInt("error")){
									showToast("获取失败,请重新获取");
									CompanyDetailActivity.this.finish();
								}
								else if (json.getInt("error") == 0) {
									JSONObject objCompanyInfo = json.getJSONObject("info");
									// toObject fills the shared instance in place, so the adapters
									// built in initContent see the new links and remarks without
									// being recreated.
									companyInfo.toObject(objCompanyInfo);
									adapterLink.notifyDataSetChanged();
									// Remark paging runs before setContent, and showRemindMsg runs
									// last with the launch intent, so a reminder message appears
									// over fully loaded details.
									changeNumberOfDisplayedRemark(true);
									setContent();
									showRemindMsg(getIntent());
								}
								
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailed(HttpException exception, String errmsg) {
							showToast("获取公司详细信息失败");
							// For these three error messages the screen stays open after the
							// toast; any other failure closes it.
							if("please login".equals(errmsg) || "please pay".equals(errmsg)  || "please renew".equals(errmsg)){	
								return;
							}else{
								CompanyDetailActivity.this.finish();
							}
						}
					});
	}
	
	/**
	 * 添加公司联系人
	 * @param cid 公司id
	 * @param localcity 城市id
	 * @param linkman 联系人姓名
	 * @param mobile  电话
	 */
	public void addCompanyLink(String cid,String localcity, final String linkman, final String mobile){
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedPreferenceUtil.getSharedStringData(this, "sp_user_token"));
		params.put("imei",  SharedPreferenceUtil.getSharedStringData(this, "sp_user_imei"));
		params.put("localcity", localcity);
		params.put("linkman", linkman);
		params.put("mobile",  mobile);
		params.put("cid", cid);
		params.put("act", "add");
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.OPERATE_USER_MOBILE, params, new HttpRequestCallBack<String>(this, mLoadingDialog) {

					@Override
					public void onSuccessed(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						
						JSONObject json;
						try {
							json = new JSONObject(result);
							if (json.getInt("error") == 0) {
								CompanyInfoLink companyLink = new CompanyInfoLink();
								companyLink.setTell(mobile);
								companyLink.setName(linkman);
								// Registration value 2 marks a contact the user added; setContact
								// uses that value to put contacts in the personal list.
								companyLink.setIsRegist(2);
								//添加的联系人不可点删除按钮
								companyLink.setClickDel(false);
								int id = json.getInt("id");
								companyLink.setId(id);
								// New contacts go to the head of the shared links list, and the
								// user contact count is raised by one to match.
								companyInfo.getLinks().add(0, companyLink);
								companyInfo.setUserLinkCount(companyInfo.getUserLinkCount()+1);
								MyLog.d("company", companyInfo.getLinks().toString());
								adapterLink.notifyDataSetChanged();
								
								if (companyListEntity != null) {
									ContactsListEntity entity = new ContactsListEntity();
									// Stored in the list entity as the user's own contact, at the
									// head of both the all and personal lists, then broadcast as
									// add_people.
									entity.setIsSelf(1);
									entity.setmCompanyId(companyListEntity.getCompanyId());
									entity.setmLinkMan(linkman);
									entity.setmTel(mobile);
									// The entity is saved to the local database only when the
									// company has a trade value; otherwise only the in-memory
									// lists change.
									if (!TextUtils.isEmpty(companyListEntity.getmTrade())) {
										entity.setmTrade(companyListEntity.getmTrade());
										mDbUtils.saveOrUpdate(entity);
									}
									
									companyListEntity.getmAllTelList().add(0, entity);
								    companyListEntity.getmPersonalTelList().add(0, entity);
									sendModifyBroadcast("add_people");
								} 
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (DbException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(HttpException exception, String errmsg) {
						showToast("添加公司联系人失败");
					}
				});
	}
	
	/**
	 * 添加公司备注
	 * @param cid
	 * @param localcity
	 * @param remark
	 */
	public void addCompanyRemark(String cid,String localcity,final String remark){

		// Emoji are stripped before sending; the stripped text is what the server stores and what
		// becomes the list entity's last remark.
		final String remarkContent = StringUtil.filterEmoji(remark);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedPreferenceUtil.getSharedStringData(this, "sp_user_token"));
		params.put("imei",  SharedPreferenceUtil.getSharedStringData(this, "sp_user_imei"));
		params.put("localcity", localcity);
		params.put("cid", cid);
		params.put("remark",  remarkContent);
		params.put("act", "add");
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.OPERATE_USER_REMARK, params, new HttpRequestCallBack<String>(this, mLoadingDialog) {

					@Override
					public void onSuccessed(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						
						JSONObject json;
						try {
							json = new JSONObject(result);
							if (json.getInt("error") == 0) {
								CompanyInfoNote noteInfo = new CompanyInfoNote();
								noteInfo.setRemark(remark);
								// The creation time and id come from the response; optString gives
								// an empty string when ctime is missing, while getInt throws when
								// id is missing, and no note is added then.
								String time = json.optString("ctime");
								noteInfo.setTime(time);
								int id = json.getInt("id");
								noteInfo.setId(id);
								// Inserted at index 0 so the newest remark is first, which
								// convertInfoEntity2ListEntity relies on when it reads the last
								// remark.
								companyInfo.getRemarks().add(0, noteInfo);
								// 使备注显示最新添加的内容，以原有的显示数量为准
								changeNumberOfDisplayedRemark(false);
								
								if (companyListEntity != null) {
									companyListEntity.setmLastRemark(remarkContent);
									sendModifyBroadcast("add_remind");    //添加备注用add_remind
								}
								
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(HttpException exception, String errmsg) {
						showToast("添加备注失败");
					}
				});
	}
	
	/**
	 * 删除公司联系人
	 * @param companyLink
	 */
	public void reduceCompanyLink(final CompanyInfoLink companyLink){
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedPreferenceUtil.getSharedStringData(this, "sp_user_token"));
		params.put("imei",  SharedPreferenceUtil.getSharedStringData(this, "sp_user_imei"));
		params.put("id", companyLink.getId()+"");
		params.put("act", "del");
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.OPERATE_USER_MOBILE, params, new HttpRequestCallBack<String>(this, mLoadingDialog) {

					@Override
					public void onSuccessed(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						
						JSONObject json;
						try {
							json = new JSONObject(result);
							int errorCode = json.getInt("error");
							if(errorCode == 0){
								// Removal works by object identity, so companyLink must be the
								// instance held in companyInfo.getLinks().
								companyInfo.getLinks().remove(companyLink);
								companyInfo.setUserLinkCount(companyInfo.getUserLinkCount()-1);
								adapterLink.notifyDataSetChanged();
							}
							if (errorCode == 0 && companyListEntity != null) {
								List<ContactsListEntity> entitys = companyListEntity.getmAllTelList();

								for (int i = 0; i < entitys.size(); i++) {
									ContactsListEntity  entity = entitys.get(i);
									// getTel is called on companyLink, so the deleted contact must
									// have a non-null number.
									if (entity.getmCompanyId() == companyListEntity.getCompanyId() && companyLink.getTel().equals(entity.getmTel())) {
										// Database rows are deleted only when the company has a
										// trade value, matching when addCompanyLink saves them.
										if (!TextUtils.isEmpty(companyListEntity.getmTrade())) {
											try {
												mDbUtils.delete(entity);
											} catch (DbException e) {
												e.printStackTrace();
											}
										}
										
										// The index is stepped back after a removal so the element
										// that moved into that slot is checked next: with [A, B]
										// and A matching at 0, i becomes -1 and then 0, and B is
										// tested.
										entitys.remove(i--);
									}
								}
								companyListEntity.setmAllTelList(entitys);
								// Deletions are broadcast with the same add_people action used for
								// additions.
								sendModifyBroadcast("add_people");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailed(HttpException exception, String errmsg) {
						showToast("删除联系人失败");
					}
				});
	}

	/**
	 * 报备回调
	 * @param m_link --CompanyDeatilLinksAdapter mLink
	 */
	private void remarkCalled(final CompanyInfoLink m_link) { // 报备回调
		
		if(m_link != null){
			Map<String, String> params = new HashMap<String, String>();
			params.put("localcity", DataManager.getInstance().getFirstDataCityCode());
			params.put("cid", cid);
			params.put("token", SharedPreferenceUtil.getSharedStringData(
					BaseApplication.instance, "sp_user_token"));
			params.put("imei", SharedPreferenceUtil.getSharedStringData(
					BaseApplication.instance, "sp_user_imei"));
			params.put("linkman", m_link.getName());
			params.put("mobile",m_link.getTel());
			HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.REMARK_CALLED, params, new HttpRequestCallBack<String>() {

						@Override
						public void onSuccessed(ResponseInfo<String> responseInfo) {

							try {
								JSONObject jsonObject = new JSONObject(responseInfo.result);
								if (jsonObject.has("error") && jsonObject.getInt("error") == 0) {
									m_link.setLastCallTime(jsonObject.optString("lastLinkTime"));
									m_link.setFormatTime(m_link.getLastCallTime());
									
									// Remove then insert at 0 moves the contact to the top without
									// a duplicate entry.
									companyInfo.getLinks().remove(m_link);
									companyInfo.getLinks().add(0, m_link);
									
									adapterLink.notifyDataSetChanged();
									
									if (companyListEntity != null) {
										// The list entity gets the device's current local time,
										// formatted as "yyyy-MM-dd HH:mm:ss", rather than the time
										// from the response.
										companyListEntity.setmLastLinkTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE).format(new Date()));
										companyListEntity.setmIsLinked(1);
										sendModifyBroadcast("call_phone");
									}
								}else{
									ToastUtil.showToast(mContext, "标记失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						
						}

						@Override
						public void onFailed(HttpException exception, String errmsg) {
							ToastUtil.showToast(mContext, "标记失败");
						}
					});
		}
	}
	
	/**
	 * 发送广播，修改拨打、收藏和备注
	 */
	public void sendModifyBroadcast(String actionType){
		Intent intent = new Intent("com.dalvotor.yellows.CompanyListReceiver.update");
		intent.putExtra("entity", companyListEntity);
		intent.putExtra("actionType", actionType);
		sendBroadcast(intent);
	}
	
	/**
	 * Only an entity whose id is still 0 is rebuilt; the search and empty reminder launches leave
	 * it that way. An entity passed from a list keeps its own data.
	 */
	private void convertInfoEntity2ListEntity(){
		if (companyListEntity.getCompanyId() == 0) { //无来源
			companyListEntity = new CompanyListEntity();
			// cid and cityCode must be numeric strings here, or parseInt throws. For example, cid
			// "123" and city code "21" give company id 123 and city code 21.
			companyListEntity.setCompanyId(Integer.parseInt(cid));
			companyListEntity.setmCityCode(Integer.parseInt(cityCode));
			companyListEntity.setmCompanyName(companyName);
			companyListEntity.setmIsFavorite(companyInfo.getComIsFav());
			setContact(companyListEntity);
			companyListEntity.setmLastLinkTime(companyInfo.getLastLinkDate());
			// A missing last link date means the company counts as not yet contacted (0); any
			// other value marks it contacted (1).
			companyListEntity.setmIsLinked(TextUtils.isEmpty(companyInfo.getLastLinkDate()) ? 0 : 1);
			if (companyInfo.getRemarks().size() != 0) {
				// The last remark is the first of the remarks list, which holds the newest first.
				companyListEntity.setmLastRemark(companyInfo.getRemarks().get(0).getRemark());
			}
			
			
			MyLog.d("entity", companyListEntity.getmCompanyName());
		}
		
	}
	
	/**
	 * Splits the parsed links into personal contacts (registration value 2) and company contacts
	 * (any other value), then builds the all list with personal contacts first.
	 */
	private void setContact(CompanyListEntity entity){
		List<ContactsListEntity> perLinks = new ArrayList<ContactsListEntity>();
		List<ContactsListEntity> comLinks = new ArrayList<ContactsListEntity>();
		List<ContactsListEntity> allLinks = new ArrayList<ContactsListEntity>();
		for(CompanyInfoLink info:companyInfo.getLinks()){
			ContactsListEntity tels = new ContactsListEntity();
			tels.setId(info.getId());
			// isSelf is the registration value minus one, so a personal contact (2) becomes 1, and
			// a value of 1 becomes 0.
			tels.setIsSelf(info.getIsRegist()-1);
			tels.setmCompanyId(Integer.parseInt(cid));
			tels.setmLinkMan(info.getName());
			tels.setmTel(info.getTel());
			if(info.getIsRegist()==2){
				perLinks.add(tels);
			}else{
				comLinks.add(tels);
			}
		}
		entity.setmPersonalTelList(perLinks);
		entity.setmComTelList(comLinks);
		allLinks.addAll(perLinks);
		allLinks.addAll(comLinks);
		entity.setmAllTelList(allLinks);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Sign-in results are forwarded only after the share dialog has been opened and its
		// handler stored.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters before the superclass teardown, pairing with the registration in onCreate.
		unregisterReceiver(showReceiver);
		super.onDestroy();
	}
}
