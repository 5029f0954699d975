/*
 * Lets a user write a text of up to 200 characters and either publish it as a new entry or change
 * the title of an existing one. The "type" extra chooses the mode: "publish" means new and any
 * other value means edit. Port and category are picked on MyPortActivity and MyInfoActivity, which
 * this screen starts, and their choices come back through U, which onResume reads every time the
 * screen returns. The publish button sends the request on a worker thread, saves a local
 * PeiHuoEntity on success and posts a code that handleMessage turns into a message, finishing the
 * screen on success.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.PeiHuoEntity;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.sql.SQLException;

public class PublishActivity extends Activity implements IActivityInit,View.OnClickListener,TextWatcher,Handler.Callback{

	private Button mbtn_back,mbtn_publish;
	private EditText met_content;
	private TextView mtv_info,mtv_port,mtv_num,mtv_title;
	private LinearLayout layout_port,layout_info;
	private RelativeLayout layout_content;
	/**
	 * Set from the starting intent in initVars. onResume, onClick and afterTextChanged all branch
	 * on it.
	 */
	public String type;
	private Dao<PeiHuoEntity, Integer> mDaoPeihuo;
	/**
	 * Set to true when a publish or edit succeeds for the current port. Nothing in this class sets
	 * them back to false.
	 */
	public static boolean hasNewPublishPeihuo=false;
	public static boolean hasNewPublishMy=false;
	/**
	 * Last accepted text, at most 200 characters. It stays null until the field first changes,
	 * which onResume uses to tell a first display from a return.
	 */
	private String mContent;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_publish);
		findViews();
		initVars();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Publish mode refills the fields from the draft kept in U, so a port or category chosen
		// on another screen shows up here on return.
		if (type.equals("publish")) {
			if (U.publishCate!=null) {
				mtv_info.setText(U.publishCate.getCategory_name());
			}
			if (U.publishport!=null) {
				mtv_port.setText(U.publishport.getPort_name());
			}
			if (!TextUtils.isEmpty(U.publishContent)) {
				met_content.setText(U.publishContent);
			}
		}else {
			// Edit mode hides the port row and moves the top-box background onto the category row.
			// The margins are in pixels and are applied again on every resume.
			layout_port.setVisibility(View.GONE);
			layout_info.setBackgroundResource(R.drawable.detail_box_top);
			LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) layout_info.getLayoutParams();
			lp.setMargins(10, 20, 10, 0);
			LinearLayout.LayoutParams lpContent=(LinearLayout.LayoutParams) layout_content.getLayoutParams();
			lpContent.setMargins(10, 0, 10, 0);
			mtv_title.setText("修改信息");
			mbtn_publish.setText("确认修改");
			if (U.updatePeihuo!=null) {
				mtv_info.setText(U.updatePeihuo.getCategoryName());
				mtv_port.setText(U.updatePeihuo.getPortName());
				// 只在第一次显示时填入原内容，从类别选择返回时保留已修改的内容
				if (mContent == null) {
					met_content.setText(U.updatePeihuo.getTitle());
				}
			}
		}
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void findViews() {
		
		mbtn_back=(Button)findViewById(R.id.button_publish_back);
		mbtn_publish=(Button)findViewById(R.id.button_publish);
		met_content=(EditText)findViewById(R.id.editText_publish_content);
		mtv_info=(TextView)findViewById(R.id.textView_publish_info);
		mtv_port=(TextView)findViewById(R.id.textView_publish_port);
		mtv_num=(TextView)findViewById(R.id.textView_publish_content_num);
		mtv_title=(TextView)findViewById(R.id.textView_publish_title);
		
		layout_port=(LinearLayout)findViewById(R.id.linearLayout_publish_port);
		layout_info=(LinearLayout)findViewById(R.id.linearLayout_publish_info);
		layout_content=(RelativeLayout)findViewById(R.id.relativeLayout_publish_content);
	}

	@Override
	public void initVars() {
		
		type=getIntent().getStringExtra("type");
		if (type.equals("publish")) {
			// A new publication starts with the currently selected port, which the user can change
			// afterwards.
			U.publishport=U.currentPort;
		}
		// Created on the main thread with this activity as callback, so worker threads can post
		// result codes that are handled on the UI thread.
		mHandler=new Handler(this);
		try {
			mDaoPeihuo=OrmliteDbHelper.getDao(this, PeiHuoEntity.class);
			// With auto-commit off, the worker threads commit explicitly after each insert or
			// update.
			mDaoPeihuo.setAutoCommit(OrmliteDbHelper.getConnection(), false);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setListeners() {

		mbtn_back.setOnClickListener(this);
		mbtn_publish.setOnClickListener(this);
		met_content.addTextChangedListener(this);
		mtv_info.setOnClickListener(this);
		mtv_port.setOnClickListener(this);
	}

	@SuppressWarnings("unused")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回
		case R.id.button_publish_back:
			finish();
			break;
		//选择港口
		case R.id.textView_publish_port:
			Intent intentPort=new Intent();
			intentPort.putExtra("type", type);
			intentPort.setClass(this, MyPortActivity.class);
			startActivity(intentPort);
			break;
		//选择信息类别
		case R.id.textView_publish_info:
			if (type.equals("publish")) {
				// The port label still showing its placeholder text means no port has been chosen
				// yet, and the category screen needs a port code.
				if (mtv_port.getText().toString().equals("请选择业务港口")) {
					U.sysOut(this, "请选择业务港口");
				}else {
					Intent intentInfo=new Intent();
					intentInfo.putExtra("type", type);
					intentInfo.putExtra("port_code", U.publishport.getPort_code());
					intentInfo.setClass(this, MyInfoActivity.class);
					startActivity(intentInfo);
				}
			}else{
				Intent intentInfo=new Intent();
				intentInfo.putExtra("type", type);
				// In edit mode the port code comes from the intent that opened this screen rather
				// than from U.
				intentInfo.putExtra("port_code", getIntent().getStringExtra("port_code"));
				intentInfo.setClass(this, MyInfoActivity.class);
				startActivity(intentInfo);
			}
			
			break;
		//发布
		case R.id.button_publish:
			// Validation goes by the labels' placeholder texts, so those texts and these literals
			// must stay identical.
			if (TextUtils.isEmpty(met_content.getText().toString())||mtv_info.getText().toString().equals("请选择信息类别")||mtv_port.getText().toString().equals("请选择业务港口")) {
				U.sysOut(this, "请选择并填写信息内容");
				
			}else {
				if (type.equals("publish")) {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// An empty or null id means the server refused, which posts code 0 and
							// stores nothing locally.
							String infoId=NetUtils.publishInfo();
							if (!TextUtils.isEmpty(infoId)) {
								PeiHuoEntity peihuo=new PeiHuoEntity();
								peihuo.setAuthen(U.user.getAuthed());
								peihuo.setCategoryID(U.publishCate.getCategory_id());
								peihuo.setCategoryName(U.publishCate.getCategory_name());
								peihuo.setChatID(U.sys_id);
								peihuo.setCompany(U.user.getCompany());
								peihuo.setContact(U.user.getName());
								peihuo.setCreateTime(U.getDateTime());
								peihuo.setCustomer(U.sys_name);
								peihuo.setInfoID(infoId);
								peihuo.setIsCollect("2");
								peihuo.setMobile(U.user.getMobile_phone());
								peihuo.setPortCode(U.publishport.getPort_code());
								peihuo.setPortName(U.publishport.getPort_name());
								peihuo.setQQ(U.user.getQq());
								peihuo.setTelephone(U.user.getPhone());
								// The title comes from U.publishContent, which afterTextChanged
								// keeps equal to the field in publish mode.
								peihuo.setTitle(U.publishContent);
								peihuo.setUnfold("0");
								try {
									OrmliteDbHelper.getConnection().setSavePoint("savePeihuo");
									mDaoPeihuo.create(peihuo);
									mDaoPeihuo.commit(OrmliteDbHelper.getConnection());
								} catch (SQLException e) {
									e.printStackTrace();
								}
								
								// Code 1 is posted even if the local insert threw, because the
								// catch only logs.
								mHandler.sendEmptyMessage(1);
							}else {
								mHandler.sendEmptyMessage(0);
							}
						}
					}).start();
				}else {
					// The text is read on the main thread before the worker starts and captured as
					// final for the runnable.
					final String content=met_content.getText().toString();
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// The server returns 1 on success, and only then is the local copy
							// updated. The network call runs off the UI thread.
							int tag=NetUtils.updatePublishInfo(content);
							if (tag==1) {
								try {
									U.updatePeihuo.setTitle(content);
									OrmliteDbHelper.getConnection().setSavePoint("updatePeihuo");
									mDaoPeihuo.update(U.updatePeihuo);
									mDaoPeihuo.commit(OrmliteDbHelper.getConnection());
								} catch (SQLException e) {
									e.printStackTrace();
								}
								// Code 2 likewise follows any server success, whether or not the
								// local update was saved.
								mHandler.sendEmptyMessage(2);
							}else {
								mHandler.sendEmptyMessage(3);
							}
						}
					}).start();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Over 200 characters, the field is set back to the last accepted text, and that setText
		// runs this method again with the shorter text, which updates the counter. Example:
		// pasting to reach 205 characters after 180 were accepted restores the 180, and the
		// counter shows 180/200.
		if (s.length()>200) {
			met_content.setText(mContent);
			U.sysOut(this, "不能超过200个字");
			// Moves the cursor to the end of the selection left by the restore.
			met_content.setSelection(met_content.getSelectionEnd());
		}else {
			mtv_num.setText(s.length()+"/200");
			mContent=s.toString();
			// A new publication's draft is mirrored into U so it survives leaving this screen to
			// pick a port or category; an edit does not touch that draft.
			if (type.equals("publish")) {
				U.publishContent=mContent;
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			U.sysOut(this, "发布失败");
			break;
			
		case 1:
			// The flags are raised only when the published port is the current one. The draft in U
			// is then cleared, so the next publication starts empty.
			if (U.publishport.getPort_code().equals(U.currentPort.getPort_code())) {
				hasNewPublishPeihuo=true;
				hasNewPublishMy=true;
			}
			U.publishCate=null;
			U.publishContent=null;
			U.publishport=null;
			U.sysOut(this, "发布成功");
			finish();
			break;
			
		case 2:
			// Same check for an edit, using the entity's own port code. Clearing U.updatePeihuo
			// ends the edit session.
			if (U.updatePeihuo.getPortCode().equals(U.currentPort.getPort_code())) {
				hasNewPublishPeihuo=true;
				hasNewPublishMy=true;
			}
			U.updatePeihuo=null;
			U.sysOut(this, "修改成功");
			finish();
			break;
		
		case 3:
			U.sysOut(this, "修改失败");
			break;
			
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
}
