/*
 * Shows the current user's own published cargo entries for the current port, read from the local
 * peihuo table, and lets the user delete an entry, switch ports or start publishing. getMyPeihuo
 * rebuilds mEntities and a fresh adapter on create, on pull-to-refresh, after a successful delete,
 * and in onResume when a static flag on SwitchPortActivity, PublishActivity or SubscribeActivity
 * is set. Network calls run on plain threads and report back through mHandler: what 0 carries the
 * profile check and what 1 a delete, with arg1 holding the status code. Delete requests arrive as
 * a broadcast that is registered in onStart and unregistered in onStop.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.adapter.MyActivityAdapter;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.PeiHuoEntity;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.refreshlistview.UpRefreshListView;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;

public class MyActivity extends Activity implements IActivityInit,
		View.OnClickListener, UpRefreshListView.IXListViewListener, Handler.Callback,
		AdapterView.OnItemClickListener {

	private Button mbtn_switchPort;
	private Button mbtn_publish;
	private TextView mtv_title;
	private UpRefreshListView mlv_my;
	/**
	 * Replaced by a new adapter on every reload rather than updated in place.
	 */
	private MyActivityAdapter mAdapter;

	/**
	 * The row view whose button box was last opened or closed by a tap. It is null until the first
	 * tap, and isBoxVisible records whether that row's box is currently shown.
	 */
	private View mView;
	private boolean isBoxVisible;

	/**
	 * Created in initVars with this activity as callback, so handleMessage runs on the UI thread
	 * and worker threads can post their results to it.
	 */
	private Handler mHandler;

	private Dao<PeiHuoEntity, Integer> mDaoPeiHuo;
	private Dao<UserEntity, Integer> mDaoUser;

	/**
	 * Rows in the order the adapter shows them. The broadcast's "index" extra is read as a
	 * position in this list.
	 */
	private ArrayList<PeiHuoEntity> mEntities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		findViews();
		initVars();
		setListeners();
	}

	@Override
	protected void onResume() {
		// The flags are static fields set by other screens. Each one is checked and then reset, so
		// one change causes one reload.
		super.onResume();

		// 如果换港口
		if (SwitchPortActivity.isMyChangeSwitchPort) {
			// The title is taken from the switched-to port name before the list is reloaded.
			mtv_title.setText(SwitchPortActivity.SwitchPortString);
			getMyPeihuo();
			SwitchPortActivity.isMyChangeSwitchPort = false;
		}

		// 如果发布了新信息
		if (PublishActivity.hasNewPublishMy == true) {
			getMyPeihuo();
			PublishActivity.hasNewPublishMy = false;
		}

		// 如果换了订阅
		if (SubscribeActivity.isMyChangeSub) {
			getMyPeihuo();
			SubscribeActivity.isMyChangeSub = false;
		}
	}

	@Override
	protected void onStart() {
		// Registering in onStart and unregistering in onStop keeps the receiver active only while
		// the activity is visible. The two calls must stay paired, because Android throws
		// IllegalArgumentException when unregistering a receiver that was never registered.
		U.registerReceiver(this, myReceiver, "com.quavavel.peihuo.mycast");
		super.onStart();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(myReceiver);
		super.onStop();
	}

	/**
	 * Reacts only to the "delete" action type. It asks for confirmation, sends the server delete
	 * on a worker thread, then posts the status as what 1.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 删除
			if (intent.getAction().equals("com.quavavel.peihuo.mycast")
					&& intent.getStringExtra("action_type").equals("delete")) {
				// The index comes as a string extra and is used as a position in mEntities. The
				// entry is taken here, on the UI thread, so a later reload does not change it.
				final int index = Integer
						.parseInt(intent.getStringExtra("index"));
				final PeiHuoEntity entity = mEntities.get(index);

				AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this)
						.setTitle("删除信息")
						.setMessage("您确定要删除该信息吗？")
						.setPositiveButton("取消", null)
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										new Thread(new Runnable() {
											@Override
											public void run() {
												int status = NetUtils.deletePublishInfo(entity.getInfoID());
												// Status 1 and status -1 both count as success, here
												// and in handleMessage. Any other status leaves the
												// local row in place.
												if (status == 1 || status == -1) {
													try {
														// The raw delete runs between a savepoint named
														// "deletePeihuo" and a commit on the helper's
														// connection. It matches the row by InfoID and the
														// logged-in name U.sys_name. An SQLException is only
														// logged, and the handler message is still sent.
														Savepoint sp = OrmliteDbHelper.getConnection().setSavePoint("deletePeihuo");
														mDaoPeiHuo.executeRaw("delete from peihuo where InfoID=? and Customer=?",
																String.valueOf(entity.getInfoID()),
																String.valueOf(U.sys_name));
														OrmliteDbHelper.getConnection().commit(sp);
													} catch (SQLException e) {
														e.printStackTrace();
													}
												}
												Message message = new Message();
												message.what = 1;
												message.arg1 = status;
												mHandler.sendMessage(message);
											}
										}).start();
									}
								});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	};

	@Override
	public void findViews() {
		mbtn_switchPort = (Button) findViewById(R.id.button_my_ports);
		mbtn_publish = (Button) findViewById(R.id.button_my_publish);
		mtv_title = (TextView) findViewById(R.id.textView_my_title);
		mlv_my = (UpRefreshListView) findViewById(R.id.listView_my);

		// onLoadMore does nothing but repeat this stop call, so new data only comes in through
		// onRefresh.
		mlv_my.setDividerHeight(0);
		mlv_my.stopLoadMore(false);
	}

	@Override
	public void initVars() {
		mHandler = new Handler(this);

		// If getting a DAO fails, the failure is only logged and the field stays null.
		try {
			mDaoPeiHuo = OrmliteDbHelper.getDao(this, PeiHuoEntity.class);
			mDaoUser = OrmliteDbHelper.getDao(this, UserEntity.class);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		mtv_title.setText(U.currentPort.getPort_name());
		// The broad catch is needed because getMyPeihuo only catches SQLException itself. Any
		// other runtime exception during the first load, for example from a null DAO, is logged
		// here instead of ending onCreate.
		try {
			getMyPeihuo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setListeners() {
		mbtn_switchPort.setOnClickListener(this);
		mbtn_publish.setOnClickListener(this);
		mlv_my.setOnItemClickListener(this);
		mlv_my.setXListViewListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_my_ports:
			Intent intentSwitchPort = new Intent();
			intentSwitchPort.setClass(this, SwitchPortActivity.class);
			startActivity(intentSwitchPort);
			break;
		case R.id.button_my_publish:
			// 先看用户信息是否完善，如果完善，进入发布页面，反之，要求用户完善信息
			if (!TextUtils.isEmpty(U.user.getIs_complete()) && U.user.getIs_complete().equals("yes")) {
				Intent intentPublish = new Intent();
				intentPublish.putExtra("type", "publish");
				intentPublish.setClass(this, PublishActivity.class);
				startActivity(intentPublish);
				break;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					int status = NetUtils.checkCustomerData();

					Message message = new Message();
					message.what = 0;
					message.arg1 = status;
					mHandler.sendMessage(message);
				}
			}).start();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		getMyPeihuo();
	}

	@Override
	public void onLoadMore() {
		mlv_my.stopLoadMore(false);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Status 1 marks the profile complete, saves the user and opens publishing. Status 9 only
		// shows a network error and leaves is_complete untouched, so the next tap asks the server
		// again. Any other status marks the profile incomplete, saves the user and offers
		// UserInfoActivity.
		case 0:
			if (msg.arg1 == 1) {
				U.user.setIs_complete("yes");
				try {
					mDaoUser.update(U.user);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				Intent intentPublish = new Intent();
				intentPublish.putExtra("type", "publish");
				intentPublish.setClass(this, PublishActivity.class);
				startActivity(intentPublish);
				break;
			}
			if (msg.arg1 == 9) {
				U.sysOut(this, "无法发布，请检查您的网络");
				break;
			}
			
			U.user.setIs_complete("no");
			try {
				mDaoUser.update(U.user);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("您的个人资料不完整。为了便于他人主动联系您，请先完善您的资料。")
					.setPositiveButton("完善", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(MyActivity.this,
									UserInfoActivity.class);
							startActivity(intent);
						}
					}).setNegativeButton("取消", null).create().show();
			break;
		case 1:
			// A successful delete reloads from the local table, which the worker has already
			// pruned, so the row disappears from the list.
			if (msg.arg1 == 1 || msg.arg1 == -1) {
				getMyPeihuo();
				U.sysOut(this, "删除成功");
			} else {
				U.sysOut(this, "" + msg.arg1);
				U.sysOut(this, "删除失败");
			}
			break;
		default:
			break;
		}
		// Returning false leaves the message unconsumed.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, final int position,
			long id) {
		// At most one row's button box is open at a time. A first tap opens the tapped row's box,
		// a repeat tap on the same row toggles it, and a tap on another row closes the old box and
		// opens the new one.
		if (mView == null) {
			mView = view;
			LinearLayout linearLayout = (LinearLayout) mView
					.findViewById(R.id.linearLayout_item_my_btn_box);
			linearLayout.setVisibility(View.VISIBLE);
			isBoxVisible = true;
			if (position == adapter.getCount() - 1) {
				mlv_my.setSelection(mlv_my.getBottom());
			}
		} else if (mView == view) {
			if (!isBoxVisible) {
				LinearLayout linearLayout = (LinearLayout) mView
						.findViewById(R.id.linearLayout_item_my_btn_box);
				linearLayout.setVisibility(View.VISIBLE);
				isBoxVisible = true;
				if (position == adapter.getCount() - 1) {
					mlv_my.setSelection(mlv_my.getBottom());
				}
			} else {
				LinearLayout linearLayout = (LinearLayout) mView
						.findViewById(R.id.linearLayout_item_my_btn_box);
				linearLayout.setVisibility(View.GONE);
				isBoxVisible = false;
			}
		} else {
			LinearLayout linearLayout = (LinearLayout) mView
					.findViewById(R.id.linearLayout_item_my_btn_box);
			linearLayout.setVisibility(View.GONE);
			isBoxVisible = false;
			mView = view;
			LinearLayout mlayout = (LinearLayout) mView
					.findViewById(R.id.linearLayout_item_my_btn_box);
			mlayout.setVisibility(View.VISIBLE);
			isBoxVisible = true;
			if (position == adapter.getCount() - 1) {
				mlv_my.setSelection(mlv_my.getBottom());
			}
		}
	}

	/**
	 * 从本地数据库中获取我发布的配货信息并显示在列表中
	 */
	public void getMyPeihuo() {
		try {
			// The query filters by user name and current port code, newest CreateTime first.
			// Because it uses select *, the columns are read by position 0 to 17, so the table's
			// column order must match the setter order below. Column 0 is parsed as an int.
			ArrayList<String[]> myResults = (ArrayList<String[]>) mDaoPeiHuo
					.queryRaw(
							"select * from peihuo where Customer=? "
									+ "and PortCode=?"
					+ " order by CreateTime desc",
							String.valueOf(U.sys_name),
							String.valueOf(U.currentPort.getPort_code()))
					.getResults();

			// A fresh list is built on each load, so a broadcast index always refers to the list
			// currently shown.
			mEntities = new ArrayList<PeiHuoEntity>();
			PeiHuoEntity peiHuoEntity;
			if (myResults != null && myResults.size() > 0) {
				for (int i = 0; i < myResults.size(); i++) {
					peiHuoEntity = new PeiHuoEntity();
					peiHuoEntity.setAuto_id(Integer.parseInt(myResults.get(i)[0]));
					peiHuoEntity.setUnfold(myResults.get(i)[1]);
					peiHuoEntity.setInfoID(myResults.get(i)[2]);
					peiHuoEntity.setCreateTime(myResults.get(i)[3]);
                    peiHuoEntity.setCategoryID(myResults.get(i)[4]);
                    peiHuoEntity.setCategoryName(myResults.get(i)[5]);
					peiHuoEntity.setTitle(myResults.get(i)[6]);
					peiHuoEntity.setCustomer(myResults.get(i)[7]);
					peiHuoEntity.setContact(myResults.get(i)[8]);
					peiHuoEntity.setCompany(myResults.get(i)[9]);
					peiHuoEntity.setMobile(myResults.get(i)[10]);
					peiHuoEntity.setTelephone(myResults.get(i)[11]);
					peiHuoEntity.setQQ(myResults.get(i)[12]);
                    peiHuoEntity.setAuthen(myResults.get(i)[13]);
                    peiHuoEntity.setChatID(myResults.get(i)[14]);
					peiHuoEntity.setPortCode(myResults.get(i)[15]);
                    peiHuoEntity.setPortName(myResults.get(i)[16]);
                    peiHuoEntity.setIsCollect(myResults.get(i)[17]);
					mEntities.add(peiHuoEntity);
				}
			}
			
			// An empty result still gets an adapter, so rows from an earlier load are cleared
			// while the toast explains the empty list.
			if (mEntities.size() == 0) {
				Toast.makeText(
						this,
						"您没有发布配货信息。如需发布，请点右上角的“发布”按钮。",
						Toast.LENGTH_LONG).show();
			}
			
			mAdapter = new MyActivityAdapter(this, mEntities);
			mlv_my.setAdapter(mAdapter);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
