/*
 * Serializable wrapper around a list of ImagePagerEntity, which starts out empty, with a lookup of
 * an item's position by its URL.
 */
package com.dalvotor.yellowpages.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImagePagerBase implements Serializable {
	private static final long serialVersionUID = 2176846530210420261L;
	private List<ImagePagerEntity> list = new ArrayList<ImagePagerEntity>();

	public List<ImagePagerEntity> getList() {
		return list;
	}

	public void setList(List<ImagePagerEntity> list) {
		this.list = list;
	}
	
	/**
	 * Returns the first index whose URL equals url, or -1 when there is no match. A null or empty
	 * url matches the first item whose URL is null or empty, so those two cases are treated the
	 * same.
	 */
	public int indexOf(String url){
		if(TextUtils.isEmpty(url)){
			for(int i=0;i<list.size();i++){
				if(TextUtils.isEmpty(list.get(i).getUrl())){
					return i;
				}
			}
		}else{
			for(int i=0;i<list.size();i++){
				if(url.equals((list.get(i).getUrl()))){
					return i;
				}
			}
		}
		return -1;
	}
}
