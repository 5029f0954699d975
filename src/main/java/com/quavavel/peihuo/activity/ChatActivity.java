/*
 * Shows a one-to-one chat with the contact passed in the launching intent: the stored conversation
 * comes from the local ORMLite tables, typed text is sent over the network, and expression codes
 * are inserted from a two-page grid. onCreate runs findViews, initVars and setListeners, then a
 * background thread flips this contact's is_read "1" rows to "0". While the screen is started, a
 * broadcast receiver writes this contact's new messages and puts the shared U.newMessages batch on
 * a blocking queue. On the first such broadcast it starts threadMsg, which filters each batch by
 * contact and posts it to the main-thread handler. Pull-to-refresh fetches older history, rewrites
 * this contact's rows and hands the older block to the same handler.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.adapter.ChatMsgAdapter;
import com.quavavel.peihuo.adapter.ExpressionGridAdapter;
import com.quavavel.peihuo.adapter.ViewPagerAdapter;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.ContactEntity;
import com.quavavel.peihuo.entity.MessageEntity;
import com.quavavel.peihuo.refreshlistview.UpRefreshListView;
import com.quavavel.peihuo.utils.ExpressionUtils;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 聊天界面
 */
public class ChatActivity extends Activity implements IActivityInit, View.OnClickListener, ViewPager.OnPageChangeListener, 
					AdapterView.OnItemClickListener, Handler.Callback, UpRefreshListView.IXListViewListener{

	private Button mbtn_back;														//返回主界面按钮
	private Button mbtn_send;														//发送按钮
	private Button mbtn_expression;													//显示表情按钮
	private ViewPager mvp_chat_expression;											//表情界面容器
	private EditText met_chat_message;												//发送的消息
	private UpRefreshListView mlv_chat;												//聊天框
	private LinearLayout mlayout_chat_expression;									//表情容器
	private ImageView miv_point1;													//表情底部指示标
	private ImageView miv_point2;													//表情底部指示标
	/**
	 * Tracks whether mlayout_chat_expression is shown, not the pager itself; the send button and a
	 * tap on the text box reset it.
	 */
	private boolean mvp_visible = false;											//表情面板是否可见
	private List<View> mViews;														//显示的内容Views
	private ViewPagerAdapter mvp_adapter;											//适配器
	private GridView exGrid1;														//显示的内容容器
	private GridView exGrid2;														//显示的内容容器
	private ExpressionUtils exUtils;												//表情工具类
	private ExpressionGridAdapter mAdapter1;										//显示内容适配器
	private ExpressionGridAdapter mAdapter2;										//显示内容适配器
	/**
	 * Created on the first expression tap and reused; it is cleared before each rebuild.
	 */
	private SpannableStringBuilder mMsgBuilder;										//消息拼接
	/**
	 * The list the ChatMsgAdapter draws; it is changed in initVars, onClick and handleMessage, all
	 * on the main thread.
	 */
	private ArrayList<MessageEntity> mEntities;										//获取的消息
	private ChatMsgAdapter mAdapter;												//消息适配器
	/**
	 * Unbounded, so put in the receiver never waits for space.
	 */
	private BlockingQueue<ArrayList<MessageEntity>> mQueue;							//阻塞队列
	private ContactEntity mContact;													//该对话的联系人
	private Handler mHandler;														//更新消息Handler
	private Dao<MessageEntity, Integer> mDaoMessage;								//用于消息数据库的操作
	private Dao<ContactEntity, Integer> mDaoContact;								//用于联系人数据库的操作
	/**
	 * Cleared once so threadMsg.start runs at most once, since starting a Thread twice throws
	 * IllegalThreadStateException.
	 */
	private boolean isThreadNotStarted = true;												//消息处理线程是否尚未启动
	/**
	 * Built from intent extras or the last message's remark, and stored as the remark of every
	 * sent message.
	 */
	private String mTopic;															//对话主题
	private TextView mtv_topic;														//显示主题的控件
	private TextView mtv_title;														//显示联系人名称的控件
	private ScrollView msv_talkBox;													//聊天框
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// findViews must run first because initVars writes to mtv_topic, mtv_title and the list,
		// and setListeners needs the grids that initVars creates.
		findViews();
		initVars();
		setListeners();
		
		// Runs after initVars because it reads mContact and mDaoMessage.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Query-by-example: rows whose is_read is "1" for this contact and the logged-in
				// user.
				MessageEntity msgEntity = new MessageEntity();
				msgEntity.setIs_read("1");
				msgEntity.setUser_id(mContact.getChatID());
				msgEntity.setSys_id(U.user.getUser_id());
				try {
					// initVars turned auto-commit off on the shared connection, so the updates are
					// only kept through this commit.
					Savepoint getMsgs = OrmliteDbHelper.getConnection().setSavePoint("getMsgs");
					ArrayList<MessageEntity> arrEntities = (ArrayList<MessageEntity>) mDaoMessage.queryForMatchingArgs(msgEntity);
					if(arrEntities != null && arrEntities.size() > 0){
						// Set only when at least one row was changed.
						U.isMsgRefresh = true;
						for (MessageEntity e : arrEntities) {
							e.setIs_read("0");
							mDaoMessage.update(e);
						}
					}
					OrmliteDbHelper.getConnection().commit(getMsgs);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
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
	protected void onStart() {
		super.onStart();
		
		// Registered in onStart and removed in onStop, so new-message broadcasts are handled only
		// while the screen is started.
		U.registerReceiver(this, chatReceiver, "com.quavavel.peihuo.chatcast");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(chatReceiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 界面关闭时结束消息处理线程
		threadMsg.interrupt();
	}

	@Override
	public void findViews() {
		mbtn_back = (Button) findViewById(R.id.button_chat_back);
		mbtn_send = (Button) findViewById(R.id.button_chat_send);
		mbtn_expression = (Button) findViewById(R.id.button_chat_expression);
		mvp_chat_expression = (ViewPager) findViewById(R.id.viewPager_expression);
		met_chat_message = (EditText) findViewById(R.id.editText_chat_message);
		mlv_chat = (UpRefreshListView) findViewById(R.id.listView_chat);		
		mlayout_chat_expression = (LinearLayout) findViewById(R.id.layout_chat_expression);
		miv_point1 = (ImageView) findViewById(R.id.imageView_chat_expression_point1);
		miv_point2 = (ImageView) findViewById(R.id.imageView_chat_expression_point2);
		// Matches the state onPageSelected sets for page 0, which the pager shows first.
		miv_point1.setEnabled(false);
		miv_point2.setEnabled(true);
		msv_talkBox = (ScrollView) findViewById(R.id.scrollView_chat_talk_box);
		mtv_title = (TextView) findViewById(R.id.textView_chat_title);
		mtv_topic = (TextView) findViewById(R.id.textView_chat_topic);
	}

	@Override
	public void initVars() {
		mHandler = new Handler(this);
		mQueue = new LinkedBlockingQueue<>();
		
		try {
			mDaoMessage = OrmliteDbHelper.getDao(this, MessageEntity.class);
			// From here on every write in this class is wrapped in a savepoint and a commit on the
			// same connection.
			mDaoMessage.setAutoCommit(OrmliteDbHelper.getConnection(), false);
			mDaoContact = OrmliteDbHelper.getDao(this, ContactEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		exUtils = ExpressionUtils.getInstance();
		
		//初始化表情部分
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout gridLayout = (LinearLayout) layoutInflater.inflate(R.layout.item_grids, null);
		exGrid1 = (GridView) gridLayout.findViewById(R.id.gridView_item_expression1);
		exGrid2 = (GridView) gridLayout.findViewById(R.id.gridView_item_expression2);
		// The second grid's positions are offset by half of U.expression_text in onItemClick.
		mAdapter1 = new ExpressionGridAdapter(this, U.bitIcons1);
		mAdapter2 = new ExpressionGridAdapter(this, U.bitIcons2);
		exGrid1.setAdapter(mAdapter1);
		exGrid2.setAdapter(mAdapter2);
		mViews = new ArrayList<View>();
		mViews.add(exGrid1);
		mViews.add(exGrid2);
		mvp_adapter = new ViewPagerAdapter(mViews);
		mvp_chat_expression.setAdapter(mvp_adapter);
		
		// Every later step dereferences mContact, so the intent must carry a "contact" extra.
		mContact = (ContactEntity) getIntent().getSerializableExtra("contact");
		boolean isFind = false;
		String category = getIntent().getStringExtra("CategoryName");
		if(!TextUtils.isEmpty(category)){
			String title = getIntent().getStringExtra("Title");
			// The full topic stays in mTopic and is sent in full; only the view is cut, e.g. a
			// 75-character topic shows its first 70 characters plus "...".
			mTopic = "拖车："+"【"+category+"】"+title;
			if(mTopic.length() > 70){
				mtv_topic.setText(mTopic.substring(0, 70)+"...");
			}else{
				mtv_topic.setText(mTopic);
			}
			mtv_topic.setVisibility(View.VISIBLE);
		}
		// The in-memory U.contacts list is searched by chatID first; the table is consulted only
		// on a miss.
		if(U.contacts != null){
			for (int i = 0; i < U.contacts.size(); i++) {
				if(U.contacts.get(i).getChatID().equals(mContact.getChatID())){
					isFind = true;
					break;
				}
			}
		}
		// A contact not yet in the contact table is stored so the conversation appears in the
		// message list.
		if(!isFind){
			try {
				// A row is created only when no row with this chatID exists, so repeated visits
				// add no duplicates.
				if(mDaoContact.queryForEq("chatID", mContact.getChatID()).size() == 0){
					mDaoContact.create(mContact);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		mtv_title.setText(mContact.getContact());
		MessageEntity mentity = new MessageEntity();
		// Only user_id is set, so the query returns the whole conversation with this contact.
		mentity.setUser_id(mContact.getChatID());
		try {
			Savepoint getMsg = OrmliteDbHelper.getConnection().setSavePoint("getMsg");
			mEntities = (ArrayList<MessageEntity>) mDaoMessage.queryForMatchingArgs(mentity);
			OrmliteDbHelper.getConnection().commit(getMsg);
			if(mEntities != null && mEntities.size() > 0){
				mAdapter = new ChatMsgAdapter(this, mEntities);
				mlv_chat.setAdapter(mAdapter);
				// Selecting the position equal to the count scrolls to the newest message.
				mlv_chat.setSelection(mAdapter.getCount());
				// The last message's remark becomes the topic only when the intent gave none.
				if(TextUtils.isEmpty(mTopic) && !TextUtils.isEmpty(mEntities.get(mEntities.size()-1).getRemark())){
					mTopic = mEntities.get(mEntities.size()-1).getRemark();
					if(mTopic.length() > 70){
						mtv_topic.setText(mTopic.substring(0, 70)+"...");
					}else{
						mtv_topic.setText(mTopic);
					}
					mtv_topic.setVisibility(View.VISIBLE);
				}
			}else{
				// An empty list is still built, so later add and addAll calls always have a list
				// to change.
				mEntities = new ArrayList<MessageEntity>();
				mAdapter = new ChatMsgAdapter(this, mEntities);
				mlv_chat.setAdapter(mAdapter);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		mlv_chat.stopLoadMore(false);
	}

	@Override
	public void setListeners() {
		mbtn_back.setOnClickListener(this);
		mbtn_expression.setOnClickListener(this);
		mbtn_send.setOnClickListener(this);
		mvp_chat_expression.setOnPageChangeListener(this);
		exGrid1.setOnItemClickListener(this);
		exGrid2.setOnItemClickListener(this);
		met_chat_message.setOnClickListener(this);
		mlv_chat.setXListViewListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_chat_back:
			finish();
			break;
		case R.id.button_chat_expression:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The soft keyboard is hidden before the panel is toggled, so the two are not shown
			// together.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			if(!mvp_visible){
				mlayout_chat_expression.setVisibility(View.VISIBLE);
				mvp_visible = true;
			}else{
				mlayout_chat_expression.setVisibility(View.GONE);
				mvp_visible = false;
			}
			break;
			
		case R.id.editText_chat_message:
			mlayout_chat_expression.setVisibility(View.GONE);
			mvp_visible = false;
			break;
		case R.id.button_chat_send:
			mlayout_chat_expression.setVisibility(View.GONE);
			mvp_visible = false;
			// An empty box sends nothing and leaves the panel closed.
			if(!TextUtils.isEmpty(met_chat_message.getText().toString())){
				String text = met_chat_message.getText().toString();
				
				final MessageEntity msgEntity = new  MessageEntity();
				msgEntity.setFrom(U.sys_id);
				msgEntity.setTo(mContact.getChatID());
				msgEntity.setUser_id(mContact.getChatID());
				msgEntity.setContent(text);
				// Time is in whole seconds, e.g. 1234567 ms becomes "1234".
				msgEntity.setTime(U.getTime()/1000+"");
				msgEntity.setRemark(mTopic);
				msgEntity.setIs_read("0");
				// Zero until the server replies; the send thread then sets the returned id, or -1
				// when the reply is empty.
				msgEntity.setMsg_id(0);
				msgEntity.setSys_id(U.user.getUser_id());
				
				Thread threadSend = new Thread(new Runnable() {
					
					@Override
					public void run() {
						String result = NetUtils.postMsg(msgEntity);
						if(!TextUtils.isEmpty(result)){
							msgEntity.setMsg_id(Long.parseLong(result));
						}else{
							msgEntity.setMsg_id(-1);
						}
						
						try {
							Savepoint addMsg = OrmliteDbHelper.getConnection().setSavePoint("addMsg");
							// The row is inserted only after the network call returns, while the
							// list shows the message at once.
							mDaoMessage.create(msgEntity);	
							OrmliteDbHelper.getConnection().commit(addMsg);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						
					}
				});
				threadSend.start();
				
				met_chat_message.setText("");
				// The thread and the list hold the same object, so the msg_id set later by the
				// thread is on the entry the list shows.
				mEntities.add(msgEntity);
				mAdapter.notifyDataSetChanged();
				U.isMsgRefresh = true;
			}
			break;
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The disabled point marks the current page; the pager has only pages 0 and 1.
		switch (position) {
		case 0:
			miv_point1.setEnabled(false);
			miv_point2.setEnabled(true);
			break;
		case 1:
			miv_point1.setEnabled(true);
			miv_point2.setEnabled(false);
			break;
		}		
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(null == mMsgBuilder){
			mMsgBuilder = new SpannableStringBuilder();
		}
		if(parent == exGrid1){
			// Inserts the tapped code at the cursor and re-spans the whole text, e.g. "ab" with
			// the cursor at 1 and a 4-character code gives "a"+code+"b" with the cursor at 5.
			int index = met_chat_message.getSelectionStart();
			String msg = met_chat_message.getText().toString();
			String msg1 = msg.substring(0, index);
			String msg2 = msg.substring(index, msg.length());			
			String text = U.expression_text[position];
			// The builder is reused, so old content is cleared before appending.
			mMsgBuilder.clear();
			mMsgBuilder.append(msg1).append(text).append(msg2);
			mMsgBuilder = (SpannableStringBuilder) exUtils.addSmileySpans(mMsgBuilder);
			met_chat_message.setText(mMsgBuilder);	
			met_chat_message.setSelection(index+text.length());
		}
		if(parent == exGrid2){
			int index = met_chat_message.getSelectionStart();
			String msg = met_chat_message.getText().toString();
			String msg1 = msg.substring(0, index);
			String msg2 = msg.substring(index, msg.length());			
			// The second page uses the upper half of the array, e.g. with 40 codes, position 3
			// picks index 23.
			String text = U.expression_text[U.expression_text.length/2+position];
			mMsgBuilder.clear();
			mMsgBuilder.append(msg1).append(text).append(msg2);
			mMsgBuilder = (SpannableStringBuilder) exUtils.addSmileySpans(mMsgBuilder);
			met_chat_message.setText(mMsgBuilder);	
			met_chat_message.setSelection(index+text.length());
		}
	}
	
	/**
	 * 该线程的主要用于消息的处理
	 */
	private Thread threadMsg = new Thread(new Runnable() {
		
		@Override
		public void run() {
			try {
				while (true) {
					// Blocks until the receiver queues a batch. Messages for other contacts are
					// skipped; the rest go to the handler as what 0, which adds them to the list on
					// the main thread, where the list is read and drawn.
					ArrayList<MessageEntity> newMsgs = mQueue.take();
					ArrayList<MessageEntity> contactMsgs = new ArrayList<MessageEntity>();
					for (MessageEntity msgEntity : newMsgs) {
						if(msgEntity.getUser_id().equals(mContact.getChatID())){
							contactMsgs.add(msgEntity);
						}
					}
					// Even an empty contactMsgs is posted; the handler returns early only when its
					// whole list is empty.
					mHandler.obtainMessage(0, contactMsgs).sendToTarget();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	});
	
	//该广播接收者主要用于接收新消息的广播
	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both the action and an "action_type" extra of "new_msg" are required.
			if(action.equals("com.quavavel.peihuo.chatcast") && intent.getStringExtra("action_type").equals("new_msg")){
				try {
					//接收过来的最新短信
					if(U.newMessages != null){
						for (MessageEntity e : U.newMessages) {
							// Messages from this contact get is_read "0" written to the table
							// before they are queued.
							if(e.getFrom().equals(mContact.getChatID())){
								e.setIs_read("0");
								try {
									Savepoint updateMsg = OrmliteDbHelper.getConnection().setSavePoint("updateMsg");
									mDaoMessage.update(e);
									OrmliteDbHelper.getConnection().commit(updateMsg);
								} catch (SQLException e1) {
									e1.printStackTrace();
								}	
							}
						}
						// The whole batch, including other contacts' messages, is queued;
						// threadMsg keeps those whose user_id matches.
						mQueue.put(U.newMessages);
						// Cleared so a later broadcast does not queue the same batch again.
						U.newMessages = null;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The worker starts after the first batch is already queued, so that batch waits
				// for its first take.
				if(isThreadNotStarted){
					isThreadNotStarted = false;
					threadMsg.start();
				}
			}			
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// The topic follows the remark of the last message held.
			mEntities.addAll((ArrayList<MessageEntity>) msg.obj);
			if(mEntities.size() == 0){
				break;
			}
			// The topic follows the last message; unlike initVars it is not cut to 70 characters,
			// and an empty remark hides the view.
			mTopic = mEntities.get(mEntities.size() - 1).getRemark();
			if(TextUtils.isEmpty(mTopic)){
				mtv_topic.setVisibility(View.GONE);
			}else{
				mtv_topic.setText(mTopic);
				mtv_topic.setVisibility(View.VISIBLE);
			}
			mAdapter.notifyDataSetChanged();
			break;
		case 1:
			// 拉取到的较早消息在主线程并入列表
			if(msg.obj != null){
				// Older messages go to the front; a null obj, sent when no history came back,
				// leaves the list unchanged while the adapter is still rebuilt.
				mEntities.addAll(0, (ArrayList<MessageEntity>) msg.obj);
			}
			mAdapter = new ChatMsgAdapter(ChatActivity.this, mEntities);
			mlv_chat.setAdapter(mAdapter);
			mlv_chat.stopLoadMore(false);
			break;
		case 2:
			U.sysOut(this, "无历史消息");
			break;
		}
		// Returning false lets Handler.handleMessage run as well, which does nothing in a plain
		// Handler.
		return false;
	}
	
	
	@Override
	public void onRefresh() {
		// 在主线程取列表的副本，后台线程只在副本上合并
		final ArrayList<MessageEntity> merged = new ArrayList<MessageEntity>(mEntities);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The offset is the count already held, with a page of 20, e.g. 35 held messages
				// ask with offset "35".
				ArrayList<MessageEntity> entities = NetUtils.getMsgHistory(mContact.getChatID(), merged.size()+"", "20");
				ArrayList<MessageEntity> older = null;
				if(entities != null && entities.size() > 0){
					// 列表正显示的数据不在后台线程中改变；handler 的 1 把较早的消息并入列表并重建适配器
					for (MessageEntity msgEntity : entities) {
						// Each fetched message is inserted at index 0, so the fetched order is
						// reversed at the front: [a, b, c] gives c, b, a, followed by the held
						// messages.
						merged.add(0, msgEntity);
					}
					// The first entities.size() entries are exactly the fetched ones, copied into
					// a list handed to the handler.
					older = new ArrayList<MessageEntity>(merged.subList(0, entities.size()));
					try {
						Savepoint deleteAdd = OrmliteDbHelper.getConnection().setSavePoint("deleteAdd");
						// All of this contact's rows are deleted and every merged message
						// recreated inside one savepoint, so the table matches the merged order.
						mDaoMessage.executeRaw("delete from message where user_id=?", mContact.getChatID());
						for (MessageEntity m : merged) {
							mDaoMessage.create(m);
						}
						OrmliteDbHelper.getConnection().commit(deleteAdd);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}else{
					// No history produces message 2, and the message 1 that follows carries a null
					// list.
					mHandler.sendEmptyMessage(2);
				}
				mHandler.obtainMessage(1, older).sendToTarget();
			}
		}).start();
	}

	@Override
	public void onLoadMore() {
		// Loading newer messages is not done; the call only ends the list's load-more state.
		mlv_chat.stopLoadMore(false);
	}
	
}
