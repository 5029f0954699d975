/*
 * Shows the peihuo rows joined to collect rows for U.sys_id and the current port as a paged list,
 * first syncing them from the network into a local ORMLite database and then reading them back. A
 * refresh asks NetUtils for entries newer than the newest local one. A worker thread then writes
 * the returned peihuo rows, collect rows and attention time in three savepoint-committed phases. A
 * main-thread Handler then runs the paged local query that fills the adapter. Tapping a row marks
 * it expanded through a "0"/"1" flag in column 1 of its raw row, and wires its buttons to open a
 * chat, remove the collect entry, or dial a number through a broadcast the activity sends to
 * itself. Static flags on other activities, checked in onResume, decide when the list is reloaded.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.adapter.CollectActivityAdapter;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.CollectEntity;
import com.quavavel.peihuo.entity.ContactEntity;
import com.quavavel.peihuo.entity.PeiHuoEntity;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.refreshlistview.UpRefreshListView;
import com.quavavel.peihuo.refreshlistview.UpRefreshListView.IXListViewListener;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 收藏页处理类 提供点击选中交互效果
 */
public class CollectActivity extends Activity implements IActivityInit, OnItemClickListener, OnClickListener, IXListViewListener {
    /**
     * Public and static, so its value outlives this activity instance; this class sets it to true
     * on the worker thread when a remove request for a row starts.
     */
    public static boolean isCollectCollectFlag = false;
    private UpRefreshListView mlv;                                                                        // ListView对象
    private CollectActivityAdapter collectActivityAdapter;
    private Context mContext;                                                                                // 当前上下文
    private Button btn_port;                                                                                // 检索条件按钮
    private Dao<PeiHuoEntity, Integer> PeiHuoDao;                            // 配货Dao
    private Dao<CollectEntity, Integer> CollectDao;                            // 收藏Dao
    private Dao<UserEntity, Integer> UserDao;
    private AndroidDatabaseConnection connection;                                // 数据库连接
    private Intent intent;                                                                                // 意图
    private TextView mtv_title;                                                                        // 标题
    private LinearLayout mll_loadingbox;                                                        // 数据加载层
    /**
     * 1-based ListView position of the expanded row, so its data is
     * ListCollect.get(mllFlagPosition - 1); reset to 1 whenever the first page is rebuilt.
     */
    private int mllFlagPosition = 1;                                                                // 保存当前弹出菜单的位置
    /**
     * Lets onResume skip its reload checks on the resume that directly follows onCreate, because
     * initVars has already started a load.
     */
    private boolean isFirstOnCreate = true;                                            // 判断是否是第一次onCreate
    /**
     * Set by onRefresh so the next GetInfoAndAttention does not show the loading layer; cleared
     * there, so later loads show it again.
     */
    private boolean isonRefresh = false;
    /**
     * Raw peihuo rows as String arrays in the column order of peihuo.*. Column 1 is overwritten in
     * memory as the expanded flag, so this list is shared state between the adapter, the click
     * listeners and the message handlers.
     */
    private List<String[]> ListCollect;
    /**
     * Upper bound of rows wanted so far; publicQueryDao reads the 30-row page that ends here, e.g.
     * 90 gives offset 60.
     */
    private int limitCount = 30;
    private Handler mHandler;                //创建handler的实例
    /**
     * The same savepoint name is reused for each of insertDao's three phases.
     */
    private String pointName = "pointName";
    /**
     * The most recent savepoint set in insertDao; its catch block rolls back to whatever this
     * field holds when the exception occurs.
     */
    private Savepoint savepoint = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);        // 设置视图
        mContext = this;
        // Views must be found before initVars, which writes the title and shows the loading layer;
        // the first load starts inside initVars, before any listeners are attached.
        findViews();
        initVars();
        setListeners();
    }

    /**
     * Every other method uses these view fields, so this runs first.
     */
    @Override
    public void findViews() {
        mlv = (UpRefreshListView)findViewById(R.id.listView_collect);
        btn_port = (Button) findViewById(R.id.button_collect_ports);
        mtv_title = (TextView) findViewById(R.id.textView_collect_title);
        mll_loadingbox = (LinearLayout) findViewById(R.id.layout_collect_loadingbox);
    }

    @Override
    public void initVars() {
        // Starts empty so size checks in onItemClick and onLoadMore have a list before the first
        // query finishes; publicQueryDao later replaces it.
        ListCollect = new ArrayList<String[]>();
        mHandler = new Handler();

        // 获得Dao
        try {
            // A SQLException is only printed, leaving any DAO not yet assigned null. The shared
            // connection is the one insertDao passes to setAutoCommit and uses for its savepoints
            // and commits.
            PeiHuoDao = OrmliteDbHelper.getDao(this, PeiHuoEntity.class);
            CollectDao = OrmliteDbHelper.getDao(this, CollectEntity.class);
            UserDao = OrmliteDbHelper.getDao(this, UserEntity.class);
            connection = OrmliteDbHelper.getConnection();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mtv_title.setText(U.currentPort.getPort_name());// 设置标题
        // 设置最后更新时间(刷新时间)
        Calendar calendar =    Calendar.getInstance();
        // Date.toLocaleString formats the current time by the device locale and stores it in a
        // static field of the list view class.
        UpRefreshListView.lastTime =calendar.getTime().toLocaleString();

        // Starts the first load before setListeners runs, so the request is already in flight when
        // the listeners are attached.
        GetInfoAndAttention();

        //设置刷新时间和加载更多时间
        mlv.stopLoadMore(false);

    }

    @Override
    public void setListeners() {
        btn_port.setOnClickListener(this);                        // 检索条件按钮
        mlv.setOnItemClickListener(this);                        // ListView条目点击事件
        mlv.setXListViewListener(this);                          // 下拉刷新和上拉加载
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the port button is handled; a port change made in SwitchPortActivity is picked
            // up in onResume through SwitchPortActivity.isCollectChangeSwitchPort.
            case R.id.button_collect_ports:
                intent = new Intent();                                                // 创建意图对象
                intent.setClass(this, SwitchPortActivity.class);                    // 设置意图为换港页
                startActivity(intent);                                                    // 启动Activity
                break;
        }
    }

    public void GetInfoAndAttention() {
        // Each call restarts paging at the first page, because the load ends in a publicQueryDao
        // that replaces the list.
        limitCount = 30;
        //刷新的是否不显示加载框
        if (isonRefresh) {
            // Consumes the refresh flag, so only the load right after a pull-to-refresh skips the
            // loading layer.
            isonRefresh = false;
        } else {
            mll_loadingbox.setVisibility(View.VISIBLE);
        }
        // With no network the request is skipped, and only the local rows are shown.
        if (U.isNetworkAvailable(mContext)) {
            new Thread(new Runnable() {
                public void run() {
                    List<String[]> list_part = null;
                    List<UserEntity> listUserEntities = null;
                    //从数据库中获取本地最后一次加载的发布时间
                    try {
                        // Takes the newest peihuo row joined to a collect row for U.sys_id and the
                        // current port; column 3 of that row is sent as the starting time of the
                        // request.
                        String sqlQuery = "select peihuo.* from peihuo left join collect on peihuo.InfoID=collect.InfoID " +
                                "where collect.System_id=? and " +
                                "collect.PortCode=? order by peihuo.CreateTime desc limit 1";
                        // Only the first user row is used below, for its attention time.
                        listUserEntities = UserDao.queryForAll();
                        list_part = PeiHuoDao.queryRaw(sqlQuery, String.valueOf(U.sys_id),
                                String.valueOf(U.currentPort.getPort_code())).getResults();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    ArrayList<Object> result;

                    // Three cases pick the request arguments. A local row plus a user row gives
                    // column 3 and the stored attention time. A local row with no user row gives
                    // column 3 and an empty time. No local row gives a fixed default timestamp
                    // string and an empty time.
                    if (list_part != null && list_part.size() > 0) {
                        //本地数据库存在数据
                        if (listUserEntities != null && listUserEntities.size() > 0) {
                            //关注时间不为空
                            result = NetUtils.GetInfoAndAttention(U.currentPort.getPort_code(),
                                    U.currentPort.getPort_name(), list_part.get(0)[3], listUserEntities.get(0).getAttend_time());
                        } else {
                            //第一次登录关注时间为空
                            result = NetUtils.GetInfoAndAttention(U.currentPort.getPort_code(),
                                    U.currentPort.getPort_name(), list_part.get(0)[3], "");
                        }
                    } else {
                        //第一次本地数据为空
                        result = NetUtils.GetInfoAndAttention(U.currentPort.getPort_code(),
                                U.currentPort.getPort_name(), "2012/10/11 17:02:15", "");
                    }
                    // The result goes back through a Handler because only the main thread may
                    // touch views; a null or empty result is handled there by showing local rows.
                    Message message = new Message();
                    message.what = 0;
                    message.obj = result;
                    // 发送消息
                    handlerPartListPeiHuo.sendMessage(message);
                }
            }).start();
        } else {
            mll_loadingbox.setVisibility(View.GONE);
            publicQueryDao();
        }
    }

    /**
     * 处理匹配数据请求结果
     */
    Handler handlerPartListPeiHuo = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, because this Handler is created while the activity is
            // constructed there. Element 0 of the result is an Integer status; elements 1 and 2
            // are read only by insertDao.
            ArrayList<Object> result = (ArrayList<Object>) msg.obj;
            if (result != null && result.size() > 0) {
                int Status = (Integer) result.get(0);
                // Status 1 leaves the loading layer showing; handlerShowPeihuo hides it once
                // insertDao finishes.
                if (Status == 1) {
                    // 获得请求数据，显示到页面
                    insertDao(result);
                } else if (Status == -2) {
                    U.sysOut(mContext, "账号被禁用");
                    mll_loadingbox.setVisibility(View.GONE);
                    // Ends the whole process, not just this activity.
                    System.exit(0);
                } else if (Status == -1) {
                    U.sysOut(mContext, "没有业务港口");
                    mll_loadingbox.setVisibility(View.GONE);
                    // The loading layer is hidden, but the list is left as it was.
                    intent = new Intent(CollectActivity.this, SwitchPortActivity.class);
                    startActivity(intent);
                } else {
                    mll_loadingbox.setVisibility(View.GONE);
                    U.sysOut(mContext, "请求数据失败");

                }
            } else {
                // 请求失败，显示本地收藏
                mll_loadingbox.setVisibility(View.GONE);
                publicQueryDao();
            }
        }
    };

    /**
     * Writes the network result on its own thread in three phases: peihuo rows, then collect rows,
     * then the user's attention time. Each phase runs under a fresh savepoint that is committed
     * before the next phase begins.
     */
    public void insertDao(final ArrayList<Object> result) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Expects element 1 to be a list of PeiHuoEntity and element 2 a list of
                    // CollectEntity; with one element or fewer nothing is written, but the list is
                    // still reloaded.
                    if (result != null && result.size() > 1) {
                        ArrayList<PeiHuoEntity> List_part_peihuo = (ArrayList<PeiHuoEntity>) result.get(1);
                        ArrayList<CollectEntity> List_part_collect = (ArrayList<CollectEntity>) result.get(2);
                       // 非自动提交模式,创建还原点
                        PeiHuoDao.setAutoCommit(connection, false);
                        savepoint = connection.setSavePoint(pointName);
                        // 是否有相应的消息数据
                        PeiHuoEntity peiHuoEntityFirst = new PeiHuoEntity();
                        peiHuoEntityFirst.setPortCode(U.currentPort.getPort_code());
                        // A probe entity with only the port code set finds whether this port has
                        // any local rows; if it has none, every incoming row is inserted without a
                        // duplicate check.
                        List<PeiHuoEntity> listEntitiesFirst =  PeiHuoDao.queryForMatchingArgs(peiHuoEntityFirst);
                        if (listEntitiesFirst != null && listEntitiesFirst.size() > 0) {
                            for (int i = 0; i < List_part_peihuo.size(); i++) {
                                PeiHuoEntity peiHuoEntitySecond = List_part_peihuo.get(i);
                                PeiHuoEntity peiHuoMatch = new PeiHuoEntity();
                                peiHuoMatch.setInfoID(peiHuoEntitySecond.getInfoID());
                                // 新增数据去重复
                                List<PeiHuoEntity> listEntitiesSecond =    PeiHuoDao.queryForMatchingArgs(peiHuoMatch);
                                if (listEntitiesSecond != null && listEntitiesSecond.size() > 0) {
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
                        // Commits the peihuo phase before the collect phase sets its own
                        // savepoint.
                        connection.commit(savepoint);

                        CollectDao.setAutoCommit(connection, false);
                        savepoint = connection.setSavePoint(pointName);
                        CollectEntity collectEntityFirst = new CollectEntity();
                        collectEntityFirst.setPortCode(U.currentPort.getPort_code());
                        collectEntityFirst.setSystem_id(U.sys_id);
                        List<CollectEntity> collectEntitiesFirst =    CollectDao.queryForMatchingArgs(collectEntityFirst);
                        // Same replace-or-insert pattern, but both the probe and the per-row match
                        // also set U.sys_id, so only this user's collect rows are replaced.
                        if (collectEntitiesFirst != null && collectEntitiesFirst.size() > 0) {

                            for (int i = 0; i < List_part_collect.size(); i++) {
                                CollectEntity collectEntitySecond = List_part_collect.get(i);
                                CollectEntity collectMatch = new CollectEntity();
                                collectMatch.setInfoID(collectEntitySecond.getInfoID());
                                collectMatch.setSystem_id(U.sys_id);
                                List<CollectEntity> collectEntitiesSecond =    CollectDao.queryForMatchingArgs(collectMatch);
                                if (collectEntitiesSecond != null && collectEntitiesSecond.size() > 0) {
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
                        connection.commit(savepoint);

                        //UserEntity
                        UserDao.setAutoCommit(connection, false);
                        savepoint = connection.setSavePoint(pointName);
                        // Only the first user row receives U.attendTime; with no user rows this
                        // phase commits without changes.
                        List<UserEntity> listUserEntities = UserDao.queryForAll();
                        if (listUserEntities != null && listUserEntities.size() > 0) {
                            listUserEntities.get(0).setAttend_time(U.attendTime);
                            UserDao.update(listUserEntities.get(0));
                        }
                        connection.commit(savepoint);
                    }
                    // Status 0 tells handlerShowPeihuo to hide the loading layer and query the
                    // local rows again.
                    Message message = new Message();
                    message.what = 0;
                    handlerShowPeihuo.sendMessage(message);
                } catch (Exception e) {
                    try {
                        // Rolls back to the savepoint held in the field at the moment of failure;
                        // an error during rollback is only printed.
                        connection.rollback(savepoint);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // 保存失败也关闭加载框，显示本地收藏
                    handlerShowPeihuo.sendEmptyMessage(0);
                }

            }
        }).start();
    }

    /**
     * Runs on the main thread after a sync or a load-more delay. Every message this class sends
     * here has what 0, so each one queries the local rows again.
     */
    Handler handlerShowPeihuo = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mll_loadingbox.setVisibility(View.GONE);
            // 判断状态是否成功
            if (msg.what == 0) {
                publicQueryDao();
            }
        }
    };

    /**
     * 分页查询本地收藏的配货信息
     */
    public void publicQueryDao() {
        // Pages through local rows 30 at a time using SQLite's LIMIT offset,count. The first page
        // replaces the list and adapter, and later pages are appended. Example: limitCount 60
        // gives limit 30,30, which returns rows 31 to 60.
        try {
            // Any first-page load moves the expanded-row index back to the first row.
            if (limitCount <= 30) {
                mllFlagPosition = 1;
            }
            //收藏的配货信息
            String sqlQuery = "select peihuo.* from peihuo left join collect on peihuo.InfoID=collect.InfoID " +
                    "where collect.System_id=? and " +
                    "collect.PortCode=? order by peihuo.CreateTime desc limit " + (limitCount - 30) + ",30";
            // Runs on the caller's thread, which is the main thread for every caller in this
            // class, so both the query and the adapter updates happen there.
            ArrayList<String[]> listStrings = (ArrayList<String[]>) PeiHuoDao.queryRaw(sqlQuery, String.valueOf(U.sys_id),
                    String.valueOf(U.currentPort.getPort_code())).getResults();
            // On a later page that comes back empty, the user is only told there are no more rows;
            // limitCount is not lowered back.
            if (limitCount > 30) {
                if (listStrings != null && listStrings.size() > 0) {
                    for (int i = 0; i < listStrings.size(); i++) {
                        ListCollect.add(listStrings.get(i));
                        //更新显示监听器
                        collectActivityAdapter.notifyDataSetChanged();
                    }
                } else {
                    U.sysOut(mContext, "没有更多数据");
                }
            } else {
                // The first page replaces ListCollect with the query's own result list and builds
                // a new adapter on it.
                ListCollect = listStrings;
                collectActivityAdapter = new CollectActivityAdapter(mContext, ListCollect);
                mlv.setAdapter(collectActivityAdapter);
                if (ListCollect == null || ListCollect.size() <= 0) {
                    U.sysOut(mContext, "您暂时没有收藏任何配货信息。");
                }
            }
            //设置刷新时间和加载更多时间
            mlv.stopLoadMore(false);
        } catch (java.lang.Exception e) {
            e.printStackTrace();
            // stopLoadMore is called on failure as well as on success.
            mlv.stopLoadMore(false);
        }
    }

    /**
     * 点击ListView事件
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
        // Positions 0 and size + 1 are skipped because data rows sit at positions 1 to size, so a
        // data row is ListCollect.get(position - 1).
        if (position != ListCollect.size() + 1 && position != 0) {
            // Clicking a different row clears the old row's flag and sets the new one. Example:
            // row 1 expanded, click on position 3, so index 0 gets "0" and index 2 gets "1".
            if (mllFlagPosition != position) {
                ListCollect.get(mllFlagPosition - 1)[1] = "0";
                //将修改后的flag放入集合(修改的是呗点击条目的前一次)
                mllFlagPosition = position;
                //传入当前点击条目的flag(因为我们点击一个条目则显示底部布局)
                ListCollect.get(mllFlagPosition - 1)[1] = "1";
            } else {
                //如果前后条目索引相同,如果当前点击条目flag=1则修改为flag=0,否则相反
                if (ListCollect.get(mllFlagPosition - 1)[1].equals("1")) {
                    // Clicking the expanded row again toggles its flag between "1" and "0".
                    ListCollect.get(mllFlagPosition - 1)[1] = "0";
                } else {
                    ListCollect.get(mllFlagPosition - 1)[1] = "1";
                }
            }
            collectActivityAdapter.notifyDataSetChanged();
            // When the clicked position equals the adapter count, the list scrolls to the
            // adapter's last position.
            if (collectActivityAdapter.getCount() == position) {
                mlv.setSelection(collectActivityAdapter.getCount() - 1);
            }
            // The button layouts come from the clicked row's view and get fresh listeners on every
            // click; each listener reads mllFlagPosition at press time, not the position of this
            // click.
            LinearLayout ll_btn_talk = (LinearLayout) view.findViewById(R.id.linearLayout_item_collect_btn_talk);
            LinearLayout ll_btn_collect = (LinearLayout) view.findViewById(R.id.linearLayout_item_collect_btn_collect);
            LinearLayout ll_btn_tel = (LinearLayout) view.findViewById(R.id.linearLayout_item_collect_btn_tel);
            LinearLayout ll_btn_mobile = (LinearLayout) view.findViewById(R.id.linearLayout_item_collect_btn_mobile);

            ll_btn_talk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No chat is opened when column 7 equals U.sys_name; columns 14, 8, 9 and 13
                    // fill the contact, and columns 5 and 6 are passed as extras.
                    if (!U.sys_name.equals(ListCollect.get(mllFlagPosition - 1)[7])) {
                        ContactEntity contactEntity = new ContactEntity();
                        contactEntity.setChatID(ListCollect.get(mllFlagPosition - 1)[14]);
                        contactEntity.setContact(ListCollect.get(mllFlagPosition - 1)[8]);
                        contactEntity.setCompany(ListCollect.get(mllFlagPosition - 1)[9]);
                        contactEntity.setAuthen(ListCollect.get(mllFlagPosition - 1)[13]);
                        intent = new Intent(mContext, ChatActivity.class);
                        intent.putExtra("CategoryName", ListCollect.get(mllFlagPosition - 1)[5]);
                        intent.putExtra("Title", ListCollect.get(mllFlagPosition - 1)[6]);
                        intent.putExtra("contact", contactEntity);
                        mContext.startActivity(intent);
                    }
                }
            });
            ll_btn_collect.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 创建线程执行请求
                    if (U.isNetworkAvailable(mContext)) {
                        new Thread(new Runnable() {
                            public void run() {
                                Message message = new Message();
                                isCollectCollectFlag = true;
                                // Column 2 of the row is sent with U.sys_name; the same column is
                                // later used as the InfoID for the local delete.
                                int Status =
                                        NetUtils.DeleteAttention(U.sys_name, ListCollect.get(mllFlagPosition - 1)[2]);
                                message.what = Status;
                                // arg1 carries mllFlagPosition as read after DeleteAttention
                                // returns, and the handler removes that row.
                                message.arg1 = mllFlagPosition;
                                // 发送消息
                                handlerDeleteAttention.sendMessage(message);
                            }
                        }).start();
                    } else {
                        U.sysOut(mContext, "请检查当前网络");
                    }
                }
            });
            ll_btn_tel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent = new Intent();
                    // The number is not dialled here but broadcast to this activity's own
                    // receiver; column 10 is sent by this button and column 11 by the mobile
                    // button.
                    intent.setAction("com.quavavel.peihuo.collectcast");
                    intent.putExtra("action_type", "call");
                    intent.putExtra("telphone", ListCollect.get(mllFlagPosition - 1)[10]);
                    mContext.sendBroadcast(intent);

                }
            });
            ll_btn_mobile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent = new Intent();
                    intent.setAction("com.quavavel.peihuo.collectcast");
                    intent.putExtra("action_type", "call");
                    intent.putExtra("telphone", ListCollect.get(mllFlagPosition - 1)[11]);
                    mContext.sendBroadcast(intent);
                }
            });
        }
    }

    /**
     * 取消收藏结果处理
     */
    Handler handlerDeleteAttention = new Handler() {
        // Status 1 marks column 17, deletes the local collect row using column 2, then removes the
        // row; column 2 is read before the removal, which shifts later rows down by one.
        @Override
        public void handleMessage(Message msg) {
            // 判断状态是否成功
            if (msg.what == 1) {
                U.sysOut(mContext, "取消收藏成功");
                ListCollect.get(msg.arg1 - 1)[17] = "1";
                //数据库删除操作
                DeleteAttentionDao(ListCollect.get(msg.arg1 - 1)[2]);
                ListCollect.remove(msg.arg1 - 1);
                // Resets the expanded index to the first position, since the removal shifted the
                // rows.
                mllFlagPosition =1;
                // 刷新listview
                collectActivityAdapter.notifyDataSetChanged();
            } else if (msg.what == -2) {
                U.sysOut(mContext, "账号被禁用");
                // As in handlerPartListPeiHuo, status -2 ends the process.
                System.exit(0);
            } else if (msg.what == -1) {
                U.sysOut(mContext, "无业务港口");
                intent = new Intent(CollectActivity.this, SwitchPortActivity.class);
                startActivity(intent);
            } else {
                U.sysOut(mContext, "取消收藏失败");
            }
        }
    };

    /**
     * Method description:从本地数据库删除对应的收藏记录
     */
    public void DeleteAttentionDao(final String infoID) {
        // Deletes on a worker thread so the main-thread handler does not wait on the database;
        // only the first collect row that matches this InfoID and U.sys_id is deleted.
        new Thread(new Runnable() {
            public void run() {
                try {
                    CollectEntity collectEntity = new CollectEntity();
                    collectEntity.setInfoID(infoID);
                    collectEntity.setSystem_id(U.sys_id);
                    List<CollectEntity> CollectEntities =  CollectDao.queryForMatchingArgs(collectEntity);
                    if (CollectEntities != null && CollectEntities.size() > 0) {
                        CollectDao.delete(CollectEntities.get(0));
                    }
                    CollectDao.queryForAll();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onRefresh() {
        // Waits 500 ms on the main-thread handler, then reloads from the network with the loading
        // layer suppressed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isonRefresh = true;
                GetInfoAndAttention();
            }
        }, 500);
    }

    @Override
    public void onLoadMore() {

        // More rows are requested only when the list is at least as long as the current bound.
        // Example: 30 rows with limitCount 30 goes on, while 25 rows means the last page was
        // short.
        if (ListCollect != null && ListCollect.size() >= limitCount) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After a 2 s delay the bound grows by 30, and handlerShowPeihuo runs
                    // publicQueryDao for the next page; the bound is raised even if that page
                    // turns out empty.
                    limitCount += 30;
                    Message message = new Message();
                    message.what = 0;
                    handlerShowPeihuo.sendMessage(message);
                }
            }, 2000);
        } else {
            // 提示没有更多数据
            U.sysOut(mContext, "没有更多数据");
            mlv.stopLoadMore(false);
        }
    }

    /**
     * 广播接收者
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action_type = intent.getStringExtra("action_type");
            // Only the "call" action is acted on, and its telphone extra is passed to call
            // unchanged.
            if (action_type.equals("call")) {
                call(intent.getStringExtra("telphone"));
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // 注册广播接收者
        U.registerReceiver(mContext, broadcastReceiver, "com.quavavel.peihuo.collectcast");

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so dial broadcasts are handled only between
        // onStart and onStop.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 如果不是第一次启动Activity,判断当前页的用户选择，用户发表页（取消新增，是否刷新页面）
        if (isFirstOnCreate) {
            // The resume right after onCreate only clears the flag, because the initial load is
            // already running.
            isFirstOnCreate = false;
        } else if (PeihuoActivity.isPeihuoCollectFlag) {
            PeihuoActivity.isPeihuoCollectFlag = false;
            // 进行本地数据库查询
            try {
                mllFlagPosition = 1;
                String sqlQuery = "select peihuo.* from peihuo left join collect on peihuo.InfoID=collect.InfoID " +
                        "where collect.System_id=? and " +
                        "collect.PortCode=? order by peihuo.CreateTime desc";
                ListCollect = PeiHuoDao.queryRaw(sqlQuery, String.valueOf(U.sys_id),
                        String.valueOf(U.currentPort.getPort_code())).getResults();
                collectActivityAdapter = new CollectActivityAdapter(mContext, ListCollect);
                mlv.setAdapter(collectActivityAdapter);
                mlv.stopLoadMore(false);
            } catch (java.lang.Exception e) {
                e.printStackTrace();
            }
        }
        // 如果不是第一次启动Activity,判断是否切换了港口或订阅,重新加载数据
        if (!isFirstOnCreate) {
            // A port change and a subscription change each start a fresh network load and clear
            // their flag; if both flags are set, two loads start.
            if (SwitchPortActivity.isCollectChangeSwitchPort) {
                //获取当前港口名
                mtv_title.setText(U.currentPort.getPort_name());
                //更新配货信息
                GetInfoAndAttention();
                SwitchPortActivity.isCollectChangeSwitchPort = false;
            }
            if (SubscribeActivity.isCollectChangeSub) {
                mtv_title.setText(U.currentPort.getPort_name());
                GetInfoAndAttention();
                SubscribeActivity.isCollectChangeSub = false;
            }
        }
    }

    /**
     * Method description:拨打电话
     */
    public void call(String number) {
        Class<TelephonyManager> c = TelephonyManager.class;
        Method getITelephonyMethod;
        try {
            // Gets the non-public getITelephony method of TelephonyManager by reflection, then
            // calls dial on the object it returns with the given number. Any exception, including
            // a missing method, gives the same failure message.
            getITelephonyMethod = c.getDeclaredMethod("getITelephony", (Class[]) null);
            getITelephonyMethod.setAccessible(true);
            TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            Object iTelephony = getITelephonyMethod.invoke(tManager, (Object[]) null);

            Method dial = iTelephony.getClass().getDeclaredMethod("dial", String.class);

            dial.invoke(iTelephony, number);
        } catch (SecurityException e) {
            e.printStackTrace();
            U.sysOut(mContext, "拨打电话失败");
        } catch (Exception e) {
            e.printStackTrace();
            U.sysOut(mContext, "拨打电话失败");
        }
    }

}
