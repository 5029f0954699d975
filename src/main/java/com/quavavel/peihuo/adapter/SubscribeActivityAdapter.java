/*
 * Drives an ExpandableListView whose groups are SubscribeGroupEntity ports and whose children are
 * SubscribeChildEntity entries in mListChild at the same index. Group rows show the port name, an
 * arrow for the expanded state, and a badge image while the group's unread count text is not "0".
 * Child rows show a label built from the category name and saved title, plus an unread number.
 * Both kinds of row store their positions as view tags under the two arrow drawable ids. The
 * delete icon on a child sends a broadcast carrying those positions rather than changing the
 * lists.
 */
package com.quavavel.peihuo.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavel.peihuo.R;
import com.quavavel.peihuo.entity.SubscribeChildEntity;
import com.quavavel.peihuo.entity.SubscribeGroupEntity;

import java.util.ArrayList;

public class SubscribeActivityAdapter extends BaseExpandableListAdapter {

    private ViewHolderGroup viewHolderGroup;
    private ViewHolderChild viewHolderChild;

    private ArrayList<SubscribeGroupEntity> mListGroup;
    /**
     * The children of group i are mListChild.get(i), so the two lists must stay in step by index.
     */
    private ArrayList<ArrayList<SubscribeChildEntity>> mListChild;

    private Context mContext;

    public SubscribeActivityAdapter(Context mContext,
                                    ArrayList<SubscribeGroupEntity> mListGroup,
                                    ArrayList<ArrayList<SubscribeChildEntity>> mListChild) {
        this.mContext = mContext;
        this.mListGroup = mListGroup;
        this.mListChild = mListChild;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null when there are no child lists at all. Otherwise both positions must be in
        // range.
        return (this.mListChild != null && this.mListChild.size() > 0) ? this.mListChild
                .get(groupPosition).get(childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Checks the group index against mListChild's size and accepts a null or empty inner list.
        // Any of these cases returns 0.
        if (this.mListChild != null && this.mListChild.size() > groupPosition) {
            ArrayList<SubscribeChildEntity> children = this.mListChild
                    .get(groupPosition);
            if (children != null && children.size() > 0) {
                return children.size();
            }
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // A null or empty group list yields null here and 0 from getGroupCount, so no group row is
        // ever requested.
        return (this.mListGroup != null && this.mListGroup.size() > 0) ? this.mListGroup
                .get(groupPosition) : null;
    }

    @Override
    public int getGroupCount() {
        return (this.mListGroup != null && this.mListGroup.size() > 0) ? this.mListGroup
                .size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            viewHolderGroup = new ViewHolderGroup();
            convertView = LayoutInflater.from(this.mContext).inflate(
                    R.layout.item_expandablelistview_subscribe_parent, null);
            viewHolderGroup.iv_arrow = (ImageView) convertView
                    .findViewById(R.id.imageView_item_arrow_subscribe_group);

            viewHolderGroup.tv_port = (TextView) convertView.findViewById(R.id.textView_item_port_subscribe_group);

            viewHolderGroup.iv_parent_count = (ImageView) convertView.findViewById(R.id.imageView_item_port_subscribe_group_count);


            convertView.setTag(viewHolderGroup);
        } else {
            viewHolderGroup = (ViewHolderGroup) convertView.getTag();
        }
        if (isExpanded) {
            viewHolderGroup.iv_arrow.setImageResource(R.drawable.subscribe_arrow_down);
        } else {
            viewHolderGroup.iv_arrow.setImageResource(R.drawable.subscribe_arrow);
        }
        // The two drawable ids serve only as tag keys, because View.setTag(int, Object) requires
        // resource ids. A group row stores its position under one key and -1 under the other.
        // Child rows store their child position under the second key, so -1 there marks a group
        // row.
        convertView.setTag(R.drawable.subscribe_arrow_down, groupPosition);
        convertView.setTag(R.drawable.subscribe_arrow, -1);

        viewHolderGroup.tv_port.setText(this.mListGroup.get(groupPosition).getPortName());

        // The group's unread count is a String, and only the exact text "0" hides the badge. Both
        // branches set visibility so recycled rows stay correct.
        if(this.mListGroup.get(groupPosition).getUnReadInfoCount().equals("0")){
            viewHolderGroup.iv_parent_count.setVisibility(View.GONE);
        } else {
            viewHolderGroup.iv_parent_count.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            viewHolderChild = new ViewHolderChild();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_expandablelistview_subscribe_child, null);

            viewHolderChild.tv_status = (TextView) convertView.findViewById(R.id.textView_item_status_subscribe_child);
            viewHolderChild.tv_child_count = (TextView) convertView.findViewById(R.id.textView_item_status_subscribe_child_count);
            viewHolderChild.miv_del = (ImageView) convertView.findViewById(R.id.imageView_item_status_subscribe_child);

            convertView.setTag(viewHolderChild);
        } else {
            viewHolderChild = (ViewHolderChild) convertView.getTag();
        }
        convertView.setTag(R.drawable.subscribe_arrow_down, groupPosition);

        convertView.setTag(R.drawable.subscribe_arrow, childPosition);
        SubscribeChildEntity subscribeChildEntity = this.mListChild.get(
                groupPosition).get(childPosition);
        // The label depends on CategoryName. 不限 shows only the saved title. A name containing a
        // full-width （ is cut before it and joined to the title with a space, so "X（Y）" with title
        // "T" gives "X T". Any other name is joined whole.
        String str = subscribeChildEntity.CategoryName;
        if (str.equals("不限")) {
            viewHolderChild.tv_status.setText(subscribeChildEntity
                    .getSaveTitle());
        } else {
            if (str.contains("（")) {
                viewHolderChild.tv_status.setText(str.substring(0, str.indexOf("（"))
                        + " " + subscribeChildEntity.getSaveTitle());
            } else {
                viewHolderChild.tv_status.setText(str + " "
                        + subscribeChildEntity.getSaveTitle());
            }
        }

        // The child's unread count is an int. Zero hides the number; any other value is shown as
        // text.
        if (subscribeChildEntity.getUnReadInfoCount() == 0) {
            viewHolderChild.tv_child_count.setVisibility(View.GONE);
        } else {
            viewHolderChild.tv_child_count.setVisibility(View.VISIBLE);
            viewHolderChild.tv_child_count.setText(subscribeChildEntity
                    .getUnReadInfoCount() + "");
        }
        // A new listener is set on every bind, replacing the one left on a recycled row. This
        // keeps the captured group and child positions matched to the item now shown.
        viewHolderChild.miv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Deletion is not done here. A broadcast carries the group and child positions to
                // whatever receiver handles "com.quavavel.peihuo.subscribecast".
                intent.setAction("com.quavavel.peihuo.subscribecast");
                intent.putExtra("action_type", "delete");
                intent.putExtra("group", groupPosition);
                intent.putExtra("child", childPosition);
                mContext.sendBroadcast(intent);
            }
        });
        return convertView;

    }

    static class ViewHolderGroup {
        ImageView iv_arrow;
        TextView tv_port;
        ImageView iv_parent_count;
    }

    static class ViewHolderChild {
        ImageView miv_del;
        TextView tv_status;
        TextView tv_child_count;
    }

}
