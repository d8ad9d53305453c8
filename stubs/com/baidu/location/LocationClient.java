package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's LocationClient. There is no positioning service here:
 * after start() one BDLocation is posted to the listeners on the main thread. Its city is the
 * System property "yellowpages.location.city" (e.g. "青岛市"); with the property unset the city
 * is null, so callers take their "location failed" path. Nothing is delivered after stop().
 */
public class LocationClient {
	public static final String PROP_CITY = "yellowpages.location.city";

	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mStarted;

	public LocationClient(Context context) {
	}

	public void setAK(String ak) {
	}

	/**
	 * The option is dropped here, while the Baidu SDK's client applies it to how it locates.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		final BDLocation location = new BDLocation(System.getProperty(PROP_CITY));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners)) {
					if (!mStarted) {
						return;
					}
					l.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		mStarted = false;
	}
}
