package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's LocationClientOption. The options are accepted and kept
 * out of the way: the stand-in client has no GPS, cache or POI search to tune.
 */
public class LocationClientOption {
	public void setServiceName(String name) {
	}

	public void setOpenGps(boolean open) {
	}

	public void setCoorType(String type) {
	}

	public void setPoiExtraInfo(boolean extra) {
	}

	public void setPriority(int priority) {
	}

	public void setAddrType(String type) {
	}

	public void setPoiNumber(int number) {
	}

	public void disableCache(boolean disable) {
	}
}
