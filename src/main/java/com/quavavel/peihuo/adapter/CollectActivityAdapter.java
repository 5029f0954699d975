/*
 * Fills collected-item rows from string arrays, one array per row, read by fixed index. Each bind
 * sets the title, contact name and phone, hides the QQ, mobile and company lines when their field
 * is empty, splits a combined date-time field on its space, and shows the button box only when a
 * flag field is "1". A single ViewHolder field is overwritten on each getView call and is only
 * valid during that call.
 */
package com.quavavel.peihuo.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavavel.peihuo.R;
import com.quavavel.peihuo.refreshlistview.CustomTextView;

import java.util.List;

public class CollectActivityAdapter extends BaseAdapter
{
	private List<String[]> mListCollect;
	private Context mContext;
	/**
	 * Holder of the row being bound right now, replaced on every getView call.
	 */
	private ViewHolder viewHolder;
	private Intent intent;
	
	public CollectActivityAdapter(Context context, List<String[]> listCollect)
	{
		this.mListCollect = listCollect;
		this.mContext = context;
	}
	
	@Override
	public int getCount()
	{
		// The list must not be null; there is no null guard here.
		return mListCollect.size();
	}

	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{	
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_collect, null);
			viewHolder.tv = (CustomTextView) convertView.findViewById(R.id.customTextView_item_list_collect);
			viewHolder.ll = (LinearLayout) convertView.findViewById(R.id.linearLayout_item_collect_btn_box);
			viewHolder.ll_btn_talk = (LinearLayout) convertView.findViewById(R.id.linearLayout_item_collect_btn_talk);
			viewHolder.ll_btn_collect = (LinearLayout) convertView.findViewById(R.id.linearLayout_item_collect_btn_collect);
			viewHolder.ll_btn_tel = (LinearLayout) convertView.findViewById(R.id.linearLayout_item_collect_btn_tel);
			viewHolder.ll_btn_mobile = (LinearLayout) convertView.findViewById(R.id.linearLayout_item_collect_btn_mobile);
			viewHolder.ll_status_name = (LinearLayout) convertView.findViewById(R.id.linearLayout_item_collect_name);
			viewHolder.ll_status_tel = (LinearLayout) convertView.findViewById(R.id.linearLayout_item_collect_tel);
			viewHolder.ll_status_qq = (LinearLayout) convertView.findViewById(R.id.linearLayout_item_collect_qq);
			viewHolder.ll_status_mobile = (LinearLayout) convertView.findViewById(R.id.linearLayout_item_collect_mobile);
			viewHolder.ll_status_company = (LinearLayout) convertView.findViewById(R.id.linearLayout_item_collect_company);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.textView_item_collect_name);
			viewHolder.tv_tel = (TextView) convertView.findViewById(R.id.textView_item_collect_tel);
			viewHolder.tv_qq = (TextView) convertView.findViewById(R.id.textView_item_collect_qq);
			viewHolder.tv_mobile = (TextView) convertView.findViewById(R.id.textView_item_collect_mobile);
			viewHolder.tv_company = (TextView) convertView.findViewById(R.id.textView_item_collect_company);
			viewHolder.tv_date = (TextView) convertView.findViewById(R.id.textView_item_collect_date);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.textView_item_collect_time);
			viewHolder.iv_company = (ImageView) convertView.findViewById(R.id.imageView_item_collect_company);
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Every array needs at least 14 entries, and those read with equals must not be null.
		String[] peihuoArray = mListCollect.get(position);
		// Entry 5 is shown in 【】 brackets ahead of the title from entry 6.
		viewHolder.tv.setTextTitle("【" + peihuoArray[5] + "】", peihuoArray[6]);
		viewHolder.tv_name.setText(peihuoArray[8]);
		viewHolder.tv_tel.setText(peihuoArray[10]);
		if(peihuoArray[12].equals(""))
		{
			viewHolder.ll_status_qq.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.ll_status_qq.setVisibility(View.VISIBLE);
			viewHolder.tv_qq.setText(peihuoArray[12]);
		}

		// An empty entry 11 hides both the mobile text line and the mobile button, so no button
		// appears without a number.
		if(peihuoArray[11].equals(""))
		{
			viewHolder.ll_status_mobile.setVisibility(View.GONE);
			viewHolder.ll_btn_mobile.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.ll_status_mobile.setVisibility(View.VISIBLE);
			viewHolder.ll_btn_mobile.setVisibility(View.VISIBLE);
			viewHolder.tv_mobile.setText(peihuoArray[11]);
		}
		
		if(peihuoArray[9].equals(""))
		{
			viewHolder.ll_status_company.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.ll_status_company.setVisibility(View.VISIBLE);
			viewHolder.tv_company.setText(peihuoArray[9]);
		}
		
		// Entry 3 must contain a space: "A B" puts A in the date view and B in the time view, and
		// a value with no space throws on index 1.
		viewHolder.tv_date.setText(peihuoArray[3].split(" ")[0]);
		viewHolder.tv_time.setText(peihuoArray[3].split(" ")[1]);
		// The button box shows only for an entry 1 equal to "1"; any other value hides it.
		if(peihuoArray[1].equals("1"))
		{
			viewHolder.ll.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.ll.setVisibility(View.GONE);
		}
		// The badge shows only for the exact text "认证"; otherwise the bitmap is cleared so a
		// recycled row does not keep another item's badge.
		if(peihuoArray[13].equals("认证"))
		{
			viewHolder.iv_company.setImageResource(R.drawable.company);
		}
		else
		{
			viewHolder.iv_company.setImageBitmap(null);
		}

		viewHolder.ll.setClickable(true);
		return convertView;
	}

	static class ViewHolder
	{
        CustomTextView tv;
        LinearLayout ll, ll_btn_tel, ll_btn_mobile, ll_btn_talk, ll_btn_collect, ll_status_name, ll_status_tel, ll_status_qq, ll_status_mobile, ll_status_company;
        TextView tv_name, tv_tel, tv_mobile, tv_qq, tv_company, tv_date, tv_time;
        ImageView iv_collect, iv_company;
    }
}
