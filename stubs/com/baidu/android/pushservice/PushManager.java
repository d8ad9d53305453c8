package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Baidu Cloud Push's PushManager. There is no push server here: startWork only logs
 * and no bind result follows. Messages reach the app's FrontiaPushMessageReceiver only when a
 * broadcast is sent to it (see that class for the intent form).
 */
public class PushManager {
	public static void startWork(Context context, int loginType, String apiKey) {
		Log.d("PushManager", "startWork: no push server in this build");
	}
}
