/*
 * Shows one coupon's details. onCreateView reads the coupon number from
 * MoreActivity.getParams_2(), sizes the header image and card to the screen width, and binds the
 * text and image views. Each onResume then fetches the coupon with a GET carrying the token
 * header. The callback turns the single returned row into a YouHuiQuan, dividing amounts by 100
 * and formatting timestamps as dates. It then posts setDetailData to the UI thread, and the back
 * button switches MoreActivity to its coupon list section.
 */
package com.cynolio.ipy_android.fragment.quan;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.activity.MoreActivity;
import com.cynolio.ipy_android.entity.YouHuiQuan;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyQuanDetailFragment extends Fragment {
    public static final String TAG = "MyQuanDetailFragment";
    public Context mContext;
    private LinearLayout back;
    private ImageView topBg;
    private LinearLayout detailBg;
    private TextView value;
    private TextView minUseValue;
    private TextView youxiaoqi;
    private ImageView erweima;
    //传过来的参数
    private String couponNO;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_my_quan_detail, container, false);
        mContext = getActivity();
        // Read once per view creation; onResume reuses this value, so a resume without a new view
        // fetches the same coupon again.
        couponNO = MoreActivity.getParams_2();
        initTopView(view);
        initQuanView(view);
        return view;
    }

    private void initTopView(View view){
        back = (LinearLayout)view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back stays inside MoreActivity and shows the list section instead of finishing
                // the activity.
                MoreActivity.getActivity().setSelection(MoreActivity.MY_QUAN_LIST, R.color.colorPrimaryDark);
            }
        });
    }

    private void initQuanView(View view){
        topBg = (ImageView)view.findViewById(R.id.top_bg);
        int screen_width = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topBg.getLayoutParams();
        // The header keeps a fixed aspect ratio; e.g. a 1080 px wide screen gives 1080 / 2.095 =
        // 515.5, truncated to 515 px.
        int top_height = (int)(screen_width / 2.095);
        topParams.height = top_height;
        topBg.setLayoutParams(topParams);

        detailBg = (LinearLayout) view.findViewById(R.id.my_quan_detail_bg);
        // The margin dimension is doubled for the left and right sides; e.g. 1080 px with a 20 px
        // margin leaves 1040 px, so the card height is 1040 / 0.74 = 1405 px after truncation.
        int margin = (int)(getResources().getDimension(R.dimen.my_quan_detail_margin) * 2);
        int detail_layout_width = screen_width - margin;
        int detail_layout_height = (int)(detail_layout_width / 0.74);
        RelativeLayout.LayoutParams detailParams = (RelativeLayout.LayoutParams) detailBg.getLayoutParams();
        detailParams.height = detail_layout_height;
        detailBg.setLayoutParams(detailParams);

        value = (TextView)view.findViewById(R.id.quan_value);
        minUseValue = (TextView)view.findViewById(R.id.min_use_value);
        youxiaoqi = (TextView)view.findViewById(R.id.quan_youxiaoqixian);
        erweima = (ImageView)view.findViewById(R.id.erweima);
    }


    @Override
    public void onResume(){
        // The detail is fetched again on every resume, not only on first creation.
        super.onResume();
        Log.d(TAG, "onResume");
        //获取详情数据
        getQuanDetailData();
    }

    private void getQuanDetailData(){
        OkHttpUtils
                .get()
                .addHeader("token", CommonUtil.getRelUCToken())
                .url(UrlUtil.getMyQuanDetail(couponNO))
                .addParams("couponNO", couponNO)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "获取我的消费券详情失败 ：" + e.getMessage());
                        Toast.makeText(mContext, "获取我的消费券详情失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "获取我的消费券详情  response = " + response);
                        // The body is parsed only when CommonUtil.checkToken returns false for
                        // this response.
                        if (!CommonUtil.checkToken(response, MoreActivity.getActivity())) {
                            try {
                                final YouHuiQuan quan = new YouHuiQuan();
                                JSONObject jasonObject = new JSONObject(response);
                                // Any isSucceed value other than the text "false" counts as
                                // success; a missing key makes get throw, which lands in the catch
                                // below.
                                if (!jasonObject.get("isSucceed").toString().equals("false")) {
                                    //获取优惠券内容
                                    JSONArray jsonArray = jasonObject.getJSONArray("rows");
                                    Log.e(TAG, "quan list lengh = " + jsonArray.length());
                                    // Exactly one row is required; zero or several rows are only
                                    // logged and the views keep their previous contents.
                                    if(jsonArray.length() == 1){
                                        JSONObject jsonQuan = jsonArray.getJSONObject(0);
                                        quan.setValue(getYuanValue(jsonQuan.getInt("receiveAmount")));
                                        quan.setMinUseValue(getYuanValue(jsonQuan.getInt("minUsageAmount")));
                                        quan.setStartTime(getStringTime(jsonQuan.getLong("beginTimeL")));
                                        quan.setEndTime(getStringTime(jsonQuan.getLong("endTimeL")));
                                        quan.setErweimaUrl(jsonQuan.getString("qrcodeUrl"));
                                        // The views are touched only on the UI thread, reached
                                        // through MainActivity's static activity.
                                        MainActivity.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setDetailData(quan);
                                            }
                                        });
                                    } else {
                                        Log.e(TAG, "获取我的消费券详情 数量不对");
                                    }
                                }
                            } catch (JSONException e) {
                                // A parse failure is only printed; unlike onError, no toast is
                                // shown.
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    private void setDetailData(YouHuiQuan quan){
        value.setText(quan.getValue());
        minUseValue.setText("满"+quan.getMinUseValue()+"元可用");
        youxiaoqi.setText("有效期限：" + quan.getStartTime() + "至" + quan.getEndTime());
        // The image at the row's qrcodeUrl is loaded asynchronously into erweima.
        Glide.with(getActivity())
                .load(quan.getErweimaUrl())
                .into(erweima);
    }

    /**
     * Divides by 100, formats to one decimal, then strips a trailing zero and a bare dot; e.g.
     * 1250 gives "12.5", and 1000 gives "10.0", then "10.", then "10". Digits past the first
     * decimal are rounded away by the format.
     */
    private String getYuanValue(int value){
        double d_v = value / 100.0;
        DecimalFormat df = new DecimalFormat("#0.0");
        String v = df.format(d_v);
        if(v.indexOf(".")>0){
            //正则表达
            v = v.replaceAll("0+?$", "");
            v = v.replaceAll("[.]$", "");
        }
        return v;
    }

    /**
     * Formats epoch milliseconds as a day only, in the device's default time zone; the Long is
     * accepted by format because it is a Number.
     */
    private String getStringTime(Long time){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(time);
    }
}
