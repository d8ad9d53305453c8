/*
 * Supplies the picture body of a chat row. init inflates the image layout with no parent and keeps
 * its img_pic ImageView. ChatViewHolder.initView stores the returned root as the child view that
 * setGravity later adds to the content layout.
 */
package com.dalvotor.yellowpages.entity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dalvotor.yellowpages.R;

@SuppressLint("InflateParams")
public class ChatImageViewHolder extends ChatViewHolder {

	View viewImage;
	ImageView imgPic;

	@Override
	public View init(Context context) {
		viewImage = LayoutInflater.from(context).inflate(R.layout.item_chat_type_image, null);
		imgPic = (ImageView) viewImage.findViewById(R.id.img_pic);
		return viewImage;
	}

	public View getViewImage() {
		return viewImage;
	}

	public void setViewImage(View viewImage) {
		this.viewImage = viewImage;
	}

	public ImageView getImgPic() {
		return imgPic;
	}

	public void setImgPic(ImageView imgPic) {
		this.imgPic = imgPic;
	}

}
