/*
 * Binds a list of YouHuiQuan coupons to rows of the quan_detail_item_by_scan layout, showing each
 * coupon's value, merchant, holder name and phone. The constructor keeps the caller's list by
 * reference, so getCount and getView always read its current contents, and edits to it appear once
 * the ListView is told the data changed. Clicks that reach onClick are passed on to the supplied
 * Callback.
 */
package com.cynolio.ipy_android.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.entity.YouHuiQuan;
import com.cynolio.ipy_android.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Date;

//扫码查看的优惠券详情数据适配
public class QuanDetailListViewByScanAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * The constructor overwrites this with the caller's list, keeping the same reference rather
     * than a copy.
     */
    private ArrayList<YouHuiQuan> myQuanList = new ArrayList<>();
    private LayoutInflater  mInflater = null;
    private Callback mCallback;
    private Context mContext;
    private static final String TAG = "QuanDetailListAdapter";

    /**
     * Caches the four TextViews of one inflated row in the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    public class ViewHolder {
        private TextView value;
        private TextView companyName;
        private TextView userName;
        private TextView userTel;
    }

    public QuanDetailListViewByScanAdapter(Context context, ArrayList<YouHuiQuan> myQuanList, Callback callBack) {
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
        // A null convertView means no recycled row is available, so a row is inflated and its
        // holder cached; otherwise the holder stored in the tag is reused.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.quan_detail_item_by_scan, null);
            holder = new ViewHolder();

            holder.value = (TextView)convertView.findViewById(R.id.quan_value);
            holder.companyName = (TextView)convertView.findViewById(R.id.company_name);
            holder.userName = (TextView)convertView.findViewById(R.id.user_name);
            holder.userTel = (TextView)convertView.findViewById(R.id.user_tel);


            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        YouHuiQuan youHuiQuan = myQuanList.get(position);

        // All four fields are set on every call because a recycled row still shows the previous
        // coupon's text; concatenating with an empty string turns the value into text.
        holder.value.setText(youHuiQuan.getValue() + "");
        holder.companyName.setText("商家：" + youHuiQuan.getCompanyName());
        holder.userName.setText("姓名：" + youHuiQuan.getUserName());
        holder.userTel.setText("电话：" + youHuiQuan.getUserTel());

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The callback must be non-null by the time a click arrives.
        mCallback.click(v);
    }

    public interface Callback{
        public void click(View v);
    }

    /**
     * Builds the remaining-days label from the day count CommonUtil.differentDays gives for now
     * and the end time, e.g. 3 yields "3天后到期"; a null timestamp throws when unboxed into the Date
     * constructor.
     */
    private String getLeaveDay(Long endTimeStamp){
        Date endDate = new Date(endTimeStamp);
        Date curDate = new Date();
        long days = CommonUtil.differentDays(curDate, endDate);
        return days + "天后到期";
    }
}
