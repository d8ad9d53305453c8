package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocation (a located position): only the city the
 * callers read. A null city means the place could not be named.
 */
public class BDLocation {
	private String mCity;

	public BDLocation(String city) {
		mCity = city;
	}

	public String getCity() {
		return mCity;
	}
}
