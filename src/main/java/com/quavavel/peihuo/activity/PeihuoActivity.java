/*
 * Shows the freight entries of one port as a paged list read from a local ORMLite table, syncing
 * that table from the server first whenever the network is available. GetInfoAndAttention sends
 * the newest local row's column 3 and the stored attend time to NetUtils on a worker thread;
 * handlerPartListPeiHuo passes a status-1 result to insertDao, which merges entries, collect
 * records and the user row in three savepoint transactions and then posts to handlerShowPeihuo.
 * That handler runs publicQueryDao or SearchQueryDao, chosen by SearchFlag, which page 30 rows at
 * a time into ListPeiHuo using limitCount as the end of the page. Row clicks toggle an expanded
 * flag and wire chat, collect and dialing buttons, and onResume reacts to static flags left by
 * other activities.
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
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.adapter.PeihuoActivityAdapter;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.CollectEntity;
import com.quavavel.peihuo.entity.ContactEntity;
import com.quavavel.peihuo.entity.PeiHuoEntity;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.refreshlistview.UpRefreshListView;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handlers declared as fields are built during construction on the main thread, so their
 * no-argument constructor binds them to the main looper; worker threads post results to them, so
 * every view update here happens on the main thread.
 */
public class PeihuoActivity extends Activity implements IActivityInit,
		View.OnClickListener, UpRefreshListView.IXListViewListener, AdapterView.OnItemClickListener {

	private UpRefreshListView mlv;// 拖车宝列表

	private Button mbtn_ports, mbtn_subscribe;// 切换港口按钮和我的订阅按钮
	private ImageView miv_search;// 搜索图标
	private TextView mtv_save, mtv_title;// 保存关键字和列表标题
	private EditText et_search;// 搜索框
	private LinearLayout mll_loadingbox;// 加载框
	private TextView mtv_subscribe_count;// 我的订阅未读消息数

	private PeihuoActivityAdapter peihuoActivityAdapter;// 适配器
	/**
	 * Holds a list-view position, not a list index: the selected row is
	 * ListPeiHuo.get(mllFlagPosition - 1). Every first-page query resets it to 1, and the row
	 * buttons read it at the moment they are tapped.
	 */
	private int mllFlagPosition = 1;// 当前选中position
	private boolean isFirstOnCreate = true;// 是否是第一次onCreate
	private Dao<PeiHuoEntity, Integer> PeiHuoDao;// 拖车宝数据库对象
	private Dao<CollectEntity, Integer> CollectDao;// 收藏数据库对象
	private Dao<UserEntity, Integer> UserDao;// 个人资料数据库对象
	/**
	 * Raw rows from "select *", addressed by column index: column 1 is the expanded flag ("1"
	 * open, "0" closed), column 2 is the InfoID used for collect records, and column 17 is the
	 * collect state ("0" collected, "1" not collected, "2" not yet checked locally). The indexes
	 * follow the peihuo table's column order.
	 */
	private List<String[]> ListPeiHuo;// 拖车宝List
	private Intent intent;// 用于页面跳转
	private Handler mHandler;// 用于下拉刷新和上拉加载
	/**
	 * Set only by onRefresh and cleared by the next GetInfoAndAttention call, so it affects
	 * exactly one request.
	 */
	private boolean isonRefresh = false;// 是否下拉刷新true:下拉刷新lv中包含进度条 false:显示加载框
	/**
	 * Also sent as message.what to handlerShowPeihuo, so its values must stay 0 and 1 to match
	 * that handler's branches.
	 */
	private int SearchFlag = 0;// 0按港口查询 1按关键字搜索
	private String SearchString = "";// 用于保存关键字
	private Context mContext;// 上下文对象
	private AndroidDatabaseConnection connection;// 数据库连接
	/**
	 * Marks the end of the current page; queries use offset limitCount - 30. Example: after two
	 * load-mores it is 90, giving "limit 60,30".
	 */
	private int limitCount = 30;// 上拉加载时用于标记加载多少条数据
	/**
	 * One savepoint name serves every transaction in this activity.
	 */
	private String pointName = "pointName";
	/**
	 * Shared by publicQueryDao and SearchQueryDao on the main thread; insertDao keeps its own
	 * local savepoint instead.
	 */
	private Savepoint savepoint = null;// 保存点

	/**
	 * Set to true whenever a collect or uncollect request starts; this activity never resets it.
	 */
	public static boolean isPeihuoCollectFlag = false;// 标记本页面是否操作过收藏
	public static int screenHeight;
	public static int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_peihuo);

		mContext = this;

		// findViews must run first because initVars writes to the title and list views and
		// setListeners attaches to every button, including mbtn_publish.
		findViews();
		initVars();
		setListeners();
	}

	@Override
	public void findViews() {
		mlv = (UpRefreshListView) findViewById(R.id.listView_peihuo);
		mbtn_ports = (Button) findViewById(R.id.button_peihuo_ports);
		mbtn_subscribe = (Button) findViewById(R.id.button_peihuo_subscribe);
		miv_search = (ImageView) findViewById(R.id.imageView_peihuo_search);
		mtv_save = (TextView) findViewById(R.id.textView_peihuo_save);
		mtv_title = (TextView) findViewById(R.id.textView_peihuo_title);
		et_search = (EditText) findViewById(R.id.editText_peihuo_search);
		mtv_subscribe_count = (TextView) findViewById(R.id.textView_peihuo_subscribe_count);
		mll_loadingbox = (LinearLayout) findViewById(R.id.layout_peihuo_loadingbox);

		mtv_title.requestFocus();// title获取焦点
		
		mbtn_publish = (Button) findViewById(R.id.button_peihuo_publish);
	}

	@Override
	public void setListeners() {
		mbtn_ports.setOnClickListener(this);
		mbtn_subscribe.setOnClickListener(this);
		miv_search.setOnClickListener(this);
		mtv_save.setOnClickListener(this);
		mlv.setOnItemClickListener(this);
		mlv.setXListViewListener(this);
		
		mbtn_publish.setOnClickListener(this);
	}

	@Override
	public void initVars() {
		// If any getDao call throws, the trace is printed and that DAO, the ones after it and the
		// connection remain null.
		try {
			PeiHuoDao = OrmliteDbHelper.getDao(PeihuoActivity.this,
					PeiHuoEntity.class);
			CollectDao = OrmliteDbHelper.getDao(PeihuoActivity.this,
					CollectEntity.class);
			UserDao = OrmliteDbHelper.getDao(PeihuoActivity.this,
					UserEntity.class);
			connection = OrmliteDbHelper.getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		mtv_title.setText(U.currentPort.getPort_name());// 设置标题
		SearchFlag = 0;// 初始请求
		// With SearchFlag at 0, the fetch ends in publicQueryDao, or the offline branch queries by
		// port directly.
		GetInfoAndAttention();// 请求网络数据
		Calendar calendar = Calendar.getInstance();// 设置时间为现在
		// lastTime is a static field of UpRefreshListView, so setting it here seeds the refresh
		// time for every such list.
		UpRefreshListView.lastTime = calendar.getTime().toLocaleString();// 更新刷新时间
		GetAllPortSumUnReadCount();// 请求未读消息数量
		// Only onRefresh and onLoadMore post to mHandler, and both are triggered by list gestures
		// that arrive after onCreate returns.
		mHandler = new Handler();
		mlv.stopLoadMore(false);
	}

	// 获取未读消息数量
	public void GetAllPortSumUnReadCount() {
		// The badge request runs only with network and a logged-in user; in every other case the
		// badge is hidden.
		if (U.isNetworkAvailable(mContext)) {
			if (U.user != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The network call runs off the main thread and hands its string to the
						// handler below, which alone touches the badge.
						String count = NetUtils.GetAllPortSumUnReadCount();
						Message message = new Message();
						message.obj = count;
						handlerGetAllPortSumUnReadCount.sendMessage(message);
					}
				}).start();
			} else {
				mtv_subscribe_count.setVisibility(View.GONE);
			}
		} else {
			mtv_subscribe_count.setVisibility(View.GONE);
		}
	}

	Handler handlerGetAllPortSumUnReadCount = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Zero leaves the badge unchanged; counts above 50 are capped, e.g. "73" shows "50+"
			// while "12" shows "12".
			int count = Integer.parseInt((String) msg.obj);
			if (count != 0) {
				if(count>50){
					mtv_subscribe_count.setText("50+");
				}else{
					mtv_subscribe_count.setText((String) msg.obj);
				}
				mtv_subscribe_count.setVisibility(View.VISIBLE);
			}
		}
	};

	// 网络请求配货信息和收藏
	public void GetInfoAndAttention() {
		// Restoring 30 makes the query that follows the fetch take the first-page branch and
		// replace the adapter.
		limitCount = 30;// 每次网络加载都重置为30，除上拉加载外
		if (isonRefresh) {// 下拉刷新时
			isonRefresh = false;
		} else {// 非下拉刷新时显示加载框
			mll_loadingbox.setVisibility(View.VISIBLE);
		}
		if (U.isNetworkAvailable(mContext)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String sql;
					List<String[]> list_part = null;
					List<UserEntity> listUserEntities = null;
					try {
						// Reads the newest local row of the current port; its column 3 and the
						// first user row's attend time go to the server. Without local rows both
						// values are sent as empty strings, and without a user row only the attend
						// time is empty.
						sql = "select * from peihuo where PortCode ='"
								+ U.currentPort.getPort_code()
								+ "' order by CreateTime desc limit 1";
						listUserEntities = UserDao.queryForAll();
						list_part = PeiHuoDao.queryRaw(sql).getResults();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					ArrayList<Object> result;
					if (list_part != null && list_part.size() > 0) {
						if (listUserEntities != null
								&& listUserEntities.size() > 0) {
							result = NetUtils.GetInfoAndAttention(
									U.currentPort.getPort_code(),
									U.currentPort.getPort_name(), list_part
											.get(0)[3], listUserEntities.get(0)
											.getAttend_time());
						} else {
							result = NetUtils.GetInfoAndAttention(
									U.currentPort.getPort_code(),
									U.currentPort.getPort_name(), list_part
											.get(0)[3], "");
						}
					} else {
						result = NetUtils.GetInfoAndAttention(
								U.currentPort.getPort_code(),
								U.currentPort.getPort_name(), "", "");
					}
					Message message = new Message();
					// handlerPartListPeiHuo acts only on what 0.
					message.what = 0;
					message.obj = result;
					handlerPartListPeiHuo.sendMessage(message);
				}
			}).start();
		} else {
			// Offline, no network fetch happens: the loading box is hidden and the local table is
			// queried at once according to SearchFlag.
			mll_loadingbox.setVisibility(View.GONE);
			if (SearchFlag == 0) {
				publicQueryDao();
			} else if (SearchFlag == 1) {
				SearchQueryDao();
			}
		}
	}

	// 请求handler
	Handler handlerPartListPeiHuo = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The result's first element is an Integer status. A null or empty result produces no
			// UI change. Status 1 hands the result to insertDao; -2 ends the process with
			// System.exit after the message; -1 opens SwitchPortActivity; any other value reports
			// a failed request.
			if (msg.what == 0) {
				ArrayList<Object> result = (ArrayList<Object>) msg.obj;
				if (result != null && result.size() > 0) {
					int status = (Integer) result.get(0);
					if (status == 1) {
						insertDao(result);
					} else if (status == -2) {// 账号被禁用
						U.sysOut(mContext, "账号被禁用");
						mll_loadingbox.setVisibility(View.GONE);// 隐藏加载框
						System.exit(0);
					} else if (status == -1) {// 没有业务港口
						U.sysOut(mContext, "没有业务港口");
						mll_loadingbox.setVisibility(View.GONE);// 隐藏加载框
						intent = new Intent(PeihuoActivity.this,
								SwitchPortActivity.class);
						startActivity(intent);
					} else {
						mll_loadingbox.setVisibility(View.GONE);// 隐藏加载框
						U.sysOut(mContext, "请求数据失败");
					}
				}
			}
		}
	};

	// 增量更新数据库
	public void insertDao(final ArrayList<Object> result) {
		// Merges a server result into the local tables on a worker thread. Element 1 holds the new
		// PeiHuoEntity list and element 2 the CollectEntity list. Entries, collect records and the
		// user row are each written in their own savepoint transaction, committed before the next
		// starts. Only after all three commit is handlerShowPeihuo told to re-query; on any
		// exception the current savepoint is rolled back and no message is sent, so the list is
		// not refreshed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 本线程的保存点，不与主线程的查询共用
				Savepoint savepoint = null;
				try {
					if (result != null && result.size() > 1) {
						ArrayList<PeiHuoEntity> List_part_peihuo = (ArrayList<PeiHuoEntity>) result
								.get(1);
						ArrayList<CollectEntity> List_part_collect = (ArrayList<CollectEntity>) result
								.get(2);
						// 更新拖车宝数据库
						PeiHuoDao.setAutoCommit(connection, false);
						// Auto-commit is turned off on the shared connection before the savepoint
						// so the deletes and creates below commit together.
						savepoint = connection.setSavePoint(pointName);// 开启事务
						PeiHuoEntity peiHuoEntityFirst = new PeiHuoEntity();
						peiHuoEntityFirst.setPortCode(U.currentPort
								.getPort_code());
						List<PeiHuoEntity> listEntitiesFirst = PeiHuoDao
								.queryForMatchingArgs(peiHuoEntityFirst);
						// The port check only decides whether incoming rows need a duplicate
						// lookup; when the port has no local rows, each incoming row is inserted
						// without one.
						if (listEntitiesFirst != null
								&& listEntitiesFirst.size() > 0) {
							for (int i = 0; i < List_part_peihuo.size(); i++) {
								PeiHuoEntity peiHuoEntitySecond = List_part_peihuo
										.get(i);
								PeiHuoEntity peiHuoMatch = new PeiHuoEntity();
								peiHuoMatch.setInfoID(peiHuoEntitySecond
										.getInfoID());
								// queryForMatchingArgs matches on the probe's fields that are not
								// at their default value, so this probe matches by InfoID alone,
								// across all ports.
								List<PeiHuoEntity> listEntitiesSecond = PeiHuoDao
										.queryForMatchingArgs(peiHuoMatch);
								if (listEntitiesSecond != null
										&& listEntitiesSecond.size() > 0) {
									// An existing row is replaced by deleting every match and
									// creating the incoming entity, so after this step one row per
									// InfoID holds the server's values.
									PeiHuoDao.delete(listEntitiesSecond);
									PeiHuoDao.create(peiHuoEntitySecond);
								} else {
									PeiHuoDao.create(peiHuoEntitySecond);
								}
							}
						} else {
							for (int i = 0; i < List_part_peihuo.size(); i++) {
								PeiHuoDao.create(List_part_peihuo.get(i));
							}
						}
						connection.commit(savepoint);// 提交事务
						// 更新收藏数据库
						CollectDao.setAutoCommit(connection, false);
						savepoint = connection.setSavePoint(pointName);// 开启事务
						CollectEntity collectEntityFirst = new CollectEntity();
						collectEntityFirst.setPortCode(U.currentPort
								.getPort_code());
						// The probe sets both port and U.sys_id, so records with another sys_id
						// for the same port do not count toward the existence check.
						collectEntityFirst.setSystem_id(U.sys_id);
						List<CollectEntity> collectEntitiesFirst = CollectDao
								.queryForMatchingArgs(collectEntityFirst);
						if (collectEntitiesFirst != null
								&& collectEntitiesFirst.size() > 0) {
							for (int i = 0; i < List_part_collect.size(); i++) {
								CollectEntity collectEntitySecond = List_part_collect
										.get(i);
								CollectEntity collectMatch = new CollectEntity();
								collectMatch.setInfoID(collectEntitySecond
										.getInfoID());
								// Matching uses InfoID and U.sys_id together, so the same entry
								// stored under another sys_id is left untouched.
								collectMatch.setSystem_id(U.sys_id);
								List<CollectEntity> collectEntitiesSecond = CollectDao
										.queryForMatchingArgs(collectMatch);
								if (collectEntitiesSecond != null
										&& collectEntitiesSecond.size() > 0) {
									CollectDao.delete(collectEntitiesSecond);
									CollectDao.create(collectEntitySecond);
								} else {
									CollectDao.create(collectEntitySecond);
								}
							}
						} else {
							for (int i = 0; i < List_part_collect.size(); i++) {
								CollectDao.create(List_part_collect.get(i));
							}
						}
						connection.commit(savepoint);// 提交事务
						// 更新用户表
						UserDao.setAutoCommit(connection, false);
						savepoint = connection.setSavePoint(pointName);// 开启事务
						List<UserEntity> listUserEntities = UserDao
								.queryForAll();
						if (listUserEntities != null
								&& listUserEntities.size() > 0) {
							// Only the first user row is updated, taking U.attendTime; with no
							// user row this transaction commits nothing.
							listUserEntities.get(0).setAttend_time(
									U.attendTime);
							UserDao.update(listUserEntities.get(0));
						}
						connection.commit(savepoint);// 提交事务
					}
					Message message = new Message();
					// SearchFlag is read when the worker finishes, so a mode change made meanwhile
					// decides which query runs.
					message.what = SearchFlag;
					handlerShowPeihuo.sendMessage(message);
				} catch (Exception e) {
					// If the failure happened before the first savepoint was set, rollback
					// receives null.
					try {
						//事务出错回滚
						connection.rollback(savepoint);
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}
			}
		}).start();
	}

	// 界面更新handler
	Handler handlerShowPeihuo = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reached both after insertDao and from onLoadMore, which sends SearchFlag as what;
			// the loading box is hidden in both cases.
			mll_loadingbox.setVisibility(View.GONE);
			if (msg.what == 0) {
				publicQueryDao();
			} else if (msg.what == 1) {
				SearchQueryDao();
			}
		}
	};

	// 初始请求和上拉加载查询数据库
	public synchronized void publicQueryDao() {
		// Reads one page of the current port's rows, newest CreateTime first. With limitCount 30
		// the SQL ends "limit 0,30" and the result replaces ListPeiHuo and the adapter; with 60 it
		// ends "limit 30,30" and the rows are appended to the existing list. Being synchronized on
		// the activity, it never overlaps SearchQueryDao.
		try {
			if (limitCount <= 30) {
				mllFlagPosition = 1;
			}
			// 开启事务
			PeiHuoDao.setAutoCommit(connection, false);
			// The read runs inside a savepoint committed right after it, on the same connection
			// insertDao writes through.
			savepoint = connection.setSavePoint(pointName);
			String sql = "select * from peihuo where PortCode ="
					+ U.currentPort.getPort_code()
					+ " order by CreateTime desc limit " + (limitCount - 30)
					+ ",30";// 每次查询30条数据
			List<String[]> listStrings = PeiHuoDao.queryRaw(sql).getResults();
			connection.commit(savepoint);// 提交事务
			// An empty page during load-more leaves the list as it was and only reports that there
			// is no more data.
			if (limitCount > 30) {// 上拉加载
				if (listStrings != null && listStrings.size() > 0) {
					for (int i = 0; i < listStrings.size(); i++) {
						ListPeiHuo.add(listStrings.get(i));
						peihuoActivityAdapter.notifyDataSetChanged();
					}
				} else {
					U.sysOut(mContext, "没有更多数据");
				}
			} else {// 初始请求
				// Unlike load-more, this replaces the list object and the adapter, so in-memory
				// edits such as expanded flags on the old rows are dropped.
				ListPeiHuo = listStrings;
				peihuoActivityAdapter = new PeihuoActivityAdapter(mContext,
						ListPeiHuo);
				mlv.setAdapter(peihuoActivityAdapter);
				if (ListPeiHuo == null || ListPeiHuo.size() <= 0) {
					Toast toast = Toast.makeText(mContext, "该港口暂时无人发布配货信息。",
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			mlv.stopLoadMore(false);
		} catch (Exception e) {
			try {
				// 事务出错回滚
				connection.rollback(savepoint);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	// 点击搜索和上拉加载查询数据库
	public synchronized void SearchQueryDao() {
		// Works like publicQueryDao but filters by keywords: every keyword must appear in Title or
		// CategoryName. Example: "steel  20GP" gives "PortCode =X and (Title like '%steel%'or
		// CategoryName like '%steel%') and (Title like '%20GP%'or CategoryName like '%20GP%')". An
		// empty or all-space search yields one empty keyword, so the clause becomes like '%%' and
		// any row with a non-null Title or CategoryName matches.
		try {
			if (limitCount <= 30) {
				mllFlagPosition = 1;
			}
			String[] keywords = getEtSearch(SearchString);// 获取关键字数组
			// 组装查询语句，关键字中的单引号转义
			String titleLike = " PortCode ="
					+ U.currentPort
							.getPort_code();
			// Single quotes inside a keyword are doubled, so a'b becomes like '%a''b%' in the SQL
			// text.
			for (int i = 0; i < keywords.length; i++) {
				titleLike += " and (Title like '%" + keywords[i].replace("'", "''") + "%"
						+ "'or" + " CategoryName like " + "'%" + keywords[i].replace("'", "''")
						+ "%') ";
			}
			// 开启事务
			PeiHuoDao.setAutoCommit(connection, false);
			savepoint = connection.setSavePoint(pointName);
			String sql = "select * from peihuo where"
					+ titleLike
					+ " order by CreateTime desc limit " + (limitCount - 30)
					+ ",30";// 每次查询30条数据
			List<String[]> listStrings = PeiHuoDao.queryRaw(sql).getResults();
			connection.commit(savepoint);// 提交事务
			if (limitCount > 30) {// 上拉加载
				if (listStrings != null && listStrings.size() > 0) {
					for (int i = 0; i < listStrings.size(); i++) {
						ListPeiHuo.add(listStrings.get(i));
						peihuoActivityAdapter.notifyDataSetChanged();
					}
				} else {
					U.sysOut(mContext, "没有更多数据");
				}
			} else {// 点击搜索
				ListPeiHuo = listStrings;
				peihuoActivityAdapter = new PeihuoActivityAdapter(mContext,
						ListPeiHuo);
				mlv.setAdapter(peihuoActivityAdapter);
				if (ListPeiHuo == null || ListPeiHuo.size() <= 0) {
					Toast toast = Toast.makeText(mContext, "没有满足该搜索条件的配货信息。",
							Toast.LENGTH_LONG);
					toast.show();
				}
			}

			mlv.stopLoadMore(false);
		} catch (Exception e) {
			try {
				// 事务出错回滚
				connection.rollback(savepoint);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	// 拆分搜索关键字
	public String[] getEtSearch(String search) {
		// Collapses the search text into space-separated tokens: every run of spaces becomes one
		// space and leading spaces are dropped, so split yields no empty tokens except for empty
		// or all-space input, which returns [""]. Example: "  ab   c " builds "ab c " and splits
		// to ["ab", "c"], since split drops trailing empty strings. Only the space character
		// separates; tabs stay inside tokens.
		String newSearch = "";
		for (int i = 0; i < search.length(); i++) {
			String current = search.charAt(i) + "";
			if (!current.equals(" ")) {
				newSearch = newSearch + current;
				if (i < search.length() - 1) {
					String next = search.charAt(i + 1) + "";
					if (next.equals(" "))
						newSearch = newSearch + " ";
				}
			}
		}
		return newSearch.split(" ");
	}

	@Override
	public void onClick(View v) {
		// Logged-out users go to PortsActivity and logged-in users to SwitchPortActivity.
		switch (v.getId()) {
		case R.id.button_peihuo_ports:// 切换港口页面
			intent = new Intent();
			if (U.user == null) {
				intent.setClass(this, PortsActivity.class);
			} else {
				intent.setClass(this, SwitchPortActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.button_peihuo_subscribe:// 我的订阅页面
			if (U.user == null) {
				showToLogin(mContext);
			} else {
				intent = new Intent();
				intent.setClass(this, SubscribeActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.imageView_peihuo_search:// 点击搜索
			// The search text is taken untrimmed and goes through a network sync before the
			// keyword query runs.
			SearchFlag = 1;
			SearchString = et_search.getText().toString();
			GetInfoAndAttention();
			break;
		case R.id.textView_peihuo_save:// 保存关键字为订阅
			if (U.user == null) {
				showToLogin(mContext);
			} else {
				if (U.isNetworkAvailable(mContext)) {
					// The saved keyword is trimmed and must pass isSearchMatch before the
					// confirmation dialog appears; nothing is sent until the user confirms.
					SearchString = et_search.getText().toString().trim();
					if (isSearchMatch(SearchString)) {
						AddPortSave(U.currentPort.getPort_code(),
								SearchString);
					} else {
						U.sysOut(mContext, "搜索条件只能输入数字,字母,汉字,空格");
					}
				} else {
					U.sysOut(mContext, "请检查网络设置");
				}
			}
			break;
		case R.id.button_peihuo_publish:
			if (U.user == null) {
				showToLogin(mContext);
			} else {
				//客户资料完整，直接进行发布
				if(!TextUtils.isEmpty(U.user.getIs_complete()) && U.user.getIs_complete().equals("yes")){
					Intent intentPublish= new Intent();
					intentPublish.putExtra("type", "publish");
					intentPublish.setClass(PeihuoActivity.this, PublishActivity.class);
					startActivity(intentPublish);
				}else{
					//验证客户资料是否完整
					new Thread(new Runnable() {
						@Override
						public void run() {
							// When the stored flag is not "yes", completeness is checked over the
							// network and the status reaches mHandlerPublish in arg1.
							int status = NetUtils.checkCustomerData();
							Message message = new Message();
							message.what = 0;
							message.arg1 = status;
							mHandlerPublish.sendMessage(message);
						}
					}).start();
				}
			}
			break;
		}
	}

	/**
	 * Looked up in findViews and wired in setListeners; only its declaration sits here.
	 */
	private Button mbtn_publish;
	Handler mHandlerPublish = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Status 1 stores is_complete "yes" on U.user through UserDao so later taps skip
				// the network check, then opens PublishActivity with type "publish". Status 9 only
				// reports a network problem; any other status stores "no" and offers to open
				// UserInfoActivity.
				if(msg.arg1 == 1){
					//完整
					U.user.setIs_complete("yes");
					try {
						UserDao.update(U.user);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					Intent intentPublish= new Intent();
					intentPublish.putExtra("type", "publish");
					intentPublish.setClass(PeihuoActivity.this, PublishActivity.class);
					startActivity(intentPublish);
				}else if(msg.arg1 == 9){
					U.sysOut(mContext, "无法发布，请检查您的网络");
				}else{
					//不完整
					U.user.setIs_complete("no");
					try {
						UserDao.update(U.user);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					new AlertDialog.Builder(PeihuoActivity.this)
					.setTitle("提示")
					.setMessage("您的个人资料不完整，请完善个人资料")
					.setPositiveButton("完善", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(PeihuoActivity.this, UserInfoActivity.class);
							startActivity(intent);
						}
					})
					.setNegativeButton("取消", null)
					.create().show();
				}
				break;
			default:
				break;
			}
		}
	};

	// 添加订阅网络
	public void AddPortSave(final String portCode, final String keyWord) {
		// Asks for confirmation first; only the positive button starts the network call, whose
		// status arrives as message.what.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("保存订阅");
		builder.setMessage("保存此查询条件“" + keyWord + "”为订阅后，满足该条件的新配货信息将自动推送到“我的订阅”中。");
		builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			// 按下按钮时，执行下面的方法
			public void onClick(DialogInterface dialog, int which) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						int Status = NetUtils.AddPortSave(portCode, keyWord);
						Message message = new Message();
						message.what = Status;
						handlerAddPortSave.sendMessage(message);
					}
				}).start();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	// 添加订阅网络handler
	Handler handlerAddPortSave = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// These codes differ from handlerPartListPeiHuo: here -4 is the disabled account that
			// ends the process, -3 no business port, -2 the maximum count and -1 a duplicate save.
			if (msg.what == 1) {
				U.sysOut(mContext, "添加订阅条件成功");
			} else if (msg.what == -4) {
				U.sysOut(mContext, "账号被禁用");
				System.exit(0);
			} else if (msg.what == -3) {
				U.sysOut(mContext, "没有业务港口");
				intent = new Intent(PeihuoActivity.this,
						SwitchPortActivity.class);
				startActivity(intent);
			} else if (msg.what == -2) {
				U.sysOut(mContext, "已达到最大数量");
			} else if (msg.what == -1) {
				U.sysOut(mContext, "重复保存");
			} else {
				U.sysOut(mContext, "添加订阅条件失败");
			}
		}
	};

	/**
	 * Valid positions run from 1 to ListPeiHuo.size(); position 0 and size + 1 are ignored, and a
	 * data position p maps to row p - 1. Example: with 30 rows, tapping position 5 edits row 4.
	 * Clicking another row closes the previously selected one and opens this one; clicking the
	 * selected row toggles it.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		if (position != ListPeiHuo.size() + 1 && position != 0) {
			// 点击item后
			if (mllFlagPosition != position) {
				// 点击两个不同的item
				ListPeiHuo.get(mllFlagPosition - 1)[1] = "0";
				mllFlagPosition = position;
				ListPeiHuo.get(mllFlagPosition - 1)[1] = "1";
			} else {
				// 点击同一个item
				if (ListPeiHuo.get(mllFlagPosition - 1)[1].equals("1")) {
					ListPeiHuo.get(mllFlagPosition - 1)[1] = "0";
				} else {
					ListPeiHuo.get(mllFlagPosition - 1)[1] = "1";
				}
			}
			//从本地数据库确定收藏状态
			if(ListPeiHuo.get(position - 1)[17].equals("2")){
				// A collect state of "2" is resolved once from the local collect table: a record
				// with this InfoID and U.sys_id gives "0", none gives "1", and a null sys_id gives
				// "1" without a query. On SQLException the state stays "2".
				try {
					if (U.sys_id != null) {
						CollectEntity collectEntity = new CollectEntity();
						collectEntity.setInfoID(ListPeiHuo.get(position - 1)[2]);
						collectEntity.setSystem_id(U.sys_id);
						List<CollectEntity> list = CollectDao.queryForMatchingArgs(collectEntity);
						if (list != null && list.size()>0) {
							//已收藏
							ListPeiHuo.get(position - 1)[17] = "0";
						}else{
							//未收藏
							ListPeiHuo.get(position - 1)[17] = "1";
						}
					}else{
						//未收藏
						ListPeiHuo.get(position - 1)[17] = "1";
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// 四个按钮
			LinearLayout ll_btn_talk = (LinearLayout) view
					.findViewById(R.id.linearLayout_item_peihuo_btn_talk);
			LinearLayout ll_btn_collect = (LinearLayout) view
					.findViewById(R.id.linearLayout_item_peihuo_btn_collect);
			LinearLayout ll_btn_tel = (LinearLayout) view
					.findViewById(R.id.linearLayout_item_peihuo_btn_tel);
			LinearLayout ll_btn_mobile = (LinearLayout) view
					.findViewById(R.id.linearLayout_item_peihuo_btn_mobile);
			// 聊一聊按钮的点击事件
			ll_btn_talk.setOnClickListener(new View.OnClickListener() {
				// These listeners are rebound on every row click and read mllFlagPosition when
				// tapped, so they act on the currently selected row rather than on the view they
				// were bound to.
				@Override
				public void onClick(View v) {
					if (U.user == null) {
						showToLogin(mContext);
					} else {
						// No chat starts when the row's column 7 equals U.sys_name; otherwise
						// columns 14, 8, 9 and 13 fill the contact and columns 5 and 6 go along as
						// extras.
						if (!U.sys_name.equals(ListPeiHuo
								.get(mllFlagPosition - 1)[7])) {
							ContactEntity contactEntity = new ContactEntity();
							contactEntity.setChatID(ListPeiHuo
									.get(mllFlagPosition - 1)[14]);
							contactEntity.setContact(ListPeiHuo
									.get(mllFlagPosition - 1)[8]);
							contactEntity.setCompany(ListPeiHuo
									.get(mllFlagPosition - 1)[9]);
							contactEntity.setAuthen(ListPeiHuo
									.get(mllFlagPosition - 1)[13]);
							intent = new Intent(mContext, ChatActivity.class);
							intent.putExtra("CategoryName",
									ListPeiHuo.get(mllFlagPosition - 1)[5]);
							intent.putExtra("Title",
									ListPeiHuo.get(mllFlagPosition - 1)[6]);
							intent.putExtra("contact", contactEntity);
							mContext.startActivity(intent);
						}
					}
				}
			});
			// 收藏按钮的点击事件
			ll_btn_collect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (U.user == null) {
						showToLogin(mContext);
					} else {
						if (U.isNetworkAvailable(mContext)) {
							// The static flag is set on the worker thread before the request.
							// Column 17 "0" sends DeleteAttention with arg2 0; any other state
							// sends AddAttention with arg2 1. arg1 carries mllFlagPosition so the
							// handler updates that row.
							new Thread(new Runnable() {
								@Override
								public void run() {
									isPeihuoCollectFlag = true;
									int Status;
									Message message = new Message();
									if (ListPeiHuo
											.get(mllFlagPosition - 1)[17]
											.equals("0")) {// 点击前是已收藏状态
										Status = NetUtils.DeleteAttention(
												U.sys_name,
												ListPeiHuo.get(mllFlagPosition - 1)[2]);
										message.arg2 = 0;
									} else {// 点击前是未收藏状态
										Status = NetUtils.AddAttention(
												U.sys_name,
												ListPeiHuo.get(mllFlagPosition - 1)[2]);
										message.arg2 = 1;
									}
									message.what = Status;
									message.arg1 = mllFlagPosition;
									handlerAddAttention.sendMessage(message);
								}
							}).start();
						} else {
							U.sysOut(mContext, "请检查网络设置");
						}
					}
				}
			});
			// 拨打固话的点击事件
			ll_btn_tel.setOnClickListener(new View.OnClickListener() {
				// Both dial buttons send a broadcast instead of dialing directly; the receiver
				// registered in onStart picks it up and calls call(), with column 10 here and
				// column 11 for the mobile button.
				@Override
				public void onClick(View v) {
					if (U.user != null) {
						intent = new Intent();
						intent.setAction("com.quavavel.peihuo.peihuocast");
						intent.putExtra("action_type", "call");
						intent.putExtra("telphone", ListPeiHuo
								.get(mllFlagPosition - 1)[10]);
						mContext.sendBroadcast(intent);
					} else {
						showToLogin(mContext);
					}
				}
			});
			// 拨打手机的点击事件
			ll_btn_mobile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (U.user != null) {
						intent = new Intent();
						intent.setAction("com.quavavel.peihuo.peihuocast");
						intent.putExtra("action_type", "call");
						intent.putExtra("telphone", ListPeiHuo
								.get(mllFlagPosition - 1)[11]);
						mContext.sendBroadcast(intent);
					} else {
						showToLogin(mContext);
					}
				}
			});
			peihuoActivityAdapter.notifyDataSetChanged();
			// When the tapped position equals the adapter count, the list selects position count -
			// 1.
			if (peihuoActivityAdapter.getCount() == position) {
				mlv.setSelection(peihuoActivityAdapter.getCount() - 1);
			}
		}
	}

	// 更新本地收藏数据库
	public void AddAttentionDao(final int index, final int FlagDelADD) {
		// Mirrors a server-confirmed change in the local collect table on a worker thread; index
		// is 0-based into ListPeiHuo. FlagDelADD 0 deletes only the first record matching InfoID
		// and U.sys_id; 1 creates a record with port code, the current time formatted as
		// yyyy/MM/dd HH:mm:ss, U.sys_id and unfold "0". SQL errors are only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					CollectEntity collectEntity = new CollectEntity();
					if (FlagDelADD == 0) {// 点击前是已收藏状态
						collectEntity.setInfoID(ListPeiHuo.get(index)[2]);
						collectEntity.setSystem_id(U.sys_id);
						List<CollectEntity> CollectEntities = CollectDao
								.queryForMatchingArgs(collectEntity);
						if (CollectEntities != null
								&& CollectEntities.size() > 0) {
							CollectDao.delete(CollectEntities.get(0));
						}
					} else {// 点击前是未收藏状态
						SimpleDateFormat sDateFormat = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm:ss");
						String date = sDateFormat.format(new Date());
						collectEntity.setInfoID(ListPeiHuo.get(index)[2]);
						collectEntity.setPortCode(U.currentPort
								.getPort_code());
						collectEntity.setCreateTime(date);
						collectEntity.setSystem_id(U.sys_id);
						collectEntity.setUnfold("0");
						CollectDao.create(collectEntity);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 添加收藏网络handler arg2 0点击前是已收藏状态 1点击前是未收藏状态
	Handler handlerAddAttention = new Handler() {
		// Column 17 is flipped in memory and the list redrawn before the local table is written,
		// so the screen changes even if that write fails. For the uncollect branch -2 opens
		// LoginActivity, while for the collect branch -2 ends the process.
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg2 == 0) {// 点击前是已收藏状态
				if (msg.what == 1) {
					U.sysOut(mContext, "取消收藏成功");
					ListPeiHuo.get(msg.arg1 - 1)[17] = "1";
					peihuoActivityAdapter.notifyDataSetChanged();
					AddAttentionDao(msg.arg1 - 1, 0);// 点击前是已收藏状态
				} else if (msg.what == -2) {// 未登录
					intent = new Intent(PeihuoActivity.this, LoginActivity.class);
					startActivity(intent);
				} else if (msg.what == -1) {// 没有业务港口
					intent = new Intent(PeihuoActivity.this,
							SwitchPortActivity.class);
					startActivity(intent);
				} else {
					U.sysOut(mContext, "取消收藏失败");
				}
			} else if (msg.arg2 == 1) {// 点击前是未收藏状态
				if (msg.what == 1) {
					U.sysOut(mContext, "收藏成功");
					ListPeiHuo.get(msg.arg1 - 1)[17] = "0";
					peihuoActivityAdapter.notifyDataSetChanged();
					AddAttentionDao(msg.arg1 - 1, 1);// 点击前是未收藏状态
				} else if (msg.what == -2) {// 账号被禁用
					U.sysOut(mContext, "账号被禁用");
					System.exit(0);
				} else if (msg.what == -1) {// 没有业务港口
					U.sysOut(mContext, "没有业务港口");
					intent = new Intent(PeihuoActivity.this,
							SwitchPortActivity.class);
					startActivity(intent);
				} else {
					U.sysOut(mContext, "收藏失败");
				}
			}
		}
	};

	// 下拉动态刷新
	@Override
	public void onRefresh() {
		// After 500 ms the refresh always takes the keyword path with the box's current text, even
		// if the list was showing the port query; an empty box then matches as described for
		// SearchQueryDao.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				isonRefresh = true;
				SearchFlag = 1;// 复用点击搜索的查询
				SearchString = et_search.getText().toString();
				GetInfoAndAttention();
			}
		}, 500);
	}

	// 上拉动态加载
	@Override
	public void onLoadMore() {
		// More rows are loaded only if the list holds at least limitCount rows, meaning the last
		// page was full. Example: 30 rows with limitCount 30 raise it to 60 after 2 s and query
		// offset 30; 45 rows with limitCount 60 report no more data. Load-more reads only the
		// local table, with no network sync.
		if (ListPeiHuo != null && ListPeiHuo.size() >= limitCount) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					limitCount = limitCount + 30;
					Message message = new Message();
					message.what = SearchFlag;
					handlerShowPeihuo.sendMessage(message);
				}
			}, 2000);
		} else {
			U.sysOut(mContext, "没有更多数据");
			mlv.stopLoadMore(false);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so dial and count broadcasts are handled
		// only while the activity is started.
		U.registerReceiver(mContext, broadcastReceiver, "com.quavavel.peihuo.peihuocast");	
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first resume after onCreate only clears the flag, since initVars has already started
		// loading.
		if (isFirstOnCreate) {
			isFirstOnCreate = false;
		} else {// 不是第一次onCreate
			// After CollectActivity changed collections, every local row of the port is reloaded
			// with no limit and the adapter rebuilt; limitCount keeps its current value.
			if (CollectActivity.isCollectCollectFlag) {
				try {
					mllFlagPosition = 1;
					// 查询数据
					String sql = "select * from peihuo where PortCode ="
							+ U.currentPort.getPort_code()
							+ " order by CreateTime desc";
					ListPeiHuo = PeiHuoDao.queryRaw(sql).getResults();
					// 编辑适配器
					peihuoActivityAdapter = new PeihuoActivityAdapter(mContext,
							ListPeiHuo);
					mlv.setAdapter(peihuoActivityAdapter);
					mlv.stopLoadMore(false);
				} catch (Exception e) {
					e.toString();
				}
				CollectActivity.isCollectCollectFlag = false;
			}
		}
		// Each static flag set by another activity is handled and then cleared, so it acts once; a
		// port switch, a subscription search and a new publish can each start a fetch in the same
		// resume.
		if (!isFirstOnCreate) {
			if (SwitchPortActivity.isPeihuoChangeSwitchPort) {// 港口已切换
				SearchFlag = 0;
				et_search.setText("");
				mtv_title.setText(U.currentPort.getPort_name());
				GetInfoAndAttention();
				SwitchPortActivity.isPeihuoChangeSwitchPort = false;
			}
			if (SubscribeActivity.isPeihuoChangeSubSumCount) {// 我的订阅界面更新了未读消息数
				if (SubscribeActivity.UnReadInfoSumCount == 0) {
					mtv_subscribe_count.setVisibility(View.GONE);
				} else {
					if (SubscribeActivity.UnReadInfoSumCount > 50) {
						mtv_subscribe_count.setText("50+");
					} else {
						mtv_subscribe_count
								.setText(SubscribeActivity.UnReadInfoSumCount
										+ "");
					}
					mtv_subscribe_count.setVisibility(View.VISIBLE);
				}
				SubscribeActivity.isPeihuoChangeSubSumCount = false;
			}
			// The subscription search reuses the keyword path with SubscribeActivity.SaveTitle and
			// shows that text in the search box.
			if (SubscribeActivity.isPeihuoChangeSub) {// 按我的订阅界面的订阅条件搜索
				mtv_title.setText(U.currentPort.getPort_name());
				if (SubscribeActivity.UnReadInfoSumCount == 0) {
					mtv_subscribe_count.setVisibility(View.GONE);
				} else {
					if (SubscribeActivity.UnReadInfoSumCount > 50) {
						mtv_subscribe_count.setText("50+");
					} else {
						mtv_subscribe_count
								.setText(SubscribeActivity.UnReadInfoSumCount
										+ "");
					}
					mtv_subscribe_count.setVisibility(View.VISIBLE);
				}
				SearchFlag = 1;
				SearchString = SubscribeActivity.SaveTitle;
				et_search.setText(SearchString);
				GetInfoAndAttention();
				SubscribeActivity.isPeihuoChangeSub = false;
			}
			if (PublishActivity.hasNewPublishPeihuo) {// 发布了新配货信息
				SearchFlag = 0;
				et_search.setText("");
				mtv_title.setText(U.currentPort.getPort_name());
				GetInfoAndAttention();
				PublishActivity.hasNewPublishPeihuo = false;
			}
			// Unlike the broadcast receiver, this path shows U.newCount without the 50+ cap.
			if (U.hasNewCount) {// 有新的未读数量
				if (U.newCount.equals("0")) {
					mtv_subscribe_count.setVisibility(View.GONE);
				} else {
					mtv_subscribe_count.setText(U.newCount);
					mtv_subscribe_count.setVisibility(View.VISIBLE);
				}
				U.hasNewCount = false;
			}
		}
	}

	// 拨号和未读数量广播
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// "call" dials the telphone extra; "count" updates the badge from U.newCount only while
		// U.hasNewCount is set, showing "50+" for values above 50, then clears the flag.
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("action_type").equals("call")) {
				call(intent.getStringExtra("telphone"));
			} else if (intent.getStringExtra("action_type").equals("count")) {
				if (U.hasNewCount) {
					if (U.newCount.equals("0")) {
						mtv_subscribe_count.setVisibility(View.GONE);
					} else {
						if(Integer.parseInt(U.newCount)>50){
							mtv_subscribe_count.setText("50+");
							mtv_subscribe_count.setVisibility(View.VISIBLE);
						}else{	
							mtv_subscribe_count.setText(U.newCount);
							mtv_subscribe_count.setVisibility(View.VISIBLE);
						}
					}
					U.hasNewCount = false;
				}
			}
		}

	};

	// 拨打电话
	public void call(String number) {
		// Dials by reflection: it makes the non-public getITelephony method of TelephonyManager
		// accessible, invokes it, and calls dial(String) on the returned object. Any failure along
		// the way is printed and reported.
		Class<TelephonyManager> c = TelephonyManager.class;
		Method getITelephonyMethod = null;
		try {
			getITelephonyMethod = c.getDeclaredMethod("getITelephony",
					(Class[]) null);
			getITelephonyMethod.setAccessible(true);
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			Object iTelephony = getITelephonyMethod.invoke(tManager,
					(Object[]) null);
			Method dial = iTelephony.getClass().getDeclaredMethod("dial",
					String.class);
			dial.invoke(iTelephony, number);
		} catch (Exception e) {
			e.printStackTrace();
			U.sysOut(mContext, "拨打电话失败");
		}
	}

	// 未登录跳转登录对话框
	public void showToLogin(Context context) {
		// The positive button opens LoginActivity from the given context and then finishes this
		// activity; the negative button only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog dialog = builder
				.setTitle("未登录")
				.setMessage(
						"        “拖车宝”是示例公司为广大集装箱货代及车队提供配货、拼箱信息发布、查询和交流的平台。登录后可看到发布人联系方式。")
				.setPositiveButton("登录/注册",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setClass(context, LoginActivity.class);
								context.startActivity(intent);
								finish();
							}
						}).setNegativeButton("取消", null).create();
		dialog.show();
	}

	// 搜索条件过滤校验是否匹配
	public boolean isSearchMatch(String etString) {
		// Accepts one or more ASCII letters, digits, spaces or characters from the CJK ideograph
		// range in the pattern; an empty string fails. Example: "steel 20GP" passes, "a-b" fails.
		String regEx = "^[A-Za-z0-9\u4e00-\u9fa5 ]+$";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(etString);
		return m.matches();
	}

	// 信息过滤工具
	public static String reMoveLine(String str) {
		// Replaces each run of carriage returns, line feeds or spaces with a single space, e.g.
		// "a\r\n  b" becomes "a b".
		String regEx = "[\r\n ]{1,}"; // 表示1个或多个换行符或空格
		Pattern pat = Pattern.compile(regEx);
		Matcher mat = pat.matcher(str);
		return mat.replaceAll(Matcher.quoteReplacement(" "));
	}

	/**
	 * Masks digits five at a time from the left, then collapses line breaks and spaces through
	 * reMoveLine. Example: "1234567890123" becomes "**********123", because two five-digit runs
	 * are replaced and the last three digits are too few to match.
	 */
	public static String replaceDynamic(String str) {
		String regEx = "\\d{5}"; // 连续5位数字
		Pattern pat = Pattern.compile(regEx);
		Matcher mat = pat.matcher(str);
		return reMoveLine(mat.replaceAll(Matcher.quoteReplacement("*****")));
	}
}
