/*
 * Holds the app-wide session and screen state as public static fields that activities read and
 * write directly. It also has small helpers for toasts, network checks, receivers, storage paths,
 * screen size and time formatting. checkNewMsg ties several of these together. It stores incoming
 * messages and any unknown senders under one savepoint, reloads contacts into the static list,
 * sets the refresh flag, may vibrate, and broadcasts new_msg to three screens. None of this is
 * synchronized, so the fields are shared by any code that touches them.
 */
package com.quavavel.peihuo.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.CategoryEntity;
import com.quavavel.peihuo.entity.ContactEntity;
import com.quavavel.peihuo.entity.MessageEntity;
import com.quavavel.peihuo.entity.PeiHuoEntity;
import com.quavavel.peihuo.entity.PortEntity;
import com.quavavel.peihuo.entity.UserEntity;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 各界面共用的会话状态和工具方法
 */
public class U {

	/** 服务器 CreateTime 的时间格式 **/
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/** 主界面是否在运行 **/
	public static boolean isRunning = false;

	/** 当前登录用户，游客为 null **/
	public static UserEntity user;
	/** 聊天账号 **/
	public static String sys_id;
	/** 用户名 **/
	public static String sys_name;
	/** 注册手机号 **/
	public static String sys_mobile;

	/** 当前港口，不为 null **/
	public static PortEntity currentPort = new PortEntity();
	/** 我的业务港口 **/
	public static ArrayList<PortEntity> myPorts;
	/** 我的信息类别 **/
	public static ArrayList<CategoryEntity> myCategories;
	/** 添加业务港口时选中的港口 **/
	public static PortEntity portSelect;

	/** 发布信息时选中的港口、类别和内容 **/
	public static PortEntity publishport;
	public static CategoryEntity publishCate;
	public static String publishContent;
	/** 正在修改的配货信息 **/
	public static PeiHuoEntity updatePeihuo;

	/** 最近一次关注的时间 **/
	public static String attendTime;
	/** 推送来的订阅未读数 **/
	public static String newCount;
	/**
	 * Set alongside newCount to say whether a count is waiting to be shown.
	 */
	public static boolean hasNewCount = false;

	/** 聊天联系人 **/
	public static ArrayList<ContactEntity> contacts;
	/** 新收到的消息 **/
	public static ArrayList<MessageEntity> newMessages;
	/** 取新消息的位置 **/
	public static String tick = "0";
	/** 消息列表需要重新加载 **/
	public static boolean isMsgRefresh = false;
	/** 正在下载聊天记录 **/
	public static boolean isDownloadMsg = false;
	/** 长按复制的文字 **/
	public static String copyText;

	/** 表情文字和两页表情图标 **/
	public static String[] expression_text;
	public static ArrayList<Bitmap> bitIcons1;
	public static ArrayList<Bitmap> bitIcons2;

	/** 推送注册得到的编号 **/
	public static String baidu_app_id;
	public static String baidu_user_id;
	public static String baidu_channel_id;

	/** 屏幕尺寸和最近一次触摸的位置 **/
	public static int display_width;
	/**
	 * x and y are written elsewhere; this class only stores them.
	 */
	public static int display_height;
	public static int x;
	public static int y;

	/** 更新安装包的保存目录 **/
	public static String file_path_update;
	/** 已下载更新 **/
	public static boolean hasUpdate = false;

	public static void sysOut(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * False when there is no active network or it is not connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Whoever registers through this must unregister on the same context, as MainActivity does in
	 * onDestroy.
	 */
	public static void registerReceiver(Context context, BroadcastReceiver receiver, String action) {
		context.registerReceiver(receiver, new IntentFilter(action));
	}

	public static boolean hasSdCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the path without checking hasSdCard, so callers check that first when it matters.
	 */
	public static void initUpdatePath() {
		file_path_update = Environment.getExternalStorageDirectory().getPath() + "/peihuo/";
	}

	public static void getDisplayMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		display_width = dm.widthPixels;
		display_height = dm.heightPixels;
	}

	public static long getTime() {
		return System.currentTimeMillis();
	}

	public static String getDateTime() {
		// A new formatter on every call, in the same pattern as server CreateTime values.
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}

	public static String getDate3DaysBefore() {
		Calendar calendar = Calendar.getInstance();
		// Calendar.add carries into the month and year, so three days before the 2nd of a month
		// lands in the previous month.
		calendar.add(Calendar.DAY_OF_MONTH, -3);
		return new SimpleDateFormat(DATE_FORMAT).format(calendar.getTime());
	}

	/**
	 * 聊天中显示的完整时间
	 */
	public static String timeToDetailDate(long time) {
		// time is in milliseconds since the epoch, as Date expects.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(time));
	}

	/**
	 * 消息列表中的时间：当天只显示时刻，其余显示日期
	 */
	public static String timeToDays(long time) {
		// Compares calendar days as formatted strings: a time from today returns hour and minute,
		// and any other day returns two-digit month and day.
		String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date(time));
		if (day.equals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()))) {
			return new SimpleDateFormat("HH:mm").format(new Date(time));
		}
		return new SimpleDateFormat("MM/dd").format(new Date(time));
	}

	/**
	 * 读取推送注册的应答，content 为 {"response_params":{"appid":..,"channel_id":..,"user_id":..}}
	 */
	public static void getBaiduIds(Context context, String content) {
		try {
			// Bad JSON or a missing key throws and is caught below. Fields set before the failure
			// keep their new values, and the rest keep their old ones.
			JSONObject params = new JSONObject(content).getJSONObject("response_params");
			baidu_app_id = params.getString("appid");
			baidu_channel_id = params.getString("channel_id");
			baidu_user_id = params.getString("user_id");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存新消息，把不认识的发送人加为联系人，按设置振动，并通知主界面、消息列表和聊天界面
	 */
	public static void checkNewMsg(Dao<MessageEntity, Integer> daoMsg, Dao<UserEntity, Integer> daoUser,
			Dao<ContactEntity, Integer> daoContact, Context context, ArrayList<MessageEntity> msgs) {
		// Null or an empty list returns before any database work, refresh flag, vibration or
		// broadcast.
		if (msgs == null || msgs.size() == 0) {
			return;
		}
		try {
			// Builds a comma-separated list of senders with no contact row, each added once.
			// Example: senders a1, a1, b2 with none known give "a1,b2," and the request is sent
			// "a1,b2".
			String ids = "";
			for (MessageEntity msg : msgs) {
				List<ContactEntity> known = daoContact.queryForEq("chatID", msg.getFrom());
				if (known.size() == 0 && !ids.contains(msg.getFrom() + ",")) {
					ids += msg.getFrom() + ",";
				}
			}
			ArrayList<ContactEntity> newContacts = null;
			if (ids.length() > 0) {
				// The network lookup runs before the savepoint, so no database work is pending
				// while waiting for it.
				newContacts = NetUtils.getCustomerByChatID(ids.substring(0, ids.length() - 1));
			}
			// Contacts and messages are written on the shared connection between this savepoint
			// and its commit, so they are stored together.
			Savepoint savepoint = OrmliteDbHelper.getConnection().setSavePoint("saveNewMsg");
			for (int i = 0; newContacts != null && i < newContacts.size(); i++) {
				daoContact.create(newContacts.get(i));
			}
			for (MessageEntity msg : msgs) {
				daoMsg.create(msg);
			}
			OrmliteDbHelper.getConnection().commit(savepoint);
			// Reloads the full contact list, so the static list includes the senders just added.
			contacts = (ArrayList<ContactEntity>) daoContact.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Runs even when the database step failed, so screens still reload and are notified.
		isMsgRefresh = true;
		if (user != null && "1".equals(user.getMsg_voice())) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(500);
		}
		// Main, message list and chat screens each listen on one of these actions; MainActivity
		// shows its dot on new_msg.
		String[] actions = { "com.quavavel.peihuo.maincast", "com.quavavel.peihuo.messagecast",
				"com.quavavel.peihuo.chatcast" };
		for (String action : actions) {
			Intent intent = new Intent();
			intent.setAction(action);
			intent.putExtra("action_type", "new_msg");
			context.sendBroadcast(intent);
		}
	}
}
