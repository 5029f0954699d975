/*
 * Handles two push-service broadcasts: MESSAGE, which carries a JSON payload, and RECEIVE, which
 * carries content bytes. A MESSAGE payload whose "type" is 1 and whose tick is newer than U.tick
 * starts a background fetch through NetUtils.getMsg. The fetched result is then passed to
 * U.checkNewMsg with three DAOs, which are looked up lazily the first time a MESSAGE arrives. A
 * type 2 payload stores the "ext" value and rebroadcasts it with action_type "count". RECEIVE
 * passes the decoded content to U.getBaiduIds and, while U.baidu_app_id stays empty and count is
 * positive, broadcasts a "reg_push" request.
 */
package com.quavavel.peihuo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.ContactEntity;
import com.quavavel.peihuo.entity.MessageEntity;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.sql.SQLException;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	private Context mContext;
    private Dao<MessageEntity, Integer> mDaoMsg;
    private Dao<UserEntity, Integer> mDaoUser;
    private Dao<ContactEntity, Integer> mDaoContact;
    // remaining attempts to request push registration again
    private int count = 3; 
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
            try {
                // DAOs are cached in fields, so only the first MESSAGE to this instance looks them
                // up. If getDao throws, the exception is only printed, and any DAO not yet fetched
                // stays null when it is passed on.
                if (mDaoMsg == null) {
                    mDaoMsg = OrmliteDbHelper.getDao(context, MessageEntity.class);
                }
				if (mDaoUser == null) {
				    mDaoUser = OrmliteDbHelper.getDao(context, UserEntity.class);
				}
				if (mDaoContact == null) {
				    mDaoContact = OrmliteDbHelper.getDao(context, ContactEntity.class);
				}
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            // A missing or empty "message_string" skips all parsing.
            String message = intent.getExtras().getString("message_string");
            if (!TextUtils.isEmpty(message)) {
                System.out.println(message);
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    // If "type" is absent or not numeric, getInt throws JSONException, which the
                    // catch below prints, so that payload is dropped.
                    final int messageType = jsonObject.getInt("type");
                    if (messageType == 1) {
                        final long tick = jsonObject.getLong("tick");
                        // onReceive runs on the main thread, so the network fetch runs on a
                        // separate thread, which captures the final tick.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                            	if (U.user != null) {
                            		// Only a strictly newer tick fetches. For example, tick 1500
                            		// against U.tick "1200" fetches, while 1200 against "1200"
                            		// does nothing.
                            		if (tick > Long.parseLong(U.tick)) {	
                            			U.newMessages = NetUtils.getMsg(context, U.tick);
                            			U.checkNewMsg(mDaoMsg, mDaoUser, mDaoContact, context, U.newMessages);
                            			// The flag is set last, after the messages have been
                            			// stored and checked.
                            			U.isMsgRefresh = true;
                            		}
                            	}
                            }
                        }).start();
                    }
                    else if (messageType == 2) {
                    	// An empty "ext" sends no broadcast.
                    	String unreadCount = jsonObject.getString("ext");
                    	if (!TextUtils.isEmpty(unreadCount)) {
                    		// The count is stored and flagged before the broadcast, so receivers
                    		// of "count" can read it from U.
                    		U.newCount = unreadCount;
                    		U.hasNewCount = true;
                    		Intent intent2 = new Intent();
                			intent2.setAction("com.quavavel.peihuo.peihuocast");
                			intent2.putExtra("action_type", "count");
                			context.sendBroadcast(intent2);
                    	}
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
      
        if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
    		// The bytes are decoded with the platform default charset.
    		String str = new String(intent.getByteArrayExtra("content"));
    		U.getBaiduIds(context, str);
    		if (TextUtils.isEmpty(U.baidu_app_id)) {
    			// With count starting at 3, at most three RECEIVEs with an empty app id send
    			// "reg_push".
    			if (count > 0) {
    				Intent intentCast = new Intent();
    				intentCast.setAction("com.quavavel.peihuo.maincast");
    				intentCast.putExtra("action_type", "reg_push");
    				context.sendBroadcast(intentCast);
    			}
    		}
    		// count is decremented on every RECEIVE, including those where the id was found.
    		count --;
    	}
        
    }

}
