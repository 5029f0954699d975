/*
 * Lists the user's own posted entries with category-tagged title, date and time, and two row
 * buttons. Update stores the entry in a shared field and opens the publish screen in update mode
 * with the entry's port code. Delete sends the app's broadcast with the row index, for a receiver
 * elsewhere to remove the item.
 */
package com.quavavel.peihuo.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavavel.peihuo.R;
import com.quavavel.peihuo.activity.PublishActivity;
import com.quavavel.peihuo.entity.PeiHuoEntity;
import com.quavavel.peihuo.refreshlistview.CustomTextView;
import com.quavavel.peihuo.utils.U;

import java.util.ArrayList;

public class MyActivityAdapter extends BaseAdapter{
	
	private ArrayList<PeiHuoEntity> mListMy;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Holder of the row being bound right now, replaced on each getView call.
	 */
	private ViewHolder mHolder;

	public MyActivityAdapter(Context context, ArrayList<PeiHuoEntity> listMy){
		mContext=context;
		mListMy=listMy;
		mInflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mListMy == null ? 0 : mListMy.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		return(mListMy != null && mListMy.size() > position ? mListMy.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		final PeiHuoEntity entity = mListMy.get(index);
		if(convertView != null){
			mHolder = (ViewHolder) convertView.getTag();
		}else{
			mHolder = new ViewHolder();
			convertView=mInflater.inflate(R.layout.item_list_my, null);
			mHolder.ctv_content = (CustomTextView)convertView.findViewById(R.id.customTextView_item_list_my);
			mHolder.tv_date=(TextView)convertView.findViewById(R.id.textView_item_my_date);
			mHolder.tv_time=(TextView)convertView.findViewById(R.id.textView_item_my_time);
			mHolder.ll_update=(LinearLayout)convertView.findViewById(R.id.linearLayout_item_my_updage);
			mHolder.ll_delete=(LinearLayout)convertView.findViewById(R.id.linearLayout_item_my_delete);
			convertView.setTag(mHolder);
		}
		// Newlines in the title become spaces so the custom text view shows it on one line.
		mHolder.ctv_content.setTextTitle("【" + entity.getCategoryName() + "】", entity.getTitle().replace("\n", " "));
		// Fixed offsets assume a creation time at least 19 characters long; for a value shaped
		// like yyyy-MM-dd HH:mm:ss, 5 to 10 yields MM-dd and 11 to 19 yields HH:mm:ss.
		mHolder.tv_date.setText(entity.getCreateTime().substring(5, 10));
		mHolder.tv_time.setText(entity.CreateTime.substring(11, 19));
		// Listeners are set again on every bind so a recycled row acts on the entry and index it
		// now shows.
		mHolder.ll_update.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The entry is handed to the publish screen through a shared static field rather
				// than through the Intent.
				U.updatePeihuo = entity;
				Intent intentPublish = new Intent();
				intentPublish.putExtra("type", "update");
				intentPublish.putExtra("port_code", entity.getPortCode());
				intentPublish.setClass(mContext, PublishActivity.class);
				mContext.startActivity(intentPublish);
			}
		});
		mHolder.ll_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.quavavel.peihuo.mycast");
				intent.putExtra("action_type", "delete");
				// The index is sent as a string and is the adapter position at bind time.
				intent.putExtra("index", index + "");
				mContext.sendBroadcast(intent);
			}
		});
		return convertView;
	}

	private class ViewHolder{
		CustomTextView ctv_content;
		TextView tv_date, tv_time;
		LinearLayout ll_update, ll_delete;
	}
}
