/*
 * Pages through the user's coupons. Each onResume clears the shown list, resets pageNum and loads
 * page 1. On API M and above, a scroll listener asks for the next page when the last row becomes
 * visible and fewer than listTotalCount rows are loaded. getListData posts pageNum with pageSize
 * 10 as JSON and parses the rows into quanList; setListData appends them to myQuanList, creating
 * the adapter on page 1 and otherwise notifying it. isLoading, pageNum and the loading dialog are
 * shared by the request, its callbacks and the scroll listener, and tapping a row opens that
 * coupon's detail section.
 */
package com.cynolio.ipy_android.fragment.quan;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.cynolio.ipy_android.Adapter.QuanListViewAdapter;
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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the adapter's Callback routes row taps to click below.
 */
public class MyQuanListFragment extends Fragment implements QuanListViewAdapter.Callback {
    public static final String TAG = "MyQuanListFragment";
    public Context mContext;

    private LinearLayout back;
    private ListView quanListView;

    private BaseAdapter quanListViewAdapter;

    //加载等待对话框
    private LoadingDialog loadingDialog;
    //每次获取10条数据，从第一页开始
    public int pageNum = 0;
    /**
     * Holds the total from the last successful response; while it is 0 the scroll listener returns
     * at once, because any item count is at least 0.
     */
    public int listTotalCount = 0;
    //是否正在加载
    private boolean isLoading = false;
    //列表填充数据
    private ArrayList<YouHuiQuan> myQuanList = new ArrayList<>();
    /**
     * Holds only the rows of the page being fetched; it is cleared at the start of each request
     * and appended to myQuanList once the page is shown.
     */
    private ArrayList<YouHuiQuan> quanList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_my_quan_list, container, false);
        mContext = getActivity();
        initTopView(view);
        initListView(view);
        // The paging listener is attached only on API M and above, so on older devices only the
        // first page is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initListScrollChange();
        }
        return view;
    }

    /**
     * 初始化头部view
     */
    private void initTopView(View view){
        back = (LinearLayout)view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back target depends on where MoreActivity was opened from: GetQuanFragment
                // returns to the get-coupon section, and MineFragment or any other value finishes
                // the activity.
                if(MoreActivity.getFrom().equals("GetQuanFragment")){
                    MoreActivity.getActivity().setSelection(MoreActivity.GET_QUAN, R.color.youhuiquan_bar);
                } else if(MoreActivity.getFrom().equals("MineFragment")){
                    MoreActivity.getActivity().finish();
                } else {
                    MoreActivity.getActivity().finish();
                }
            }
        });
    }

    private void initListView(View view){
        quanListView = (ListView)view.findViewById(R.id.quan_list_view);
    }

    /**
     * 初始化监听listview滚动状态
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initListScrollChange() {
        quanListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Once the total item count reaches the server total, no more pages are requested.
                if(totalItemCount>=listTotalCount){
                    return;
                }
                if (!isLoading) {
                    // The last row is visible when its index plus one equals the item count; e.g.
                    // with 10 rows loaded, index 9 triggers page 2, and with a total of 23
                    // requests stop once 23 rows are loaded.
                    if (quanListView.getLastVisiblePosition() + 1 == totalItemCount) {
                        getListData();
                    }
                }
            }
        });
    }

    /**
     * 获取列表数据
     */
    private void getListData(){
        // This is set before the request so scroll events during it do not start another one. It
        // is cleared in setListData, and by the failure paths, which also step pageNum back.
        isLoading = true;
        // A new dialog is made for each request, and one still showing is dismissed first. The
        // error, failure-flag, JSON-error and display paths each dismiss it.
        if (loadingDialog != null) loadingDialog.dismiss();
        loadingDialog = new LoadingDialog(mContext, "加载中...");
        loadingDialog.show();
        // Clearing here discards rows left in quanList by a request that failed during parsing.
        quanList.clear();
        // Incremented before sending, so the first call after onResume asks for page 1.
        pageNum++;
        Map<String, String> params = new HashMap<>();
        params.put("pageNum", "" + pageNum);
        params.put("pageSize", "" + 10);
        // Serialised as a JSON object in which both values are strings.
        String jsonString = JSON.toJSONString(params);
        OkHttpUtils.postString()
                .addHeader("token", CommonUtil.getRelUCToken())
                .url(UrlUtil.getMyQuanList())
                .content(jsonString)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "获取我的消费券失败 ：" + e.getMessage());
                        Toast.makeText(mContext, "获取我的消费券失败", Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                        isLoading = false;
                        // Stepping back lets the next scroll request the same page again.
                        pageNum--;
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "获取我的消费券 response = " + response);
                        if (!CommonUtil.checkToken(response, MoreActivity.getActivity())) {
                            try {
                                JSONObject jasonObject = new JSONObject(response);
                                if (!jasonObject.get("isSucceed").toString().equals("false")) {
                                    //获取列表总数
                                    listTotalCount = jasonObject.getInt("total");
                                    //获取优惠券列表内容
                                    JSONArray jsonArray = jasonObject.getJSONArray("rows");
                                    Log.e(TAG, "quan list lengh = " + jsonArray.length());
                                    for(int i = 0; i < jsonArray.length(); i++){
                                        JSONObject jsonQuan = jsonArray.getJSONObject(i);
                                        YouHuiQuan quan = new YouHuiQuan();
                                        quan.setCouponNO(jsonQuan.getString("couponNO"));
                                        quan.setValue(getYuanValue(jsonQuan.getInt("receiveAmount")));
                                        quan.setMinUseValue(getYuanValue(jsonQuan.getInt("minUsageAmount")));
                                        quan.setStartTime(getStringTime(jsonQuan.getLong("beginTimeL")));
                                        quan.setEndTime(getStringTime(jsonQuan.getLong("endTimeL")));
                                        quan.setEndTimeStamp(jsonQuan.getLong("endTimeL"));
                                        quan.setStatus(jsonQuan.getInt("couponStatus"));
                                        String companyName = jsonQuan.getString("companyName");
                                        // getString returns a JSON null as the text "null", so
                                        // that text is treated like an empty name. Only rows with
                                        // a real company name read consumeTimeL; if it is missing,
                                        // getLong throws into the catch below.
                                        if(companyName!=null&&!companyName.equals("")&&!companyName.equals("null")){
                                            quan.setCompanyName(companyName);
                                            quan.setUseTime(getStringTimeWithSecond(jsonQuan.getLong("consumeTimeL")));
                                        }
                                        quanList.add(quan);
                                    }
                                    // setListData touches the adapter and the dialog, so it runs
                                    // on the UI thread.
                                    MainActivity.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setListData();
                                        }
                                    });
                                } else {
                                    loadingDialog.dismiss();
                                    isLoading = false;
                                    pageNum--;
                                }
                            } catch (JSONException e) {
                                // Rows parsed before the error stay in quanList unshown until the
                                // next request clears them.
                                e.printStackTrace();
                                loadingDialog.dismiss();
                                isLoading = false;
                                pageNum--;
                            }
                        }
                    }
                });
    }

    private void setListData(){
        // Pages accumulate in myQuanList, which the adapter holds, so later pages need only a
        // notify.
        myQuanList.addAll(quanList);
        // On page 1 a new adapter is bound to myQuanList; later pages reuse it.
        if (pageNum == 1) {
            quanListViewAdapter = new QuanListViewAdapter(getActivity(), myQuanList, MyQuanListFragment.this);
            quanListView.setAdapter(quanListViewAdapter);
        } else {
            quanListViewAdapter.notifyDataSetChanged();
        }
        isLoading = false;
        loadingDialog.dismiss();
    }


    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");
        // The shown list is emptied and the adapter notified before reloading, so returning from
        // the detail section rebuilds the list starting at page 1.
        myQuanList.clear();
        if (quanListViewAdapter != null) quanListViewAdapter.notifyDataSetChanged();
        quanList.clear();
        pageNum = 0;
        isLoading = false;
        getListData();
    }

    /**
     * Same conversion as in the detail screen; e.g. receiveAmount 500 gives "5.0", then "5.", then
     * "5".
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

    private String getStringTime(Long time){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(time);
    }

    /**
     * Used only for the consume time, so used coupons show the time down to the second.
     */
    private String getStringTimeWithSecond(Long time){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(time);
    }

    @Override
    public void click(View v) {
        // The adapter stores each row's position as the view tag, and it indexes myQuanList, which
        // holds every loaded page.
        int position = Integer.parseInt(v.getTag().toString());
        // The coupon number is handed over through MoreActivity's static parameter before
        // switching sections.
        MoreActivity.setParams(myQuanList.get(position).getCouponNO());
        MoreActivity.getActivity().setSelection(MoreActivity.MY_QUAN_DETAIL, R.color.colorPrimaryDark);
    }
}
