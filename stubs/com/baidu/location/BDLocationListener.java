package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocationListener: the callbacks LocationClient calls.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
