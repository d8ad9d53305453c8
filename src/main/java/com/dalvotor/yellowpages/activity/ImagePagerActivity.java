/*
 * Full-screen image browser. The intent's "base" extra supplies the image list and "position"
 * picks the page to open. An inner PagerAdapter builds one ImageView per page and loads each image
 * by URL through ImageDownloader.
 */
package com.dalvotor.yellowpages.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvotor.yellowpages.BaseActivity;
import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.entity.ImagePagerBase;
import com.dalvotor.yellowpages.entity.ImagePagerEntity;
import com.dalvotor.yellowpages.utils.ImageDownloader;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天图片浏览：左右滑动查看会话中的图片
 */
public class ImagePagerActivity extends BaseActivity {
	@ViewInject(R.id.image_pager_vp)
	private ViewPager mViewPager;

	private List<ImagePagerEntity> mList = new ArrayList<ImagePagerEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);

		ImagePagerBase base = (ImagePagerBase) getIntent().getSerializableExtra("base");
		// Without a "base" extra, mList stays the empty list and the pager shows no pages.
		if (base != null) {
			mList = base.getList();
		}
		mViewPager.setAdapter(new ImageAdapter());
		// 没找到对应图片时（-1）从第一张开始
		int position = getIntent().getIntExtra("position", 0);
		mViewPager.setCurrentItem(Math.max(position, 0));
	}

	/**
	 * 每页一个ImageView，按url加载图片
	 */
	private class ImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new ImageView is built for every page, and destroyItem removes it from the
			// container, so page views are never reused.
			ImageView iv = new ImageView(mContext);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ImageDownloader.getInstance(mContext).displayImage(mList.get(position).getUrl(), iv);
			container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
