/*
 * Shows the private-message conversation and sends text or image messages. Messages live in mList,
 * which the adapter renders and which is mirrored in the ChatEntity database table. getData
 * chooses between reading that table on a background task and refreshing from the server, and the
 * force_refresh_chat preference flag makes it wipe both first. The list's refresh callback fetches
 * a page from the server and puts it at the top. A message being sent is appended at once with
 * state 0 and later changed in place to 1 or 2 by the reply. A receiver registered in onCreate and
 * removed in onDestroy reloads the list on each broadcast of the chat action.
 */
package com.dalvotor.yellowpages.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.dalvotor.yellowpages.ActionBarActivity;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.adapter.ChatListAdapter;
import com.dalvotor.yellowpages.constants.Constants;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.ChatBase;
import com.dalvotor.yellowpages.entity.ChatEntity;
import com.dalvotor.yellowpages.utils.DateUtil;
import com.dalvotor.yellowpages.utils.HttpRequestCallBack;
import com.dalvotor.yellowpages.utils.HttpUtil;
import com.dalvotor.yellowpages.utils.ImageUtil;
import com.dalvotor.yellowpages.utils.MyLog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.utils.StringUtil;
import com.dalvotor.yellowpages.utils.ToastUtil;
import com.dalvotor.yellowpages.view.ChooseImageDialog;
import com.dalvotor.yellowpages.view.KeyboardListenRelativeLayout;
import com.dalvotor.yellowpages.view.LoadingDialog;
import com.dalvotor.yellowpages.view.XListView;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends ActionBarActivity implements XListView.IXListViewListener,
		AbsListView.OnScrollListener, KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener {
	private static final String TAG = "Chat";

	private List<ChatEntity> mList;
	private ChatListAdapter mAdapter;
	private IntentFilter filter;
	private BroadcastReceiver chatReceiver;

	@ViewInject(R.id.lv_chat)
	private XListView mLvChat;

	@ViewInject(R.id.bn_send)
	private Button mBnSend;

	@ViewInject(R.id.iv_image)
	private ImageView mIvSend;

	@ViewInject(R.id.iv_tip)
	private ImageView mIvTip;

	@ViewInject(R.id.rl_container)
	private KeyboardListenRelativeLayout mRlContainer;

	@ViewInject(R.id.et_chat)
	private EditText mEtInput;

	private InputMethodManager mIMM;

	/**
	 * Set when the image dialog opens and read again in onActivityResult and getImageFile, so the
	 * camera path, the compressed copy and the temp file to delete all use one name per picked
	 * image.
	 */
	private String photoName;
	private String content;

	public static boolean isNeedRefresh = true;// 从私信页面退出后是否需要刷新列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		setNeedBackGesture(true);
		initView();
		initMember();
		initReceiver();
		registerReceiver(chatReceiver, filter);
		getData();
	}

	@Override
	protected void onResume() {
		// On every resume, notification id 1000 is cancelled and the stored unread count is set to
		// zero.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1000);
		SharedPreferenceUtil.setSharedIntData(mContext, "unread_num", 0);
		super.onResume();
	}

	// 从私信页面退出后是否需要强制刷新
	@Override
	protected void onRestart() {
		// isNeedRefresh is a one-shot flag: onActivityResult clears it so the next restart skips
		// the reload, and it is set back to true here for later restarts.
		if (isNeedRefresh) {
			getData();
		}
		isNeedRefresh = true;
		super.onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		// A new intent reuses this instance, so any loading dialog still showing is closed before
		// the reload.
		if (mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		getData();
	}

	/**
	 * @Title: initView
	 * @Description: 初始化XListView
	 */
	private void initView() {
		setTitle("私信");
		// Only pull refresh is used; load-more is turned off and onLoadMore is empty.
		mLvChat.setPullRefreshEnable(true);
		mLvChat.setPullLoadEnable(false);
		mLvChat.setXListViewListener(this);
		mLvChat.setOnScrollListener(this);
		mRlContainer.setOnKeyboardStateChangedListener(this);
	}

	/**
	 * @Title: initMember
	 * @Description: 初始化成员
	 */
	private void initMember() {
		mIMM = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		mList = new ArrayList<ChatEntity>();
		mAdapter = new ChatListAdapter(mContext, mList);
		mLvChat.setAdapter(mAdapter);
	}

	private void initReceiver() {
		filter = new IntentFilter();
		filter.addAction("com.dalvotor.yellowpages.Chat.List");
		chatReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast reloads through getData and then vibrates once for 50 ms; the -1
				// means the pattern is not repeated.
				ChatActivity.this.getData();
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				long[] pattern = { 0, 50 }; // 等待0ms，振动50ms
				vibrator.vibrate(pattern, -1); // 不重复
			}
		};
	}

	/**
	 * @Title: getData
	 * @Description: 获取数据(接口/本地)
	 */
	private void getData() {
		MyLog.d("force refresh",
				"" + SharedPreferenceUtil.getSharedBooleanData(mContext, "force_refresh_chat", false));
		// When force_refresh_chat is set, both the list and the table are emptied before the
		// server refresh. The flag is cleared only after a successful server reply, so a failed
		// fetch leads to the same wipe on the next call.
		if (SharedPreferenceUtil.getSharedBooleanData(mContext, "force_refresh_chat", false)) {
			clearData();
			mLvChat.doFirstRefresh();
		} else {
			try {
				// A table that exists and holds at least one row is read locally, while a missing
				// or empty table falls back to a server refresh. A DbException is only logged and
				// leaves the list as it was.
				if (mDbUtils.tableIsExist(ChatEntity.class) && mDbUtils.findAll(ChatEntity.class).size() != 0) {
					getDataFromDB();
				} else {
					mLvChat.doFirstRefresh();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @Title: clearData
	 * @Description: 清除数据
	 */
	private void clearData() {
		mList.clear();
		mAdapter.notifyDataSetChanged();
		try {
			// If the table cannot be dropped, the screen closes rather than showing a list that no
			// longer matches the stored rows.
			mDbUtils.dropTable(ChatEntity.class);
		} catch (DbException e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * @Title: getDataFromDB
	 * @Description: 从本地获取数据
	 */
	private void getDataFromDB() {
		new GetLocalDataTask().execute();
	}

	/**
	 * @Title: getDataFromServer
	 * @Description: 从接口获取数据
	 */
	private void getDataFromServer() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", SharedPreferenceUtil.getSharedStringData(ChatActivity.this, "sp_user_token"));
		map.put("imei", SharedPreferenceUtil.getSharedStringData(ChatActivity.this, "sp_user_imei"));
		// limit carries the number of messages already held, for example 20 after a first page of
		// 20, and 0 after clearData.
		map.put("limit", mList.size() + "");

		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.GET_CHAT_LIST, map,
				new HttpRequestCallBack<String>(mContext) {

					@Override
					public void onSuccessed(ResponseInfo<String> responseInfo) {
						SharedPreferenceUtil.setSharedBooleanData(mContext, "force_refresh_chat", false);
						String result = responseInfo.result;
						if (TextUtils.isEmpty(result)) {
							ToastUtil.showToast(mContext, "获取失败");
						} else {
							ChatBase base = new Gson().fromJson(result, ChatBase.class);

							// The page is inserted in front of the existing items, so the scroll
							// position has to be restored right after.
							mList.addAll(0, base.getData());
							mAdapter.notifyDataSetChanged();

							// To keep the view still, the top offset of visible child 1 is read,
							// and the row at page size + 1 is then selected at that offset. With
							// 15 inserted messages, position 16 is selected, 15 slots below the
							// old one. With no such child, offset 0 is used.
							View v = mLvChat.getChildAt(1);
							int top;
							if (v == null)
								top = 0;
							else
								top = v.getTop();
							mLvChat.setSelectionFromTop(base.getData().size() + 1, top);

							mLvChat.stopRefresh();
							// The whole list, not just the new page, is saved off the main thread,
							// from a copy, as the main thread goes on changing mList.
							final List<ChatEntity> saved = new ArrayList<ChatEntity>(mList);
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										mDbUtils.saveOrUpdateAll(saved);
									} catch (DbException e) {
										e.printStackTrace();
									}
								}
							}).start();
							// 从服务器拿到的消息数量与总共数量一致或为空时，关闭刷新
							if ((mList.size() > 0)
									&& ((base.getCount() == mList.size()) || (base.getCount() == 0))) {
								// For example, a count of 35 with 35 messages held turns pull
								// refresh off, while 35 with 20 held keeps it on; an empty list
								// keeps it on whatever the count.
								mLvChat.setPullRefreshEnable(false);
							} else {
								mLvChat.setPullRefreshEnable(true);
							}
						}
					}

					@Override
					public void onFailed(HttpException exception, String reason) {
						// stopRefresh is called on this path as well, so the refresh ends whether
						// or not the fetch succeeds.
						mLvChat.stopRefresh();
						MyLog.d(TAG, reason);
						ToastUtil.showToast(mContext, "获取失败");
					}
				});
	}

	@OnClick(value = { R.id.iv_image, R.id.bn_send, R.id.actionbar_layout_left })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_image:// 点击发送图片弹出对话框
			// A name taken from the current time in milliseconds gives each picked image its own
			// file name.
			photoName = System.currentTimeMillis() + ".jpg";
			ChooseImageDialog choosePhotoDialog = new ChooseImageDialog(mContext, photoName);
			choosePhotoDialog.show();
			break;
		case R.id.bn_send:// 点击发送文字
			content = mEtInput.getText().toString().trim();
			// The input box is cleared before the checks, so rejected text is discarded as well.
			mEtInput.setText("");
			if (TextUtils.isEmpty(content)) {
				ToastUtil.showToast(mContext, "内容不能为空");
				return;
			}
			// If nothing is left after filtering, the text held only emoji and is not sent;
			// otherwise the filtered text is what gets sent.
			if (TextUtils.isEmpty(StringUtil.filterEmoji(content))) {
				ToastUtil.showToast(mContext, "暂不支持发送表情");
				return;
			}

			ChatEntity sendingItem = new ChatEntity();
			sendingItem.setTimeline(DateUtil.formatTimeStamp("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
			sendingItem.setPosition(1); // 方向右
			sendingItem.setContent(StringUtil.filterEmoji(content));
			sendingItem.setType(0); // 文字
			sendingItem.setSendState(0);// 状态-发送中
			sendData(sendingItem);

			break;
		case R.id.actionbar_layout_left:
			mIMM.hideSoftInputFromWindow(v.getWindowToken(), 0);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * @Title: sendData
	 * @Description: 发送请求
	 */
	public void sendData(final ChatEntity entity) {
		// A file part is added only for entities that carry a file, which are the images built in
		// onActivityResult; text messages send form fields only.
		RequestParams params = new RequestParams();
		if (entity.getFile() != null) {
			params.addBodyParameter("file", entity.getFile());
		}
		params.addBodyParameter("token", SharedPreferenceUtil.getSharedStringData(ChatActivity.this, "sp_user_token"));
		params.addBodyParameter("imei", SharedPreferenceUtil.getSharedStringData(ChatActivity.this, "sp_user_imei"));
		params.addBodyParameter("channel_id",
				SharedPreferenceUtil.getSharedStringData(ChatActivity.this, "channelId"));
		params.addBodyParameter("user_id", SharedPreferenceUtil.getSharedStringData(ChatActivity.this, "userId"));
		params.addBodyParameter("type", entity.getType() + "");
		params.addBodyParameter("content", entity.getContent());

		HttpUtil.sendRequest(HttpRequest.HttpMethod.POST, InterfaceConstants.SEND_CHAT, params,
				new HttpRequestCallBack<String>(mContext) {
					@Override
					public void onStart() {
						// The message is appended and scrolled into view when the request starts,
						// so it shows in state 0 before any reply. Later callbacks change this
						// same object and only refresh the adapter.
						mList.add(entity);
						mAdapter.notifyDataSetChanged();
						mLvChat.setSelection(mList.size());

						super.onStart();
					}

					@Override
					public void onSuccessed(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						MyLog.d(TAG, result);
						try {
							JSONObject jo = new JSONObject(result);
							if (jo.optInt("error") == 0) {
								entity.setId(jo.optInt("message_id"));
								entity.setTimeline(jo.optString("date"));
								entity.setSendState(1);// 发送成功
								if (entity.getType() == 0) {
									entity.setContent(jo.optString("content"));
								} else {
									entity.setContent(jo.optString("imageurl"));
								}
								ChatActivity.this.mDbUtils.saveOrUpdate(entity);
								// After a successful send the temp file named by getFileName is
								// removed; where no such file exists, delTempFile only logs.
								delTempFile(new File(Constants.LOCAL_TEMP_PATH + File.separator + entity.getFileName()));// 删除临时图片
							} else {
								entity.setSendState(2);// 发送失败
							}
							ChatActivity.this.mAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
							entity.setSendState(2);// 发送失败
							ChatActivity.this.mAdapter.notifyDataSetChanged();
						} catch (DbException e) {
							e.printStackTrace();
							entity.setSendState(2);// 发送失败
							ChatActivity.this.mAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailed(HttpException exception, String reason) {
						MyLog.d(TAG, reason);
						entity.setSendState(2);// 发送失败
						ChatActivity.this.mAdapter.notifyDataSetChanged();
					}

				}, 60 * 1000L);
	}

	/**
	 * @Title: delTempFile
	 * @Description: 删除缓存文件
	 */
	private void delTempFile(File f) {
		// Deletes a file, or a directory after first deleting its contents depth-first; a path
		// that does not exist is only logged.
		if (f.exists()) {
			if (f.isFile()) {
				f.delete();
			} else if (f.isDirectory()) {
				for (File child : f.listFiles()) {
					delTempFile(child);
				}
			}
			f.delete();
		} else {
			MyLog.d(TAG, "del-文件不存在");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared before the result code is checked, so even a cancelled pick stops the next
		// onRestart from reloading.
		isNeedRefresh = false;
		if (resultCode != RESULT_CANCELED) {
			String photoPath = "";
			// Code 1002 rebuilds the camera photo path from photoName, and code 1001 asks
			// ImageUtil for the gallery image's path. Any other code leaves the path empty and
			// ends at the toast below.
			switch (requestCode) {
			case 1002: // 拍摄图片后
				photoPath = Constants.LOCAL_IMAGE_PATH + File.separator + photoName;
				break;
			case 1001: // 从相册获取图片后
				photoPath = ImageUtil.getPicPathByData(mContext, data);
				break;
			}

			if (TextUtils.isEmpty(photoPath)) {
				ToastUtil.showToast(mContext, "未找到该图片");
				return;
			}

			ChatEntity sendingItem = new ChatEntity();
			sendingItem.setTimeline(DateUtil.formatTimeStamp("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
			sendingItem.setContent("file://" + photoPath);
			sendingItem.setPosition(1);
			sendingItem.setType(1);
			sendingItem.setSendState(0);// 状态-发送中
			sendingItem.setFileName(photoName);
			sendingItem.setFile(getImageFile(photoPath));// 压缩图片

			sendData(sendingItem);
		}
	}

	/**
	 * @Title: getImageFile
	 * @Description: 获取要发送的图片文件，超过100KB时先压缩
	 */
	private File getImageFile(String path) {
		File imageFile = new File(path);
		// Integer division truncates, so 102400 bytes gives 100 and is sent as it is, while 103424
		// bytes gives 101 and is compressed.
		if (imageFile.length() / 1024 > 100) { // 压缩图片大小
			File destDir = new File(Constants.LOCAL_TEMP_PATH);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			// 自动压缩到要求体积以下
			ImageUtil.compressionPhoto(mContext, path, destDir.getAbsolutePath() + File.separator + photoName, 100);
			// The compressed copy is written to the temp folder under photoName, the same name
			// delTempFile removes after a successful send.
			imageFile = new File(destDir.getAbsolutePath() + File.separator + photoName);
		}
		return imageFile;
	}

	@Override
	public void onRefresh() {
		getDataFromServer();
	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) { // 滑动时隐藏软键盘
			mIMM.hideSoftInputFromWindow(mEtInput.getWindowToken(), 0); // 强制隐藏键盘
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	public void showTip(int size) {
		// The tip image is visible only when size is 0 or less.
		mIvTip.setVisibility((size > 0) ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(chatReceiver);
		super.onDestroy();
	}

	public XListView getListView() {
		return mLvChat;
	}

	@Override
	public void onKeyboardStateChanged(int state) {
		switch (state) {
		case KeyboardListenRelativeLayout.KEYBOARD_STATE_SHOW:
			// When the keyboard opens, the list jumps to its last row so the newest message stays
			// in view.
			mLvChat.setSelection(mList.size());
			break;
		default:
			break;
		}
	}

	/**
	 * 从本地获取消息列表的异步任务
	 */
	private class GetLocalDataTask extends AsyncTask<Void, Void, List<ChatEntity>> {
		private LoadingDialog lDialog;

		@Override
		protected void onPreExecute() {
			lDialog = new LoadingDialog(mContext);
			// The dialog appears only over an empty list, so a reload over messages already shown
			// runs without it; onPostExecute dismisses it in either case.
			if (mList.size() == 0) {
				lDialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected List<ChatEntity> doInBackground(Void... params) {
			List<ChatEntity> list = new ArrayList<ChatEntity>();
			try {
				list = mDbUtils.findAll(Selector.from(ChatEntity.class).orderBy("timeline", false));
				for (ChatEntity entity : list) {
					// Each row's read field is set to 0, and only that column is written back to
					// the table.
					entity.setRead(0);
					mDbUtils.update(entity, "read");
				}
			} catch (DbException e1) {
				// On a database error the task returns what it has: an empty list if the query
				// itself failed, which then empties the screen.
				e1.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<ChatEntity> list) {
			if (lDialog != null) {
				lDialog.dismiss();
			}
			// The list is replaced rather than appended to, so reloading never shows messages
			// twice.
			mList.clear();
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();
			mLvChat.setSelection(mList.size());

			super.onPostExecute(list);
		}
	}
}
