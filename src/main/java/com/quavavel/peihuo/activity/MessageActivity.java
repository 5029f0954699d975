package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.adapter.MessageAdapter;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.ContactEntity;
import com.quavavel.peihuo.entity.MessageEntity;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.ui.gif.GifView;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageActivity extends Activity implements IActivityInit,
		View.OnClickListener, Handler.Callback, AdapterView.OnItemClickListener {
	private boolean isCreate = true;
	private ImageView miv_setting;
	private ImageView miv_refresh;
	private ListView mlv_message;
	private LinearLayout mlayout_loadbox;
	private GifView mgv_loading;
	private MessageAdapter mAdapter;
	private ArrayList<String> mNewMsgIndex;
	private HashMap<String, MessageEntity> mMsgs;
	private Handler mHandler;
	private Dao<ContactEntity, Integer> mDaoContact;
	private Dao<MessageEntity, Integer> mDaoMessage;
	private Dao<UserEntity, Integer> mDaoUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		findViews();
		initVars();
		setListeners();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so broadcasts are only received while the
		// screen is visible.
		U.registerReceiver(this, messageReceiver, "com.quavavel.peihuo.messagecast");
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from the database only after the first resume and only when another screen set
		// the refresh flag; otherwise the existing adapter just redraws.
		if (!isCreate && U.isMsgRefresh) {
			initMsg();
		} else {
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
		isCreate = false;
		// The flag is cleared on every resume, so one request triggers at most one reload.
		U.isMsgRefresh = false;
	}

	@Override
	public void findViews() {
		miv_setting = (ImageView) findViewById(R.id.imageView_message_setting);
		miv_refresh = (ImageView) findViewById(R.id.imageView_message_refresh);
		mlv_message = (ListView) findViewById(R.id.listView_message);
		mlv_message.setDividerHeight(0);
		mlayout_loadbox = (LinearLayout) findViewById(R.id.layout_message_loadingbox);
		mgv_loading = (GifView) findViewById(R.id.gifView_message_loading);
		mgv_loading.setGifImage(R.drawable.loading);
	}

	@Override
	public void initVars() {
		mHandler = new Handler(this);
		try {
			mDaoContact = OrmliteDbHelper.getDao(this, ContactEntity.class);
			mDaoContact.setAutoCommit(OrmliteDbHelper.getConnection(), false);
			mDaoMessage = OrmliteDbHelper.getDao(this, MessageEntity.class);
			mDaoMessage.setAutoCommit(OrmliteDbHelper.getConnection(), false);
			mDaoUser = OrmliteDbHelper.getDao(this, UserEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Downloads history only when has_message is empty or "no"; any other value means messages
		// are already stored locally.
		if (!TextUtils.isEmpty(U.user.getHas_message())
				&& !U.user.getHas_message().equals("no")) {
			initMsg();
		} else {
			mlayout_loadbox.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {

				@Override
				public void run() {
					String[] buddies = NetUtils.getRecentBuddy();
					if (buddies != null && buddies.length > 0) {
						String ids = "";
						for (String id : buddies) {
							ids += id + ",";
						}
						if (!TextUtils.isEmpty(ids)) {
							final ArrayList<ContactEntity> contacts = NetUtils
									.getCustomerByChatID(ids.substring(0,
											ids.length() - 1));
							if (contacts != null && contacts.size() > 0) {
								try {
									// Auto-commit was turned off for the contact and message DAOs
									// in initVars, so these writes become visible only at this
									// commit.
									Savepoint savepoint = OrmliteDbHelper
											.getConnection().setSavePoint(
													"saveContact");
									// Local contacts and messages are wiped before the server list
									// is saved, so the tables hold only what this download
									// returns.
									mDaoContact.executeRaw("delete from contact");
									mDaoMessage.executeRaw("delete from message");
									for (int i = 0; i < contacts.size(); i++) {
										mDaoContact.create(contacts.get(i));
									}
									OrmliteDbHelper.getConnection().commit(
											savepoint);
								} catch (SQLException e) {
									e.printStackTrace();
								}
								for (int i = 0; i < contacts.size(); i++) {
									// Fetches up to 20 history messages per contact, starting at
									// offset "0".
									ArrayList<MessageEntity> msgs = NetUtils
											.getMsgHistory(contacts.get(i)
													.getChatID(), "0", "20");
									// Reverse the history in place
									for (int j = 0; msgs != null
											&& j < (msgs.size() / 2); j++) {
										MessageEntity temp = msgs.get(j);
										msgs.set(j,
												msgs.get(msgs.size() - 1 - j));
										msgs.set(msgs.size() - 1 - j, temp);
									}
									if (msgs != null && msgs.size() > 0) {
										try {
											Savepoint savepoint = OrmliteDbHelper
													.getConnection()
													.setSavePoint("saveMessage");
											for (MessageEntity messageEntity : msgs) {
												messageEntity.setUser_name(contacts
														.get(i).getContact());
												mDaoMessage
														.create(messageEntity);
											}
											OrmliteDbHelper.getConnection()
													.commit(savepoint);
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}
								}
								try {
									// Marking the user as having messages makes later launches
									// read from the local database instead of downloading again.
									// This runs even when some message saves failed.
									U.user.setHas_message("yes");
									mDaoUser.update(U.user);
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Always signals the UI thread, even with no buddies or contacts, so the
					// loading box gets hidden and the list is rebuilt.
					mHandler.sendEmptyMessage(0);
				}
			}).start();
		}
	}

	@Override
	public void setListeners() {
		miv_setting.setOnClickListener(this);
		miv_refresh.setOnClickListener(this);
		mlv_message.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_message_setting:
			Intent intent = new Intent();
			intent.setClass(this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.imageView_message_refresh:
			// A download already in progress blocks a second fetch.
			if (U.isDownloadMsg) {
				U.sysOut(this, "正在下载聊天记录，请耐心等待");
			} else {
				mlayout_loadbox.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The result goes to a shared field so the UI thread can pass it to
						// U.checkNewMsg when message 1 arrives.
						U.newMessages = NetUtils.getMsg(MessageActivity.this,
								U.tick);
						if (U.newMessages != null && U.newMessages.size() > 0) {
							mHandler.sendEmptyMessage(1);
						} else {
							mHandler.sendEmptyMessage(2);
						}
					}
				}).start();
			}
			break;
		default:
			break;
		}
	}

	public void initMsg() {
		try {
			// The contact list is queried twice; the second result overwrites the first.
			U.contacts = (ArrayList<ContactEntity>) mDaoContact.queryForAll();
			mMsgs = new HashMap<String, MessageEntity>();
			mNewMsgIndex = new ArrayList<String>();
			U.contacts = (ArrayList<ContactEntity>) mDaoContact.queryForAll();
			ArrayList<Integer> removeIndexs = new ArrayList<Integer>();
			if (U.contacts != null && U.contacts.size() > 0) {
				for (int i = 0; i < U.contacts.size(); i++) {
					ArrayList<String[]> list = (ArrayList<String[]>) mDaoMessage
							.queryRaw(
									"select max(msg_id) from message where user_id=?",
									U.contacts.get(i).getChatID()).getResults();
					// max() over no rows yields a single row holding null, so list.get(0) is
					// always present; an empty value means this contact has no stored messages.
					String maxMsgId = list.get(0)[0];
					if (!TextUtils.isEmpty(maxMsgId)) {
						MessageEntity msgEntity = new MessageEntity();
						msgEntity.setMsg_id(Long.parseLong(maxMsgId));
						ArrayList<MessageEntity> entities = (ArrayList<MessageEntity>) mDaoMessage
								.queryForMatchingArgs(msgEntity);
						if (entities != null && entities.size() > 0) {
							mMsgs.put(U.contacts.get(i).getChatID(),
									entities.get(0));
						}
					} else {
						removeIndexs.add(i);
					}
					// Messages whose is_read is "1" are counted as unread here; any match marks
					// the contact as having new messages.
					MessageEntity unreadEntity = new MessageEntity();
					unreadEntity.setIs_read("1");
					unreadEntity.setUser_id(U.contacts.get(i).getChatID());
					ArrayList<MessageEntity> unReadMsgs = (ArrayList<MessageEntity>) mDaoMessage
							.queryForMatchingArgs(unreadEntity);
					if (unReadMsgs != null && unReadMsgs.size() > 0) {
						mNewMsgIndex.add(U.contacts.get(i).getChatID());
					}
				}
			}
			// Indices in removeIndexs ascend, so each earlier removal shifts later positions down
			// by one; subtracting n keeps them aligned. Example: removing 1 and 3 from five
			// contacts removes index 1, then index 2.
			if (removeIndexs.size() > 0) {
				int n = 0;
				for (int i = 0; i < removeIndexs.size(); i++) {
					U.contacts.remove(removeIndexs.get(i) - n);
					n++;
				}
			}
			if (U.contacts != null && U.contacts.size() > 1
					&& mMsgs != null && mMsgs.size() > 1) {
				// Sorts contacts by the time of their latest message, newest first, by swapping
				// pairs. Every remaining contact must have an entry in mMsgs with a numeric time,
				// or the lookup or parseLong throws.
				for (int i = 0; i < U.contacts.size() - 1; i++) {
					for (int j = i + 1; j < U.contacts.size(); j++) {
						if (Long.parseLong(mMsgs.get(
								U.contacts.get(i).getChatID()).getTime()) < Long
								.parseLong(mMsgs.get(
										U.contacts.get(j).getChatID())
										.getTime())) {
							ContactEntity temp = U.contacts.get(i);
							U.contacts.set(i, U.contacts.get(j));
							U.contacts.set(j, temp);
						}
					}
				}
			}
			if (U.contacts != null && U.contacts.size() > 0 && mMsgs != null
					&& mMsgs.size() > 0) {
				mAdapter = new MessageAdapter(this, U.contacts, mMsgs,
						mNewMsgIndex);
				mlv_message.setAdapter(mAdapter);
			} else {
				Toast.makeText(this, "暂时没有您同他人的聊天消息。", Toast.LENGTH_LONG)
						.show();
			}
			// Tells the main screen there are no unread messages so it can clear its indicator.
			if (mNewMsgIndex.size() == 0) {
				Intent intent = new Intent();
				intent.setAction("com.quavavel.peihuo.maincast");
				intent.putExtra("action_type", "no_new_msg");
				sendBroadcast(intent);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 0 means the initial download finished, 1 means new messages arrived, 2 means there were
	 * none. Returns false so the message is not marked as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			initMsg();
			mlayout_loadbox.setVisibility(View.GONE);
			break;
		case 1:
			U.checkNewMsg(mDaoMessage, mDaoUser, mDaoContact, this,
					U.newMessages);
			mlayout_loadbox.setVisibility(View.GONE);
			break;
		case 2:
			U.sysOut(this, "无新消息");
			initMsg();
			mlayout_loadbox.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		return false;
	}

	BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.quavavel.peihuo.messagecast")) {
				if (intent.getStringExtra("action_type").equals(
						"new_msg")) {
					initMsg();
				}
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.setClass(this, ChatActivity.class);
		// Position indexes U.contacts directly, so the list must still be the one given to the
		// adapter.
		intent.putExtra("contact", U.contacts.get(position));
		startActivity(intent);
	}
}
