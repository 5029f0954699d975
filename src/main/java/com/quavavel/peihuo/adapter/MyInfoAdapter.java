/*
 * Backs a list of categories and shows each category's name in one text view. Null data counts as
 * an empty list, and rows reuse recycled views.
 */
package com.quavavel.peihuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavavel.peihuo.R;
import com.quavavel.peihuo.entity.CategoryEntity;

import java.util.ArrayList;

/**
 * 信息类别列表，每行显示类别名称
 */
public class MyInfoAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<CategoryEntity> mCategories;

	public MyInfoAdapter(Context context, ArrayList<CategoryEntity> categories) {
		this.mContext = context;
		this.mCategories = categories;
	}

	@Override
	public int getCount() {
		// Null counts as zero rows, so getItem and getView are then not called for any position.
		return mCategories == null ? 0 : mCategories.size();
	}

	@Override
	public Object getItem(int position) {
		return mCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when there is no view to recycle. It uses the same row layout as the
			// port list.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_ports, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.textView_item_list_ports);
		tv.setText(mCategories.get(position).getCategory_name());
		return convertView;
	}
}
