/*
 * Shows the user's saved subscriptions as an expandable list of groups and their children, taken
 * from the network when it is available and otherwise from two local ORMLite tables. onCreate runs
 * findViews, initVars and setListeners in that order; initVars gets both DAOs and the shared
 * connection before GetPortSaveList starts a worker thread. That thread's result reaches
 * handlerGetPortSaveList, which fills the list and then has insertDao replace the stored rows on
 * another thread. Tapping a child or the back button writes a title and unread counts into public
 * static fields before finishing. Delete requests arrive as broadcasts, are confirmed in a dialog
 * and sent by DeletePortSave, whose status comes back through handlerDeletePortSave.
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
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.adapter.SubscribeActivityAdapter;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.SubscribeChildEntity;
import com.quavavel.peihuo.entity.SubscribeGroupEntity;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;

/**
 * onCreate calls the three IActivityInit methods. findViews runs first because initVars shows the
 * loading box and may set the list adapter.
 */
public class SubscribeActivity extends Activity implements
		IActivityInit, View.OnClickListener, ExpandableListView.OnChildClickListener {

	private Context mContext;
	private ExpandableListView melv;
	/**
	 * ListChild is parallel to ListGroup: entry i holds the children of group i. The adapter, the
	 * expand logic, onChildClick and the delete handler all index it by group position.
	 */
	private ArrayList<SubscribeGroupEntity> ListGroup;
	private ArrayList<ArrayList<SubscribeChildEntity>> ListChild;
	private LinearLayout mll_loadingbox;
	private SubscribeActivityAdapter subscribeActivityAdapter;
	private Button btn_back;
	/**
	 * These static fields are written by onChildClick and onClick just before finish(), so their
	 * values outlive this activity.
	 */
	public static boolean isPeihuoChangeSub = false;
	public static boolean isPeihuoChangeSubSumCount = false;
	public static boolean isCollectChangeSub = false;
	public static boolean isMyChangeSub = false;
	public static String SaveTitle = "";
	public static int UnReadInfoCount = 0;
	public static int UnReadInfoSumCount = 0;
	private Dao<SubscribeGroupEntity, Integer> SubGroupDao;
	private Dao<SubscribeChildEntity, Integer> SubChildDao;
	// 事务开启
	private AndroidDatabaseConnection connection;
	/**
	 * One savepoint name and field serve both commits in insertDao, and also the rollback in its
	 * catch block.
	 */
	private String pointName = "pointName";
	private Savepoint savepoint = null;
	private Intent intent;
	/**
	 * These hold the positions from the last delete broadcast. Both the dialog's confirm click and
	 * the later handlerDeletePortSave message read them.
	 */
	public int group;
	public int child;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_subscribe);
		this.mContext = SubscribeActivity.this;
		findViews();
		initVars();
		setListeners();
	}

	/**
	 * This handler is created on the main thread during construction, so handleMessage touches
	 * views safely. result holds an Integer status at index 0, the group list at 1 and the
	 * per-group child lists at 2.
	 */
	Handler handlerGetPortSaveList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mll_loadingbox.setVisibility(View.GONE);
			if (msg.what == 0) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> result = (ArrayList<Object>) msg.obj;
				if (result != null && result.size() > 0) {
					int Status = (Integer) result.get(0);
					// A status of 1 is the only one that fills the list. -2 and -1 close the
					// screen, and -1 also opens SwitchPortActivity first.
					if (Status == 1) {
						if (result != null && result.size() > 1) {
							int Group = -1;
							int Child = -1;
							ListGroup = (ArrayList<SubscribeGroupEntity>) result
									.get(1);
							ListChild = (ArrayList<ArrayList<SubscribeChildEntity>>) result
									.get(2);
							subscribeActivityAdapter = new SubscribeActivityAdapter(
									mContext, ListGroup, ListChild);
							// The group to expand is the first one whose unread value is the
							// string "1". For example, the values "0" and "1" expand group 1.
							for (int i = 0; i < ListGroup.size(); i++) {
								if (ListGroup.get(i).getUnReadInfoCount()
										.equals("1")) {
									Group = i;
									break;
								}
							}
							// If no group matched, the first group with a non-empty child list is
							// expanded instead. This works because ListChild index i is group i.
							for (int i = 0; i < ListChild.size(); i++) {
								if (ListChild.get(i) != null
										&& ListChild.get(i).size() > 0) {
									Child = i;
									break;
								}
							}
							melv.setAdapter(subscribeActivityAdapter);
							if (Group != -1) {
								melv.expandGroup(Group);
							} else if (Child != -1) {
								melv.expandGroup(Child);
							}
							// Caching runs only after the list is shown, so the database writes
							// don't delay the display.
							insertDao(result);
						}
					} else if (Status == -2) {
						finish();
						U.sysOut(mContext, "账号被禁用");
					} else if (Status == -1) {
						U.sysOut(mContext, "无业务港口");
						intent = new Intent(SubscribeActivity.this,
								SwitchPortActivity.class);
						startActivity(intent);
						finish();
					} else {
						U.sysOut(mContext, "请求数据失败");
					}
				}
			}
		}
	};

	@Override
	public void findViews() {
		melv = (ExpandableListView) this
				.findViewById(R.id.expandableListView_subscribe);
		btn_back = (Button) this.findViewById(R.id.button_back);
		mll_loadingbox = (LinearLayout) this
				.findViewById(R.id.layout_subscribe_loadingbox);
	}

	@Override
	public void setListeners() {
		btn_back.setOnClickListener(this);
		melv.setOnChildClickListener(this);
	}

	@Override
	public void initVars() {
		try {
			SubGroupDao = OrmliteDbHelper.getDao(SubscribeActivity.this,
					SubscribeGroupEntity.class);
			SubChildDao = OrmliteDbHelper.getDao(SubscribeActivity.this,
					SubscribeChildEntity.class);
			connection = OrmliteDbHelper.getConnection();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		// This must follow the DAO lookup, because the offline branch queries SubGroupDao and
		// SubChildDao directly.
		GetPortSaveList();
	}

	public void GetPortSaveList() {
		// On the network branch, the loading box is hidden later by handlerGetPortSaveList. The
		// offline branch hides it itself.
		mll_loadingbox.setVisibility(View.VISIBLE);
		if (U.isNetworkAvailable(mContext)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<Object> result = NetUtils.GetPortSaveList();
					Message message = new Message();
					// The message always carries what = 0. A null or empty result therefore only
					// hides the loading box in the handler.
					message.what = 0;
					message.obj = result;
					handlerGetPortSaveList.sendMessage(message);
				}
			}).start();
		} else {
			try {
				// This is a query by example: only the System_id is set, so every stored group for
				// the current U.sys_id matches.
				SubscribeGroupEntity sGroupEntity = new SubscribeGroupEntity();
				sGroupEntity.setSystem_id(U.sys_id);
				// With no network the screen is rebuilt from the rows insertDao last stored for
				// U.sys_id. If reading them fails, the loading box is hidden as well.
				ListGroup = (ArrayList<SubscribeGroupEntity>) SubGroupDao
						.queryForMatchingArgs(sGroupEntity);
				ListChild = new ArrayList<ArrayList<SubscribeChildEntity>>();
				if (ListGroup != null && ListGroup.size() > 0) {
					for (int i = 0; i < ListGroup.size(); i++) {
						ArrayList<SubscribeChildEntity> List_Child_Child = new ArrayList<SubscribeChildEntity>();
						// Each child query matches both System_id and the group's port code. The
						// list added at index i then belongs to ListGroup's index i.
						SubscribeChildEntity sChildEntity = new SubscribeChildEntity();
						sChildEntity.setSystem_id(U.sys_id);
						sChildEntity.setPortCode(ListGroup.get(i)
								.getPortCode());
						List_Child_Child = (ArrayList<SubscribeChildEntity>) SubChildDao
								.queryForMatchingArgs(sChildEntity);
						ListChild.add(List_Child_Child);
					}
				}
				subscribeActivityAdapter = new SubscribeActivityAdapter(mContext,
						ListGroup, ListChild);
				melv.setAdapter(subscribeActivityAdapter);
				mll_loadingbox.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
				mll_loadingbox.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The groups and children are committed under separate savepoints. If the child phase fails,
	 * only the child changes roll back, and the new group rows stay committed.
	 */
	public void insertDao(final ArrayList<Object> result) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (result != null && result.size() > 1) {
						ArrayList<SubscribeGroupEntity> List_Group = (ArrayList<SubscribeGroupEntity>) result
								.get(1);
						ArrayList<ArrayList<SubscribeChildEntity>> List_Child = (ArrayList<ArrayList<SubscribeChildEntity>>) result
								.get(2);
						// Autocommit is turned off on the shared connection so that the delete and
						// the inserts that follow land as one unit at commit.
						SubGroupDao.setAutoCommit(connection, false);
						savepoint = connection.setSavePoint(pointName);
						// The whole snapshot for this sys_id is replaced rather than merged. If 5
						// groups are stored and the server returns 3, all 5 are deleted and 3 are
						// inserted.
						SubGroupDao.executeRaw("delete from subscribegroup where System_id=?",
								String.valueOf(U.sys_id));
						for (int i = 0; i < List_Group.size(); i++) {
							SubGroupDao.create(List_Group.get(i));
						}
						connection.commit(savepoint);
						SubChildDao.setAutoCommit(connection, false);
						savepoint = connection.setSavePoint(pointName);
						SubChildDao.executeRaw("delete from subscribechild where System_id=?",
								String.valueOf(U.sys_id));
						for (int i = 0; i < List_Child.size(); i++) {
							// A group whose child list is null has no children to store.
							if (List_Child.get(i) != null) {
								for (int j = 0; j < List_Child.get(i).size(); j++) {
									SubChildDao.create(List_Child.get(i).get(j));
								}
							}
						}
						connection.commit(savepoint);
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						// 出错时结束未提交的事务
						connection.rollback(savepoint);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			// The total is rebuilt from zero over every child of every group. Children with unread
			// counts 2, 0 and 3 give 5.
			isPeihuoChangeSubSumCount = true;
			UnReadInfoSumCount = 0;
			if (ListChild != null && ListChild.size() > 0) {
				for (int i = 0; i < ListChild.size(); i++) {
					ArrayList<SubscribeChildEntity> listChildEntities = ListChild.get(i);
					if (listChildEntities != null && listChildEntities.size() > 0) {
						for (int j = 0; j < listChildEntities.size(); j++) {
							UnReadInfoSumCount += listChildEntities.get(j)
											.getUnReadInfoCount();
						}
					}
				}
			}
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Every flag is set and both counters are reset before anything else, so the counts from
		// the previous tap are discarded.
		isPeihuoChangeSub = true;
		isCollectChangeSub = true;
		isMyChangeSub = true;
		UnReadInfoSumCount = 0;
		UnReadInfoCount = 0;
		SubscribeChildEntity sChildEntity = ListChild.get(groupPosition).get(
				childPosition);
		U.currentPort.setPort_code(sChildEntity.getPortCode());
		U.currentPort.setPort_name(sChildEntity.getPortName());
		// A category equal to "不限" uses the save title alone. Any other category is cut at its
		// first full-width "（" and prefixed, so the category "X（Y）" with the title "T" gives "X
		// T".
		String str = sChildEntity.CategoryName;
		if (str.equals("不限")) {
			SaveTitle = sChildEntity.getSaveTitle();
		} else {
			if (str.contains("（")) {
				str = str.substring(0, str.indexOf("（"));
			}
			SaveTitle = str + " " + sChildEntity.getSaveTitle();
		}
		UnReadInfoCount = sChildEntity.getUnReadInfoCount();
		if (ListChild != null && ListChild.size() > 0) {
			for (int i = 0; i < ListChild.size(); i++) {
				ArrayList<SubscribeChildEntity> listChildEntities = ListChild.get(i);
				if (listChildEntities != null && listChildEntities.size() > 0) {
					for (int j = 0; j < listChildEntities.size(); j++) {
						UnReadInfoSumCount += listChildEntities.get(j).getUnReadInfoCount();
					}
				}
			}
		}
		// The tapped entry's own count is taken out of the sum. For counts 2, 5 and 3, tapping the
		// 5 gives 10 − 5 = 5.
		UnReadInfoSumCount = UnReadInfoSumCount - UnReadInfoCount;
		// The request runs on its own thread and the activity finishes without waiting for it.
		// Returning false leaves the click unconsumed.
		ReadSingleSaveAll(sChildEntity.getSaveID());
		finish();
		return false;
	}

	/**
	 * The return value of NetUtils.ReadSingleSaveAll is ignored. No message goes back to the UI.
	 */
	public void ReadSingleSaveAll(final String saveID) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				NetUtils.ReadSingleSaveAll(saveID);
			}
		}).start();
	}

	Handler handlerDeletePortSave = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what == 1 changes the data. It removes the entry at the stored group and child
			// positions and refreshes the adapter, which shares the ListChild list.
			if (msg.what == 1) {
				U.sysOut(mContext, "删除订阅成功");
				ListChild.get(group).remove(child);
				subscribeActivityAdapter.notifyDataSetChanged();
			} else if (msg.what == -3) {
				U.sysOut(mContext, "账号被禁用");
			} else if (msg.what == -2) {
				U.sysOut(mContext, "没有业务港口");
				intent = new Intent(SubscribeActivity.this,
						SwitchPortActivity.class);
				startActivity(intent);
				finish();
			} else if (msg.what == -1) {
				U.sysOut(mContext, "不是该客户的搜索条件");
			} else {
				U.sysOut(mContext, "删除订阅失败");
			}
		}
	};

	/**
	 * The server's status integer becomes message.what unchanged, and handlerDeletePortSave
	 * branches on it.
	 */
	public void DeletePortSave(final String saveID) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int Status = NetUtils.DeletePortSave(saveID);
				Message message = new Message();
				message.what = Status;
				handlerDeletePortSave.sendMessage(message);
			}
		}).start();
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent1) {
			// Only an action_type of "delete" is handled. A missing group or child extra defaults
			// to position 0.
			String action_type = intent1.getStringExtra("action_type");
			if (action_type.equals("delete")) {
				group = intent1.getIntExtra("group", 0);
				child = intent1.getIntExtra("child", 0);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext);
				builder.setTitle("删除订阅");
				builder.setMessage("您确定要删除此订阅条件吗？");
				builder.setPositiveButton("删除",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Network availability is checked when the user confirms, not when
								// the broadcast arrives.
								if (U.isNetworkAvailable(mContext)) {
									DeletePortSave(ListChild.get(group)
											.get(child).SaveID);
								} else {
									U.sysOut(mContext, "请检查网络设置");
								}
							}
						});
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// The receiver is handed to U.registerReceiver in onStart and removed in onStop, so delete
		// broadcasts are handled only between those two calls.
		U.registerReceiver(mContext,broadcastReceiver,"com.quavavel.peihuo.subscribecast");
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(broadcastReceiver);
	}

}
