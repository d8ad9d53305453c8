/*
 * Supplies the text body of a chat row. init inflates the text layout without a parent and caches
 * its main TextView and a second bottom TextView for the caller to fill.
 */
package com.dalvotor.yellowpages.entity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalvotor.yellowpages.R;

@SuppressLint("InflateParams")
public class ChatTextViewHolder extends ChatViewHolder {

	View viewText;
	TextView txtText;
	TextView tvBottom;

	@Override
	public View init(Context context) {
		// With a null parent, the root's layout_* attributes are ignored. The root returned here
		// becomes ChatViewHolder's child view.
		viewText = LayoutInflater.from(context).inflate(R.layout.item_chat_type_text, null);
		txtText = (TextView) viewText.findViewById(R.id.txt_text);
		tvBottom = (TextView) viewText.findViewById(R.id.tv_bottom);
		return viewText;
	}

	public TextView getTvBottom() {
		return tvBottom;
	}

	public void setTvBottom(TextView tvBottom) {
		this.tvBottom = tvBottom;
	}

	public View getViewText() {
		return viewText;
	}

	public void setViewText(View viewWord) {
		this.viewText = viewWord;
	}

	public TextView getTxtText() {
		return txtText;
	}

	public void setTxtText(TextView txtWord) {
		this.txtText = txtWord;
	}

}
