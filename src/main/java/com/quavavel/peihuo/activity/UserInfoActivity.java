/*
 * Shows the logged-in user's profile from U.user and uploads edits to the server. Save reads and
 * validates the fields, sends them on a background thread, and the server status comes back as the
 * message code; only status 1 copies the sent values into U.user and writes them to the local user
 * table. The checkbox marks a personal user: it stashes the company text, shows a placeholder and
 * makes the field unfocusable, restoring the stashed text when cleared.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.sql.SQLException;

/**
 * 用户基本信息
 */
public class UserInfoActivity extends Activity implements IActivityInit,View.OnClickListener,CompoundButton.OnCheckedChangeListener,Handler.Callback {

	private Button mbtn_back;
	private EditText met_acount;
	private EditText met_name;
	private EditText met_company;
	private EditText met_phone;
	private EditText met_mobilePhone;
	private EditText met_qq;
	private Button mbtn_save;
	private CheckBox mcb_person;
	
	/**
	 * Holds the company text typed before the checkbox was checked, so unchecking can put it back.
	 */
	private String mCompany = "";
	
	/**
	 * These fields keep the values that were sent, so handleMessage can apply exactly those values
	 * to U.user after the server accepts them.
	 */
	private String contact;
	private String company;
	private String mobile;
	private String telephone;
	private String qq;
	
	private Handler mHandler;
	private Dao<UserEntity, Integer> mDaoUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		findViews();
		initVars();
		setListeners();
	}
	
	@Override
	public void findViews() {
		mbtn_back = (Button) findViewById(R.id.button_userinfo_back);
		met_acount = (EditText) findViewById(R.id.editText_userinfo_acount);
		met_name = (EditText) findViewById(R.id.editText_userinfo_name);
		met_company = (EditText) findViewById(R.id.editText_userinfo_company);
		met_phone = (EditText) findViewById(R.id.editText_userinfo_phone);
		met_mobilePhone = (EditText) findViewById(R.id.editText_userinfo_mobilephone);
		met_qq = (EditText) findViewById(R.id.editText_userinfo_qq);
		mbtn_save = (Button) findViewById(R.id.button_userinfo_save);
		mcb_person = (CheckBox) findViewById(R.id.checkBox_userinfo_person);
	}

	@Override
	public void initVars() {
		mHandler = new Handler(this);
		try {
			/*初始化本地数据库*/
			mDaoUser = OrmliteDbHelper.getDao(this, UserEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// U.user must already be set when this screen opens; every field is filled from it.
		met_acount.setText(U.user.getSys_mobile());
		met_name.setText(U.user.getName());
		met_company.setText(U.user.getCompany());
		met_phone.setText(U.user.getPhone());
		met_mobilePhone.setText(U.user.getMobile_phone());
		met_qq.setText(U.user.getQq());
	}

	@Override
	public void setListeners() {
		mbtn_back.setOnClickListener(this);
		mbtn_save.setOnClickListener(this);
		mcb_person.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_userinfo_back:
			finish();
			break;
		case R.id.button_userinfo_save:
			contact = met_name.getText().toString().trim();
			// When checked, the fixed value "个人" is sent instead of the placeholder text shown in
			// the field.
			company =  mcb_person.isChecked()?"个人":met_company.getText().toString().trim();
			mobile = met_mobilePhone.getText().toString().trim();
			telephone = met_phone.getText().toString().trim();
			qq = met_qq.getText().toString().trim();
			// Checks run in order name, company, mobile; the first empty one shows a toast and
			// breaks out without saving, while phone and QQ may be empty.
			if(TextUtils.isEmpty(contact)){
				U.sysOut(this, "姓名不能为空");
				break;
			}
			
			if(TextUtils.isEmpty(company)){
				U.sysOut(this, "公司不能为空");
				break;
			}
			
			if(TextUtils.isEmpty(mobile)){
				U.sysOut(this, "手机不能为空");
				break;
			}
			/*上传至服务器保存*/
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					int status = NetUtils.saveCustomerData(contact,company,mobile,telephone,qq);
					// The server status itself is used as the message code.
					mHandler.sendEmptyMessage(status);
				}
			}).start();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			// The current text is saved before the placeholder overwrites it.
			mCompany = met_company.getText().toString();
			met_company.setText("个人用户无需填写");
			met_company.setFocusable(false);
			met_company.setFocusableInTouchMode(false);
		}else{
			met_company.setText(mCompany);
			met_company.setFocusable(true);
			met_company.setFocusableInTouchMode(true);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Status -2 means disabled, -1 no business port, 0 failure, 1 success; other codes do
		// nothing.
		switch (msg.what) {
		case -2:
			U.sysOut(this, "账号禁用");
			break;
		case -1:
			U.sysOut(this, "无业务港口");
			break;
		case 0://保存失败
			U.sysOut(this, "保存失败");
			break;
		case 1://保存成功
			// The local copy changes only after the server has accepted the data; a database error
			// is only printed and the success toast still shows.
			U.user.setName(contact);
			U.user.setCompany(company);
			U.user.setMobile_phone(mobile);
			U.user.setPhone(telephone);
			U.user.setQq(qq);
			try {
				mDaoUser.update(U.user);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			U.sysOut(this, "保存成功");
			break;
		default:
			break;
		}
		return false;
	}

}
