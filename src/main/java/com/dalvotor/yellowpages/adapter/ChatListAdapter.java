/*
 * Binds a list of ChatEntity messages to chat rows: type 0 shows as HTML text and type 1 as a
 * downloaded image, while the holder places the head icon, time and send state by each entity's
 * side. The constructor and notifyDataSetChanged both rebuild imagePagerBase, an index of every
 * image message and its list position. ItemClick hands that index to ImagePagerActivity so the
 * pager opens on the tapped picture. Rows call back into the hosting ChatActivity to scroll,
 * resend a message and show the count tip, so the context must be that activity. Text rows open a
 * full-screen dialog on double tap and copy to the clipboard on long press.
 */
package com.dalvotor.yellowpages.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvotor.yellowpages.BaseApplication;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.activity.ChatActivity;
import com.dalvotor.yellowpages.activity.ImagePagerActivity;
import com.dalvotor.yellowpages.entity.ChatEntity;
import com.dalvotor.yellowpages.entity.ChatImageViewHolder;
import com.dalvotor.yellowpages.entity.ChatTextViewHolder;
import com.dalvotor.yellowpages.entity.ChatViewHolder;
import com.dalvotor.yellowpages.entity.ImagePagerBase;
import com.dalvotor.yellowpages.entity.ImagePagerEntity;
import com.dalvotor.yellowpages.utils.DateUtil;
import com.dalvotor.yellowpages.utils.ImageDownloader;
import com.dalvotor.yellowpages.utils.ToastUtil;
import com.dalvotor.yellowpages.view.BtnDialog;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

@SuppressLint({ "InflateParams", "ViewHolder" })
public class ChatListAdapter extends BaseAdapter {

	private Context mContext;
	private List<ChatEntity> mList;

	// Holds one ImagePagerEntity per image message, in list order; it is replaced as a whole on
	// each data change so the stored positions match mList.
	private ImagePagerBase imagePagerBase;

	private BtnDialog delDialog;

	// Builds the image index once up front; each ImagePagerEntity keeps i, the message's index in
	// mList, plus its file name, content and timeline.
	public ChatListAdapter(final Context context, final List<ChatEntity> pList) {
		mContext = context;
		mList = pList;

		imagePagerBase = new ImagePagerBase();
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).getType() == 1) {
				imagePagerBase.getList().add(
						new ImagePagerEntity(i, mList.get(i).getFileName(),
								mList.get(i).getContent(), mList.get(i)
										.getTimeline()));
			}
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Recycling relies on every entity type being 0 or 1, the two holder kinds built in getView.
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return ((ChatEntity) getItem(position)).getType();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChatEntity entity = (ChatEntity) getItem(position);
		ChatViewHolder vh = null;
		int viewType = getItemViewType(position);
		// A recycled view comes from a row of the same view type, so its tag holder matches the
		// cast used when binding below.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_chat_base, null);
			switch (viewType) {
			case 0:
				ChatTextViewHolder textVH = new ChatTextViewHolder();
				vh = textVH;
				textVH.initView(mContext, convertView);
				break;

			case 1:
				ChatImageViewHolder imageVH = new ChatImageViewHolder();
				vh = imageVH;
				imageVH.initView(mContext, convertView);
				break;
			}
			convertView.setTag(vh);
		} else {
			vh = (ChatViewHolder) convertView.getTag();
		}

		vh.removeAllViews();
		switch (entity.getType()) {
		case 0:// 文字
			String content = entity.getContent();

			// The first message, when it contains a fixed marker text, is split after its last
			// full-width exclamation mark: "Hi！ABC" gives splitPos 3, so "Hi！" goes in the main
			// text and "ABC" in the bottom line. Every other text row hides the bottom line, which
			// also clears it on recycled views.
			if (position == 0 && entity.getContent().contains("！企好多团队")) {
				int splitPos = content.lastIndexOf("！") + 1;
				String beforeSplit = content.subSequence(0, splitPos)
						.toString();
				String afterSplit = content.subSequence(splitPos,
						content.length()).toString();
				((ChatTextViewHolder) vh).getTxtText().setText(
						Html.fromHtml(beforeSplit));
				((ChatTextViewHolder) vh).getTvBottom().setText(
						Html.fromHtml(afterSplit));

				((ChatTextViewHolder) vh).getTvBottom().setVisibility(
						View.VISIBLE);
			} else {
				((ChatTextViewHolder) vh).getTxtText().setText(
						Html.fromHtml(content));
				((ChatTextViewHolder) vh).getTvBottom().setVisibility(
						View.GONE);
			}
			break;

		case 1:// 图片
			ImageDownloader
					.getInstance(mContext)
					.displayImage(
							entity.getContent(),
							((ChatImageViewHolder) vh).getImgPic(),
							BaseApplication.getInstance().mImageOptions,
							new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									// Once the last row's image has loaded, the list is scrolled
									// to the end again, since the row's height can change after
									// the image arrives.
									if (position == mList.size() - 1) {
										((ChatActivity) mContext)
												.getListView().setSelection(
														mList.size());
									}
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
								}
							});
			break;
		}

		// 公用部分
		vh.getHeadView(entity.getPosition()).setImageResource(
				entity.getPosition() == 0 ? R.drawable.chat_head_offical
						: R.drawable.chat_head_user);
		// The time is formatted as month-day hour:minute, for example 03-05 14:07.
		vh.getTimeView(entity.getPosition()).setText(
				DateUtil.formatDateByPattern("MM-dd HH:mm", entity
						.getTimeline()));

		vh.setGravity(entity.getPosition(), entity.getSendState());
		// Tapping the state view resets the message's send state to 0, removes it from the list
		// and passes it to ChatActivity.sendData. The position is the one captured when this row
		// was bound.
		vh.getStateView(entity.getPosition()).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatEntity reSendItem = mList.get(position);
						reSendItem.setSendState(0);
						mList.remove(position);
						((ChatActivity) mContext).sendData(reSendItem);
					}
				});
		// New listeners are set on every bind so a recycled row never keeps the previous row's
		// position.
		vh.getChildView().setOnClickListener(new ItemClick(position));
		vh.getChildView().setOnLongClickListener(new LongClick(position));
		return convertView;
	}

	// Double-tap state shared by all text rows: the position of the last tapped row (-1 before any
	// tap) and the time of that tap in milliseconds.
	private int clickPosition = -1;
	private long firstClick = 0;

	private class ItemClick implements View.OnClickListener {
		int position;

		public ItemClick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_image:
				Intent intent = new Intent(mContext, ImagePagerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("base", imagePagerBase);
				// The pager's start index is found by matching this message's content against the
				// entries in imagePagerBase.
				intent.putExtra("position",
						imagePagerBase.indexOf(mList.get(position).getContent()));
				intent.putExtras(bundle);
				mContext.startActivity(intent);

				ChatActivity.isNeedRefresh = false;
				break;

			case R.id.layout_word:
				// A second tap on the same row within 1000 ms opens the dialog: taps at 5000 and
				// 5600 ms differ by 600, so they match. Resetting firstClick to 0 makes a third
				// tap start a new pair instead of reopening the dialog.
				if (clickPosition == position
						&& (System.currentTimeMillis() - firstClick < 1000)) {
					firstClick = 0;
					showTextDialog(position);
				} else {
					clickPosition = position;
					firstClick = System.currentTimeMillis();
				}
				break;
			}
		}
	}

	private class LongClick implements View.OnLongClickListener {
		int position;

		public LongClick(int position) {
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			// Only text messages are copied; returning false leaves the long press unconsumed.
			if (mList.get(position).getType() == 0) {
				ClipboardManager clipboard = (ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(mList.get(position).getContent());
				ToastUtil.showToast(mContext, "复制到系统剪贴板");
			}
			return false;
		}
	}

	// Shows the message as large, centred HTML text in a scrollable dialog sized to the screen.
	// Entities with position 1 get a tinted background and the rest white; tapping the text
	// cancels the dialog.
	private void showTextDialog(int position) {
		TextView txt = new TextView(mContext);
		txt.setWidth(BaseApplication.getInstance().mScreenWidth);
		txt.setHeight(BaseApplication.getInstance().mScreenHeight);
		txt.setBackgroundColor(mList.get(position).getPosition() == 1 ? Color
				.parseColor("#CCE8CF") : Color.WHITE);
		txt.setTextSize(25);
		txt.setGravity(Gravity.CENTER);
		txt.setText(Html.fromHtml(mList.get(position).getContent()));

		ScrollView scrollView = new ScrollView(mContext);
		scrollView.addView(txt);

		final Dialog dialog = new Dialog(mContext, R.style.dialog_style1);
		dialog.setContentView(scrollView);
		dialog.show();

		WindowManager windowManager = ((Activity) mContext).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Sets the dialog window to the full display width, applied after show().
		lp.width = display.getWidth();
		dialog.getWindow().setAttributes(lp);

		txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	// Shows the new message count through ChatActivity, then rebuilds the image index before the
	// list redraws, so the stored positions follow added or removed messages.
	@Override
	public void notifyDataSetChanged() {
		((ChatActivity) mContext).showTip(mList.size());

		imagePagerBase = new ImagePagerBase();
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).getType() == 1) {
				imagePagerBase.getList().add(
						new ImagePagerEntity(i, mList.get(i).getFileName(),
								mList.get(i).getContent(), mList.get(i)
										.getTimeline()));
			}
		}
		super.notifyDataSetChanged();
	}

}
