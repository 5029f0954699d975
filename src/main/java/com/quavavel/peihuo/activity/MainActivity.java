/*
 * Hosts the four bottom tabs in a TabHost, each tab running its own activity, and uses the four
 * footer layouts as the clickable tab bar. onCreate runs findViews, initVars and setListeners in
 * that order, because adding tabs and selecting the first one need the views found first. A
 * broadcast on the main action shows or hides the new-message dot, or registers push again;
 * U.checkNewMsg sends the new_msg case. The options menu opens the about screen, logs out by
 * wiping the stored user and the session fields in U, or just closes this screen.
 */
package com.quavavel.peihuo.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.baidu.android.pushservice.PushManager;
import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.utils.U;

import java.sql.SQLException;

/**
 * 主界面：底部四个标签 配货、收藏、我的、消息
 */
public class MainActivity extends TabActivity implements IActivityInit, View.OnClickListener {

	private static final String TAB_CAR = "car";
	private static final String TAB_COLLECT = "collect";
	private static final String TAB_MY = "my";
	private static final String TAB_MSG = "msg";

	private TabHost mTabHost;
	private RelativeLayout mrl_car, mrl_collect, mrl_my, mrl_msg;
	private ImageView miv_msg_new;

	/**
	 * 主界面广播：new_msg 显示新消息红点，no_new_msg 隐藏，reg_push 重新注册推送
	 */
	private BroadcastReceiver mainReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other or missing action_type is ignored.
			String action_type = intent.getStringExtra("action_type");
			if ("new_msg".equals(action_type)) {
				miv_msg_new.setVisibility(View.VISIBLE);
			} else if ("no_new_msg".equals(action_type)) {
				miv_msg_new.setVisibility(View.GONE);
			} else if ("reg_push".equals(action_type)) {
				startPush();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Marks the main screen as running in U; logout sets it back to false.
		U.isRunning = true;
		findViews();
		initVars();
		setListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initVars. The receiver updates this activity's views, so
		// it is removed together with the activity.
		unregisterReceiver(mainReceiver);
	}

	@Override
	public void findViews() {
		mTabHost = getTabHost();
		mrl_car = (RelativeLayout) findViewById(R.id.relativeLayout_footer_tab_car);
		mrl_collect = (RelativeLayout) findViewById(R.id.relativeLayout_footer_tab_collect);
		mrl_my = (RelativeLayout) findViewById(R.id.relativeLayout_footer_tab_my);
		mrl_msg = (RelativeLayout) findViewById(R.id.relativeLayout_footer_tab_msg);
		miv_msg_new = (ImageView) findViewById(R.id.imageView_footer_tab_msg_new);
	}

	@Override
	public void initVars() {
		// Each tab's indicator is only its tag. The visible bar is the footer layouts, which
		// switch tabs through showTab.
		addTab(TAB_CAR, PeihuoActivity.class);
		addTab(TAB_COLLECT, CollectActivity.class);
		addTab(TAB_MY, MyActivity.class);
		addTab(TAB_MSG, MessageActivity.class);
		// Opens on the car tab, the only one that needs no login.
		showTab(TAB_CAR, mrl_car);
		// Listens for the main action that U.checkNewMsg broadcasts with action_type new_msg.
		U.registerReceiver(this, mainReceiver, "com.quavavel.peihuo.maincast");
		startPush();
	}

	@Override
	public void setListeners() {
		mrl_car.setOnClickListener(this);
		mrl_collect.setOnClickListener(this);
		mrl_my.setOnClickListener(this);
		mrl_msg.setOnClickListener(this);
	}

	private void addTab(String tag, Class<?> cls) {
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(tag).setContent(new Intent(this, cls)));
	}

	private void showTab(String tag, RelativeLayout footer) {
		// Switches the content, then marks only the passed footer as selected, so exactly one
		// footer looks selected. Footers are compared by reference.
		mTabHost.setCurrentTabByTag(tag);
		mrl_car.setSelected(footer == mrl_car);
		mrl_collect.setSelected(footer == mrl_collect);
		mrl_my.setSelected(footer == mrl_my);
		mrl_msg.setSelected(footer == mrl_msg);
	}

	/**
	 * 注册推送，应答由 PushReceiver 接收并记下推送编号
	 */
	private void startPush() {
		PushManager.startWork(getApplicationContext(), 0, "YOUR_PUSH_API_KEY");
	}

	@Override
	public void onClick(View v) {
		if (v == mrl_car) {
			showTab(TAB_CAR, mrl_car);
			return;
		}
		// 收藏、我的、消息需要登录
		if (U.user == null) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		} else if (v == mrl_collect) {
			showTab(TAB_COLLECT, mrl_collect);
		} else if (v == mrl_my) {
			showTab(TAB_MY, mrl_my);
		} else if (v == mrl_msg) {
			showTab(TAB_MSG, mrl_msg);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_info:
			Intent intentAbout = new Intent();
			intentAbout.setClass(this, AboutActivity.class);
			startActivity(intentAbout);
			return true;
		case R.id.action_logout:
			// 与 SwitchPortActivity 的注销相同：清除本地用户和会话，回到登录界面
			try {
				Dao<UserEntity, Integer> daoUser = OrmliteDbHelper.getDao(this, UserEntity.class);
				// A delete builder with no where clause removes every row of the user table.
				daoUser.deleteBuilder().delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// The session fields are cleared even when the delete failed, so the in-memory login
			// is gone either way.
			U.isRunning = false;
			U.user = null;
			U.sys_id = null;
			U.sys_name = null;
			U.myPorts = null;
			Intent intentLogin = new Intent();
			intentLogin.setClass(this, LoginActivity.class);
			startActivity(intentLogin);
			// Finishing removes the tabs, so pressing back from login does not return to them.
			finish();
			return true;
		case R.id.action_quite:
			// Only closes this screen; the session and the stored user stay.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
