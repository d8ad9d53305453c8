/*
 * Shows company rows in a SlideListView and turns each row's buttons into server requests. getView
 * fills a recycled row from a CompanyListEntity, then setListener binds that row's slide actions:
 * add a linkman, mark as called, add a remark, open the contact dialog and toggle the favorite.
 * Each action goes through addLinkman, addRemark, forCollect or remarkCalled, which post to the
 * server with HttpUtil. On success they change the entity in place and broadcast an update intent
 * carrying the entity and an actionType. The field dialEntity holds the company whose contact
 * dialog was opened last, and getDialEntity returns it.
 */
package com.dalvotor.yellowpages.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.CompanyListEntity;
import com.dalvotor.yellowpages.entity.ContactsListEntity;
import com.dalvotor.yellowpages.listener.OnDialogCallBackListener;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.DateUtil;
import com.dalvotor.yellowpages.utils.DisplayUtil;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.dalvotor.yellowpages.utils.ToastUtil;
import com.dalvotor.yellowpages.view.AddLinkDialog;
import com.dalvotor.yellowpages.view.AddRemarkDialog;
import com.dalvotor.yellowpages.view.LinkmanDialog;
import com.dalvotor.yellowpages.view.SlideListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列表list适配类
 */
@SuppressLint("InflateParams")
public class CompanyListAdapter extends BaseAdapter {
	private Context mContext;
	private List<CompanyListEntity> mListData;
	private SlideListView listView;
	/**
	 * Chooses whether the remark line is shown; only the three CLIENT_COLLECT, CLIENT_TOLINK and
	 * CLIENT_LINKED values show it.
	 */
	private FromType from;
	/**
	 * Set only when the dial area opens a LinkmanDialog, and read back through getDialEntity; it
	 * stays null until that first happens.
	 */
	private CompanyListEntity dialEntity;

	public static enum FromType {
		COMPANY_LIST, CLIENT_COMPANY_LIST, CLIENT_COLLECT, CLIENT_TOLINK, CLIENT_LINKED
	};

	/**
	 * The list reference is stored as given, so later changes the caller makes to it appear after
	 * notifyDataSetChanged.
	 */
	public CompanyListAdapter(Context mContext, List<CompanyListEntity> mListData, SlideListView listView, FromType from) {
		super();
		this.mContext = mContext;
		this.mListData = mListData;
		this.listView = listView;
		this.from = from;
	}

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
		// Every row reports the same id of 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is no recycled view; otherwise the holder stored
		// in its tag is reused.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_company_list, null);
			holder = new ViewHolder();
			ViewUtils.inject(holder, convertView);
			// The negative right padding of 210 dp, converted to pixels with the stored screen
			// density, is set once at inflation, and recycled rows keep it.
			holder.mLeftcontent.setPadding(0, 0, -DisplayUtil.dip2px(210.0F, BaseApplication.getInstance().mScreenDensity), 0);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CompanyListEntity entity = mListData.get(position);

		// Each bind points the entity at its current row's views; a recycled view can still be
		// referenced by the entity that was bound to it before.
		entity.slidView = holder.mLeftcontent;
		entity.rightView = holder.mLyRightLayout;

		holder.mTvCompanyName.setText(entity.getmCompanyName());
		// Only 0 counts as not called; any other value picks the called icons.
		if (entity.getmIsLinked() == 0) {// 0代表未打过
			holder.mIvIsLinked.setBackgroundResource(R.drawable.status_unlink_selector);
			holder.mTvCallRemark.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_make_phone_default, 0, 0);
		} else {
			holder.mIvIsLinked.setBackgroundResource(R.drawable.status_linked_selector);
			holder.mTvCallRemark.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_make_phone_selected, 0, 0);
		}

		if (entity.getmIsFavorite() == 0) {
			holder.mIvIsFavorite.setImageResource(R.drawable.status_uncollect_selector);
		} else {
			holder.mIvIsFavorite.setImageResource(R.drawable.status_collected_selector);
		}

		// An empty last-link time hides the label; each branch sets visibility so a recycled row
		// never shows an old time.
		if (StringUtil.isEmpty(entity.getmLastLinkTime())) {
			holder.mTvLastLinkTime.setVisibility(View.GONE);
		} else {
			holder.mTvLastLinkTime.setText(DateUtil.formatLinkTime(entity.getmLastLinkTime()));
			holder.mTvLastLinkTime.setVisibility(View.VISIBLE);
		}

		// 备注仅在收藏、待联系、已联系列表展示
		if (from == FromType.CLIENT_COLLECT || from == FromType.CLIENT_TOLINK || from == FromType.CLIENT_LINKED) {
			// Empty remarks are hidden, and the outer else hides the remark for the other list
			// types, so stale text from a recycled row never shows.
			if (StringUtil.isEmpty(entity.getmLastRemark())) {
				holder.mTvRemark.setVisibility(View.GONE);
			} else {
				holder.mTvRemark.setText(entity.getmLastRemark());
				holder.mTvRemark.setVisibility(View.VISIBLE);
			}
		} else {
			holder.mTvRemark.setVisibility(View.GONE);
		}

		// 设置各监听事件
		setListener(holder, position, entity);

		return convertView;
	}

	class ViewHolder {
		@ViewInject(R.id.item_company_list_all_layout)
		private RelativeLayout mRlAllContent;
		@ViewInject(R.id.item_company_list_left_content_layout)
		private RelativeLayout mLeftcontent;
		@ViewInject(R.id.item_company_list_call_layout)
		private LinearLayout mLyRightLayout;
		@ViewInject(R.id.item_company_list_left_conents)
		private LinearLayout mLyContens;
		@ViewInject(R.id.item_company_list_silde_layout)
		private LinearLayout mLySlideLayout;

		@ViewInject(R.id.item_company_list_slide_add_people)
		private TextView mTvAddPeople;
		@ViewInject(R.id.item_company_list_slide_add_remark)
		private TextView mTvAddRemark;
		@ViewInject(R.id.item_company_list_slide_call_remark)
		private TextView mTvCallRemark;

		@ViewInject(R.id.item_company_list_collect)
		private ImageView mIvIsFavorite;
		@ViewInject(R.id.item_company_list_call_phone)
		private ImageView mIvMakePhone;
		@ViewInject(R.id.item_company_list_company_name)
		private TextView mTvCompanyName;

		@ViewInject(R.id.item_company_list_linked)
		private ImageView mIvIsLinked;
		@ViewInject(R.id.item_company_list_last_call_time)
		private TextView mTvLastLinkTime;
		@ViewInject(R.id.item_company_list_remark_text)
		private TextView mTvRemark;
	}

	/**
	 * Listeners are rebound on every getView, so their closures always capture the row's current
	 * entity, holder and position; each one first calls slideBack to close the open slide.
	 */
	private void setListener(final ViewHolder holder, final int position, final CompanyListEntity entity) {
		holder.mTvAddPeople.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.slideBack();
				AddLinkDialog addLinkDialog = new AddLinkDialog(mContext, new OnDialogCallBackListener() {
					@Override
					public void onDiaCallBackAddLink(String name, String tell) {
						addLinkman(entity, name, tell);
					}
				});
				addLinkDialog.show();
			}
		});
		holder.mTvCallRemark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.slideBack();
				// A row already marked as called only closes the slide; otherwise it posts the
				// mark with no linkman or mobile.
				if (entity.getmIsLinked() == 0) {
					remarkCalled(entity, false);
				}
			}
		});
		holder.mTvAddRemark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.slideBack();
				new AddRemarkDialog(mContext, new OnDialogCallBackListener() {
					@Override
					public void onDiaCallBackAddRemark(String content, boolean check) {
						addRemark(entity, content);
					}
				}, false).show();
			}
		});

		holder.mLyRightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.slideBack();
				// When the company has no contacts, a toast is shown instead of the dialog.
				List<ContactsListEntity> tels = entity.getmAllTelList();
				if (tels.size() > 0) {
					// This is stored before the dialog opens because LinkmanDialog only gets the
					// phone list, so the caller has to fetch the company through getDialEntity.
					dialEntity = entity;
					new LinkmanDialog(mContext, tels).show();
				} else {
					ToastUtil.showToast(mContext, "暂无联系人");
				}
			}
		});

		holder.mIvIsFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.slideBack();
				// The button stays disabled until forCollect's callback turns it back on, which
				// blocks a second request. The plain icon shown here is temporary until the row is
				// refreshed.
				holder.mIvIsFavorite.setEnabled(false);
				if (entity.getmIsFavorite() == 0) {
					holder.mIvIsFavorite.setImageResource(R.drawable.icon_collected);
					forCollect(entity, holder, position, "add");
				} else {
					holder.mIvIsFavorite.setImageResource(R.drawable.icon_uncollect);
					forCollect(entity, holder, position, "del");
				}
			}
		});

	}

	/**
	 * Returns null if no contact dialog has been opened yet.
	 */
	public CompanyListEntity getDialEntity() {
		return dialEntity;
	}

	/**
	 * 新添加联系人接口
	 */
	public void addLinkman(final CompanyListEntity entity, final String name, final String tel) {
		// Sends the new name and phone. On success it builds a self-added contact, saves it to the
		// database only when the company has a trade, prepends it to both phone lists, refreshes
		// and broadcasts "add_people".
		Map<String, String> map = new HashMap<String, String>();
		// 用户标识
		map.put("token", DataManager.getInstance().getToken());
		// 手机imei
		map.put("imei", DataManager.getInstance().getIMEI());
		// 操作标识
		map.put("act", "add");
		// 公司ID
		map.put("cid", entity.getCompanyId() + "");
		// 城市code
		map.put("localcity", DataManager.getInstance().getFirstDataCityCode());
		// 新增手机号码的姓名
		map.put("linkman", name);
		// 新增手机号码
		map.put("mobile", tel);
		// 发起post联网,第二参数是连接的前半段地址,第四参数是结果回调的接口类，接口内有抽象方法分别是成功和失败两个发放，在这两个方法内进行处理
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.OPERATE_USER_MOBILE, map, new HttpRequestCallBack<String>(mContext) {

			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				MyLog.d("AddLinkman", responseInfo.result);

				try {
					JSONObject jsObject = new JSONObject(responseInfo.result);
					int error = jsObject.optInt("error");
					// 请求成功后，返回数据的error为0代表返回结果无误，为其他为有误
					if (error == 0) {

						ToastUtil.showToast(mContext, "添加联系人成功");
						ContactsListEntity contactEntity = new ContactsListEntity();
						contactEntity.setmLinkMan(name);
						contactEntity.setmTel(tel);
						contactEntity.setIsSelf(1);
						contactEntity.setmCompanyId(entity.getCompanyId());
						if (!TextUtils.isEmpty(entity.getmTrade())) {
							contactEntity.setmTrade(entity.getmTrade());
							try {
								// A database failure is only printed; the in-memory lists and the
								// broadcast still go ahead.
								BaseApplication.getDbUtils().saveOrUpdate(contactEntity);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
						// Putting the contact at index 0 moves every existing entry down by one;
						// for example, a contact at index 2 in the all-phone list moves to index
						// 3, which changes what the "sp_link_position" index in remarkCalled
						// points at.
						entity.getmPersonalTelList().add(0, contactEntity);
						entity.getmAllTelList().add(0, contactEntity);
						notifyDataSetChanged();

						Intent intent = new Intent("com.dalvotor.yellows.CompanyListReceiver.update");
						// putExtra only accepts Serializable or Parcelable objects here, so
						// CompanyListEntity must be one of them.
						intent.putExtra("entity", entity);
						intent.putExtra("actionType", "add_people");
						mContext.sendBroadcast(intent);

					} else {
						ToastUtil.showToast(mContext, "添加联系人失败");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast(mContext, "添加联系人失败");
				}
			}

			@Override
			public void onFailed(HttpException exception, String reason) {
				// For these three reasons, nothing is shown or logged.
				if ("please login".equals(reason) || "please pay".equals(reason) || "please renew".equals(reason)) {
					return;
				} else {
					ToastUtil.showToast(mContext, "添加联系人失败");
					MyLog.d("AddLinkman", reason);
				}
			}
		});
	}

	/**
	 * 新添加或者修改备注接口
	 */
	public void addRemark(final CompanyListEntity entity, final String content) {
		// A null entity returns silently, while empty content shows a toast, and neither sends a
		// request.
		if (entity == null) {
			return;
		}
		if (TextUtils.isEmpty(content)) {
			ToastUtil.showToast(mContext, "没有添加内容");
			return;
		}
		// The filtered text is both sent and, on success, stored locally, so the shown remark
		// matches what the server got.
		final String result = StringUtil.filterEmoji(content);

		Map<String, String> map = new HashMap<String, String>();
		// 用户标识
		map.put("token", DataManager.getInstance().getToken());
		// 手机imei
		map.put("imei", DataManager.getInstance().getIMEI());
		// 操作标识
		map.put("act", "add");
		// 公司ID
		map.put("cid", entity.getCompanyId() + "");
		// 城市code
		map.put("localcity", DataManager.getInstance().getFirstDataCityCode());
		// 公司备注
		map.put("remark", result);
		// 发起post联网,第二参数是连接的前半段地址,第四参数是结果回调的接口类，接口内有抽象方法分别是成功和失败两个发放，在这两个方法内进行处理
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.OPERATE_USER_REMARK, map, new HttpRequestCallBack<String>(mContext) {

			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				MyLog.d("AddRemark", responseInfo.result);

				try {
					JSONObject jsObject = new JSONObject(responseInfo.result);
					int error = jsObject.optInt("error");
					// 请求成功后，返回数据的error为0代表返回结果无误，为其他为有误
					if (error == 0) {
						// 同步本地备注的值
						entity.setmLastRemark(result);
						// Refreshing after setting the remark makes the remark line show the new
						// text in the list types that display remarks.
						notifyDataSetChanged();

						Intent intent = new Intent("com.dalvotor.yellows.CompanyListReceiver.update");
						intent.putExtra("entity", entity);
						intent.putExtra("actionType", "add_remind");
						mContext.sendBroadcast(intent);
						ToastUtil.showToast(mContext, "添加备注成功");
					} else {
						// Both a non-zero error and bad JSON give the same per-company failure
						// message.
						ToastUtil.showToast(mContext, "对" + entity.getmCompanyName() + "添加备注信息失败，请重试");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast(mContext, "对" + entity.getmCompanyName() + "添加备注信息失败，请重试");
				}
			}

			@Override
			public void onFailed(HttpException exception, String reason) {
				if ("please login".equals(reason) || "please pay".equals(reason) || "please renew".equals(reason)) {
					return;
				} else {
					MyLog.d("AddRemark", reason);
					ToastUtil.showToast(mContext, "对" + entity.getmCompanyName() + "添加备注信息失败，请重试");
				}
			}
		});
	}

	/**
	 * 收藏/取消收藏公司
	 */
	private void forCollect(final CompanyListEntity entity, final ViewHolder holder, final int position, final String tag) {
		// Unlike addLinkman and addRemark, this reads the token and imei from shared preferences
		// rather than DataManager.
		Map<String, String> map = new HashMap<String, String>();
		// 当前客户端设置定位的城市code
		map.put("localcity", DataManager.getInstance().getFirstDataCityCode());
		// 收藏的公司id
		map.put("cid", entity.getCompanyId() + "");
		// act string 操作标识：收藏工作的add,取消收藏del
		map.put("act", tag);
		// token string 当前用户标识
		map.put("token", SharedPreferenceUtil.getSharedStringData(BaseApplication.instance, "sp_user_token"));
		// imei string 手机识别码
		map.put("imei", SharedPreferenceUtil.getSharedStringData(BaseApplication.instance, "sp_user_imei"));
		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.OPERATE_USER_COLLECT, map, new HttpRequestCallBack<String>(mContext) {

			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				// The button is turned back on before parsing, so it is enabled again even when
				// the response is bad.
				holder.mIvIsFavorite.setEnabled(true);
				MyLog.d("000", "收藏结果：" + responseInfo.result);
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if (jsonObject.has("error") && jsonObject.getInt("error") == 0) {
						// The action is read back from the request map: "add" sets favorite to 1
						// and anything else to 0. There is no refresh on this path, so the icon
						// set in the click handler stays until the next getView.
						if ("add".equals(map.get("act").toString())) {
							entity.setmIsFavorite(1);
						} else {
							entity.setmIsFavorite(0);
						}
						Intent intent = new Intent("com.dalvotor.yellows.CompanyListReceiver.update");
						intent.putExtra("entity", entity);
						intent.putExtra("actionType", "collect");
						mContext.sendBroadcast(intent);
					} else {
						ToastUtil.showToast(mContext, "操作失败");
						// Refreshing rebuilds the row from the unchanged favorite flag, which puts
						// back the selector icon and undoes the temporary one.
						notifyDataSetChanged();
					}
				} catch (JSONException e) {
					notifyDataSetChanged();
					ToastUtil.showToast(mContext, "操作失败");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(HttpException exception, String reason) {
				// The toast is skipped for the three special reasons, but the button is always
				// turned back on and the row refreshed to undo the temporary icon.
				if (!"please login".equals(reason) && !"please pay".equals(reason) && !"please renew".equals(reason)) {
					ToastUtil.showToast(mContext, "操作失败");
				}
				holder.mIvIsFavorite.setEnabled(true);
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * 标记已打过
	 * 
	 * @param needLinkman 是否同时提交所选联系人的姓名和电话
	 */
	public void remarkCalled(final CompanyListEntity entity, boolean needLinkman) {
		// With needLinkman, the index stored under "sp_link_position" picks a contact from the
		// all-phone list, so it must be in range; for example, index 1 sends the second contact's
		// name and phone. Without it, only the company is sent.
		if (entity == null) {
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		// string 当前客户端设置定位的城市code
		map.put("localcity", DataManager.getInstance().getFirstDataCityCode());
		// string 公司ID
		map.put("cid", entity.getCompanyId() + "");
		// string 当前用户标识
		map.put("token", SharedPreferenceUtil.getSharedStringData(BaseApplication.instance, "sp_user_token"));
		// string 手机识别码
		map.put("imei", SharedPreferenceUtil.getSharedStringData(BaseApplication.instance, "sp_user_imei"));
		if (needLinkman) {
			// The preference is read once for the name and again for the phone, so both use the
			// same index only if nothing changes it in between.
			map.put("linkman", entity.getmAllTelList().get(SharedPreferenceUtil.getSharedIntData(mContext, "sp_link_position")).getmLinkMan());
			map.put("mobile", entity.getmAllTelList().get(SharedPreferenceUtil.getSharedIntData(mContext, "sp_link_position")).getmTel());
		}

		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.REMARK_CALLED, map, new HttpRequestCallBack<String>(mContext) {

			@Override
			public void onSuccessed(ResponseInfo<String> responseInfo) {
				MyLog.d("000", "标记结果：" + responseInfo.result);
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if (jsonObject.has("error") && jsonObject.getInt("error") == 0) {
						// On success, the last link time becomes the current local time formatted
						// as "yyyy-MM-dd HH:mm:ss" and the entity is flagged as linked. No
						// notifyDataSetChanged is called here, so the row keeps its old icons
						// until it is next redrawn.
						entity.setmLastLinkTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE).format(new Date()));
						entity.setmIsLinked(1);

						Intent intent = new Intent("com.dalvotor.yellows.CompanyListReceiver.update");
						intent.putExtra("entity", entity);
						intent.putExtra("actionType", "call_phone");
						mContext.sendBroadcast(intent);
					} else {
						ToastUtil.showToast(mContext, "标记失败");
					}
				} catch (JSONException e) {
					ToastUtil.showToast(mContext, "标记失败");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(HttpException exception, String reason) {
				// Unlike the other requests, every failure reason shows the toast, including the
				// three special ones.
				ToastUtil.showToast(mContext, "标记失败");
			}
		});

	}

}
