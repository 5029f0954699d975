/*
 * Lets a user reset a password with an SMS code: one tap asks the server to text a code and starts
 * a 60-second countdown on the "get" button, and another tap sends account, new password and code
 * to the server. Each network call and the countdown run on their own background threads. They
 * report back only through mHandler, whose handleMessage runs on the UI thread and updates toasts
 * and the button. The countdown thread and the UI thread share count, countThreadFlag and
 * countThread, which is why these are volatile.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.quavavel.peihuo.R;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

public class ResetPasswordActivity extends Activity implements IActivityInit,
		View.OnClickListener, Handler.Callback,
		CompoundButton.OnCheckedChangeListener {

	private Button mbtn_back;
	private Button mbtn_get;
	private Button mbtn_reset;
	private EditText met_account;
	private EditText met_password;
	private EditText met_code;
	private CheckBox mcb_show;

	private Handler mHandler;

	private String mAccount;
	private String mPassword;
	private String mCode;

	/**
	 * Cleared either by the countdown reaching 0 or by handleMessage when the code request fails.
	 * The loop checks it before each tick, so a cleared flag stops the countdown within about one
	 * sleep.
	 */
	private volatile boolean countThreadFlag = false;
	/**
	 * A tick message carries no number. handleMessage reads this field when it runs, so the button
	 * shows the value it holds at that moment, not at the moment the tick was posted.
	 */
	private volatile int count = 60;
	/**
	 * 当前的倒计时线程，被新线程替换的旧线程不再计数
	 */
	private volatile Thread countThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		findViews();
		initVars();
		setListeners();
	}

	@Override
	public void findViews() {
		mbtn_back = (Button) findViewById(R.id.button_reset_password_back);
		mbtn_get = (Button) findViewById(R.id.button_reset_password_get);
		mbtn_reset = (Button) findViewById(R.id.button_reset_password_reset);
		met_account = (EditText) findViewById(R.id.editText_reset_password_account);
		met_password = (EditText) findViewById(R.id.editText_reset_password_word);
		met_code = (EditText) findViewById(R.id.editText_reset_password_code);
		mcb_show = (CheckBox) findViewById(R.id.checkBox_reset_password_show);
	}

	@Override
	public void initVars() {
		// Created on the UI thread in onCreate, so the handler is bound to the main looper and
		// handleMessage can touch views even when worker threads send the messages.
		mHandler = new Handler(this);
	}

	@Override
	public void setListeners() {
		mbtn_back.setOnClickListener(this);
		mbtn_get.setOnClickListener(this);
		mbtn_reset.setOnClickListener(this);
		mcb_show.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_reset_password_back:
			finish();
			break;
		case R.id.button_reset_password_get:
			mAccount = met_account.getText().toString();
			if (!TextUtils.isEmpty(mAccount)) {
				// Disabling clicks keeps a second request and countdown from starting until
				// handleMessage makes the button clickable again.
				mbtn_get.setClickable(false);
				// Reset before the flag is raised and the thread starts, so the new countdown
				// begins at 60 even if an earlier one stopped midway.
				count = 60;
				countThreadFlag = true;
				// countdown ticking once per second on the "get" button
				countThread = new Thread(new Runnable() {
					public void run() {
						// The loop posts a tick about once per second, counting down from 60. At 0
						// it clears the flag and posts the end message, so it runs about 61
						// iterations. A countdown started later replaces this one.
						while (countThreadFlag && countThread == Thread.currentThread()) {
							Message messageCount = new Message();
							messageCount.what = 2;
							messageCount.arg1 = 0;
							mHandler.sendMessage(messageCount);
							if (count == 0) {
								countThreadFlag = false;
								Message message = new Message();
								message.what = 2;
								message.arg1 = 1;
								mHandler.sendMessage(message);
							}
							count--;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
				countThread.start();
				// Runs apart from the countdown so the countdown shows at once while the request
				// is still pending. The status returns as what 1.
				new Thread(new Runnable() {
					public void run() {
						int status = NetUtils.sendPwdCode(mAccount);
						Message message = new Message();
						message.what = 1;
						message.arg1 = status;
						mHandler.sendMessage(message);
					}
				}).start();
			} else {
				U.sysOut(this, "账号不能为空");
			}
			break;
		case R.id.button_reset_password_reset:
			mAccount = met_account.getText().toString();
			mPassword = met_password.getText().toString();
			mCode = met_code.getText().toString();
			// Fields are checked in the order account, password, code, and only the first empty
			// one is reported.
			if (TextUtils.isEmpty(mAccount)) {
				U.sysOut(this, "账号不能为空");
			} else if (TextUtils.isEmpty(mPassword)) {
				U.sysOut(this, "密码不能为空");
			} else if (TextUtils.isEmpty(mCode)) {
				U.sysOut(this, "验证码不能为空");
			} else {
				new Thread(new Runnable() {
					public void run() {
						int status = NetUtils.resetPwd(mAccount, mPassword,
								mCode);
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = status;
						mHandler.sendMessage(msg);
					}
				}).start();
			}
			break;
		default:
			break;
		}
	}

	// what: 0 = reset result, 1 = code request result, 2 = countdown tick/end
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// Reset results only show a message and the screen stays open. A status other than 0,
			// 1 or 2 shows nothing.
			switch (msg.arg1) {
			case 0:
				U.sysOut(this, "重置失败");
				break;
			case 1:
				U.sysOut(this, "重置成功");
				break;
			case 2:
				U.sysOut(this, "验证码错误或失效");
				break;
			default:
				break;
			}
			break;
		case 1:
			// Statuses 0, 2, 3 and 255 stop the countdown and restore the button. Status 1 leaves
			// the countdown running to its end, and other values are ignored.
			switch (msg.arg1) {
			case 0:
				U.sysOut(this, "获取验证码失败");
				countThreadFlag = false;
				count = 60;
				mbtn_get.setClickable(true);
				mbtn_get.setText("获取");
				break;
			case 1:
				U.sysOut(this, "验证码已发送，请留意您手机短信");
				break;
			case 2:
				U.sysOut(this, "该手机未被注册");
				countThreadFlag = false;
				count = 60;
				mbtn_get.setClickable(true);
				mbtn_get.setText("获取");
				break;
			case 3:
				U.sysOut(this, "手机号多人使用");
				countThreadFlag = false;
				count = 60;
				mbtn_get.setClickable(true);
				mbtn_get.setText("获取");
				break;
			case 255:
				U.sysOut(this, "非法请求");
				countThreadFlag = false;
				count = 60;
				mbtn_get.setClickable(true);
				mbtn_get.setText("获取");
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (msg.arg1) {
			case 0:
				mbtn_get.setText("" + count);
				break;
			case 1:
				// End of countdown (arg1 1, posted once count hits 0): the button becomes usable
				// again and count goes back to 60 for the next request.
				mbtn_get.setClickable(true);
				count = 60;
				mbtn_get.setText("获取");
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run too, which does nothing for a
		// plain Handler.
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked shows the password as typed. Unchecked restores text input with the password
		// variation, which masks the characters.
		if (isChecked) {
			met_password
					.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			met_password.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}
}
