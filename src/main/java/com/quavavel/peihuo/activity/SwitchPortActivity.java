/*
 * Lets the user view, add, save and pick business ports for their account, keeping the list in the
 * shared U.myPorts. On creation a background thread loads that list from the network, falling back
 * to local rows flagged is_my "yes" when the call returns null, then posts message 4 so the main
 * thread binds the adapter. Adding either opens PortsActivity directly or first fetches selectable
 * ports that exclude the current codes; saving sends all codes comma-joined and handleMessage acts
 * on the returned status. Picking a port updates U.currentPort and the user's last port, while
 * both back paths refuse to leave without a saved port.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.adapter.SwitchPortActivityAdapter;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.PortEntity;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.ui.gif.GifView;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * 更改港口
 */
public class SwitchPortActivity extends Activity implements IActivityInit,View.OnClickListener,AdapterView.OnItemClickListener,Handler.Callback{

	private Button mbtn_add_port;
	private Button mbtn_back;
	private ListView mlv_port;
	private SwitchPortActivityAdapter mAdapter;
	private Button mbtn_save;
	/**
	 * Starts true so the add button is refused until message 4 reports the initial load finished.
	 */
	private boolean isGetting = true;
	/**
	 * Set only when the network returned an empty (not null) list, meaning the account has no
	 * ports yet; after the first successful save the first list entry then becomes the current
	 * port.
	 */
	private boolean isNewSave = false;
	private LinearLayout mlayout_loading;
	private GifView mgv_loading;
	
	private Context mContext;
	private Intent intentClass;
	
	private Handler mHandler;
	private Dao<UserEntity, Integer> mDaoUser;
	private Dao<PortEntity, Integer> mDaoPort;
	/**
	 * Only ever set to true in this class, in onItemClick, together with the two flags below.
	 */
	public static boolean isPeihuoChangeSwitchPort = false;
	public static boolean isCollectChangeSwitchPort = false;
	public static boolean isMyChangeSwitchPort = false;
	
	/**
	 * Holds the name of the port last picked in onItemClick.
	 */
	public static String SwitchPortString;
	
	/**
	 * 可选择的港口列表
	 */
	public static ArrayList<PortEntity> portSelect;
	/*
	 * 港口切换广播
	 */
	private BroadcastReceiver switchPortReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver only reacts to the "save_gone" action type, which hides the save
			// button.
			if(intent.getAction().equals("com.quavavel.peihuo.switchportcast")){
				String action_type = intent.getStringExtra("action_type");
				if(action_type.equals("save_gone")){
					mbtn_save.setVisibility(View.GONE);
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch_port);
		mContext = this;
		findViews();
		initVars();
		setListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// U.portSelect is a port chosen on another screen; it is appended once and then cleared so
		// a later resume does not add it twice, and the save button is shown so the grown list can
		// be saved.
		if(U.portSelect != null){
			mbtn_save.setVisibility(View.VISIBLE);
			U.myPorts.add(U.portSelect);
			U.portSelect = null;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so broadcasts are only received while
		// the screen is visible; the two calls must stay paired.
		U.registerReceiver(this, switchPortReceiver, "com.quavavel.peihuo.switchportcast");//注册港口切换广播接收器
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(switchPortReceiver);//取消注册港口切换广播接收器
	}
	
	@Override
	public void findViews() {
		mbtn_add_port = (Button) findViewById(R.id.button_peihuo_switch_port_add);
		mbtn_back = (Button) findViewById(R.id.button_peihuo_switch_port_back);
		mlv_port = (ListView) findViewById(R.id.listView_peihuo_switch_port);
		mbtn_save = (Button) findViewById(R.id.button_peihuo_switch_port_save);
		mlayout_loading = (LinearLayout) findViewById(R.id.layout_switch_port_loadingbox);
		mgv_loading = (GifView) findViewById(R.id.gifView_switch_port_loading);
		mgv_loading.setGifImage(R.drawable.loading);
	}

	@Override
	public void initVars() {
		mHandler = new Handler(this);
		try {
			mDaoUser = OrmliteDbHelper.getDao(this, UserEntity.class);
			mDaoPort = OrmliteDbHelper.getDao(this, PortEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		mlayout_loading.setVisibility(View.VISIBLE);//打开正在加载
		
		// The network call runs off the main thread; its result reaches the UI only through
		// message 4.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				U.myPorts = NetUtils.getCustomerPortList();
				// A null result is treated as a network failure and replaced with the locally
				// stored ports.
				if(U.myPorts == null){
		           	 PortEntity condition = new PortEntity();
		           	 condition.setIs_my("yes");
		           	 try {
						U.myPorts = (ArrayList<PortEntity>) mDaoPort.queryForMatchingArgs(condition);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}else{
					if(U.myPorts.size() == 0){
						isNewSave = true;
					}
				}
				// Sent on every path so the loading overlay always closes and isGetting is
				// cleared.
				mHandler.sendEmptyMessage(4);
			}
		}).start();
	}

	@Override
	public void setListeners() {
		mbtn_add_port.setOnClickListener(this);
		mbtn_back.setOnClickListener(this);
		mbtn_save.setOnClickListener(this);
		mlv_port.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_peihuo_switch_port_back:
			//返回前，判断是否保存了港口，或是是否有保存的港口，如全部移除提示用户处理
			boolean allSaved = true;
			boolean anySaved = false;
			// Three outcomes for a non-empty list: e.g. [saved A, unsaved B] gives anySaved true
			// and allSaved false, so a dialog asks whether to discard the whole list (U.myPorts
			// becomes null); all saved simply finishes; none saved only shows a toast and stays.
			if(U.myPorts != null  && U.myPorts.size() > 0){
				for (PortEntity myPortEntity : U.myPorts) {
					if(!myPortEntity.getIs_save()){
						allSaved = false;
					}
					if(myPortEntity.getIs_save()){
						anySaved = true;
					}
				}
				if(anySaved){//有保存
					if(!allSaved){
						new AlertDialog.Builder(this).setMessage("返回后未保存港口，将取消添加，您确定返回吗？").setTitle("提示").setPositiveButton("返回", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								U.myPorts = null;
								SwitchPortActivity.this.finish();
							}
						}).setNegativeButton("取消", null).create().show();
					}else{
						finish();
					}
				}else{
					U.sysOut(this, "请先添加并保存港口");
				}
			}else{
				// With no ports at all the only way out is logout: LoginActivity is started, local
				// user data and session globals are cleared on a background thread, and this
				// screen finishes.
				new AlertDialog.Builder(this).setMessage("请先添加并保存业务港口，或者注销用户成为游客。").setTitle("提示").setPositiveButton("注销", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(SwitchPortActivity.this, LoginActivity.class);
						startActivity(intent);
						//对本地数据库进行操作
						new Thread(new Runnable() {
							
							@Override
							public void run() {
					           	 try {
									// The delete builder has no where clause, so every row in the
									// user table is removed.
									mDaoUser.deleteBuilder().delete();
									U.isRunning = false;//设置新的用户登录，app标志位重置
									U.user = null;
									U.sys_id = null;
									U.sys_name = null;
									U.myPorts = null;
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}).start();
						finish();
					}
				}).setNegativeButton("取消", null).create().show();
			}
			break;
		case R.id.button_peihuo_switch_port_add:
			/*打开添加港口的页面*/
			if(isGetting){
				U.sysOut(this, "正在获取网络数据");
			}else{
				// With no ports yet the full port list screen opens directly, with no server
				// filtering.
				if(U.myPorts == null || U.myPorts.size() == 0){
					intentClass = new Intent();
					intentClass.setClass(this, PortsActivity.class);
					startActivity(intentClass);
				}else{
					// The limit of 5 is checked locally before any request; the server can still
					// reject with status -2 on save.
					if(U.myPorts.size() < 5){
						/*在服务器获取可选择的港口*/
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Joins the codes, e.g. "A" and "B" give "A,B," and the trailing
								// comma is cut to "A,B"; the server result goes into the static
								// portSelect before message 0 (non-empty), 1 (empty) or 3 (null)
								// is posted.
								String portCodes = "";
								for (PortEntity entity : U.myPorts) {
									portCodes += entity.getPort_code() + ",";
								}
								if(portCodes.endsWith(",")){
									portCodes = portCodes.substring(0, portCodes.length() - 1);
								}
								
								portSelect = NetUtils.getPortListToSelect(portCodes);
								if(portSelect != null){
									if(portSelect.size() > 0){
										mHandler.sendEmptyMessage(0);
									}else{
										mHandler.sendEmptyMessage(1);
									}
								}else{
									mHandler.sendEmptyMessage(3);
								}
								
							}
						}).start();
					}else{
						U.sysOut(this, "最多只能有5个业务港口");
					}
				}
			}
			break;
		case R.id.button_peihuo_switch_port_save:
			/*保存港口到本地和网络*/
			if(U.myPorts == null || U.myPorts.size() == 0){
				U.sysOut(this, "请选择业务港口");
			}else{
				// flagSave stays true only when every port is already saved, so a request is sent
				// only if at least one port is new; the full list of codes is sent, not just the
				// new ones.
				boolean flagSave = true;//判断是否有新添加的港口
				for (PortEntity entity : U.myPorts) {
					if(entity.getIs_save() == false){
						flagSave = false;
					}
				}
				if(!flagSave){
					new Thread(new Runnable() {
						@Override
						public void run() {
							String portCodes = "";
							for (PortEntity entity : U.myPorts) {
								portCodes += entity.getPort_code() + ",";
							}
							if(portCodes.endsWith(",")){
								portCodes = portCodes.substring(0, portCodes.length() - 1);
							}
							// The server status travels in arg1 and is interpreted in
							// handleMessage case 2.
							int status = NetUtils.saveCustomerPort(portCodes);
							Message message = new Message();
							message.what = 2;
							message.arg1 = status;
							mHandler.sendMessage(message);
						}
					}).start();
				}else{
					U.sysOut(this, "未添加新港口");
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Switching is refused while any port is unsaved; position indexes U.myPorts, the same
		// list the adapter shows.
		boolean allSaved = true;
		for (PortEntity entity : U.myPorts) {
			if(entity.getIs_save() == false){
				allSaved = false;
			}
		}
		if(!allSaved){
			U.sysOut(this, "请先保存或删除新添加港口");
		}else{
			/*切换港口并重新加载*/
			isPeihuoChangeSwitchPort = true;
			// All three static change flags are raised together whenever the current port changes.
			isCollectChangeSwitchPort = true;
			isMyChangeSwitchPort = true;
			/*更新当前港口信息*/
			U.currentPort.setPort_code(U.myPorts.get(position).getPort_code());
			// Code and name are copied into the existing U.currentPort object rather than
			// replacing it.
			U.currentPort.setPort_name(U.myPorts.get(position).getPort_name());
			SwitchPortString = U.currentPort.getPort_name();
			/*最近港口更新*/
			U.user.setLast_port(U.currentPort.getPort_code());
			// Persists the chosen port as the user's last port; a database error is only printed
			// and the screen still finishes.
			try {
				mDaoUser.update(U.user);//改变最近登录港口
			} catch (SQLException e) {
				e.printStackTrace();
			}
			finish();
		}
	}
	
	
	/**
	 * Repeats the back-button checks for the hardware back key; false is returned in every case.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//返回前，判断是否保存了港口，或是是否有保存的港口，如全部移除提示用户处理
		if(KeyEvent.KEYCODE_BACK == keyCode){
			boolean allSaved = true;
			boolean anySaved = false;
			
			if(U.myPorts != null  && U.myPorts.size() > 0){
				for (PortEntity myPortEntity : U.myPorts) {
					if(!myPortEntity.getIs_save()){
						allSaved = false;
					}
					if(myPortEntity.getIs_save()){
						anySaved = true;
					}
				}
				if(anySaved){//有保存
					if(!allSaved){
						new AlertDialog.Builder(this).setMessage("返回后未保存港口，将取消添加，您确定返回吗？").setTitle("提示").setPositiveButton("返回", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								U.myPorts = null;
								SwitchPortActivity.this.finish();
							}
						}).setNegativeButton("取消", null).create().show();
					}else{
						finish();
					}
				}else{
					U.sysOut(this, "请先添加并保存港口");
				}
			}else{
				new AlertDialog.Builder(this).setMessage("请先添加并保存业务港口，或者注销用户成为游客。").setTitle("提示").setPositiveButton("注销", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(SwitchPortActivity.this, LoginActivity.class);
						startActivity(intent);
						//对本地数据库进行操作
						new Thread(new Runnable() {
							
							@Override
							public void run() {
					           	 try {
									mDaoUser.deleteBuilder().delete();
									U.isRunning = false;//设置新的用户登录，app标志位重置
									U.user = null;
									U.sys_id = null;
									U.sys_name = null;
									U.myPorts = null;
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}).start();
						finish();
					}
				}).setNegativeButton("取消", null).create().show();
			}
			return false;
		}else{
			return false;
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Codes come from the worker threads: 0 and 1 from the selectable-port fetch, 2 from
		// saving, 3 from a failed fetch, 4 from the initial load.
		switch (msg.what) {
		case 0://获取到了港口列表 
			intentClass = new Intent(this,PortSelectActivity.class);
			startActivity(intentClass);
			break;
		case 1://无可选择港口
			U.sysOut(this, "无可选择港口");
			break;
		case 2://保存港口的返回结果
			// Save status: 1 success, -1 ports changed elsewhere, 0 failure, -2 more than five
			// ports, -3 account disabled; any other value is ignored.
			switch (msg.arg1) {
			case 1:
				// Every port is marked saved and a fresh adapter is bound so the list reflects the
				// saved state.
				for (PortEntity entity : U.myPorts) {
					entity.setIs_save(true);
				}
				mAdapter = new SwitchPortActivityAdapter(this, U.myPorts);
				mlv_port.setAdapter(mAdapter);
				U.sysOut(this, "保存成功");
				
				if(isNewSave){//第一次保存港口，则将第一个设置为当前港口
					U.currentPort.setPort_code(U.myPorts.get(0).getPort_code());
					U.currentPort.setPort_name(U.myPorts.get(0).getPort_name());
				}
				
				// Runs for every successful save, so the last port is rewritten and MainActivity
				// is started without finishing this screen.
				U.user.setLast_port(U.currentPort.getPort_code());
				try {
					mDaoUser.update(U.user);//改变最近登录港口
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				intentClass = new Intent();
				intentClass.setClass(this, MainActivity.class);
				startActivity(intentClass);
				
				break;
			case -1:
				U.sysOut(this, "业务港口已被修改过，正在重新加载");
				break;
			case 0:
				U.sysOut(this, "保存失败");
				break;
			case -2:
				U.sysOut(this, "超过了最大数量5");
				break;
			case -3:
				U.sysOut(this, "账号被禁用");
				break;
			default:
				break;
			}
			break;
		case 3://获取网络数据失败
			U.sysOut(this, "获取网络数据失败");
			break;
		case 4:
			mlayout_loading.setVisibility(View.GONE);
			mAdapter = new SwitchPortActivityAdapter(mContext, U.myPorts);
			mlv_port.setAdapter(mAdapter);
			// Clearing isGetting here unlocks the add button only after the list is bound.
			isGetting = false;
			break;
		default:
			break;
		}
		return false;
	}

}
