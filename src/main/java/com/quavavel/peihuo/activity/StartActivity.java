/*
 * Startup screen that prepares the local database and network helpers, then decides which screen
 * opens next. initVars must run before start, because start uses the DAOs, mUser and mHandler that
 * it sets. On a worker thread, start refreshes the port and category tables from the network,
 * falling back to stored rows, and picks a current port into static fields of U. It then posts a
 * code to mHandler, and handleMessage schedules a timer task that opens MainActivity or
 * SwitchPortActivity, or exits after a notice.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.mobstat.StatService;
import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.CategoryEntity;
import com.quavavel.peihuo.entity.ContactEntity;
import com.quavavel.peihuo.entity.MessageEntity;
import com.quavavel.peihuo.entity.PeiHuoEntity;
import com.quavavel.peihuo.entity.PortEntity;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.net.HttpClientHelper;
import com.quavavel.peihuo.utils.ExpressionUtils;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends Activity implements IActivityInit, Handler.Callback{
	
	private Handler mHandler;
	
	/**
	 * Set only when the user table holds exactly one row; when it is null, start takes the branch
	 * for no stored user.
	 */
	private UserEntity mUser;
	
	/**
	 * Written by the worker thread in start, and read there again when no user is stored.
	 */
	private ArrayList<PortEntity> usualPorts;
	
	private  Dao<UserEntity, Integer> mDaoUser;
	
	private  Dao<PortEntity, Integer> mDaoPort;
	
	private  Dao<CategoryEntity, Integer> mDaoCategory;
	
	private  Dao<ContactEntity, Integer> mDaoContact;
	
	private  Dao<MessageEntity, Integer> mDaoMessage;
	
	private  Dao<PeiHuoEntity, Integer> mDaoPeihuo;
	
	/**
	 * A single Timer runs the delayed tasks; the navigation cases in handleMessage cancel it once
	 * the next screen opens.
	 */
	private Timer mTimer_start;

	/**
	 * Each task only posts a fixed code to mHandler, so the timer thread never touches the UI
	 * itself.
	 */
	private TimerTask mTimerTask_start_login;
	private TimerTask mTimerTask_start_main;
	private TimerTask mTimerTask_start_switchPort;
	private TimerTask mTimerTask_start_quit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		// When U.isRunning is already true, all setup is skipped and MainActivity opens at once.
		if (!U.isRunning) {
			findViews();
			initVars();
			setListeners();
			start();
		}else {
			Intent intent = new Intent();
			intent.setClass(StartActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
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
		
	}

	@Override
	public void initVars() {
		// The helpers are set up before any DAO is fetched, because getDao and getConnection below
		// go through OrmliteDbHelper.
		ExpressionUtils.init(StartActivity.this);
		OrmliteDbHelper.copyDataBase(StartActivity.this);
		OrmliteDbHelper.initHelper(this);
		HttpClientHelper.initHelper(StartActivity.this);
		U.getDisplayMetrics(StartActivity.this);
		U.initUpdatePath();
		try {
			mDaoUser = OrmliteDbHelper.getDao(StartActivity.this, UserEntity.class);
			// With auto-commit off on the shared connection, the writes in this class stay pending
			// until the commit calls that follow each savepoint.
			mDaoUser.setAutoCommit(OrmliteDbHelper.getConnection(), false);

			mDaoPort = OrmliteDbHelper.getDao(StartActivity.this, PortEntity.class);
			mDaoPort.setAutoCommit(OrmliteDbHelper.getConnection(), false);
			
			mDaoCategory = OrmliteDbHelper.getDao(StartActivity.this, CategoryEntity.class);
			mDaoCategory.setAutoCommit(OrmliteDbHelper.getConnection(), false);
			
			mDaoMessage = OrmliteDbHelper.getDao(StartActivity.this, MessageEntity.class);
			mDaoContact = OrmliteDbHelper.getDao(StartActivity.this, ContactEntity.class);
			mDaoPeihuo = OrmliteDbHelper.getDao(StartActivity.this, PeiHuoEntity.class);
			
			// drop cargo records older than three days
			String date = U.getDate3DaysBefore();
			// The savepoint covers both the delete and the user query, and the commit after the
			// query makes the delete permanent.
			Savepoint getUserTran= OrmliteDbHelper.getConnection().setSavePoint("getUser");
			mDaoPeihuo.executeRaw("delete from peihuo where CreateTime<'"+date+"'");
			
			ArrayList<UserEntity> users = (ArrayList<UserEntity>) mDaoUser.queryForAll();
			OrmliteDbHelper.getConnection().commit(getUserTran);
			// One row becomes mUser and zero rows leave it null. Two or more rows throw, and the
			// catch below also leaves mUser null, so start then takes its branch for no user.
			if (users != null) {
				if (users.size()==1) {
					mUser = users.get(0);
				} else if (users.size()>1) {
					throw new Exception("用户信息异常");
				}
			}
			
		} catch (Exception e) {
			// A failure anywhere in this block is only printed, so later DAOs may stay unassigned,
			// while the handler and timer below are still created.
			e.printStackTrace();
		}
		
		// The Handler is created on the main thread during onCreate, so handleMessage runs on that
		// thread even when a worker or timer thread posts to it.
		mHandler = new Handler(this);

		mTimer_start = new Timer();
		mTimerTask_start_login = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		};
		mTimerTask_start_main = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(1);
			}
		};
		mTimerTask_start_switchPort = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(2);
			}
		};
		mTimerTask_start_quit = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(3);
			}
		};
	}

	@Override
	public void setListeners() {
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Codes 0 to 3 come from the timer tasks and open the next screen or exit; codes 4 to 6
		// come from the worker thread in start() and only schedule those tasks. Routing through
		// mHandler keeps startActivity and finish on the main thread. Opening the next screen
		// also ends the timer's thread.
		switch (msg.what) {
		case 0:
			Intent intent_start_login = new Intent();
			intent_start_login.setClass(StartActivity.this, LoginActivity.class);
			startActivity(intent_start_login);
			mTimer_start.cancel();
			finish();
			break;
		case 1:
			Intent intent_start_main = new Intent();
			intent_start_main.setClass(StartActivity.this, MainActivity.class);
			startActivity(intent_start_main);
			mTimer_start.cancel();
			finish();
			break;
		case 2:
			Intent intent_start_switchPort = new Intent();
			intent_start_switchPort.setClass(StartActivity.this, SwitchPortActivity.class);
			startActivity(intent_start_switchPort);
			mTimer_start.cancel();
			finish();
			break;
		case 3:
			// Ends the whole process, five seconds after the network failure notice from case 6.
			System.exit(0);
			break;
		case 4:
			// The timer's own thread waits one second and then posts code 1 back to this handler.
			mTimer_start.schedule(mTimerTask_start_main, 1000);
			break;
		case 5:
			mTimer_start.schedule(mTimerTask_start_switchPort, 1000);
			break;
		case 6:
			U.sysOut(StartActivity.this, "获取数据失败，请检查网络设置");
			mTimer_start.schedule(mTimerTask_start_quit, 5000);
			break;
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run after this callback.
		return false;
	}
	
	public void start() {
		// The network calls and database writes run off the main thread, and the results reach the
		// UI only through mHandler codes 4 to 6.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CategoryEntity> categories = null;
				ArrayList<PortEntity> ports = NetUtils.getSysPorts();
				// A non-empty port list from the network replaces the whole port table. A null or
				// empty one leaves the table as it is, and its stored rows are used instead.
				if (ports != null && ports.size()>0) {
					try {
						Savepoint updatePorts = OrmliteDbHelper.getConnection().setSavePoint("updatePorts");
						mDaoPort.deleteBuilder().delete();
						for (PortEntity portEntity : ports) {
							mDaoPort.create(portEntity);
						}
						OrmliteDbHelper.getConnection().commit(updatePorts);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
				} else {
					try {
						ports = (ArrayList<PortEntity>) mDaoPort.queryForAll();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				if (ports != null && ports.size()>0) {
					// Categories are requested for the first port's code only, whether that port
					// came from the network or from the stored table.
					categories = NetUtils.getCategories(ports.get(0).getPort_code());
					if (categories != null && categories.size()>0) {
						try {
							Savepoint updateCate = OrmliteDbHelper.getConnection().setSavePoint("updateCate");
							mDaoCategory.deleteBuilder().delete();
							for (CategoryEntity categoryEntity : categories) {
								mDaoCategory.create(categoryEntity);
							}
							OrmliteDbHelper.getConnection().commit(updateCate);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					} else {
						try {
							categories = (ArrayList<CategoryEntity>) mDaoCategory.queryForAll();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					
					usualPorts = NetUtils.getUsualPort();
					try {
						// Usual ports from the network are flagged is_usual='yes' by port code.
						// Without them, the rows already flagged are loaded back into usualPorts.
						if (usualPorts != null && usualPorts.size()>0) {
							Savepoint updatePorts = OrmliteDbHelper.getConnection().setSavePoint("updatePorts");
							for (int i = 0; i < usualPorts.size(); i++) {
								mDaoPort.executeRaw("update port set is_usual='yes' where port_code=?", usualPorts.get(i).getPort_code());
							}
							OrmliteDbHelper.getConnection().commit(updatePorts);
						} else {
							Savepoint getUsualPorts = OrmliteDbHelper.getConnection().setSavePoint("getUsualPorts");
							PortEntity portEntity = new PortEntity();
							portEntity.setIs_usual("yes");
							usualPorts = (ArrayList<PortEntity>) mDaoPort.queryForMatchingArgs(portEntity);
							OrmliteDbHelper.getConnection().commit(getUsualPorts);
						}
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}
				
				if (mUser != null) {
					U.user = mUser;
					try {
						U.contacts = (ArrayList<ContactEntity>) mDaoContact.queryForAll();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// An empty tick on the stored user leaves U.tick unchanged.
					if (!TextUtils.isEmpty(U.user.getTick())) {
						U.tick = U.user.getTick();
					}
					U.sys_id = U.user.getUser_id();
					U.sys_name = U.user.getUser_name();
					U.sys_mobile = U.user.getSys_mobile();
					// Reports the user as online before the customer's port list is requested.
					NetUtils.setOnlineStatus(U.sys_id, "1");
					ArrayList<PortEntity> myPorts = NetUtils.getCustomerPortList();
					if (myPorts != null) {
						U.myPorts = myPorts;
						U.myCategories = categories;
						if (myPorts.size() > 0) {
							// With a stored last port, every customer port is flagged is_my, and
							// the one whose code matches becomes the current port. For example,
							// with ports A and B and last port "B", both are flagged and B becomes
							// current.
							if (!TextUtils.isEmpty(U.user.getLast_port())) {
								for (PortEntity portEntity : myPorts) {
									if (portEntity.getPort_code().equals(U.user.getLast_port())) {
										U.currentPort.setPort_code(portEntity.getPort_code());
										U.currentPort.setPort_name(portEntity.getPort_name());
									}
									try {
										Savepoint updatemyport = OrmliteDbHelper.getConnection().setSavePoint("updatemyport");
										mDaoPort.executeRaw("update port set is_my='yes' where port_code=?", portEntity.getPort_code());
										OrmliteDbHelper.getConnection().commit(updatemyport);
									} catch (SQLException e) {
										e.printStackTrace();
									}
								}
							}
							// If no match set a code, the first customer port becomes current.
							// With last port empty and ports A and B, A is chosen.
							if (TextUtils.isEmpty(U.currentPort.getPort_code())) {
								U.currentPort.setPort_code(myPorts.get(0).getPort_code());
								U.currentPort.setPort_name(myPorts.get(0).getPort_name());
							}
							mHandler.sendEmptyMessage(4);
						} else {
							// The customer has no ports, so the port-switch screen opens instead
							// of the main screen.
							mHandler.sendEmptyMessage(5);
						}
					} else {
						// A null customer list falls back to stored rows: the port matching the
						// last port code, and the rows flagged is_my.
						if (!TextUtils.isEmpty(U.user.getLast_port())) {
							PortEntity portEntity1 = new PortEntity();
							portEntity1.setPort_code(U.user.getLast_port());
							PortEntity portEntity2 = new PortEntity();
							portEntity2.setIs_my("yes");
							try {
								ArrayList<PortEntity> portEntities = (ArrayList<PortEntity>) mDaoPort.queryForMatchingArgs(portEntity1);
								if (portEntities != null && portEntities.size()>0) {
									U.currentPort.setPort_code(portEntities.get(0).getPort_code());
									U.currentPort.setPort_name(portEntities.get(0).getPort_name());
								}
								ArrayList<PortEntity> portEntities2 = (ArrayList<PortEntity>) mDaoPort.queryForMatchingArgs(portEntity2);
								if (portEntities2 != null && portEntities2.size()>0) {
									U.myPorts = portEntities2;
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
							// Moves on to the main screen even when neither stored query found a
							// row.
							mHandler.sendEmptyMessage(4);
						} else {
							mHandler.sendEmptyMessage(5);
						}
					}
				} else {
					// Without a stored user, the current port is the first usual port, or else the
					// first port. Only when both lists are empty does code 6 show the notice and
					// schedule the exit.
					if (usualPorts != null && usualPorts.size()>0){
						U.currentPort.setPort_code(usualPorts.get(0).getPort_code());
						U.currentPort.setPort_name(usualPorts.get(0).getPort_name());
						mHandler.sendEmptyMessage(4);
					} else {
						if (ports != null && ports.size()>0) {
							U.currentPort.setPort_code(ports.get(0).getPort_code());
							U.currentPort.setPort_name(ports.get(0).getPort_name());
							mHandler.sendEmptyMessage(4);
						} else {
							mHandler.sendEmptyMessage(6);
						}
					}
				}
			}
		}).start();
	}
}
