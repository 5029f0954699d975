/*
 * Backs a list of ports and shows each port's name in one text view, using the same row layout as
 * MyInfoAdapter.
 */
package com.quavavel.peihuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavavel.peihuo.R;
import com.quavavel.peihuo.entity.PortEntity;

import java.util.ArrayList;

/**
 * 港口选择列表，每行显示港口名称
 */
public class PortSelectAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<PortEntity> mPorts;

	public PortSelectAdapter(Context context, ArrayList<PortEntity> ports) {
		this.mContext = context;
		this.mPorts = ports;
	}

	@Override
	public int getCount() {
		// Null counts as zero rows.
		return mPorts == null ? 0 : mPorts.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the PortEntity itself, so callers cast it back.
		return mPorts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused, and only its text is replaced.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_ports, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.textView_item_list_ports);
		tv.setText(mPorts.get(position).getPort_name());
		return convertView;
	}
}
