/*
 * Shows a receipt of a finished coupon redemption: number of coupons, discount, minimum spend,
 * spent amount, company and time of use. initView sizes the background from the screen width and
 * wires the back and get-coupon buttons. onResume fills the texts from the JSON params kept by
 * MoreActivity each time the fragment resumes.
 */
package com.cynolio.ipy_android.fragment.quan;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.MoreActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QuanSuccessAfterUseFragment extends Fragment {

    public Context mContext;
    public static final String TAG = "QuanSuccessAfterScan";

    private RelativeLayout bg;

    private LinearLayout back;

    private TextView timeText;
    private TextView countText;
    private TextView youhuiText;
    private TextView minText;
    private TextView relValueText;
    private TextView companyNameText;

    private Button getQuan;
    /**
     * Set on the first onResume whose params parse, then kept for the lifetime of this fragment
     * instance.
     */
    private String useTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_quan_success_after_use, container, false);
        mContext = getActivity();

        initView(v);

        return v;
    }

    private void initView(View v) {

        bg = (RelativeLayout) v.findViewById(R.id.use_success_bg);

        //背景高度按屏幕宽度换算
        int bgHeight = (int) (getResources().getDisplayMetrics().widthPixels / 0.93);
        // The cast needs the parent of the background to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                bg.getLayoutParams();
        params.height = bgHeight;
        bg.setLayoutParams(params);

        back = (LinearLayout) v.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreActivity.getActivity().finish();
            }
        });

        countText = (TextView) v.findViewById(R.id.count_text);
        youhuiText = (TextView) v.findViewById(R.id.value_text);
        minText = (TextView) v.findViewById(R.id.min_text);
        relValueText = (TextView) v.findViewById(R.id.rel_value_text);
        timeText = (TextView) v.findViewById(R.id.use_time);
        companyNameText = (TextView) v.findViewById(R.id.company_name);

        getQuan = (Button) v.findViewById(R.id.to_get_quan);
        getQuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches MoreActivity to its GET_QUAN page with the matching bar colour.
                MoreActivity.getActivity().setSelection(MoreActivity.GET_QUAN, R.color.youhuiquan_bar);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        //接收使用成功的参数
        try {
            // All five keys are read before any text is set, so one missing key leaves every field
            // as the layout set it.
            JSONObject jsonObject = new JSONObject(MoreActivity.getParams_2());
            String count = jsonObject.getString("count");
            String youhui = jsonObject.getString("youhui");
            String min = jsonObject.getString("min");
            String relValue = jsonObject.getString("relValue");
            String companyName = jsonObject.getString("companyName");

            countText.setText("使用张数：" + count + "张");
            youhuiText.setText("优惠额度：" + youhui + "元");
            minText.setText("最低消费：" + min + "元");
            relValueText.setText("实际消费：" + relValue + "元");
            // This shows the device clock at the first display, right after the redemption; later
            // resumes keep it.
            if (useTime == null) useTime = getCurrentTimeWithSecond();
            timeText.setText("使用时间：" + useTime);
            companyNameText.setText("商家：" + companyName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the device's current time in the default time zone, to the second, with a 24-hour
     * clock.
     */
    private String getCurrentTimeWithSecond() {

        String result = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        result = sdf.format(date);

        return result;
    }
}
