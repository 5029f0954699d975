/*
 * Signs a user in from a username and password form and sends them to the next screen. The login
 * button starts a background thread that makes a fixed chain of NetUtils calls: login, device
 * registration, online status, profile and port list. It copies the results into U and the local
 * ORMLite tables, then posts a Message to mHandler. handleMessage runs on the main thread: what 0
 * carries the login status in arg1 and chooses the next activity or an error toast, while what 1
 * means a later step failed and offers to end the process. initVars must run before any login so
 * both DAOs exist with auto-commit off on the shared connection.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.PortEntity;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.utils.FileUtils;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.io.File;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;

/**
 * Acts as its own click listener and Handler callback, so every button press and every worker
 * result lands in methods of this class.
 */
public class LoginActivity extends Activity implements IActivityInit,View.OnClickListener,Handler.Callback{
	private Button mbtn_back,mbtn_login,mbtn_reg;
	private TextView mtv_reset;
	private EditText met_user,met_password;
	/**
	 * Created anew for each login attempt and dismissed by handleMessage for both message kinds.
	 */
	private ProgressDialog mDialog;
	/**
	 * Built with this activity as callback on the main thread, so results posted by the worker run
	 * handleMessage on the UI thread.
	 */
	private Handler mHandler;
	private Dao<UserEntity, Integer> mDaoUser;
	private Dao<PortEntity, Integer> mDaoPort;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findViews();
		initVars();
		setListeners();
	}
	
	/**
	 * Paired with onPause so the statistics service can time each visible period of this screen.
	 */
	protected void onResume(){
		super.onResume();
		StatService.onResume(this);
	}

	protected void onPause(){
		super.onPause();
		StatService.onPause(this);
	}
	@Override
	public void findViews() {
		mbtn_back = (Button) findViewById(R.id.button_login_back);
		mbtn_login = (Button) findViewById(R.id.button_login);
		mbtn_reg = (Button) findViewById(R.id.button_login_reg);
		met_user = (EditText) findViewById(R.id.editText_login_username);
		met_password = (EditText) findViewById(R.id.editText_login_password);
		mtv_reset = (TextView)findViewById(R.id.textView_login_resetpass);
	}

	@Override
	public void initVars() {
		mHandler = new Handler(this);
		try {
			mDaoUser = OrmliteDbHelper.getDao(this, UserEntity.class);
			// Auto-commit is turned off so the savepoint blocks in the login thread decide when
			// writes are committed; any exception here is only printed, which can leave a DAO
			// null.
			mDaoUser.setAutoCommit(OrmliteDbHelper.getConnection(), false);
			mDaoPort = OrmliteDbHelper.getDao(this, PortEntity.class);
			mDaoPort.setAutoCommit(OrmliteDbHelper.getConnection(), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setListeners() {
		mbtn_back.setOnClickListener(this);
		mbtn_login.setOnClickListener(this);
		mbtn_reg.setOnClickListener(this);
		mtv_reset.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_login_back:
			finish();
			break;

		case R.id.button_login:
			final String userName = met_user.getText().toString();
			final String password = met_password.getText().toString();
			// Both fields must be non-empty; otherwise only a toast appears and no network call is
			// made.
			if(!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)){
				mDialog = new ProgressDialog(this);
				mDialog.setMessage("正在登录...");
				mDialog.setIndeterminate(true);
				mDialog.setCancelable(true);
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.show();
				new Thread(new Runnable(){
					@Override
					public void run() {
						// Status 1 means success; any other value skips every later step and goes
						// back unchanged as arg1 for handleMessage to turn into a message.
						int status = NetUtils.login(userName,password);
						Message message=new Message();
						message.what=0;
						message.arg1=status;
						if(status==1){
						// A nonzero result from device registration or from setting the online
						// flag ends the attempt with message 1 instead of a status.
						int statusReg = NetUtils.registDevice();
						if(statusReg==0){
						int statusOnline = NetUtils.setOnlineStatus(U.sys_id,"1");
						if(statusOnline==0)
						{
							UserEntity user = NetUtils.getCustomerData();
							// A null profile leaves the existing fields on U.user as they were.
							if(user != null){
								U.user.setAuthed(user.getAuthed());
								U.user.setName(user.getName());
								U.user.setCompany(user.getCompany());
								U.user.setMobile_phone(user.getMobile_phone());
								U.user.setPhone(user.getPhone());
								U.user.setQq(user.getQq());
							}
							ArrayList<PortEntity> myPorts = NetUtils.getCustomerPortList();
							if(myPorts != null){
								U.myPorts = myPorts;
								// The first port becomes the current port and the user's last
								// port, and categories are fetched for it; an empty list leaves
								// these untouched.
								if(myPorts.size()>0)
								{
									U.currentPort.setPort_code(myPorts.get(0).getPort_code());
									U.currentPort.setPort_name(myPorts.get(0).getPort_name());
									U.user.setLast_port(U.currentPort.getPort_code());
									U.myCategories = NetUtils.getCategories(U.myPorts.get(0).getPort_code());
								}
								Savepoint savepoint = null;
								if(myPorts.size()>0){
									for (final PortEntity portEntity : myPorts) {
										try {
											// Each port gets its own savepoint, so a failed update
											// is printed and the loop moves on to the next port.
											savepoint = OrmliteDbHelper.getConnection().setSavePoint("updatemyport");
											mDaoPort.executeRaw("update port set is_my='yes' where port_code=?", portEntity.getPort_code());
											OrmliteDbHelper.getConnection().commit(savepoint);
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}
								}
							}
							try {
								Savepoint savepoint = OrmliteDbHelper.getConnection().setSavePoint("saveUser");
								// Deletes every stored user row before inserting U.user, so the
								// table ends up holding this one user.
								mDaoUser.deleteBuilder().delete();
								U.user.setMsg_voice("1");
								mDaoUser.create(U.user);
								
								// The null check sits in the loop condition, so a missing port
								// list skips these updates without throwing.
								for(int i=0;myPorts != null && i<myPorts.size();i++)
								{
									mDaoPort.executeRaw("update port set is_my='yes' where port_code=?", myPorts.get(i).getPort_code());
								}
								OrmliteDbHelper.getConnection().commit(savepoint);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Sent after the local save whether or not the save succeeded; arg1 is
							// still 1 here.
							mHandler.sendMessage(message);
						}else{
							mHandler.sendEmptyMessage(1);
						}
						}else{
							mHandler.sendEmptyMessage(1);
						}
						}else{
							mHandler.sendMessage(message);
						}
					}
				}).start();
			}else{
				U.sysOut(LoginActivity.this,"请填写用户名和密码");
			}
			break;
		case R.id.textView_login_resetpass:
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, ResetPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.button_login_reg:
			Intent intentReg = new Intent();
			intentReg.setClass(LoginActivity.this, RegisterActivity.class);
			startActivity(intentReg);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// With at least one port the user goes to the main screen, with none to port
			// selection; in both cases this screen finishes.
			if(msg.arg1==1){
				if(U.myPorts!=null&&U.myPorts.size()>0)
				{
					Intent intentLogin = new Intent();
					intentLogin.setClass(LoginActivity.this, MainActivity.class);
					startActivity(intentLogin);
				}else{
					Intent intentSwitchPort = new Intent();
					intentSwitchPort.setClass(LoginActivity.this,SwitchPortActivity.class);
					startActivity(intentSwitchPort);
				}
				finish();
			}else if(msg.arg1==0){
				U.sysOut(LoginActivity.this, "用户名密码错误");
			}else if(msg.arg1==2){
				U.sysOut(LoginActivity.this, "账户异常多手机号，无法登录");
			}else{
				U.sysOut(LoginActivity.this, "登录失败");
			}
			mDialog.dismiss();
			break;
		case 1:
			// Deletes that directory under external storage only when a card is present and the
			// path exists as a directory.
			if(U.hasSdCard()){
				String baidupath = Environment.getExternalStorageDirectory().getPath()+"/baidu";
				File fpath = new File(baidupath);
				if(fpath.exists()&&fpath.isDirectory())
					FileUtils.deleteDirectory(baidupath);
			}
			// The cancel button has no listener, so it only closes the dialog and the user stays
			// on this screen.
			new AlertDialog.Builder(this).setTitle("提示")
			.setMessage("程序启动异常,请您退出后重新登录。若仍无法登录，请联系我方技术支持010-55501234。" )  
            .setPositiveButton("退出", new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int which) {
                	// Resets these fields on U and then ends the whole process, not just this
                	// activity.
                	U.isRunning = false;
                	U.user = null;
                	U.sys_id = null;
                	U.sys_name = null;
                	U.myPorts = null;
                	System.exit(0);
                }  
            }).setNegativeButton("取消", null).show();
			// The progress dialog is dismissed whether or not the exit dialog is used.
			mDialog.dismiss();
			break;
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well, which here is the base
		// class method.
		return false;
	}
}
