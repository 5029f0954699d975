/*
 * Settings screen: a vibration toggle that is saved to the current user when the screen is left,
 * links to the user-info and password screens, and a download that replaces local contacts and
 * messages with the server's recent chats. The download runs on a worker thread that writes
 * through DAOs prepared in initVars. It then sends message 0, and handleMessage (on the UI thread)
 * closes the progress dialog and resets the shared U flags. onResume and onPause report the screen
 * to StatService.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.ContactEntity;
import com.quavavel.peihuo.entity.MessageEntity;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;

public class SettingActivity extends Activity implements IActivityInit,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		Handler.Callback {

	private Button mbtn_back;
	private RelativeLayout lbtn_downLoad;
	private CheckBox mcb_msg_vibrator;
	private RelativeLayout lbtn_info;
	private RelativeLayout lbtn_password;

	/**
	 * 1 means vibration on and 0 means off. The value starts at 0 unless the user's msg_voice is
	 * "1".
	 */
	private int isVibrator;

	private Handler mHandler;
	private ProgressDialog mDialog;

	private Dao<ContactEntity, Integer> mDaoContact;
	private Dao<MessageEntity, Integer> mDaoMessage;
	private Dao<UserEntity, Integer> mDaoUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		findViews();
		initVars();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void findViews() {
		mbtn_back = (Button) findViewById(R.id.button_setting_back);
		lbtn_downLoad = (RelativeLayout) findViewById(R.id.relativeLayout_setting_msg_download);
		mcb_msg_vibrator = (CheckBox) findViewById(R.id.checkBox_settting_msg_vibrator);
		lbtn_info = (RelativeLayout) findViewById(R.id.relativeLayout_setting_info);
		lbtn_password = (RelativeLayout) findViewById(R.id.relativeLayout_setting_password);
	}

	@Override
	public void initVars() {
		mHandler = new Handler(this);
		try {
			mDaoContact = OrmliteDbHelper.getDao(this, ContactEntity.class);
			// Auto-commit is off for the contact and message DAOs on the helper's connection, so
			// the download's deletes and inserts are committed only by its explicit commit calls.
			mDaoContact.setAutoCommit(OrmliteDbHelper.getConnection(), false);

			mDaoMessage = OrmliteDbHelper.getDao(this, MessageEntity.class);
			mDaoMessage.setAutoCommit(OrmliteDbHelper.getConnection(), false);

			mDaoUser = OrmliteDbHelper.getDao(this, UserEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The check listener is attached only later in setListeners, so setChecked here does not
		// fire onCheckedChanged. That is why isVibrator is set directly.
		if (U.user.getMsg_voice().equals("1")) {
			isVibrator = 1;
			mcb_msg_vibrator.setChecked(true);
		} else {
			mcb_msg_vibrator.setChecked(false);
		}
	}

	@Override
	public void setListeners() {
		mbtn_back.setOnClickListener(this);
		mcb_msg_vibrator.setOnCheckedChangeListener(this);
		lbtn_downLoad.setOnClickListener(this);
		lbtn_info.setOnClickListener(this);
		lbtn_password.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_setting_back:
			set();
			finish();
			break;
		case R.id.relativeLayout_setting_info:
			Intent intentInfo = new Intent();
			intentInfo.setClass(this, UserInfoActivity.class);
			startActivity(intentInfo);
			break;
		case R.id.relativeLayout_setting_password:
			Intent intentPass = new Intent();
			intentPass.setClass(this, PasswordActivity.class);
			startActivity(intentPass);
			break;
		case R.id.relativeLayout_setting_msg_download:
			// A download already in progress blocks a second one.
			if (U.isDownloadMsg) {
				U.sysOut(this, "正在下载聊天记录，请耐心等待");
				break;
			}
			// Set on the UI thread before the worker starts, so a second tap sees it at once.
			// Cancelling the dialog does not clear it.
			U.isDownloadMsg = true;
			mDialog = new ProgressDialog(this);
			mDialog.setMessage("正在下载...");
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
			// replace local contacts and messages with the server's recent history
			new Thread(new Runnable() {
				public void run() {
					// U.isDownloadMsg stays set for the whole download. handleMessage clears it once
					// the download ends.
					String[] buddies = NetUtils.getRecentBuddy();
					if (null != buddies && buddies.length > 0) {
						// Joins the ids with a trailing comma that the substring below strips. For
						// example, ["a","b"] gives "a,b," and then "a,b".
						String ids = "";
						for (String string : buddies) {
							ids += string + ",";
						}
						if (!TextUtils.isEmpty(ids)) {
							ArrayList<ContactEntity> contactEntities = NetUtils
									.getCustomerByChatID(ids.substring(0,
											ids.length() - 1));
							if (null != contactEntities
									&& contactEntities.size() > 0) {
								try {
									// One savepoint covers clearing both tables and inserting
									// every contact, and it is committed only if none of these
									// steps throws.
									Savepoint savepoint = OrmliteDbHelper
											.getConnection().setSavePoint(
													"saveContact");
									// Old messages are dropped together with the contacts, and
									// each contact's history is fetched again below.
									mDaoContact
											.executeRaw("delete from contact");
									mDaoMessage
											.executeRaw("delete from message");
									for (int i = 0; i < contactEntities.size(); i++) {
										mDaoContact.create(contactEntities
												.get(i));
									}
									OrmliteDbHelper.getConnection().commit(
											savepoint);
								} catch (SQLException e) {
									e.printStackTrace();
								}
								for (int i = 0; i < contactEntities.size(); i++) {
									ArrayList<MessageEntity> messageEntities = NetUtils
											.getMsgHistory(contactEntities.get(
													i).getChatID(), "0", "20");
									// reverse the history order in place
									for (int j = 0; null != messageEntities
											&& j < messageEntities.size() / 2; j++) {
										MessageEntity temp = messageEntities
												.get(j);
										messageEntities
												.set(j,
														messageEntities
																.get(messageEntities
																		.size()
																		- 1 - j));
										messageEntities.set(
												messageEntities.size() - 1 - j,
												temp);
									}
									if (null != messageEntities
											&& messageEntities.size() > 0) {
										try {
											Savepoint savepoint = OrmliteDbHelper
													.getConnection()
													.setSavePoint(
															"saveMessage");
											for (MessageEntity messageEntity : messageEntities) {
												// Each stored message is tagged with its contact's
												// getContact() value.
												messageEntity
														.setUser_name(contactEntities
																.get(i)
																.getContact());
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
							}
						}
					}
					// Sent whether or not anything was downloaded, so the dialog closes and the
					// download flag clears whenever run finishes normally.
					mHandler.sendEmptyMessage(0);
				}
			}).start();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.checkBox_settting_msg_vibrator:
			if (isChecked) {
				// Changes only the in-memory value. set() writes it to the user when the screen is
				// left.
				isVibrator = 1;
			} else {
				isVibrator = 0;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the setting and closes the screen; other keys keep their usual handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			set();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// saves the vibration setting to the current user
	private void set() {
		// Stored as the string "1" or "0", which is the same form initVars compares against.
		U.user.setMsg_voice(isVibrator + "");
		try {
			mDaoUser.update(U.user);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			U.isMsgRefresh = true;
			U.isDownloadMsg = false;
			// This is the dialog created by the download tap. Message 0 is sent only from that
			// download's thread.
			mDialog.dismiss();
			U.sysOut(this, "下载完成");
			break;
		default:
			break;
		}
		return false;
	}
}
