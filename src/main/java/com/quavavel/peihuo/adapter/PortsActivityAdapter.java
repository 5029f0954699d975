/*
 * Feeds an ExpandableListView with groups of ports. mGroupNames gives the group labels, and
 * mChilds, matched by index, gives each group's PortEntity children. Group and child rows are
 * inflated once and reused through holders stored in their tags. Group rows swap the arrow image
 * by expansion state, and child rows show getPort_name(). Ids are plain positions and hasStableIds
 * is false.
 */
package com.quavavel.peihuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavel.peihuo.R;
import com.quavavel.peihuo.entity.PortEntity;

import java.util.ArrayList;

public class PortsActivityAdapter extends BaseExpandableListAdapter {

    /**
     * Group i's children are mChilds.get(i). Both lists must therefore keep the same order, and
     * mChilds needs an entry for every group.
     */
    private ArrayList<String> mGroupNames = null;
    private ArrayList<ArrayList<PortEntity>> mChilds = null;

    private Context mContext;
    private LayoutInflater mInflater;

    // 组ViewHolder
    private ViewHolderGroup mHolderGroup;

    // 子项ViewHolder
    private ViewHolderChild mHolderChild;

    public PortsActivityAdapter(Context context, ArrayList<String> groupNames,
                                ArrayList<ArrayList<PortEntity>> childs) {
        this.mContext = context;
        this.mGroupNames = groupNames;
        this.mChilds = childs;

        // The inflater is fetched once here and shared by getGroupView and getChildView.
        mInflater = (LayoutInflater) this.mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null in every case; getChildView reads child data straight from mChilds instead.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        if (null == convertView) {
            mHolderChild = new ViewHolderChild();
            convertView = mInflater.inflate(R.layout.item_expandablelistview_port_child, null);
            mHolderChild.tv_childName = (TextView) convertView.findViewById(R.id.textView_item_port_child);
            convertView.setTag(mHolderChild);
        } else {
            mHolderChild = (ViewHolderChild) convertView.getTag();
        }
        mHolderChild.tv_childName.setText(this.mChilds.get(groupPosition)
                .get(childPosition).getPort_name());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when either list is null or empty, which covers an adapter created before its
        // data is filled. Otherwise it returns the size of mChilds.get(groupPosition).
        return (this.mGroupNames == null || this.mGroupNames.size() <= 0
                || this.mChilds == null || this.mChilds.size() <= 0) ? 0
                : this.mChilds.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mGroupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // A null group list counts as zero groups, so the list shows nothing.
        return this.mGroupNames == null ? 0 : this.mGroupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        if (null == convertView) {
            mHolderGroup = new ViewHolderGroup();
            convertView = mInflater.inflate(R.layout.item_expandablelistview_port_parent, null);
            mHolderGroup.iv_arrow = (ImageView) convertView.findViewById(R.id.imageView_item_arrow_port_group);
            mHolderGroup.tv_groupName = (TextView) convertView.findViewById(R.id.textView_item_port_group);
            convertView.setTag(mHolderGroup);
        } else {
            mHolderGroup = (ViewHolderGroup) convertView.getTag();
        }
        // Both branches set the arrow, so a recycled group row always matches its current expanded
        // state.
        if (isExpanded) {
            mHolderGroup.iv_arrow.setImageResource(R.drawable.subscribe_arrow_down);
        } else {
            mHolderGroup.iv_arrow.setImageResource(R.drawable.subscribe_arrow);
        }
        mHolderGroup.tv_groupName.setText(mGroupNames.get(groupPosition));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class ViewHolderGroup {
        ImageView iv_arrow;
        TextView tv_groupName;
    }

    private class ViewHolderChild {
        TextView tv_childName;
    }

}
