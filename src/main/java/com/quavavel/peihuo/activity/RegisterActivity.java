/*
 * Registers an account with a mobile number, an SMS code and a password typed twice. The get-code
 * button starts two threads at once: a countdown that posts a tick every second and a network
 * request for the code. Both post to handleMessage on the main thread, which updates the button; a
 * failed request stops the countdown and makes the button usable again. The register button checks
 * that every field is filled and that the passwords match, then sends the registration on its own
 * thread. The what field carries 0 for registration, 1 for the code request and 2 for countdown
 * ticks, and arg1 carries the outcome.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quavavel.peihuo.R;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

public class RegisterActivity extends Activity implements IActivityInit,View.OnClickListener,Handler.Callback{
	
	private Button mbtn_back,mbtn_reg,mbtn_get;
    private EditText met_mobile,met_password1,met_password2,met_code;
    /**
     * Seconds left before a new code can be requested. It is reset to 60 when a countdown starts,
     * when it ends or when the request fails.
     */
    private volatile int count=60;
    private Handler mHandler;
    /**
     * Cleared to stop the current countdown, and set again whenever a new countdown starts.
     */
    private volatile boolean countThreadFlag=true;
    /**
     * 当前的倒计时线程，被新线程替换的旧线程不再计数
     */
    private volatile Thread countThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_register);
		findViews();
		initVars();
		setListeners();
	}

	@Override
	public void findViews() {
		
		mbtn_back=(Button)findViewById(R.id.button_reg_back);
		mbtn_reg=(Button)findViewById(R.id.button_reg);
		mbtn_get=(Button)findViewById(R.id.button_reg_get);
		met_mobile=(EditText)findViewById(R.id.editText_reg_cellphone);
		met_code=(EditText)findViewById(R.id.editText_reg_cellphone_check);
		met_password1=(EditText)findViewById(R.id.editText_reg_password1);
		met_password2=(EditText)findViewById(R.id.editText_reg_password2);
	}

	@Override
	public void initVars() {
		mHandler=new Handler(this);
	}

	@Override
	public void setListeners() {

		mbtn_back.setOnClickListener(this);
		mbtn_reg.setOnClickListener(this);
		mbtn_get.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回
		case R.id.button_reg_back:
			finish();
			break;
		//获取验证码
		case R.id.button_reg_get:
			if (TextUtils.isEmpty(met_mobile.getText().toString())) {
				U.sysOut(this, "请填写手机号");
			}else {
				// The button stays unclickable until the countdown ends or the code request fails.
				mbtn_get.setClickable(false);
				count=60;
				countThreadFlag=true;
				countThread=new Thread(new Runnable() {//倒计时线程
					
					@Override
					public void run() {
						// The identity check ends an older countdown thread that was still asleep
						// when a new one started and set the flag back to true. Without it, two
						// threads would decrement count.
						while (countThreadFlag && countThread==Thread.currentThread()) {
							Message message1=new Message();
							message1.what=2;
							message1.arg1=0;
							// The tick carries no number, and handleMessage reads count when it
							// runs, so the shown value can already be one lower. Trace: ticks go
							// out at 60, 59, and so on down to 0. At 0 the thread also clears the
							// flag and posts the reset, count drops to -1, and the loop ends after
							// the sleep.
							mHandler.sendMessage(message1);
							if (count==0) {
								countThreadFlag=false;
								Message message2=new Message();
								message2.what=2;
								message2.arg1=1;
								mHandler.sendMessage(message2);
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
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// The mobile number is sent as typed, without the trim applied at
						// registration.
						int tag=NetUtils.sendRegCode(met_mobile.getText().toString());
						Message message=new Message();
						message.what=1;
						message.arg1=tag;
						mHandler.sendMessage(message);
					}
				}).start();
			}
			
			break;
			
		//注册
		case R.id.button_reg:
			if (TextUtils.isEmpty(met_mobile.getText().toString())||TextUtils.isEmpty(met_code.getText().toString())||TextUtils.isEmpty(met_password1.getText().toString())||TextUtils.isEmpty(met_password2.getText().toString())) {
				U.sysOut(this, "请完善注册信息");
			}else {
				// Passwords are compared exactly, without trimming; only the mobile number and the
				// code are trimmed for the request.
				if (met_password1.getText().toString().equals(met_password2.getText().toString())) {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							int tag=NetUtils.regMobile(met_mobile.getText().toString().trim(), met_password1.getText().toString(), met_code.getText().toString().trim());
							Message message=new Message();
							message.what=0;
							message.arg1=tag;
							mHandler.sendMessage(message);
						}
					}).start();
				}else {
					U.sysOut(this, "密码不一致");
				}
			}
			
			break;

		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		//注册
		case 0:
			switch (msg.arg1) {
			//注册失败
			case 0:
				U.sysOut(this, "注册失败");
				break;

			//注册成功
			case 1:
				// Success only shows a message and leaves the screen open.
				U.sysOut(this, "注册成功");
				break;
				
			//验证码错误或失效
			case 2:
				U.sysOut(this, "验证码错误或失效");
				break;
				
			//手机号码已注册
			case 3:
				U.sysOut(this, "手机号码已注册");
				break;
				
			//用户名已存在
			case 4:
				U.sysOut(this, "用户名已存在");
				break;

			default:
				break;
			}
			break;
		//获取验证码结果
		case 1:
			switch (msg.arg1) {
			//获取验证码失败
			case 0:
				U.sysOut(this, "获取验证码失败");
				// Failure, an already registered number or an illegal request all stop the
				// countdown and make the button clickable again. Success leaves the countdown
				// running.
				countThreadFlag=false;
				count=60;
				mbtn_get.setClickable(true);
				mbtn_get.setText("获取");
				break;
			//获取验证码成功
			case 1:
				U.sysOut(this, "获取验证码成功，请查收您的手机");
				break;
				
			//该手机号码已被注册
			case 2:
				U.sysOut(this, "该手机号码已被注册");
				countThreadFlag=false;
				count=60;
				mbtn_get.setClickable(true);
				mbtn_get.setText("获取");
				break;
			
			//非法请求
			case 255:
				U.sysOut(this, "非法请求");
				countThreadFlag=false;
				count=60;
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
				// Shows the seconds left as the button's own text.
				mbtn_get.setText(""+count);
				break;
				
			case 1:
				// Sent once when the count reaches zero, and it restores the button.
				mbtn_get.setClickable(true);
				count=60;
				mbtn_get.setText("获取");
				break;
				
			default:
				break;
			}
			break;
			
		default:
			break;
		}
		return false;
	}

}
