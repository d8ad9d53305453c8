/*
 * Keeps one process-wide ImageLoader behind a lazily created singleton and configures it once,
 * from either a caller-supplied configuration or a default one. The default setup uses an LRU
 * memory cache, an unlimited disk cache in an app-owned directory, and MD5 file names, and it also
 * builds default display options. The displayImage and loadImage overloads forward to the loader
 * and fill in the stored default options wherever the caller gives none. The lifecycle methods
 * pause, resume, stop or destroy the loader. onDestroy also clears the singleton, so the next
 * getInstance builds and initializes everything again. Only the first getInstance call decides the
 * configuration.
 */
package com.dalvotor.yellowpages.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dalvotor.yellowpages.BaseApplication;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * 图片加载帮助类
 * 
 */
public class ImageDownloader {

	/**
	 * A field initializer runs before the constructor body, so cacheDir is ready by the time
	 * createDefaultConfiguration hands it to UnlimitedDiscCache. It takes its context from
	 * BaseApplication, not from the constructor's argument.
	 */
	private File cacheDir = StorageUtils.getOwnCacheDirectory(
			BaseApplication.getInstance(),
			"mnt/sdcard/android/data/com.dalvotor.yellowpages/cache/img");

	/**
	 * volatile and static, read and written inside the synchronized getInstance methods, and set
	 * back to null by onDestroy.
	 */
	private volatile static ImageDownloader mDownloader;

	private ImageLoaderConfiguration mConfiguration;

	private ImageLoader mImageLoader;

	private DisplayImageOptions mOptions;

	private DisplayImageOptions.Builder mOptionsBuilder;

	private ImageLoaderConfiguration.Builder mConfigurationBuilder;

	private Context mContext;

	private ImageDownloader(Context context, ImageLoaderConfiguration configuration) {
		this.mContext = context;
		if (configuration == null) {
			// The return value is ignored here because createDefaultConfiguration also stores its
			// result in mConfiguration, and the next step reads that field.
			createDefaultConfiguration();
		} else {
			mConfiguration = configuration;
		}

		if (this.mImageLoader == null) {
			// The configuration must be settled before this point, because this call hands it to
			// the shared loader.
			initImageLoader(mConfiguration);
		}

		if (mOptions == null) {
			createDefaultOptions();
		}
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	/**
	 * Locks on the class so that two threads cannot both construct an instance. The context is
	 * used only on the first call, and later calls ignore it.
	 */
	public static synchronized ImageDownloader getInstance(Context context) {
		if (mDownloader == null) {
			mDownloader = new ImageDownloader(context, null);
		}
		return mDownloader;
	}

	/**
	 * The configuration takes effect only if no instance exists yet. A null configuration falls
	 * back to the defaults, and an existing instance is returned unchanged.
	 */
	public static synchronized ImageDownloader getInstance(Context context,
			ImageLoaderConfiguration configuration) {
		if (mDownloader == null) {
			mDownloader = new ImageDownloader(context, configuration);
		}
		return mDownloader;
	}

	/**
	 * Calling this after construction replaces mConfiguration but does not reinitialize the
	 * loader, which only initImageLoader does. 5 * 1024 * 1024 is 5,242,880 bytes of LRU memory
	 * cache, and 30 * 1024 * 1024 is 31,457,280 bytes of disk size. Cached images are limited to
	 * 480 by 800.
	 */
	public ImageLoaderConfiguration createDefaultConfiguration() {
		mConfigurationBuilder = new ImageLoaderConfiguration.Builder(mContext);

		mConfigurationBuilder
				.memoryCacheExtraOptions(480, 800)
				.discCacheExtraOptions(480, 800, null)
				.threadPoolSize(5)
				.memoryCache(new LruMemoryCache(5 * 1024 * 1024))
				.discCacheSize(30 * 1024 * 1024).discCacheFileCount(150)
				.discCache(new UnlimitedDiscCache(cacheDir))
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator());

		mConfiguration = mConfigurationBuilder.build();

		return mConfiguration;
	}

	/**
	 * ARGB_8888 uses 4 bytes per pixel, so a full 480 by 800 bitmap takes 1,536,000 bytes, and
	 * about three of them fill the 5 MB memory cache. Power-of-two sampling decodes at 1/2, 1/4
	 * and so on of full size.
	 */
	public DisplayImageOptions createDefaultOptions() {
		mOptionsBuilder = new DisplayImageOptions.Builder();
		mOptionsBuilder.cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.ARGB_8888);
		mOptions = mOptionsBuilder.build();
		return mOptions;
	}

	/**
	 * Stores the builder, then builds it and applies the result through the configuration
	 * overload. A null builder changes nothing.
	 */
	public void initImageLoader(ImageLoaderConfiguration.Builder builder) {
		if (builder != null) {
			this.mConfigurationBuilder = builder;
			initImageLoader(builder.build());
		}
	}

	/**
	 * ImageLoader.getInstance is the library's global loader, so this configures the loader used
	 * across the whole process. A null configuration leaves every field as it was.
	 */
	public void initImageLoader(ImageLoaderConfiguration configuration) {
		if (configuration != null) {
			this.mConfiguration = configuration;
			this.mImageLoader = ImageLoader.getInstance();
			mImageLoader.init(configuration);
		}
	}

	/**
	 * 磁盘缓存
	 */
	public DiscCacheAware getImageCahe() {
		// Reads through mImageLoader, which the constructor always sets because a default
		// configuration is used when none is given.
		return mImageLoader.getDiscCache();
	}

	/**
	 * 内存缓存
	 */
	public MemoryCacheAware<String, Bitmap> getMemoryCahe() {
		return mImageLoader.getMemoryCache();
	}

	/**
	 * Overloads without an options argument use mOptions, built in the constructor. Those that
	 * take one pass it on unchanged.
	 */
	public void displayImage(String uri, ImageView imageView) {
		mImageLoader.displayImage(uri, imageView, mOptions);
	}

	public void displayImage(String uri, ImageView imageView,
			DisplayImageOptions options) {
		mImageLoader.displayImage(uri, imageView, options);
	}

	public void displayImage(String uri, ImageView imageView,
			ImageLoadingListener listener) {
		mImageLoader.displayImage(uri, imageView, mOptions, listener);
	}

	public void displayImage(String uri, ImageView imageView,
			ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		mImageLoader.displayImage(uri, imageView, mOptions, listener,
				progressListener);
	}

	public void displayImage(String uri, ImageView imageView,
			DisplayImageOptions options, ImageLoadingListener listener) {
		mImageLoader.displayImage(uri, imageView, options, listener);
	}

	public void displayImage(String uri, ImageView imageView,
			DisplayImageOptions options, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		mImageLoader.displayImage(uri, imageView, options, listener,
				progressListener);
	}

	/**
	 * Delivers the bitmap through the listener instead of binding it to an ImageView.
	 */
	public void loadImage(String uri, ImageLoadingListener listener) {
		mImageLoader.loadImage(uri, mOptions, listener);
	}

	public void loadImage(String uri, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		// Passes null as the target size so this overload can add a progress listener.
		mImageLoader.loadImage(uri, null, mOptions, listener,
				progressListener);
	}

	public void loadImage(String uri, ImageSize minImageSize,
			ImageLoadingListener listener) {
		mImageLoader.loadImage(uri, minImageSize, mOptions, listener);
	}

	public void loadImage(String uri, ImageSize minImageSize,
			ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		mImageLoader.loadImage(uri, minImageSize, mOptions, listener,
				progressListener);
	}

	public void loadImage(String uri, DisplayImageOptions options,
			ImageLoadingListener listener) {
		mImageLoader.loadImage(uri, options, listener);
	}

	public void loadImage(String uri, DisplayImageOptions options,
			ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		mImageLoader.loadImage(uri, null, options, listener, progressListener);
	}

	public void loadImage(String uri, ImageSize targetImageSize,
			DisplayImageOptions options, ImageLoadingListener listener) {
		mImageLoader.loadImage(uri, targetImageSize, options, listener);
	}

	public void loadImage(String uri, ImageSize targetImageSize,
			DisplayImageOptions options, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		mImageLoader.loadImage(uri, targetImageSize, options, listener,
				progressListener);
	}

	/**
	 * 恢复已暂停的加载/显示任务
	 */
	public void onResume() {
		mImageLoader.resume();
	}

	/**
	 * 暂停所有加载/显示任务
	 */
	public void onPause() {
		mImageLoader.pause();
	}

	/**
	 * 取消所有当前加载任务，不加载或显示ImageView显示图像
	 */
	public void onStop() {
		mImageLoader.stop();
	}

	/**
	 * 释放ImageLoader并重置单例
	 */
	public void onDestroy() {
		// Destroys the shared loader before dropping the singleton. The next getInstance then
		// creates a new instance, which runs init on the loader again.
		mImageLoader.destroy();
		mDownloader = null;
	}

	/**
	 * 清除内存缓存
	 */
	public void clearMemoryCache() {
		mImageLoader.clearMemoryCache();
	}

	/**
	 * 清除磁盘缓存
	 */
	public void clearDiscCache() {
		mImageLoader.clearDiscCache();
	}
}
