/*
 * Builds the conversation list: one row per contact, with name, certification badge, shortened
 * company, plain-text last message, a day-based time label and an unread marker. Row order and
 * count come from the contact list, while the last message is looked up in a map by the contact's
 * chat ID. A contact ID present in the unread list turns on the marker. A Handler created with
 * this adapter as callback refreshes the list when it receives message 0.
 */
package com.quavavel.peihuo.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavel.peihuo.R;
import com.quavavel.peihuo.entity.ContactEntity;
import com.quavavel.peihuo.entity.MessageEntity;
import com.quavavel.peihuo.utils.U;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * @ClassName: MessageAdapter
 * @Description: 消息适配器
 * 
 */
public class MessageAdapter extends BaseAdapter implements Handler.Callback {

	private Context mContext;
	private LayoutInflater mInflater;
	private HashMap<String, MessageEntity> mMessages;
	private ArrayList<ContactEntity> mContacts;
	/**
	 * Chat IDs of contacts with unread messages; checked with contains on every bind.
	 */
	private ArrayList<String> mNewMsgIndex;
	/**
	 * Holder of the row being bound right now, replaced on each getView call.
	 */
	private ViewHolder mHolder;
	private Handler mHandler;

	public MessageAdapter(Context context, ArrayList<ContactEntity> contacts,
			HashMap<String, MessageEntity> msgEntities,
			ArrayList<String> newMsgIndex) {
		this.mContext = context;
		this.mMessages = msgEntities;
		this.mContacts = contacts;
		this.mNewMsgIndex = newMsgIndex;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Bound to the constructing thread's Looper, so handleMessage runs there.
		mHandler = new Handler(this);
	}

	@Override
	public int getCount() {
		// Rows come from the contact list; each contact in it has its last message in the map.
		return ((mMessages != null) && (mMessages.size() > 0) && (mContacts != null) ? mContacts.size()
				: 0);
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_list_message, null);
			mHolder.tv_message_name = (TextView) convertView
					.findViewById(R.id.textView_item_message_name);
			mHolder.iv_authen = (ImageView) convertView
					.findViewById(R.id.imageView_item_message_authen);
			mHolder.tv_company = (TextView) convertView
					.findViewById(R.id.textView_item_message_company);
			mHolder.tv_message_lastmessage = (TextView) convertView
					.findViewById(R.id.textView_item_message_lastmessage);
			mHolder.tv_message_time = (TextView) convertView
					.findViewById(R.id.textView_item_message_time);
			mHolder.iv_message_new_msg = (ImageView) convertView
					.findViewById(R.id.imageView_item_message_new_msg);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		String userId = mContacts.get(position).getChatID();
		mHolder.tv_message_name.setText(mContacts.get(position).getContact());
		// Only the exact text "未认证" gets the plain icon; any other value, including an empty
		// string, gets the company icon.
		if (mContacts.get(position).getAuthen().equals("未认证")) {
			mHolder.iv_authen.setImageResource(R.drawable.company_no);
		} else {
			mHolder.iv_authen.setImageResource(R.drawable.company);
		}
		String company = mContacts.get(position).getCompany();
		// Company names longer than 15 characters are cut to their first 15 plus "...", so a
		// 20-character name shows 15 characters and the ellipsis.
		if (company.length() > 15) {
			company = company.substring(0, 15) + "...";
		}
		mHolder.tv_company.setText(company);
		// The map must hold an entry for this chat ID; a missing one makes get return null and the
		// call fails.
		mHolder.tv_message_lastmessage.setText(Html.fromHtml(
				mMessages.get(mContacts.get(position).getChatID()).getContent())
				.toString());
		// Message time is in seconds
		mHolder.tv_message_time.setText(U.timeToDays(Long
				.parseLong(mMessages.get(mContacts.get(position).getChatID())
						.getTime()) * 1000));

		// The unread marker is set in both branches because a recycled row may still show it from
		// another contact.
		if (mNewMsgIndex.contains(userId)) {
			mHolder.iv_message_new_msg.setVisibility(View.VISIBLE);
		} else {
			mHolder.iv_message_new_msg.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {

		TextView tv_message_name, tv_company, tv_message_lastmessage,
				tv_message_time;
		ImageView iv_authen, iv_message_new_msg;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// Message 0 redraws every row from the current contact list, map and unread list.
			notifyDataSetChanged();
			break;
		default:
			break;
		}
		// Returning false lets the Handler also run its own handleMessage after this callback.
		return false;
	}

}
