/*
 * Binds a list of chat messages to bubble rows, placing each bubble left or right by comparing its
 * sender with the signed-in user and showing topic and time headers only where the conversation
 * changes. Each row keeps the message it currently shows in its ViewHolder. A tap on the error
 * icon of an unsent message posts it again on a worker thread. On success the new id is written
 * back to the entity and the database, and the result reaches the row through a per-row Handler
 * that checks the row still shows the same message.
 */
package com.quavavel.peihuo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.MessageEntity;
import com.quavavel.peihuo.ui.gif.GifView;
import com.quavavel.peihuo.ui.view.CopyDialog;
import com.quavavel.peihuo.utils.ExpressionUtils;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.sql.SQLException;
import java.util.ArrayList;

public class ChatMsgAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<MessageEntity> mMessages;
	private Context mContext;
	/**
	 * DAO used to save the server id that a successful resend gives a message.
	 */
	private Dao<MessageEntity, Integer> mdaoMsg;

	public ChatMsgAdapter(Context context, ArrayList<MessageEntity> msgEntities) {
		this.mContext = context;
		this.mMessages = msgEntities;
		try {
			mdaoMsg = OrmliteDbHelper.getDao(context, MessageEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Inflater obtained once here and reused for every new row in getView.
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return (mMessages == null ? 0 : mMessages.size());
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// The message is read before the recycle check because both branches below need it.
		final MessageEntity msgInfo = mMessages.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_list_chat, null);
			holder.image_send_error = (ImageView) convertView
					.findViewById(R.id.imageView_item_chat_send_error);
			holder.gif_send_error = (GifView) convertView
					.findViewById(R.id.gifView_item_chat_send_error);
			holder.text = (EditText) convertView
					.findViewById(R.id.editText_item_chat);// 内容
			holder.chat_layout = (RelativeLayout) convertView
					.findViewById(R.id.relativeLayout_item_chat);
			holder.tv_topic = (TextView) convertView
					.findViewById(R.id.textView_item_chat_topic);
			holder.tv_time = (TextView) convertView
					.findViewById(R.id.textView_item_chat_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rows are recycled, so every rule is set in both branches; addRule with 0 clears a rule
		// left over from a bubble on the other side.
		RelativeLayout.LayoutParams rl_chat = (RelativeLayout.LayoutParams) holder.chat_layout
				.getLayoutParams();
		RelativeLayout.LayoutParams rl_tv_msg = (RelativeLayout.LayoutParams) holder.text
				.getLayoutParams();
		RelativeLayout.LayoutParams rl_iv_error = (RelativeLayout.LayoutParams) holder.image_send_error
				.getLayoutParams();
		RelativeLayout.LayoutParams rl_gif = (RelativeLayout.LayoutParams) holder.gif_send_error
				.getLayoutParams();
		// Messages whose sender differs from the current user's id are drawn on the left with the
		// other party's colors; the user's own go on the right.
		if (!U.user.getUser_id().equals(msgInfo.getFrom())) {
			rl_chat.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			rl_chat.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			rl_tv_msg.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			rl_tv_msg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			rl_iv_error.addRule(RelativeLayout.LEFT_OF, R.id.editText_item_chat);
			rl_gif.addRule(RelativeLayout.RIGHT_OF, 0);
			holder.text.setTextColor(mContext.getResources().getColor(R.drawable.color_chat_your_text));
			holder.text.setBackgroundResource(R.drawable.your_msg);
		} else {
			rl_chat.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			rl_chat.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			rl_tv_msg.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			rl_tv_msg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			rl_iv_error.addRule(RelativeLayout.LEFT_OF, R.id.editText_item_chat);
			rl_gif.addRule(RelativeLayout.RIGHT_OF, 0);
			holder.text.setBackgroundResource(R.drawable.my_msg);
			holder.text.setTextColor(mContext.getResources().getColor(R.drawable.color_chat_my_text));
		}

		// A msg_id of -1 marks a message that was not sent, which shows the error icon that starts
		// a resend. The row now shows this message, so a resend of another one leaves it alone.
		holder.msgInfo = msgInfo;
		holder.gif_send_error.setVisibility(View.GONE);
		if (msgInfo.getMsg_id() == -1) {
			holder.image_send_error.setVisibility(View.VISIBLE);
		} else {
			holder.image_send_error.setVisibility(View.GONE);
		}

		// Message times are in seconds
		if (position > 0
				&& !msgInfo.getRemark()
						.equals(mMessages.get(position - 1).getRemark())) {
			if (!TextUtils.isEmpty(msgInfo.getRemark())) {
				if (msgInfo.getRemark().length() > 20) {
					holder.tv_topic.setText(msgInfo.getRemark().subSequence(0,
							20) + "...");
				} else {
					holder.tv_topic.setText(msgInfo.getRemark());
				}
				holder.tv_topic.setVisibility(View.VISIBLE);
			} else {
				holder.tv_topic.setVisibility(View.GONE);
			}
			holder.tv_time.setText(U.timeToDetailDate(Long.parseLong(msgInfo
					.getTime()) * 1000));
			holder.tv_time.setVisibility(View.VISIBLE);
		} else if (position > 0
				&& (Long.parseLong(msgInfo.getTime()) - Long
						.parseLong(mMessages.get(position - 1).getTime())) >= 3600) {
			holder.tv_topic.setVisibility(View.GONE);
			holder.tv_time.setText(U.timeToDetailDate(Long.parseLong(msgInfo
					.getTime()) * 1000));
			holder.tv_time.setVisibility(View.VISIBLE);
		} else if (position == 0) {
			holder.tv_topic.setVisibility(View.GONE);
			holder.tv_time.setText(U.timeToDetailDate(Long.parseLong(msgInfo
					.getTime()) * 1000));
			holder.tv_time.setVisibility(View.VISIBLE);
		} else {
			holder.tv_topic.setVisibility(View.GONE);
			holder.tv_time.setVisibility(View.GONE);
		}

		String str = msgInfo.getContent();
		// Html.fromHtml turns stored HTML into plain text before smiley spans are added, so tags
		// never show in the bubble.
		str = Html.fromHtml(str).toString();
		try {
			CharSequence convertContent = ExpressionUtils.getInstance()
					.addSmileySpans(str);
			holder.text.setText(convertContent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 10: resend failed, 11: resend succeeded
		@SuppressLint("HandlerLeak")
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The row may have been recycled for another message while the resend ran; then
				// the result is dropped so it cannot change the wrong bubble.
				if (holder.msgInfo != msgInfo) {
					return;
				}
				switch (msg.what) {
				case 10:
					holder.gif_send_error.setVisibility(View.GONE);
					holder.image_send_error.setVisibility(View.VISIBLE);
					break;
				case 11:
					holder.gif_send_error.setVisibility(View.GONE);
					break;

				default:
					break;
				}
			}
		};

		holder.text.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The bubble text is put in a shared field, where the copy dialog can read it.
				U.copyText = holder.text.getText().toString();
				final CopyDialog copyDialog = new CopyDialog(mContext,
						R.style.CopyDialog);
				copyDialog.setCanceledOnTouchOutside(true);
				Window window = copyDialog.getWindow();
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				// The dialog window is placed relative to screen center at the last touch; with
				// width 1080 and a touch at x 900, params.x is 900 - 540 = 360, and y is raised a
				// further fifteenth of the screen height.
				params.x = U.x - U.display_width / 2;
				params.y = U.y - U.display_height / 2 - U.display_height / 15;
				window.setAttributes(params);
				copyDialog.show();
				// Returning false reports the long press as not consumed.
				return false;
			}
		});

		holder.text.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw screen coordinates of every touch are stored for the long-press dialog;
				// returning false lets the touch go on to the EditText and its long-click
				// handling.
				U.x = (int) event.getRawX();
				U.y = (int) event.getRawY();
				return false;
			}
		});

		holder.image_send_error.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The error icon is swapped for a loading animation before the network call so the
				// user sees the resend has started.
				holder.image_send_error.setVisibility(View.GONE);
				holder.gif_send_error.setGifImage(R.drawable.loading);
				holder.gif_send_error.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {

					@Override
					public void run() {
						// An empty or null id from postMsg counts as failure and leaves msg_id at
						// -1, so the error icon returns.
						String msgId = NetUtils.postMsg(msgInfo);
						if (!TextUtils.isEmpty(msgId)) {
							// The entity in the adapter's list is changed in place, so the next
							// bind sees the new id and keeps the error icon hidden.
							msgInfo.setMsg_id(Long.parseLong(msgId));
							try {
								mdaoMsg.update(msgInfo);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							handler.sendEmptyMessage(11);
						} else {
							handler.sendEmptyMessage(10);
						}
					}
				}).start();

			}
		});
		return convertView;
	}

	private class ViewHolder {
		ImageView image_send_error;
		GifView gif_send_error;
		EditText text;
		RelativeLayout chat_layout;
		TextView tv_time, tv_topic;
		/**
		 * The message this row was last bound to; compared by identity in the Handler.
		 */
		MessageEntity msgInfo;
	}
}
