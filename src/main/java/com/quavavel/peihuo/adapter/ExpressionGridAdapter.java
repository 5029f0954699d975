/*
 * Shows a grid of expression bitmaps, one image cell per bitmap in the list given to the
 * constructor.
 */
package com.quavavel.peihuo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quavavel.peihuo.R;

import java.util.ArrayList;

public class ExpressionGridAdapter extends BaseAdapter {

	private ArrayList<Bitmap> mBitIcons;
	private Context mContext;
	private LayoutInflater mInflater;

	public ExpressionGridAdapter(Context context, ArrayList<Bitmap> bitIcons) {
		this.mContext = context;
		this.mBitIcons = bitIcons;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mBitIcons.size();
	}

	@Override
	public Object getItem(int position) {
		return mBitIcons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// No holder is kept, so the ImageView is looked up again on each bind; a recycled cell
			// simply gets the new bitmap.
			convertView = mInflater.inflate(R.layout.item_grid_expression, null);
		}
		
		ImageView iv = (ImageView)convertView.findViewById(R.id.imageView_item_grid_expression);
		iv.setImageBitmap(mBitIcons.get(position));
		
		return convertView;
	}

}
