/*
 * Shows the coupons tied to a scanned QR code and redeems them against a spent amount.
 * onCreateView reads the first scan text and the spent amount relValue from MoreActivity's params.
 * getQrCodeDetailsScanByCorp then fetches the coupon rows, fills myQuanList and hands it to
 * setListData, which checks the minimum spend and binds the list adapter. The continue-scan button
 * goes through CaptureActivity, onActivityResult and getQRCodeData, and that path only calls the
 * lookup again for codes of type COUPON; the orderNO returned by one lookup is sent with the next.
 * Redeeming runs showNoticeDialog, then getCompanyQ to get a query value, then useTheQuanBatch,
 * which sends the couponNOs built by the dialog and closes the activity on success.
 */
package com.cynolio.ipy_android.fragment.quan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.cynolio.ipy_android.Adapter.QuanDetailListViewByScanAdapter;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.MoreActivity;
import com.cynolio.ipy_android.entity.YouHuiQuan;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.google.zxing.activity.CaptureActivity;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuanDetailByScanFragment extends Fragment implements QuanDetailListViewByScanAdapter.Callback{

    /**
     * Set to the hosting activity in onCreateView and used for the toast of the use button.
     */
    public Context mContext;
    public static final String TAG = "QuanDetailByScan";

    private Button continueScan;//继续扫描按钮
    private Button useQuan;//使用优惠券按钮
    private LinearLayout back;
    /**
     * Spent amount in yuan, read once in onCreateView; each request sends it in fen, and
     * setListData compares the coupon minimums against it.
     */
    private Double relValue;//实际消费的值
    /**
     * Order serial number from the last successful lookup; it is null before the first one and is
     * sent back on later lookups only when non-empty.
     */
    private String orderNO;
    private ListView quanListView;
    private BaseAdapter quanListViewAdapter;
    private String couponNOs = "";//用逗号分隔的消费券编号字符串
    /**
     * The adapter is built over this same list object, so lookups clear and refill it in place
     * rather than replacing it.
     */
    private ArrayList<YouHuiQuan> myQuanList = new ArrayList<YouHuiQuan>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.fragment_quan_detail_by_scan, container, false);
        mContext = getActivity();

        initView(v);

        try {
            // The params are a JSON string kept by MoreActivity; if scanResult or relValue is
            // missing, the JSONException skips the first lookup and the list stays empty.
            JSONObject jsonObject = new JSONObject(MoreActivity.getParams_2());

            String scanResult = jsonObject.getString("scanResult");
            relValue = jsonObject.getDouble("relValue");

            getQrCodeDetailsScanByCorp(scanResult);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return v;
    }

    /**
     * Only finds views and wires buttons; the list adapter is created later, by setListData.
     */
    private void initView(View v) {

        back = (LinearLayout) v.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the whole MoreActivity, not just this fragment.
                MoreActivity.getActivity().finish();
            }
        });
        continueScan = (Button) v.findViewById(R.id.continue_to_scan);
        continueScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuanDetailByScanFragment.this.getActivity(), CaptureActivity.class);
                // 1002 is the request code that onActivityResult checks before it accepts the
                // scanned text.
                startActivityForResult(intent, 1002);
            }
        });
        useQuan = (Button) v.findViewById(R.id.to_use_quan);
        useQuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCompanyQ and useTheQuanBatch read element 0 of myQuanList, so they are
                // reached only through this non-empty check.
                if (myQuanList.size() <= 0) {

                    Toast.makeText(mContext, "没有优惠券信息", Toast.LENGTH_SHORT).show();
                }else {

                    showNoticeDialog();
                }
            }
        });

        quanListView = (ListView) v.findViewById(R.id.quan_list_view);
    }

    private void showNoticeDialog() {

        // Reset so that opening the dialog again rebuilds the number list instead of appending to
        // the last one.
        couponNOs = "";

        //列表中使用券的张数
        int count = 0;
        BigDecimal value = BigDecimal.ZERO;
        BigDecimal min = BigDecimal.ZERO;
        for (int i = 0; i < myQuanList.size(); i++) {
            // count always ends equal to myQuanList.size().
            count ++;
            // Each value is yuan text and may have a decimal, like "2.5".
            value = value.add(new BigDecimal(myQuanList.get(i).getValue()));
            min = min.add(new BigDecimal(myQuanList.get(i).getMinUseValue()));
            // Each number gets a trailing comma, e.g. coupons A and B give "A,B,"; useTheQuanBatch
            // trims the last comma before sending.
            couponNOs += myQuanList.get(i).getCouponNO() + ",";
        }

        View dialogLayout = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_use_quan_notice, null, false);

        ((TextView) dialogLayout.findViewById(R.id.count_text))
                .setText("使用张数：" + count + "张");
        ((TextView) dialogLayout.findViewById(R.id.value_text))
                .setText("优惠额度：" + value + "元");
        ((TextView) dialogLayout.findViewById(R.id.min_text))
                .setText("最低消费：" + min + "元");
        ((TextView) dialogLayout.findViewById(R.id.rel_value_text))
                .setText("实际消费：" + relValue + "元");

        // Not cancelable, so only the cancel and confirm buttons close it.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogLayout).setCancelable(false).create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ((Button) dialogLayout.findViewById(R.id.cancel))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

        ((Button) dialogLayout.findViewById(R.id.confirm))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts the two-step redemption; the request runs asynchronously, so the
                        // dialog closes without waiting for the result.
                        getCompanyQ();
                        dialog.cancel();
                    }
                });

        dialog.show();
    }

    private void getCompanyQ() {

        // The company of the first coupon is sent for the whole batch.
        String companyId = myQuanList.get(0).getCompanyId();
        String companyName = myQuanList.get(0).getCompanyName();
        Map<String, String> map = new HashMap<>();
        map.put("companyId", companyId);
        map.put("companyName", companyName);

        String param = JSON.toJSONString(map);

        // Posts the company as JSON with p=1 in the URL; the newPrimaryKeys of the response holds
        // the value q that the redemption call needs.
        OkHttpUtils
                .postString()
                .addHeader("token", CommonUtil.getRelUCToken())
                .url(UrlUtil.getQrCodeParam() + "?p=1")
                .content(param)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "获取二维码参数失败 e = " + e);
                        Toast.makeText(MoreActivity.getActivity(), "获取二维码参数失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "获取二维码参数 response = " + response);
                        // When CommonUtil.checkToken returns true, the response is not parsed
                        // further.
                        if (CommonUtil.checkToken(response, MoreActivity.getActivity())){
                            return;
                        }

                        try {
                            JSONObject object = new JSONObject(response);

                            // An isSucceed of "false" stops the chain with the server's message,
                            // and useTheQuanBatch is not called.
                            if (object.getString("isSucceed").equals("false")) {
                                Toast.makeText(MoreActivity.getActivity(),
                                        "核销失败：" + object.getString("message")
                                        , Toast.LENGTH_SHORT).show();

                                return;
                            }
                            // newPrimaryKeys is read as text and parsed again, which reaches q
                            // whether the server sends it as a string or as a nested object.
                            JSONObject jsonObject = new JSONObject(object.getString("newPrimaryKeys"));
                            String q = jsonObject.getString("q");
                            useTheQuanBatch(q);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed response shows the same toast as a network failure.
                            Toast.makeText(MoreActivity.getActivity(), "获取二维码参数失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void useTheQuanBatch(String qrQuery) {

        String companyId = myQuanList.get(0).getCompanyId();

        // Drops the trailing comma left by showNoticeDialog, e.g. "A,B," becomes "A,B"; an empty
        // string is left as it is.
        if (couponNOs.length() > 0) {

            couponNOs = couponNOs.substring(0, couponNOs.length() - 1);
        }

        Map<String, String> map = new HashMap<>();
        map.put("couponNOs", couponNOs);
        map.put("companyId", companyId);
        // Amount in fen: 12.5 yuan is sent as "1250". It is rounded to the nearest fen, so 1.15
        // yuan is "115".
        map.put("goodsAmount",
                ""+Math.round(relValue * 100));
        map.put("appType", "app-ipy");
        String param = JSON.toJSONString(map);
        OkHttpUtils
                .postString()
                .addHeader("token", CommonUtil.getRelUCToken())
                .url(UrlUtil.getUseQuanBatch() + "?q=" + Uri.encode(qrQuery))
                .content(param)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "使用优惠券失败 e = " + e);
                        Toast.makeText(MoreActivity.getActivity(), "核销失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "使用优惠券, response = " + response);
                        if (CommonUtil.checkToken(response, MoreActivity.getActivity())){
                            return;
                        }

                        try {
                            JSONObject object = new JSONObject(response);

                            if (object.getString("isSucceed").equals("false")) {
                                Toast.makeText(MoreActivity.getActivity(),
                                        "核销失败：" + object.getString("message")
                                        , Toast.LENGTH_SHORT).show();

                                return;
                            }

                            Toast.makeText(MoreActivity.getActivity(),
                                    "核销成功"
                                    , Toast.LENGTH_LONG).show();

                            // After a successful redemption the whole activity closes, and this
                            // fragment and its list go with it.
                            MoreActivity.getActivity().finish();
                        } catch (JSONException e) {
                            // An unparsable reply to the redemption only logs; no toast is shown.
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the scan request is handled; a cancelled scan leaves the
        // current list unchanged.
        if (requestCode == 1002
                && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            // CaptureActivity returns the decoded text under the key qr_scan_result.
            String scanResult = bundle.getString("qr_scan_result");
            Log.d(TAG, "扫描结果 ：" + scanResult);

            getQRCodeData(scanResult);
        }
    }

    private void getQRCodeData(final String scanResult) {

        // Asks the server what kind of code was scanned before coupons are loaded, so only COUPON
        // codes change the list.
        OkHttpUtils
                .get()
                .url(UrlUtil.getQrCodeData())
                .addHeader("token", CommonUtil.getRelUCToken())
                .addParams("q", scanResult)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "获取二维码内容失败 e = " + e.getMessage());
                        Toast.makeText(QuanDetailByScanFragment.this.getActivity(),
                                "获取二维码内容失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "获取二维码内容 response = " + response);
                        //解析二维码参数，拿到type类型

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // get().toString() gives the same text for a boolean or a string
                            // isSucceed; a missing key throws and ends in the catch below.
                            if (jsonObject.get("isSucceed").toString().equals("false")) {
                                Toast.makeText(QuanDetailByScanFragment.this.getActivity(),
                                        jsonObject.get("message").toString(), Toast.LENGTH_LONG).show();
                                return;
                            }

                            JSONObject jsonPrimary = new JSONObject(jsonObject.getString("newPrimaryKeys"));
                            String type = jsonPrimary.getString("type");

                            // A COUPON code runs the coupon lookup again with the same scan text;
                            // the other two branches only show a toast and change no state.
                            if (type.equals("COUPON")) {

                                //获取消费券列表信息
                                getQrCodeDetailsScanByCorp(scanResult);

                            }else if (type.equals("COMPANY_DISCOUNT")) {

                                Toast.makeText(QuanDetailByScanFragment.this.getActivity(),
                                        "二维码是商家码，解析失败", Toast.LENGTH_LONG).show();
                            }else{

                                Toast.makeText(QuanDetailByScanFragment.this.getActivity(),
                                        "二维码解析失败", Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

    }

    /*
* 显示商家信息和消费券列表
*/
    private void getQrCodeDetailsScanByCorp(final String q) {

        //map中存放查询条件
        Map<String, String> map = new HashMap<>();
        // q is the scanned text; goodsAmount uses the same yuan-to-fen rounding as
        // useTheQuanBatch, e.g. 30 yuan is sent as "3000".
        map.put("q", q);
        map.put("goodsAmount",
                "" + Math.round(relValue * 100));
        // orderNO is sent only after an earlier lookup has returned one, so further scans carry
        // the order of the previous lookup.
        if (orderNO != null && !orderNO.equals("")) {
            map.put("orderNO", orderNO);//订单流水号
        }


        OkHttpUtils
                .get()
                .url(UrlUtil.getQrCodeDetailsScanByCorp())
                .addHeader("token", CommonUtil.getRelUCToken())
                .params(map)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "获取二维码详情失败 e = " + e.getMessage());
                        Toast.makeText(MoreActivity.getActivity(),
                                "获取二维码详情失败", Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "获取二维码详情 response = " + response);
                        try {
                            JSONObject object = new JSONObject(response);

                            if (object.get("isSucceed").toString().equals("false")) {
                                Toast.makeText(MoreActivity.getActivity(),
                                        object.get("message").toString(), Toast.LENGTH_LONG).show();
                                return;
                            }

                            // The list is cleared only after isSucceed passes, so a failed lookup
                            // keeps the coupons already shown.
                            myQuanList.clear();

                            JSONObject jsonObject = object.getJSONObject("newPrimaryKeys");

                            // The returned orderNO is stored before the rows are checked, so it is
                            // kept even when a used or expired row ends the loop.
                            orderNO = jsonObject.getString("orderNO");



                            //这个直接使用消费券的列表
                            JSONArray array = object.getJSONArray("rows");

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject quanObj = array.getJSONObject(i);

                                // Status "1" means already used and "2" means expired. Either one
                                // stops the loop, and setListData is skipped. The adapter is still
                                // told, because myQuanList may be empty or partly refilled.
                                if (quanObj.getString("couponStatus").equals("1")) {

                                    //该消费券已经使用过，请使用其他的消费券
                                    Toast.makeText(MoreActivity.getActivity(),
                                            "已经核销过的消费券，不能再次使用", Toast.LENGTH_LONG).show();
                                    if (quanListViewAdapter != null) quanListViewAdapter.notifyDataSetChanged();
                                    return;
                                } else if (quanObj.getString("couponStatus").equals("2")) {

                                    //已经过期的消费券
                                    Toast.makeText(MoreActivity.getActivity(),
                                            "已经过期的消费券，不能使用", Toast.LENGTH_LONG).show();
                                    if (quanListViewAdapter != null) quanListViewAdapter.notifyDataSetChanged();
                                    return;
                                }

                                YouHuiQuan youHuiQuan = new YouHuiQuan();

                                // realName is shown when it is non-empty; otherwise userName is
                                // used.
                                if (quanObj.getString("realName") != null
                                        && !quanObj.getString("realName").equals("")) {

                                    youHuiQuan.setUserName(
                                            quanObj.getString("realName"));
                                }else {

                                    youHuiQuan.setUserName(
                                            quanObj.getString("userName"));
                                }
                                youHuiQuan.setUserTel(quanObj.getString("phoneNO"));
                                // Amounts arrive as integer fen and are stored as yuan text
                                // through getYuanValue, e.g. 1250 becomes "12.5"; showNoticeDialog
                                // and setListData parse these strings as BigDecimal.
                                youHuiQuan.setValue(getYuanValue(quanObj.getInt("receiveAmount")));
                                youHuiQuan.setMinUseValue(getYuanValue(quanObj.getInt("minUsageAmount")));
                                youHuiQuan.setCompanyName(quanObj.getString("companyName"));
                                youHuiQuan.setCompanyId(quanObj.getString("companyId"));
                                youHuiQuan.setCouponNO(quanObj.getString("couponNO"));

                                //把对象放到列表中
                                myQuanList.add(youHuiQuan);
                            }

                            // Reached only when every row passed the status checks and parsed
                            // without error.
                            setListData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MoreActivity.getActivity(),
                                    "获取二维码详情失败", Toast.LENGTH_SHORT).show();
                            // The rows added before the failure stay in myQuanList, and an
                            // existing adapter is told so the view matches them.
                            if (quanListViewAdapter != null) quanListViewAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Sums the minimum spend of all coupons and removes the last one if the sum exceeds relValue.
     * For example, minimums 50 and 30 against relValue 60 give 80 > 60, so the second coupon is
     * dropped and 50 is left. Only one coupon is removed per call, even if the rest still exceed
     * the amount.
     */
    private void setListData() {

        //判断使用的优惠券的下限总额，不能大于实际消费金额
        BigDecimal min = BigDecimal.ZERO;
        for (int i = 0; i < myQuanList.size(); i++) {

            min = min.add(new BigDecimal(myQuanList.get(i).getMinUseValue()));
        }

        // compareTo ignores scale, so a sum of "60" against relValue 60.0 compares equal and is
        // accepted.
        if (min.compareTo(BigDecimal.valueOf(relValue)) > 0) {

            Toast.makeText(MoreActivity.getActivity(),
                    "使用的优惠券已超出上限", Toast.LENGTH_SHORT).show();

            //把后添加的优惠券删除
            myQuanList.remove(myQuanList.size() - 1);
        }

        // The first lookup creates the adapter over myQuanList. Later ones just notify it.
        if (quanListViewAdapter == null) {

            //调用adapter适配
            quanListViewAdapter = new QuanDetailListViewByScanAdapter(getActivity(), myQuanList, this);
            quanListView.setAdapter(quanListViewAdapter);
        }else if (quanListViewAdapter != null) {

            quanListViewAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Converts integer fen to yuan text with at most one decimal and no trailing zeros: 1250 gives
     * "12.5", 1000 gives "10.0" and then "10", and 1234 gives "12.3" because the pattern keeps
     * only one decimal.
     */
    private String getYuanValue(int value) {

        String result = "";

        double yuan = value / 100.0;

        // #0.0 always prints one decimal digit, so with a dot separator the trimming below runs.
        DecimalFormat df = new DecimalFormat("#0.0");

        result = df.format(yuan);//返回String类型

        if(result.indexOf(".")>0){

            // The end anchor limits this to trailing zeros, e.g. "10.0" becomes "10.", while
            // "10.5" is left.
            result = result.replaceAll("0+?$", "");//去掉多余的0

            // Removes a dot left bare by the previous step, so "10." becomes "10".
            result = result.replaceAll("[.]$", "");// 如最后一位是.则去掉
        }

        return result;
    }

    @Override
    public void click(View v) {

    }
}
