package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the push SDK's PushManager, which is not available here. startWork answers at
 * once, as the push service does after binding, with the registration broadcast
 * (action com.baidu.android.pushservice.action.RECEIVE, byte[] extra "content" holding
 * {"response_params":{"appid":..,"channel_id":..,"user_id":..}}). The ids are made up per
 * process. No push messages are delivered: the server replacement does not push.
 */
public class PushManager {

	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	private static final String USER_ID = Long.toString(Math.abs(UUID.randomUUID().getLeastSignificantBits()));
	private static final String CHANNEL_ID = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()));

	public static void startWork(Context context, int loginType, String apiKey) {
		String content = "{\"response_params\":{\"appid\":\"" + Math.abs(apiKey.hashCode())
				+ "\",\"channel_id\":\"" + CHANNEL_ID + "\",\"user_id\":\"" + USER_ID + "\"}}";
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.putExtra("content", content.getBytes());
		context.sendBroadcast(intent);
	}
}
