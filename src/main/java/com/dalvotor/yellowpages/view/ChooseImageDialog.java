/*
 * Offers the camera or the gallery as an image source and starts the matching activity for a
 * result from the hosting Activity. Each button dismisses the dialog first and then fires its
 * intent. The caller's onActivityResult tells the two cases apart by request code.
 */
package com.dalvotor.yellowpages.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;

import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.constants.Constants;

import java.io.File;

/**
 * 选择图片对话框：拍照（请求码1002，存为Constants.LOCAL_IMAGE_PATH/photoName）或从相册选择（请求码1001）。
 * context须为Activity，结果由其onActivityResult处理
 */
public class ChooseImageDialog extends BaseDialog {

	public ChooseImageDialog(final Context context, final String photoName) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_choose_image, null);
		addView(view);
		setTitle("发送图片");

		findViewById(R.id.dialog_image_bn_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				File dir = new File(Constants.LOCAL_IMAGE_PATH);
				// The directory is created before the camera runs because the capture intent
				// writes the photo straight to the file given as EXTRA_OUTPUT.
				if (!dir.exists()) {
					dir.mkdirs();
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The photo lands at dir/photoName, so the caller reads it from that path under
				// the same name it passed in.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir, photoName)));
				((Activity) context).startActivityForResult(intent, 1002);
			}
		});
		findViewById(R.id.dialog_image_bn_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				((Activity) context).startActivityForResult(intent, 1001);
			}
		});
		dismissOnClick(findViewById(R.id.dialog_image_bn_cancel));
	}
}
