/*
 * Binds each String array in a list to one inflated ListView row, reading its fields by fixed
 * index. getView reuses recycled rows through a ViewHolder kept in the row's tag, then fills the
 * title, contact, company, date and status views from the array. Whether U.user is null decides
 * how much contact data is shown. Without a user, the title goes through
 * PeihuoActivity.replaceDynamic, the phone is shortened, and the QQ and mobile rows are hidden.
 * Each optional view gets its visibility set on both branches, so a recycled row never keeps the
 * previous item's state.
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
import com.quavavel.peihuo.activity.PeihuoActivity;
import com.quavavel.peihuo.refreshlistview.CustomTextView;
import com.quavavel.peihuo.utils.U;

import java.util.List;

public class PeihuoActivityAdapter extends BaseAdapter {

    /**
     * Each element is one row. getView reads indices 1, 3, 5, 6, 8 to 13 and 17, so every array
     * must have at least 18 entries.
     */
    private List<String[]> mListPeiHuo;
    private Context mContext;

    /**
     * Holds only the holder of the row currently being bound. getView overwrites it on every call,
     * so it has no meaning outside that call.
     */
    private ViewHolder viewHolder;
    private Intent intent;

    /**
     * The constructor keeps the caller's list itself, not a copy, so later changes to it appear
     * after notifyDataSetChanged.
     */
    public PeihuoActivityAdapter(Context mContext, List<String[]> mListPeiHuo) {
        this.mListPeiHuo = mListPeiHuo;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return mListPeiHuo.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the String array. Row data has to be read from the list
        // given to the constructor.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        // A null convertView means there is no row to recycle. The layout is inflated, every child
        // view is looked up once, and the holder is stored as the tag. Otherwise the tag returns
        // the same holder without further lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_list_peihuo, null);

            viewHolder.tv = (CustomTextView) convertView
                    .findViewById(R.id.customTextView_item_list_peihuo);
            viewHolder.ll = (LinearLayout) convertView
                    .findViewById(R.id.linearLayout_item_peihuo_btn_box);
            viewHolder.ll_btn_talk = (LinearLayout) convertView
                    .findViewById(R.id.linearLayout_item_peihuo_btn_talk);
            viewHolder.ll_btn_collect = (LinearLayout) convertView
                    .findViewById(R.id.linearLayout_item_peihuo_btn_collect);
            viewHolder.ll_btn_tel = (LinearLayout) convertView
                    .findViewById(R.id.linearLayout_item_peihuo_btn_tel);
            viewHolder.ll_btn_mobile = (LinearLayout) convertView
                    .findViewById(R.id.linearLayout_item_peihuo_btn_mobile);
            viewHolder.ll_status_name = (LinearLayout) convertView
                    .findViewById(R.id.linearLayout_item_peihuo_name);
            viewHolder.ll_status_tel = (LinearLayout) convertView
                    .findViewById(R.id.linearLayout_item_peihuo_tel);
            viewHolder.ll_status_qq = (LinearLayout) convertView
                    .findViewById(R.id.linearLayout_item_peihuo_qq);
            viewHolder.ll_status_mobile = (LinearLayout) convertView
                    .findViewById(R.id.linearLayout_item_peihuo_mobile);
            viewHolder.ll_status_company = (LinearLayout) convertView
                    .findViewById(R.id.linearLayout_item_peihuo_company);

            viewHolder.tv_name = (TextView) convertView
                    .findViewById(R.id.textView_item_peihuo_name);
            viewHolder.tv_tel = (TextView) convertView
                    .findViewById(R.id.textView_item_peihuo_tel);
            viewHolder.tv_qq = (TextView) convertView
                    .findViewById(R.id.textView_item_peihuo_qq);
            viewHolder.tv_mobile = (TextView) convertView
                    .findViewById(R.id.textView_item_peihuo_mobile);
            viewHolder.tv_company = (TextView) convertView
                    .findViewById(R.id.textView_item_peihuo_company);
            viewHolder.tv_date = (TextView) convertView
                    .findViewById(R.id.textView_item_peihuo_date);
            viewHolder.tv_time = (TextView) convertView
                    .findViewById(R.id.textView_item_peihuo_time);

            viewHolder.iv_collect = (ImageView) convertView
                    .findViewById(R.id.imageView_item_peihuo_collect);
            viewHolder.iv_company = (ImageView) convertView
                    .findViewById(R.id.imageView_item_peihuo_company);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String[] peihuoArray = this.mListPeiHuo.get(position);

        // The title is field 5 in 【】 brackets followed by field 6. Field 6 passes through
        // PeihuoActivity.replaceDynamic only when U.user is null.
        if (U.user == null) {
            viewHolder.tv.setTextTitle("【" + peihuoArray[5] + "】",
                    PeihuoActivity.replaceDynamic(peihuoArray[6]));
        } else {
            viewHolder.tv.setTextTitle("【" + peihuoArray[5] + "】",
                    peihuoArray[6]);
        }

        viewHolder.tv_name.setText(peihuoArray[8]);
        // Without a user, the phone field keeps only its first three characters, followed by eight
        // asterisks: "1234567" becomes "123********".
        if (U.user == null) {
            viewHolder.tv_tel.setText(peihuoArray[10].substring(0, 3) + "********");
        } else {
            viewHolder.tv_tel.setText(peihuoArray[10]);
        }

        // The QQ row shows only when field 12 is non-empty and a user is set. The mobile check
        // below follows the same rule, and the mobile button shows and hides together with the
        // mobile row.
        if (!peihuoArray[12].equals("") && U.user != null) {
            viewHolder.ll_status_qq.setVisibility(View.VISIBLE);
            viewHolder.tv_qq.setText(peihuoArray[12]);
        } else {
            viewHolder.ll_status_qq.setVisibility(View.GONE);
        }

        if (!peihuoArray[11].equals("") && U.user != null) {
            viewHolder.ll_status_mobile.setVisibility(View.VISIBLE);
            viewHolder.ll_btn_mobile.setVisibility(View.VISIBLE);
            viewHolder.tv_mobile.setText(peihuoArray[11]);
        } else {
            viewHolder.ll_status_mobile.setVisibility(View.GONE);
            viewHolder.ll_btn_mobile.setVisibility(View.GONE);
        }

        // An empty field 9 hides the company row. Any other value is shown as the company text.
        if (peihuoArray[9].equals("")) {
            viewHolder.ll_status_company.setVisibility(View.GONE);
        } else {
            viewHolder.ll_status_company.setVisibility(View.VISIBLE);
            viewHolder.tv_company.setText(peihuoArray[9]);
        }

        // Field 3 is split on spaces. The first piece goes to the date view and the second to the
        // time view, so the value must contain a space.
        viewHolder.tv_date.setText(peihuoArray[3].split(" ")[0]);
        viewHolder.tv_time.setText(peihuoArray[3].split(" ")[1]);

        // Only the exact value "1" in field 1 shows the button box; any other value hides it.
        if (peihuoArray[1].equals("1")) {
            viewHolder.ll.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ll.setVisibility(View.GONE);
        }

        // Field 17 equal to "0" selects the collected image; any other value selects the plain
        // collect image.
        if (peihuoArray[17].equals("0")) {
            viewHolder.iv_collect
                    .setImageResource(R.drawable.peihuo_collected_btn);
        } else {
            viewHolder.iv_collect
                    .setImageResource(R.drawable.peihuo_collect);
        }
        // The company image shows only when field 13 is 认证. Otherwise the bitmap is cleared, so a
        // recycled row drops the old icon.
        if (peihuoArray[13].equals("认证")) {
            viewHolder.iv_company.setImageResource(R.drawable.company);
        } else {
            viewHolder.iv_company.setImageBitmap(null);
        }

        viewHolder.ll.setClickable(true); // 按钮区域自己消费点击，不传给列表项

        return convertView;
    }

    /**
     * Cached child views of one inflated row. It is created once per row and retrieved again
     * through the row's tag.
     */
    static class ViewHolder {
        // LinearLayout
        LinearLayout ll;
        LinearLayout ll_btn_talk;
        LinearLayout ll_btn_collect;
        LinearLayout ll_btn_tel;
        LinearLayout ll_btn_mobile;
        LinearLayout ll_status_name;
        LinearLayout ll_status_tel;
        LinearLayout ll_status_qq;
        LinearLayout ll_status_mobile;
        LinearLayout ll_status_company;

        // TextView
        TextView tv_name;
        TextView tv_tel;
        TextView tv_qq;
        TextView tv_mobile;
        TextView tv_company;
        TextView tv_date;
        TextView tv_time;

        // CustomTextView
        CustomTextView tv;

        // ImageView
        ImageView iv_collect;
        ImageView iv_company;
    }

}
