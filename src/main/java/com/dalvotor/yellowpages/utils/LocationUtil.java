/*
 * Runs one-shot location requests through a LocationClient, keeping the client, its listener and
 * the caller's callback in static fields. requestLoc stops any running client, stores the
 * callback, then builds and starts a new client. LocationListenner treats a result that has a city
 * as success and anything else as failure, then stops the client. Only one callback is held, so a
 * new request replaces one that is still pending.
 */
package com.dalvotor.yellowpages.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度地图定位帮助类
 * 
 */
public class LocationUtil {
	private static LocationClient mLocationClient;
	private static LocationListenner mLocationListenner;
	private static OnLocedListener mOnLocedListener;
	private Context context;

	/**
	 * Builds a new client and listener on every call, so options and registration are applied
	 * fresh for each request.
	 */
	private static void initLocation(Context context) {
		mLocationClient = new LocationClient(context);
		mLocationClient.setAK("YOUR_BAIDU_AK");
		mLocationListenner = new LocationListenner();
		LocationClientOption option = new LocationClientOption();

		option.setServiceName("com.baidu.location.service_v2.9");
		option.setOpenGps(true); // 打开GPS定位
		option.setCoorType("bd09ll"); // 设置返回坐标的格式(bd09ll百度经纬度坐标、bd09墨卡托、gcj02国测局)
		option.setPoiExtraInfo(true); // 在有poi查询时可以打开，获取poi数据、电话、地址等
		option.setPriority(2);// 设置定位优先级
		// 返回全部地址信息
		option.setAddrType("all");
		// 设置定位周围最多显示结果
		option.setPoiNumber(10);
		option.disableCache(true);// 禁用缓存定位
		mLocationClient.registerLocationListener(mLocationListenner);
		mLocationClient.setLocOption(option);
	}

	/**
	 * Each call stops the previous LocationClient, replaces the static listener and builds a new
	 * client. The listener is stored before start so the first callback can reach it.
	 */
	public static void requestLoc(Context context, OnLocedListener listener) {
		stopLoc();
		mOnLocedListener = listener;
		initLocation(context);
		mLocationClient.start();
	}

	/**
	 * Does nothing when no client exists yet or the client is not started.
	 */
	public static void stopLoc() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
	}

	/**
	 * 百度地图定位监听器
	 * 
	 */
	public static class LocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A location with no city counts as a failure, so OnSuccess always receives a location
			// whose city is set.
			if (location != null && location.getCity() != null) {
				mOnLocedListener.OnSuccess(location);
				MyLog.d("000", "定位：" + location.getCity());
			} else {
				mOnLocedListener.OnFailed();
			}
			// Stopping after the first callback means each requestLoc produces a single result.
			stopLoc();
		}

		/**
		 * POI callbacks are ignored.
		 */
		@Override
		public void onReceivePoi(BDLocation location) {
		}
	}

	/**
	 * 定位回调监听器
	 * 
	 */
	public interface OnLocedListener {
		public void OnSuccess(BDLocation location);

		public void OnFailed();
	}
}
