/*
 * Lists PortEntity ports by name in a ListView, reusing rows through a ViewHolder tag. Tapping a
 * row's delete icon removes the entry at that position from U.myPorts and refreshes the list. If
 * every port left in U.myPorts then has getIs_save() true, it broadcasts "save_gone" on
 * com.quavavel.peihuo.switchportcast.
 */
package com.quavavel.peihuo.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavel.peihuo.R;
import com.quavavel.peihuo.entity.PortEntity;
import com.quavavel.peihuo.utils.U;

import java.util.ArrayList;

public class SwitchPortActivityAdapter extends BaseAdapter {

    // CONTEXT
    private Context mContext;

    /**
     * This only holds the holder of the row being bound in the current getView call.
     */
    private ViewHolder mHolder;

    private ArrayList<PortEntity> mListPort;

    public SwitchPortActivityAdapter(Context mContext, ArrayList<PortEntity> mListPort) {
        this.mContext = mContext;
        this.mListPort = mListPort;
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows.
        return this.mListPort == null ? 0 : this.mListPort.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_switch_port, null);
            mHolder.tv_port = (TextView) convertView.findViewById(R.id.textView_item_switch_port_name);
            mHolder.iv_delete = (ImageView) convertView.findViewById(R.id.imageView_item_switch_port_delete);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        mHolder.tv_port.setText(this.mListPort.get(position).getPort_name());

        // The delete icon is visible only for ports whose getIs_save() is false, and hidden for
        // saved ports, so a recycled row does not keep it.
        if(!this.mListPort.get(position).getIs_save()) {
            mHolder.iv_delete.setVisibility(View.VISIBLE);
        } else {
            mHolder.iv_delete.setVisibility(View.GONE);
        }

        // The listener is replaced on each bind, so position always refers to the item the row
        // shows now.
        mHolder.iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal goes to U.myPorts at the bound position, while getView reads mListPort.
                // notifyDataSetChanged then redraws the rows from mListPort.
                U.myPorts.remove(position);
                notifyDataSetChanged();

                // 剩余港口都已保存时，通知隐藏保存按钮
                boolean isSavePort = true;
                // The flag starts true, so an empty U.myPorts after removal also counts as all
                // saved and sends the broadcast. The first unsaved port ends the loop and
                // suppresses it.
                for (int i = 0; i < U.myPorts.size(); i++) {
                    if (!U.myPorts.get(i).getIs_save()) {
                        isSavePort = false;
                        break;
                    }
                }
                if (isSavePort) {
                    Intent intent = new Intent();
                    intent.setAction("com.quavavel.peihuo.switchportcast");
                    intent.putExtra("action_type", "save_gone");
                    mContext.sendBroadcast(intent);
                }
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView tv_port;
        ImageView iv_delete;
    }

}
