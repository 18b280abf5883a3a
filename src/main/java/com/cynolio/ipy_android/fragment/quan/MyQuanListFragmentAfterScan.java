/*
 * Lists the signed-in user's coupons with couponStatus "0" after a merchant code has been scanned,
 * lets the user tick several, and redeems them in one batch request. Each onResume reads the
 * merchant id, scan text, real spend amount and company name from MoreActivity.getParams_2(),
 * empties the list and loads the first page; on API 23 and above a scroll listener fetches further
 * pages of 10. The checkSelect callback disables the use button while the summed minimum spend of
 * the ticked coupons exceeds the real amount. The use button opens a confirmation dialog that
 * totals the selection into shared fields, and confirming posts them; on success those totals go
 * to MoreActivity.setParams before it switches to the success screen.
 */
package com.cynolio.ipy_android.fragment.quan;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.cynolio.ipy_android.Adapter.QuanListViewWithCheckBoxAdapter;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.activity.MoreActivity;
import com.cynolio.ipy_android.entity.YouHuiQuan;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.LoadingDialog;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's Callback so the adapter can report button clicks (click) and selection
 * changes (checkSelect) back to this fragment.
 */
public class MyQuanListFragmentAfterScan extends Fragment implements QuanListViewWithCheckBoxAdapter.Callback{

    private LinearLayout back;
    private TextView companyNameText;
    private ImageView bg1;
    private RelativeLayout bg2;
    private ListView quanListView;
    private BaseAdapter quanListViewAdapter;
    private Button useQuan;
    private ImageView noQuanBg;
    private Button seeMyQuan;
    private LinearLayout hasQuanInfo;

    public static final String TAG = "MyQuanListAfterScan";
    public Context mContext;
    /**
     * Last page requested. getListData raises it before sending and lowers it again on each
     * failure path it handles, so the next attempt asks for the same page; the value 1 tells
     * setListData to build the adapter.
     */
    public int pageNum = 0;
    /**
     * Row count reported by the server's "total"; the scroll listener stops paging once this many
     * rows are loaded.
     */
    public int listTotalCount = 0;
    /**
     * Set for the whole life of a page request so repeated onScroll events cannot start a second
     * request for the same page.
     */
    private boolean isLoading = false;
    private LoadingDialog loadingDialog;
    /**
     * Selection totals written by showNoticeDialog and read again in the redeem success callback,
     * so they always describe the last confirmed selection.
     */
    int count = 0;
    BigDecimal youhui = BigDecimal.ZERO;
    BigDecimal min = BigDecimal.ZERO;
    /**
     * Comma-joined coupon numbers of the checked rows, e.g. "A1,B2", built in showNoticeDialog and
     * sent by useTheQuanBatch.
     */
    private String couponNOs = "";
    private String companyId;
    private String scanResult = "";
    /**
     * Real spend in yuan from the scan parameters; compared with summed minimum spend and sent in
     * cents when redeeming.
     */
    private Double relValue;
    private String companyName;

    /**
     * Every page loaded so far, in list order; it is the adapter's backing list, so a ListView
     * position indexes straight into it.
     */
    private ArrayList<YouHuiQuan> myQuanList = new ArrayList<>();
    /**
     * Only the page from the latest response, cleared before each request and appended to
     * myQuanList in setListData.
     */
    private ArrayList<YouHuiQuan> quanList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");
        View view = inflater.inflate(R.layout.fragment_my_quan_list_after_scan,container,false);
        mContext = getActivity();
        initView(view);

        //如果api大于等于23则添加滚动事件监听
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Paging is wired only here, so below API 23 just the first page of 10 is ever loaded.
            initListScrollChange();
        }

        return view;
    }

    private void initView(View view){
        back = (LinearLayout)view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole hosting MoreActivity, not just this fragment.
                MoreActivity.getActivity().finish();
            }
        });
        companyNameText = (TextView)view.findViewById(R.id.company_name);
        bg1 = (ImageView)view.findViewById(R.id.bg1);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        double screenWidth = displayMetrics.widthPixels;
        RelativeLayout.LayoutParams lpForDefaultImage = (RelativeLayout.LayoutParams)bg1.getLayoutParams();
        // Heights follow screen width to keep the image proportions: on a 1080px-wide screen bg1
        // gets 1080/6.95 ≈ 155px.
        lpForDefaultImage.height = (int) ((screenWidth)/6.95);
        bg1.setLayoutParams(lpForDefaultImage);

        bg2 = (RelativeLayout)view.findViewById(R.id.bg2);
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)bg2.getLayoutParams();
        // Same scaling for bg2: 1080/2.94 ≈ 367px on a 1080px-wide screen.
        lp2.height = (int) ((screenWidth)/2.94);
        bg2.setLayoutParams(lp2);



        quanListView = (ListView)view.findViewById(R.id.quan_list_view);
        // Multiple choice mode makes the ListView keep the checked state that
        // getCheckedItemPositions returns to the button, dialog and checkSelect.
        quanListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        useQuan = (Button)view.findViewById(R.id.to_use);
        useQuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = 0;
                // The array can hold entries whose value is false for rows that were unticked, so
                // only true values are counted.
                SparseBooleanArray sp = quanListView.getCheckedItemPositions();

                for(int i=0;i< sp.size();i++){
                    if (sp.valueAt(i)){
                        count ++;
                    }
                }

                if (count > 0) {
                    showNoticeDialog();
                }else{
                    Toast.makeText(mContext,"您还没有选择优惠券",Toast.LENGTH_SHORT).show();
                }
            }
        });
        noQuanBg = (ImageView)view.findViewById(R.id.no_quan_to_use_bg);
        LinearLayout.LayoutParams lpForDefaultImage3 = (LinearLayout.LayoutParams)noQuanBg.getLayoutParams();
        // Dividing by 0.95 makes the empty-state image slightly taller than the screen is wide,
        // about 1136px for a 1080px width.
        lpForDefaultImage3.height = (int) ((screenWidth)/0.95);
        noQuanBg.setLayoutParams(lpForDefaultImage3);
        noQuanBg.setVisibility(View.GONE);
        seeMyQuan = (Button)view.findViewById(R.id.to_see_my_quan);
        seeMyQuan.setVisibility(View.GONE);
        seeMyQuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the user to the GET_QUAN section of MoreActivity.
                MoreActivity.getActivity().setSelection(MoreActivity.GET_QUAN, R.color.youhuiquan_bar);
            }
        });
        hasQuanInfo = (LinearLayout)view.findViewById(R.id.has_quan_info);

    }

    private void showNoticeDialog() {
        // Totals are reset first so opening the dialog again does not add to the figures from the
        // previous opening.
        count = 0;
        youhui = BigDecimal.ZERO;
        min = BigDecimal.ZERO;
        StringBuffer sb = new StringBuffer();
        SparseBooleanArray sp = quanListView.getCheckedItemPositions();

        for(int i=0;i< sp.size();i++){
            if (sp.valueAt(i)){
                count ++;
                // The key is the row position, which indexes myQuanList because the adapter is
                // built over that list.
                int j=sp.keyAt(i);
                // Values are yuan strings such as "5" or "2.5" from getYuanValue, which BigDecimal
                // parses without binary rounding.
                youhui = youhui.add(new BigDecimal(myQuanList.get(j).getValue()));
                min = min.add(new BigDecimal(myQuanList.get(j).getMinUseValue()));
                sb.append(myQuanList.get(j).getCouponNO());
                sb.append(",");
            }
        }
        // Drops the trailing comma, so "A1,B2," becomes "A1,B2"; with nothing ticked couponNOs
        // keeps its earlier value.
        if (sb.length() > 0){
            couponNOs = sb.substring(0,sb.length()-1);
        }

        LayoutInflater factory = LayoutInflater.from(getActivity());
        View layout = factory.inflate(R.layout.dialog_use_quan_notice,null,false);
        final TextView countText = (TextView)layout.findViewById(R.id.count_text);
        countText.setText("使用张数："+count+"张");
        TextView youhuiText = (TextView)layout.findViewById(R.id.value_text);
        youhuiText.setText("优惠额度："+youhui+"元");
        TextView minText = (TextView)layout.findViewById(R.id.min_text);
        minText.setText("最低消费："+min+"元");
        TextView relValueText = (TextView)layout.findViewById(R.id.rel_value_text);
        relValueText.setText("实际消费："+relValue+"元");

        // Not cancelable, so only the two buttons close the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(layout)
                .setCancelable(false).create();
        // A transparent window background lets the shape drawn by the custom layout show instead
        // of the default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        Button cancel = (Button)layout.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        Button confirm = (Button)layout.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is only started here; its result arrives later in the callbacks of
                // useTheQuanBatch.
                useTheQuanBatch();
                dialog.cancel();
            }
        });
        dialog.show();

    }

    /**
     * Posts the selection as a JSON body, with the scanned text URL-encoded into the q query
     * parameter so characters such as & or spaces do not break the URL.
     */
    private void useTheQuanBatch() {
        Map<String, String> params = new HashMap<>();
        params.put("couponNOs",couponNOs);
        params.put("companyId",companyId);
        // Sends the amount as whole cents, rounded to the nearest cent. For example, 25.5
        // becomes 2550 and 19.99 becomes 1999.
        params.put("goodsAmount",Math.round(relValue*100)+"");
        params.put("appType","app-ipy");

        String jsonStr = JSON.toJSONString(params);

        OkHttpUtils
                .postString()
                .addHeader("token", CommonUtil.getRelUCToken())
                .url(UrlUtil.getUseQuanBatch() + "?q=" + Uri.encode(scanResult))
                .content(jsonStr)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG,"使用优惠券失败 e = " + e);
                        Toast.makeText(MoreActivity.getActivity(),"核销失败",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG,"使用优惠券, response = " + response);

                        // When CommonUtil.checkToken returns true, the response is left to it and
                        // nothing else here runs.
                        if (CommonUtil.checkToken(response, MoreActivity.getActivity())) return;

                        try {
                            JSONObject responseObj = new JSONObject(response);
                            // Only the string "false" counts as failure; any other isSucceed value
                            // is treated as success.
                            if (responseObj.getString("isSucceed").equals("false")){
                                Toast.makeText(MoreActivity.getActivity(),"核销失败："+responseObj.getString("message"),
                                        Toast.LENGTH_SHORT).show();

                            } else {
                                // This map shadows the request map and carries the dialog totals
                                // to the success screen through MoreActivity.setParams.
                                Map<String, Object> params = new HashMap<>();
                                params.put("count",count);
                                params.put("youhui",youhui);
                                params.put("min", min);
                                params.put("relValue", relValue);
                                params.put("companyName",companyName);
                                MoreActivity.setParams(JSON.toJSONString(params));
                                MoreActivity.getActivity().setSelection(MoreActivity.QUAN_SUCCESS_AFTER_USE, R.color.colorPrimaryDark);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initListScrollChange() {
        quanListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page when fewer rows than the total are loaded, nothing is in
                // flight, and the last row is visible. Example: total 25, 10 rows loaded, last
                // visible position 9, so 9+1 == 10 and page 2 is requested.
                if (totalItemCount < listTotalCount && !isLoading && (quanListView.getLastVisiblePosition()+1 == totalItemCount)){
                    getListData();
                }
            }
        });
    }


    private void getListData(){
        // Set before anything else so scroll events during the request are ignored.
        isLoading = true;

        loadingDialog = new LoadingDialog(mContext,"加载中...");
        loadingDialog.show();


        // Emptied so quanList holds only this page; rows from a page that failed to parse never
        // reach myQuanList.
        quanList.clear();
        pageNum ++;

        Map<String, String> params = new HashMap<>();
        params.put("pageNum", pageNum+"");
        params.put("pageSize", "10");
        // Pages of 10, filtered to couponStatus "0".
        params.put("couponStatus","0");

        String jsonStr = JSON.toJSONString(params);

        OkHttpUtils
                .postString()
                .addHeader("token", CommonUtil.getRelUCToken())
                .url(UrlUtil.getMyQuanList())
                .content(jsonStr)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG,"获取我的消费券失败 ："+e.getMessage());
                        Toast.makeText(mContext,"获取我的消费券失败",Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                        isLoading = false;
                        // Undoing the increment lets the next scroll retry the same page.
                        pageNum --;
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG,"获取我的消费券 response = " + response);

                        if (CommonUtil.checkToken(response, MoreActivity.getActivity())) return;

                        try {
                            JSONObject responseObj = new JSONObject(response);


                            // Uses get().toString() so both a boolean false and the string "false"
                            // are caught.
                            if (responseObj.get("isSucceed").toString().equals("false")){
                                loadingDialog.dismiss();
                                isLoading = false;
                                pageNum --;
                                return;
                            }

                            // The total is refreshed on every page, so the paging limit follows
                            // the latest server count.
                            listTotalCount = responseObj.getInt("total");
                            JSONArray data = responseObj.getJSONArray("rows");
                            Log.e(TAG,"quan list lengh = " + data.length());
                            for (int i=0;i<data.length();i++) {
                                JSONObject quan = data.getJSONObject(i);
                                YouHuiQuan youhuiquan = new YouHuiQuan();
                                youhuiquan.setCouponNO(quan.getString("couponNO"));
                                // The server sends amounts in cents; e.g. 250 becomes "2.5" and
                                // 500 becomes "5".
                                youhuiquan.setValue(getYuanValue(quan.getInt("receiveAmount")));
                                youhuiquan.setMinUseValue(getYuanValue(quan.getInt("minUsageAmount")));
                                youhuiquan.setStartTime(getStringTime(quan.getLong("beginTimeL")));
                                youhuiquan.setEndTime(getStringTime(quan.getLong("endTimeL")));
                                // The raw end timestamp is kept next to the formatted date.
                                youhuiquan.setEndTimeStamp(quan.getLong("endTimeL"));
                                youhuiquan.setStatus(quan.getInt("couponStatus"));
                                quanList.add(youhuiquan);

                            }

                            // setListData changes views, so it is posted to the UI thread through
                            // MainActivity's activity.
                            MainActivity.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setListData();
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadingDialog.dismiss();
                            isLoading = false;
                            pageNum --;
                        }
                    }
                });

    }

    private void setListData(){
        // Appends the new page; the adapter shares myQuanList, so later pages only need
        // notifyDataSetChanged.
        myQuanList.addAll(quanList);

        //如果列表有数据，就在此初始化适配器并将数据配置上去
        if (myQuanList.size() > 0) {
            noQuanBg.setVisibility(View.GONE);
            seeMyQuan.setVisibility(View.GONE);
            hasQuanInfo.setVisibility(View.VISIBLE);
            // The adapter is created only for page 1; onResume resets pageNum to 0, so each return
            // to this screen builds a fresh adapter.
            if (pageNum == 1) {
                quanListViewAdapter = new QuanListViewWithCheckBoxAdapter(getActivity(), myQuanList,this);
                // 为listView分配适配器
                quanListView.setAdapter(quanListViewAdapter);
            } else {
                quanListViewAdapter.notifyDataSetChanged();
            }
        }else{
            // The empty state appears only when no rows have loaded at all; an empty later page
            // leaves the existing list showing.
            hasQuanInfo.setVisibility(View.GONE);
            noQuanBg.setVisibility(View.VISIBLE);
            seeMyQuan.setVisibility(View.VISIBLE);
        }
        //列表加载数据之后，最后要把isLoading的值设为false，（防止反复加载请求）
        isLoading = false;

        loadingDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");

        try {
            // Parameters are read again on every resume, so a new scan shown through the same
            // fragment uses its own merchant and amount.
            JSONObject params = new JSONObject(MoreActivity.getParams_2());
            companyId = params.getString("companyId");
            scanResult = params.getString("scanResult");
            relValue = params.getDouble("relValue");
            companyName = params.getString("companyName");
            companyNameText.setText(companyName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        myQuanList.clear();
        // The adapter is told about the cleared list at once so the ListView does not keep
        // positions that no longer exist.
        if (quanListViewAdapter != null) quanListViewAdapter.notifyDataSetChanged();
        quanList.clear();
        // Back to 0 so getListData asks for page 1 and setListData rebuilds the adapter.
        pageNum = 0;
        isLoading = false;

        getListData();
    }

    /**
     * Converts cents to a yuan string with at most one decimal and no trailing zero or dot: 500
     * gives "5.0", then "5.", then "5"; 250 gives "2.5".
     */
    private String getYuanValue(int value){
        double yuan = value / 100.0;
        DecimalFormat df = new DecimalFormat("#0.0");
        String valueStr = df.format(yuan);
        if (valueStr.indexOf(".") > 0){
            valueStr = valueStr.replaceAll("0+?$", "");//去掉多余的0
            valueStr = valueStr.replaceAll("[.]$", "");//如最后一位是.则去掉
        }

        return valueStr;
    }

    /**
     * Formats epoch milliseconds as a yyyy-MM-dd date in the device's default time zone;
     * DateFormat accepts a Number here as milliseconds.
     */
    private String getStringTime(Long time){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String d = format.format(time);
        return d;
    }


    @Override
    public void click(View v) {
        // Only logs the row position that the adapter stored in the view's tag; it takes no other
        // action.
        if(v.getId() == R.id.quan_use){
            Log.e("shushan","button position = "+Integer.parseInt(v.getTag().toString()));
        }

    }

    /**
     * Sums the minimum spend of all ticked rows and blocks the use button when that sum exceeds
     * relValue. Example: relValue 50 with minimums 30 and 30 gives 60 > 50, so the button is
     * disabled; a sum of exactly 50 is allowed.
     */
    @Override
    public void checkSelect() {
        Double minSum = 0.0;
        SparseBooleanArray sp = quanListView.getCheckedItemPositions();

        for(int i=0;i< sp.size();i++){
            if (sp.valueAt(i)){
                int j=sp.keyAt(i);
                minSum += Double.valueOf(myQuanList.get(j).getMinUseValue());
            }
        }

        if (minSum > relValue){
            // setClickable(false) is what stops the use button from opening the confirmation
            // dialog; the drawable and text only show the state.
            useQuan.setClickable(false);
            useQuan.setBackground(getResources().getDrawable(R.drawable.button_shape_off_10));
            useQuan.setText("选择的优惠券超过上限");
        } else{
            useQuan.setClickable(true);
            useQuan.setBackground(getResources().getDrawable(R.drawable.button_shape_on_10));
            useQuan.setText("使用优惠券");
        }

    }
}
