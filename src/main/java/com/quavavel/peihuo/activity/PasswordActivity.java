/*
 * Changes the account password. Both fields must be non-empty before a worker thread calls
 * NetUtils.modifypwd and posts the returned status to mHandler as what 0. handleMessage then shows
 * a toast: 0 means failure, 1 success and 9 network failure; any other code shows nothing. The
 * checkbox switches both fields between masked and visible input.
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

public class PasswordActivity extends Activity implements IActivityInit, View.OnClickListener, CompoundButton.OnCheckedChangeListener, Handler.Callback {

	private Button mbtn_back;
	private Button mbtn_update;
	private CheckBox mcb_show;
	private EditText met_password1;
	private EditText met_password2;
	
	/**
	 * These fields are filled on the UI thread and read by the worker thread that sends the change
	 * request.
	 */
	private String mOldPassword;
	private String mNewPassword;
	
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		findViews();
		initVars();
		setListeners();
	}


	@Override
	public void findViews() {
		mbtn_back = (Button) findViewById(R.id.button_password_back);
		mbtn_update = (Button) findViewById(R.id.button_password_update);
		mcb_show = (CheckBox) findViewById(R.id.checkBox_password_show);
		met_password1 = (EditText) findViewById(R.id.editText_password_password1);
		met_password2 = (EditText) findViewById(R.id.editText_password_password2);
	}

	@Override
	public void initVars() {
		mHandler = new Handler(this);
	}

	@Override
	public void setListeners() {
		mbtn_back.setOnClickListener(this);
		mbtn_update.setOnClickListener(this);
		mcb_show.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.button_password_back:
			finish();
			break;
		// 修改
		case R.id.button_password_update:
			mOldPassword = met_password1.getText().toString();
			mNewPassword = met_password2.getText().toString();
			// The old password is checked first. An empty field stops before any request is sent,
			// so at most one toast appears per tap.
			if (TextUtils.isEmpty(mOldPassword)) {
				U.sysOut(this, "原密码不能为空");
				break;
			}
			if (TextUtils.isEmpty(mNewPassword)) {
				U.sysOut(this, "新密码不能为空");
				break;
			}
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					int status = NetUtils.modifypwd(mOldPassword, mNewPassword);
					Message msg = new Message();
					msg.what = 0;
					msg.arg1 = status;
					mHandler.sendMessage(msg);
				}
			}).start();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The same flags go to both fields so they always stay in the same visibility state.
		if (isChecked) {
			met_password1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			met_password2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			met_password1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			met_password2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			switch (msg.arg1) {
			case 0:
				U.sysOut(this, "修改失败");
				break;
			case 1:
				U.sysOut(this, "修改成功");
				break;
			case 9:
				U.sysOut(this, "访问网络失败");
				break;
			}
			break;

		default:
			break;
		}
		// Returning false leaves the message unconsumed.
		return false;
	}

}
