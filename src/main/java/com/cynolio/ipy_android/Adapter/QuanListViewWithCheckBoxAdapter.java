/*
 * Binds coupons to my_quan_list_item_with_checkbox rows, always in the usable style with a
 * remaining-days badge, and lets the user tick rows. The checked state is kept in the parent
 * ListView, not in the coupons. getView reads it to set each checkbox, and a checkbox click
 * toggles it and then calls Callback.checkSelect so the host can react to the new selection. The
 * adapter must be attached to a ListView, and that ListView needs a choice mode for setItemChecked
 * to record anything.
 */
package com.cynolio.ipy_android.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.entity.YouHuiQuan;
import com.cynolio.ipy_android.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Date;

public class QuanListViewWithCheckBoxAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * The constructor overwrites this with the caller's list, keeping the same reference rather
     * than a copy.
     */
    private ArrayList<YouHuiQuan> myQuanList = new ArrayList<YouHuiQuan>();
    private LayoutInflater  mInflater = null;
    private Callback mCallback;
    private Context mContext;

    private static final String TAG = "QuanListViewAdapter";

    /**
     * Caches the row's views, the checkbox among them, in the row's tag for reuse on recycling.
     */
    public class ViewHolder {
        private TextView quanTitle;
        private TextView quanUnit;
        private TextView value;
        private TextView minUseValue;
        private TextView leaveDay;
        private TextView youxiaoqi;
        private Button useQuan;
        private ImageView leaveDayBg;
        private CheckBox checkBox;
    }

    public QuanListViewWithCheckBoxAdapter(Context context, ArrayList<YouHuiQuan> myQuanList, Callback callBack) {
        this.myQuanList = myQuanList;
        mInflater = LayoutInflater.from(context);
        mCallback = callBack;
        mContext = context;
    }

    @Override
    public int getCount() {
        Log.i(TAG,"getCount");
        return myQuanList.size();
    }

    @Override
    public Object getItem(int position) {
        Log.i(TAG,"getItem");
        return myQuanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        Log.i(TAG,"getItemId");
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        Log.i(TAG,"getView");

        // The cast throws ClassCastException if the parent is not a ListView; lv is final so the
        // checkbox listener below can capture it.
        final ListView lv = (ListView)parent;

        // A null convertView means nothing can be recycled, so a row is inflated and its holder
        // cached; otherwise the cached holder is reused.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.my_quan_list_item_with_checkbox, null);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.quan_list_checkbox);
            holder.quanTitle = (TextView)convertView.findViewById(R.id.quan_title);
            holder.quanUnit = (TextView)convertView.findViewById(R.id.quan_unit);
            holder.value = (TextView)convertView.findViewById(R.id.quan_value);
            holder.minUseValue = (TextView)convertView.findViewById(R.id.min_use_value);
            holder.leaveDay = (TextView)convertView.findViewById(R.id.quan_leave_text);
            holder.youxiaoqi = (TextView)convertView.findViewById(R.id.quan_youxiaoqixian);
            holder.useQuan = (Button)convertView.findViewById(R.id.quan_use);
            holder.leaveDayBg = (ImageView)convertView.findViewById(R.id.quan_leave_day_bg);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        YouHuiQuan youHuiQuan = myQuanList.get(position);

        holder.value.setText(youHuiQuan.getValue() + "");
        holder.minUseValue.setText("满" + youHuiQuan.getMinUseValue() + "元可用");
        holder.youxiaoqi.setText("有效期限：" + youHuiQuan.getStartTime() + "至" + youHuiQuan.getEndTime());
        //设置可用的样式
        holder.quanTitle.setTextColor(mContext.getResources().getColor(R.color.public_gray_dark));
        holder.value.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
        holder.quanUnit.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
        holder.youxiaoqi.setTextColor(mContext.getResources().getColor(R.color.public_gray_dark));
        holder.minUseValue.setTextColor(mContext.getResources().getColor(R.color.public_gray_dark));

        holder.leaveDay.setVisibility(View.VISIBLE);
        // A null end timestamp throws here when getLeaveDay unboxes it.
        holder.leaveDay.setText(getLeaveDay(youHuiQuan.getEndTimeStamp()));

        holder.leaveDayBg.setVisibility(View.VISIBLE);


        // Syncing from the ListView on every bind keeps a recycled checkbox from showing the
        // previous position's tick.
        holder.checkBox.setChecked(lv.isItemChecked(position));
        // A new listener is attached on every bind so it captures the current position. It flips
        // the ListView's state rather than reading the box, e.g. an unchecked row 4 becomes
        // checked before checkSelect runs.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lv.setItemChecked(position, !lv.isItemChecked(position));
                mCallback.checkSelect();
            }
        });
        // The use button stays hidden in every row of this list.
        holder.useQuan.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Passes the view to the callback, which must be non-null.
        mCallback.click(v);
    }

    public interface Callback{
        public void click(View v);
        public void checkSelect();
    }

    /**
     * Builds the remaining-days label from the day count CommonUtil.differentDays gives for now
     * and the end time, e.g. 7 yields "7天后到期".
     */
    private String getLeaveDay(Long endTimeStamp){
        Date endDate = new Date(endTimeStamp);
        Date curDate = new Date();
        long days = CommonUtil.differentDays(curDate, endDate);
        return days + "天后到期";
    }
}
