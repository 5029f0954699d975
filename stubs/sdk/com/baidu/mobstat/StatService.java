package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's StatService, which the app links against but which is not
 * available here. Page statistics are not collected: both calls do nothing.
 */
public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
