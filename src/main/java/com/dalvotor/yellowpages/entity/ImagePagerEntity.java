/*
 * Serializable image record, so a list of them can travel in an intent extra; of its four fields,
 * only url has a getter, which the pager uses to load the image.
 */
package com.dalvotor.yellowpages.entity;

import java.io.Serializable;

/**
 * One image of the chat image pager. index is the message's position in the chat list.
 */
public class ImagePagerEntity implements Serializable {
	private static final long serialVersionUID = 4936817250143307129L;
	private int index;
	private String fileName;// 本地图片名
	private String url;// 图片地址
	private String timeline;

	public ImagePagerEntity(int index, String fileName, String url, String timeline) {
		this.index = index;
		this.fileName = fileName;
		this.url = url;
		this.timeline = timeline;
	}

	public String getUrl() {
		return url;
	}

}
