/*
 * Holds the views shared by every chat row, plus a body view that a subclass builds. initView
 * first looks up the fixed views (heads, times, state icons, progress views, container and content
 * layouts) in the row, then calls the subclass init to build the body. setGravity styles the row
 * for one side and adds that body into the content layout; removeAllViews and addView detach and
 * re-attach it. getHeadView, getTimeView and getStateView pick one side's view from an int flag.
 */
package com.dalvotor.yellowpages.entity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotor.yellowpages.R;

public abstract class ChatViewHolder {

	private View childView;

	ImageView imgLeftHead, imgRightHead;
	TextView txtLeftTime, txtRightTime;
	ImageView imgState, imgStateR;
	LinearLayout lltContainer, lltContent;
	View pbLeft, pbRight;

	public abstract View init(Context context);

	public View getChildView() {
		return childView;
	}

	public void setChildView(View childView) {
		this.childView = childView;
	}

	/**
	 * 初始化选项布局
	 */
	public void initView(Context context, View convertView) {
		// The fixed views are looked up before the body is built. convertView must contain all ten
		// ids, since a missing one leaves its field null and setGravity then throws
		// NullPointerException.
		initBase(convertView);
		childView = init(context);
	}

	/**
	 * 初始化固定选项
	 */
	private void initBase(View convertView) {
		imgLeftHead = (ImageView) convertView.findViewById(R.id.img_head_left);
		imgRightHead = (ImageView) convertView.findViewById(R.id.img_head_right);
		txtLeftTime = (TextView) convertView.findViewById(R.id.txt_time_left);
		txtRightTime = (TextView) convertView.findViewById(R.id.txt_time_right);
		imgState = (ImageView) convertView.findViewById(R.id.img_state);
		imgStateR = (ImageView) convertView.findViewById(R.id.img_state_r);
		pbLeft = convertView.findViewById(R.id.pb_left);
		pbRight = convertView.findViewById(R.id.pb_right);
		lltContainer = (LinearLayout) convertView.findViewById(R.id.layout_container);
		lltContent = (LinearLayout) convertView.findViewById(R.id.layout_content);
	}

	/**
	 * gravity 0 puts the row on the left: left background, left and vertical-centre alignment,
	 * left head and time shown, right ones INVISIBLE so they keep their space. Any other value
	 * mirrors this on the right. state then sets the progress view and state icon of the opposite
	 * side: 0 shows progress and hides the icon, 1 hides both, 2 and 3 hide progress and show the
	 * icon, and other values leave them unchanged. Example: gravity 0 with state 2 shows imgStateR
	 * and hides pbRight.
	 */
	public void setGravity(int gravity, int state) {
		if (gravity == 0) {
			lltContent.setBackgroundResource(R.drawable.chat_item_left);
			lltContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			this.imgLeftHead.setVisibility(View.VISIBLE);
			this.txtLeftTime.setVisibility(View.VISIBLE);
			this.imgRightHead.setVisibility(View.INVISIBLE);
			this.txtRightTime.setVisibility(View.INVISIBLE);
			switch (state) {
			case 0:
				pbRight.setVisibility(View.VISIBLE);
				imgStateR.setVisibility(View.GONE);
				break;
			case 1:
				this.pbRight.setVisibility(View.GONE);
				imgStateR.setVisibility(View.GONE);
				break;
			case 2:
				this.pbRight.setVisibility(View.GONE);
				imgStateR.setVisibility(View.VISIBLE);
				break;
			case 3:
				this.pbRight.setVisibility(View.GONE);
				imgStateR.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}

		} else {
			lltContent.setBackgroundResource(R.drawable.chat_item_right);
			lltContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			this.imgLeftHead.setVisibility(View.INVISIBLE);
			this.txtLeftTime.setVisibility(View.INVISIBLE);
			this.imgRightHead.setVisibility(View.VISIBLE);
			this.txtRightTime.setVisibility(View.VISIBLE);
			switch (state) {
			case 0:
				pbLeft.setVisibility(View.VISIBLE);
				imgState.setVisibility(View.GONE);
				break;
			case 1:
				this.pbLeft.setVisibility(View.GONE);
				imgState.setVisibility(View.GONE);
				break;
			case 2:
				this.pbLeft.setVisibility(View.GONE);
				imgState.setVisibility(View.VISIBLE);
				break;
			case 3:
				this.pbLeft.setVisibility(View.GONE);
				imgState.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
		// The body is added on every call. Android throws IllegalStateException when adding a view
		// that already has a parent, so removeAllViews must run before a second setGravity or
		// addView on the same holder.
		this.lltContent.addView(childView);
	}

	public void removeAllViews() {
		this.lltContent.removeAllViews();
	}

	public void addView() {
		this.lltContent.addView(childView);
	}

	public void setState(int state) {

	}

	/**
	 * isSelf 1 gives the right head, 0 the left, and any other value null. getTimeView uses the
	 * same mapping.
	 */
	public ImageView getHeadView(int isSelf) {
		ImageView imgView = null;
		switch (isSelf) {
		case 1:
			imgView = this.imgRightHead;
			break;
		case 0:
			imgView = this.imgLeftHead;
			break;

		default:
			break;
		}
		return imgView;
	}

	public void setImgLeftHead(ImageView imgLeftHead) {
		this.imgLeftHead = imgLeftHead;
	}

	public ImageView getImgRightHead() {
		return imgRightHead;
	}

	public void setImgRightHead(ImageView imgRightHead) {
		this.imgRightHead = imgRightHead;
	}

	public TextView getTimeView(int isSelf) {
		TextView timeView = null;
		switch (isSelf) {
		case 1:
			timeView = this.txtRightTime;
			break;
		case 0:
			timeView = this.txtLeftTime;
			break;

		default:
			break;
		}
		return timeView;
	}

	public void setTxtLeftTime(TextView txtLeftTime) {
		this.txtLeftTime = txtLeftTime;
	}

	public TextView getTxtRightTime() {
		return txtRightTime;
	}

	public void setTxtRightTime(TextView txtRightTime) {
		this.txtRightTime = txtRightTime;
	}

	public ImageView getImgState() {
		return imgState;
	}

	/**
	 * This mapping is the reverse of getHeadView's: isSelf 0 gives imgStateR and 1 gives imgState,
	 * matching setGravity, where the gravity-0 branch drives imgStateR. Other values give null.
	 */
	public ImageView getStateView(int isSelf) {
		ImageView imgView = null;
		switch (isSelf) {
		case 0:
			imgView = this.imgStateR;
			break;
		case 1:
			imgView = this.imgState;
			break;

		default:
			break;
		}
		return imgView;
	}

	public void setImgState(ImageView imgState) {
		this.imgState = imgState;
	}

	public ImageView getImgStateR() {
		return imgStateR;
	}

	public void setImgStateR(ImageView imgStateR) {
		this.imgStateR = imgStateR;
	}

	public View getPbLeft() {
		return pbLeft;
	}

	public void setPbLeft(View pbLeft) {
		this.pbLeft = pbLeft;
	}

	public View getPbRight() {
		return pbRight;
	}

	public void setPbRight(View pbRight) {
		this.pbRight = pbRight;
	}

	public LinearLayout getLltContainer() {
		return lltContainer;
	}

	public void setLltContainer(LinearLayout lltContainer) {
		this.lltContainer = lltContainer;
	}

	public LinearLayout getLltContent() {
		return lltContent;
	}

	public void setLltContent(LinearLayout lltContent) {
		this.lltContent = lltContent;
	}

}
