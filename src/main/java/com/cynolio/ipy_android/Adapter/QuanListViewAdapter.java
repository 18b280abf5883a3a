/*
 * Binds coupons to my_quan_list_item rows and styles each row by the coupon's status. Status 0
 * gets the usable colours, a remaining-days badge and a use button. Any other status greys the
 * row, hides the badge and button, and shows a status icon; status 1 also shows where and when the
 * coupon was redeemed, and status 2 shows the expired icon. Taps on the use button reach this
 * adapter's onClick, which hands the view to Callback, and the button's tag holds the row position
 * so the coupon can be looked up.
 */
package com.cynolio.ipy_android.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.entity.YouHuiQuan;
import com.cynolio.ipy_android.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Date;

//带按钮的优惠券数据适配
public class QuanListViewAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * The constructor overwrites this with the caller's list, keeping the same reference, so later
     * edits to that list are what the rows show.
     */
    private ArrayList<YouHuiQuan> myQuanList = new ArrayList<YouHuiQuan>();
    private LayoutInflater  mInflater = null;
    private Callback mCallback;
    private Context mContext;
    private static final String TAG = "QuanListViewAdapter";

    /**
     * Caches the row's views in its tag so a recycled row is rebound without repeating the
     * findViewById lookups.
     */
    public class ViewHolder {
        private TextView quanTitle;
        private TextView quanUnit;
        private TextView value;
        private TextView minUseValue;
        private TextView leaveDay;
        private TextView youxiaoqi;
        private TextView companyName;
        private Button useQuan;
        private ImageView statusIcon;

        private ImageView leaveDayBg;
    }

    public QuanListViewAdapter(Context context, ArrayList<YouHuiQuan> myQuanList, Callback callBack) {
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
        // A null convertView means nothing can be recycled, so a row is inflated and its holder
        // cached; otherwise the holder from the tag is reused.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.my_quan_list_item, null);
            holder = new ViewHolder();

            holder.quanTitle = (TextView)convertView.findViewById(R.id.quan_title);
            holder.quanUnit = (TextView)convertView.findViewById(R.id.quan_unit);
            holder.value = (TextView)convertView.findViewById(R.id.quan_value);
            holder.minUseValue = (TextView)convertView.findViewById(R.id.min_use_value);
            holder.leaveDay = (TextView)convertView.findViewById(R.id.quan_leave_text);
            holder.youxiaoqi = (TextView)convertView.findViewById(R.id.quan_youxiaoqixian);
            holder.useQuan = (Button)convertView.findViewById(R.id.quan_use);
            holder.statusIcon = (ImageView)convertView.findViewById(R.id.quan_state_icon);
            holder.leaveDayBg = (ImageView)convertView.findViewById(R.id.quan_leave_day_bg);
            holder.companyName = (TextView)convertView.findViewById(R.id.company_name);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        YouHuiQuan youHuiQuan = myQuanList.get(position);

        // Text shared by every status is filled in first; the status 1 branch below replaces the
        // youxiaoqi text.
        holder.value.setText(youHuiQuan.getValue() + "");
        holder.minUseValue.setText("满" + youHuiQuan.getMinUseValue() + "元可用");
        holder.youxiaoqi.setText("有效期限：" + youHuiQuan.getStartTime() + "至" + youHuiQuan.getEndTime());

        // Each branch sets colour and visibility on the views it styles because rows are recycled:
        // a row that last showed a used coupon, with grey text and a visible icon, must be reset
        // before it shows a usable one.
        if(myQuanList.get(position).getStatus() == 0){
            //设置可用的样式
            holder.quanTitle.setTextColor(mContext.getResources().getColor(R.color.public_gray_dark));
            holder.value.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
            holder.quanUnit.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
            holder.youxiaoqi.setTextColor(mContext.getResources().getColor(R.color.public_gray_dark));
            holder.minUseValue.setTextColor(mContext.getResources().getColor(R.color.public_gray_dark));

            holder.leaveDay.setVisibility(View.VISIBLE);
            // Only usable coupons compute the days left, so greyed rows never show a countdown.
            holder.leaveDay.setText(getLeaveDay(youHuiQuan.getEndTimeStamp()));

            holder.leaveDayBg.setVisibility(View.VISIBLE);

            holder.statusIcon.setVisibility(View.GONE);
            holder.useQuan.setVisibility(View.VISIBLE);

            holder.companyName.setVisibility(View.GONE);
        }else{
            //设置不可用样式
            holder.quanTitle.setTextColor(mContext.getResources().getColor(R.color.public_gray));
            holder.value.setTextColor(mContext.getResources().getColor(R.color.public_gray));
            holder.quanUnit.setTextColor(mContext.getResources().getColor(R.color.public_gray));
            holder.youxiaoqi.setTextColor(mContext.getResources().getColor(R.color.public_gray));
            holder.minUseValue.setTextColor(mContext.getResources().getColor(R.color.public_gray));

            holder.leaveDay.setVisibility(View.GONE);
            holder.leaveDayBg.setVisibility(View.GONE);

            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.useQuan.setVisibility(View.GONE);

            // Status 1 reuses the validity line for the redeeming merchant and the company line
            // for the use time, so the validity period set above is replaced in this case.
            if(myQuanList.get(position).getStatus() == 1){
                //不可用原因是已使用
                holder.companyName.setVisibility(View.VISIBLE);
                holder.companyName.setTextColor(mContext.getResources().getColor(R.color.public_gray));
                holder.youxiaoqi.setText("核销商家：" + youHuiQuan.getCompanyName());
                holder.companyName.setText("核销时间：" + youHuiQuan.getUseTime());
                // Context.getDrawable needs API level 21 or higher.
                holder.statusIcon.setBackground(mContext.getDrawable(R.mipmap.quan_shiyong));
            }else if(myQuanList.get(position).getStatus() == 2){
                //不可用原因是已过期
                holder.companyName.setVisibility(View.GONE);

                // Hiding the company line here stops a recycled row that last showed a used coupon
                // from keeping its use time visible.
                holder.statusIcon.setBackground(mContext.getDrawable(R.mipmap.quan_guoqi));
            }
        }

        // The listener and tag are set on every bind, even while the button is hidden, so a
        // recycled button always carries its current position; for example, tapping the button on
        // the third row hands the callback a view whose tag is 2.
        holder.useQuan.setOnClickListener(this);
        holder.useQuan.setTag(position);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Passes the clicked use button, tag included, straight to the callback, which must be
        // non-null.
        mCallback.click(v);
    }

    public interface Callback{
        public void click(View v);
    }

    /**
     * Builds the remaining-days label from the day count CommonUtil.differentDays gives for now
     * and the end time, e.g. 5 yields "5天后到期"; a null timestamp throws when unboxed.
     */
    private String getLeaveDay(Long endTimeStamp){
        Date endDate = new Date(endTimeStamp);
        Date curDate = new Date();
        long days = CommonUtil.differentDays(curDate, endDate);
        return days + "天后到期";
    }
}
