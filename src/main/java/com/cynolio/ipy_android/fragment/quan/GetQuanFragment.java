/*
 * Shows a coupon draw page inside MoreActivity. On each resume it loads the user's real-name
 * status, then the draw settings and counters, then, for users whose status is not 1, the phone
 * number, and fills the header and draw area from those shared fields. The three requests are
 * chained from each response callback and share one loading dialog, which the last step dismisses.
 * Tapping the draw area needs a phone number; the client rolls a number against the server-given
 * factor, posts the hit flag and shows a win or miss dialog whose buttons call onResume to reload
 * everything. A side link opens a web page after checking location permissions.
 */
package com.cynolio.ipy_android.fragment.quan;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.GetQuanBindPhoneActivity;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.activity.MoreActivity;
import com.cynolio.ipy_android.activity.NewLoginActivity;
import com.cynolio.ipy_android.activity.UrlForRealNameActivity;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.LoadingDialog;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the draw area, the two buttons and the list link wired in
 * initGuajiangView; onClick dispatches on the view id.
 */
public class GetQuanFragment extends Fragment  implements View.OnClickListener{
    public Context mContext;
    public static final String TAG = "GetQuanFragment";

    //实名认证数据
    private String userPhone;
    /**
     * Shared by all requests: getRealNameStatus replaces it on every load, requestQuan creates one
     * only if none exists yet, and whichever callback ends a chain dismisses it.
     */
    LoadingDialog loadingDialog;
    /**
     * Real-name status from the first row of the status response, or 0 when there are no rows;
     * only the value 1 is treated as verified, and it is also sent as the realName field of the
     * draw request.
     */
    private int status;
    /**
     * Win threshold out of 100 read from the settings row; getGuaJiangResult hits when a roll in
     * 0..99 is below it, so 30 gives about a 30% chance. It keeps its old value when the settings
     * response has no rows.
     */
    private int factor;
    /**
     * Daily draw limits for verified and unverified users; their difference is the number of extra
     * draws offered for verification, so 5 and 3 give 2.
     */
    private int relNameMaxCountInt;
    private int unRelNameMaxCountInt;
    /**
     * Participant count, today's draws and total coupons, all read from newPrimaryKeys of the
     * settings response.
     */
    private int topBottomTextInt;
    private int todayHasGetCountInt;
    private int hasQuanCountInt;

    //标题栏
    private LinearLayout back;
    private TextView titleView;
    private TextView cancel;
    private TextView done;
    //上部背景
    private RelativeLayout topBg;
    private TextView topUpText;
    private TextView topBottomText;
    //刮奖区域
    private RelativeLayout guajiang;
    private TextView guajiangText;
    private TextView todayCount;
    private TextView getMoreCountText;
    private Button getMoreCountButton;
    private TextView hasQuanCount;
    private Button seeMyQuan;
    private LinearLayout seeShangJiaList;

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");
        View view = inflater.inflate(R.layout.fragment_get_quan, container, false);
        // mContext is set here, before onResume starts any request, because the toasts and loading
        // dialogs use it.
        mContext = getActivity();
        initTopBar(view);
        initTopView(view);
        initGuajiangView(view);
        return view;
    }
    private void initTopBar(View view) {
        back = (LinearLayout) view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the whole hosting MoreActivity rather than just this fragment.
                MoreActivity.getActivity().finish();
            }
        });
        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText("优惠券");
        cancel = (TextView) view.findViewById(R.id.cancel);
        done = (TextView) view.findViewById(R.id.done);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
    private void initTopView(View view){
        topBg = (RelativeLayout) view.findViewById(R.id.top_bg);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 屏幕宽度减去两侧边距
        int screenWidth = metrics.widthPixels - (int) (getResources().getDimension(R.dimen.public_margin) * 2);
        // 可以按照图片大小按比例定义imageView的大小
        int ivHeight = (int) (screenWidth / 1.69);
        // 设置背景大小
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topBg.getLayoutParams();
        // Height follows the background image's aspect ratio: a 1080px screen with 30px margins
        // gives 1020 / 1.69 = 603px after truncation.
        linearParams.height = ivHeight;
        topBg.setLayoutParams(linearParams);

        topUpText = (TextView) view.findViewById(R.id.top_up_text);
        // The casts rely on topBg sitting in a LinearLayout and both texts sitting in a
        // RelativeLayout; any other parent in the layout file throws ClassCastException.
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)  topUpText.getLayoutParams();
        // Text offsets scale with the background height so they stay on the same parts of the
        // image: 603px gives a top margin of 150px here and a bottom margin of 66px below.
        relativeParams.topMargin = (int)(ivHeight * 0.25 );
        topUpText.setLayoutParams(relativeParams);

        topBottomText = (TextView) view.findViewById(R.id.top_bottom_text);
        RelativeLayout.LayoutParams relativeParams2 = (RelativeLayout.LayoutParams)  topBottomText.getLayoutParams();
        relativeParams2.bottomMargin = (int)(ivHeight * 0.11 );
        topBottomText.setLayoutParams(relativeParams2);

    }
    private void initGuajiangView(View view){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        guajiang = (RelativeLayout) view.findViewById(R.id.guajiang);
        // Same scaling as the header with its own margin and ratio: a 1080px width and 40px
        // margins give 1000 / 2.09 = 478px.
        int screenWidth = metrics.widthPixels - (int) (getResources().getDimension(R.dimen.guajiang_margin) * 2);
        // 可以按照图片大小按比例定义imageView的大小
        int ivHeight = (int) (screenWidth / 2.09);
        // 设置刮奖区域大小
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) guajiang.getLayoutParams();
        linearParams.height = ivHeight;
        guajiang.setLayoutParams(linearParams);
        guajiang.setClickable(false);
        guajiang.setOnClickListener(this);
        guajiangText = (TextView) view.findViewById(R.id.guajiang_text);
        todayCount = (TextView) view.findViewById(R.id.today_count);
        getMoreCountText = (TextView) view.findViewById(R.id.get_more_count_text);
        hasQuanCount = (TextView) view.findViewById(R.id.has_quan_count);
        seeMyQuan = (Button) view.findViewById(R.id.see_my_quan);
        seeMyQuan.setOnClickListener(this);
        getMoreCountButton = (Button) view.findViewById(R.id.get_more_count_button);
        getMoreCountButton.setOnClickListener(this);
        seeShangJiaList = (LinearLayout) view.findViewById(R.id.see_shangjia_list);
        seeShangJiaList.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
        // Every resume restarts the full load chain, so returning from the phone binding or
        // verification screens refreshes status, counters and phone. The unionid comes from the
        // user_profile preferences, with an empty string as the default.
        getRealNameStatus(SharedPreferenceUtil.getData(MainActivity.getActivity(), "user_profile", "unionid", "").toString());
    }
    /**
     * Last step of the load chain, for users whose status is not 1: fetches the user record and
     * keeps the phone from its first row, leaving userPhone unchanged when there are no rows. Each
     * outcome dismisses the loading dialog, but unlike the earlier steps the page stays open on
     * failure.
     */
    private void getUserPhone(String unionid){
        String jczl_user_info = UrlUtil.getJczlUserInfo();
        OkHttpUtils
                .get()
                .addHeader("token", CommonUtil.getRelUCToken())
                .url(jczl_user_info)
                .addParams("apptype","androidapp:ipy")
                .addParams("unionId", unionid)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG,"获取jczl用户信息失败 ：" + e.getMessage());
                        // Only a toast here; the page stays usable, and checkTelNumber will later
                        // find userPhone missing and offer the bind dialog.
                        Toast.makeText(mContext,"手机号信息失败", Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG,"获取jczl用户信息成功");
                        Log.e(TAG,"request jczl user info response = " + response);
                        // When CommonUtil.checkToken returns true for the response, handling stops
                        // here without touching userPhone or the dialog.
                        if (CommonUtil.checkToken(response, MoreActivity.getActivity())) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(response);
                            JSONArray rows = object.getJSONArray("rows");
                            if(rows.length() > 0){
                                JSONObject jsonObject = rows.getJSONObject(0);
                                userPhone = jsonObject.getString("phoneNO");
                            }
                            loadingDialog.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "获取手机号异常", Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                        }
                    }
                });

    }
    /**
     * First step of the load chain: shows the loading dialog and fetches the real-name status. Any
     * failure, including isSucceed false or a body that does not parse, closes MoreActivity with a
     * toast.
     */
    private void getRealNameStatus(final String unionid){
        loadingDialog = new LoadingDialog(mContext, "加载中...");
        loadingDialog.show();
        String realNameStatusUrl = UrlUtil.getRealNameStatus();
        OkHttpUtils
                .get()
                .url(realNameStatusUrl)
                .addHeader("token", OA.getInstance().getOaUser().getUCToken())
                .addParams("unionId", unionid)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG,"获取实名认证状态失败 ：" + e.getMessage());
                        Toast.makeText(mContext,"获取实名认证状态失败,请重新进入",Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                        // MoreActivity is closed, so the page is left instead of being shown
                        // without a status.
                        MoreActivity.getActivity().finish();
                    }
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG,"获取实名认证状态成功");
                        Log.e(TAG," real name status response = " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            // object.get throws JSONException when isSucceed is absent, and the
                            // catch below turns that into the same close path. The value is
                            // compared as text, so both a boolean false and the string "false"
                            // match.
                            if (object.get("isSucceed").toString().equals("false")) {
                                Toast.makeText(mContext, "获取实名认证状态失败，请重新进入", Toast.LENGTH_LONG).show();
                                loadingDialog.dismiss();
                                MoreActivity.getActivity().finish();
                                return;
                            }
                            // Reset before parsing so that a user with no rows counts as
                            // unverified even if an earlier load had set 1.
                            status = 0;
                            JSONArray jsonArray = object.getJSONArray("rows");
                            if (jsonArray.length() == 0) {
                                status = 0;
                            }else  {
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                status  = jsonObject.getInt("realNameStatus");
                                if(status == 1){
                                    // For verified users the phone arrives here, which lets
                                    // getQuanInitInfo skip the separate phone request.
                                    userPhone = jsonObject.getString("phoneNO");
                                }
                            }
                            // The next request starts only from this callback, so status is
                            // already set when the settings response is handled.
                            getQuanInitInfo(unionid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext,"获取实名认证状态失败，请重新进入",Toast.LENGTH_LONG).show();
                            loadingDialog.dismiss();
                            MoreActivity.getActivity().finish();
                        }
                    }
                });
    }
    /**
     * Second step: loads the counters and draw settings and updates the UI on the main thread. It
     * then either fetches the phone, for a status other than 1, or ends the chain by dismissing
     * the dialog.
     */
    private void getQuanInitInfo(final String unionid){
        String quanInitInfoUrl = UrlUtil.getQuanInitInfo();
        OkHttpUtils
                .get()
                .url(quanInitInfoUrl)
                .addHeader("token", OA.getInstance().getOaUser().getUCToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG,"获取消费券初始值失败 ：" + e.getMessage());
                        Toast.makeText(mContext,"获取消费券初始值失败,请重新进入",Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                        MoreActivity.getActivity().finish();
                    }
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG,"获取消费券初始值成功");
                        Log.e(TAG," quan init info response = " + response);

                        if (CommonUtil.checkToken(response, MoreActivity.getActivity())) {
                            return;
                        }

                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.get("isSucceed").toString().equals("false")) {
                                Toast.makeText(mContext, "获取消费券初始值失败,请重新进入", Toast.LENGTH_LONG).show();
                                loadingDialog.dismiss();
                                MoreActivity.getActivity().finish();
                                return;
                            }
                            // newPrimaryKeys and its three fields are required; a missing key
                            // throws and closes the page through the catch.
                            JSONObject jsonObject = object.getJSONObject("newPrimaryKeys");
                            topBottomTextInt = jsonObject.getInt("playerNum");
                            todayHasGetCountInt = jsonObject.getInt("receiveTimes4My");
                            hasQuanCountInt = jsonObject.getInt("couponNum4My");
                            JSONArray rows = object.getJSONArray("rows");
                            // No settings row means no active draw. setQuanInitInfo(0) shows the
                            // not-started state, and the limits and factor keep whatever they held
                            // before, which is 0 on a first load.
                            if (rows.length() <= 0) {
                                // UI updates are posted through MainActivity's runOnUiThread;
                                // every field they read is assigned before posting.
                                MainActivity.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setQuanInitInfo(0);
                                    }
                                });
                            } else {
                                JSONObject rowObject = rows.getJSONObject(0);
                                relNameMaxCountInt = rowObject.getInt("realnameMaxTimes");
                                unRelNameMaxCountInt = rowObject.getInt("unRealnameMaxTimes");
                                factor = rowObject.getInt("factor");
                                MainActivity.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setQuanInitInfo(1);
                                    }
                                });
                            }
                            // Verified users already got userPhone from the status response, so
                            // the chain ends here for them.
                            if (status != 1) {
                                getUserPhone(unionid);
                            } else {
                                loadingDialog.dismiss();
                            }
                        }catch(JSONException e) {
                            Toast.makeText(mContext, "获取消费券初始值失败,请重新进入", Toast.LENGTH_LONG).show();
                            loadingDialog.dismiss();
                            MoreActivity.getActivity().finish();
                            e.printStackTrace();
                        }


                    }
                });
    }
    /**
     * Renders the counters: 0 is the not-started state and any other value the active state. In
     * the active state the remaining draws are the limit for the user's status minus today's
     * draws, so a limit of 5 with 2 used shows 3. The draw area is made clickable only while that
     * remainder is above 0.
     */
    private void setQuanInitInfo(int initState){
        // Extra draws gained by verifying; an unverified limit of 3 and a verified limit of 5 give
        // 2.
        int realNameExtraCount = relNameMaxCountInt - unRelNameMaxCountInt;
        if(initState == 0){
            guajiangText.setText("活动未开始！");
            guajiang.setClickable(false);
            topBottomText.setText("已有0人参与");
            todayCount.setVisibility(View.GONE);
            // Verified users have nothing more to gain, so the verification prompt and button are
            // hidden.
            if(status == 1){
                getMoreCountText.setVisibility(View.GONE);
                getMoreCountButton.setVisibility(View.GONE);
            }else{
                getMoreCountText.setVisibility(View.VISIBLE);
                getMoreCountText.setText("实名认真可再获得"+(realNameExtraCount)+"次抽奖机会");
                getMoreCountButton.setVisibility(View.VISIBLE);
            }

            hasQuanCount.setText("您已抽取优惠券"+hasQuanCountInt+"次");
        }else{
            topBottomText.setText("已有"+ (topBottomTextInt)+"人参与");
            todayCount.setVisibility(View.VISIBLE);
            int todayLeft ;
            if(status == 1){
                todayLeft = relNameMaxCountInt - todayHasGetCountInt;
                todayCount.setText("您今天还可抽取"+todayLeft+"张消费券");
                getMoreCountText.setVisibility(View.GONE);
                getMoreCountButton.setVisibility(View.GONE);
                // A remainder of zero, or a negative one when today's draws exceed the limit,
                // shows the come-back-tomorrow text and disables the area.
                if(todayLeft>0){
                    guajiangText.setText("点击抽奖消费券");
                    guajiang.setClickable(true);
                }else{
                    guajiangText.setText("明天再来");
                    guajiang.setClickable(false);
                }
            }else{
                todayLeft = unRelNameMaxCountInt - todayHasGetCountInt;
                if(todayLeft>0){
                    guajiangText.setText("点击抽奖消费券");
                    guajiang.setClickable(true);
                }else{
                    guajiangText.setText("明天再来");
                    guajiang.setClickable(false);
                }
                todayCount.setText("您今天还可抽取"+todayLeft+"张消费券");
                // The verification offer is hidden when both limits are equal, because verifying
                // would add no draws.
                if(realNameExtraCount == 0){
                    getMoreCountText.setVisibility(View.GONE);
                    getMoreCountButton.setVisibility(View.GONE);
                }else{
                    getMoreCountText.setVisibility(View.VISIBLE);
                    getMoreCountText.setText("实名认真可再获得"+(realNameExtraCount)+"次抽奖机会");
                    getMoreCountButton.setVisibility(View.VISIBLE);
                }
            }
           
            hasQuanCount.setText("您已抽取优惠券"+hasQuanCountInt+"次");
        }
    }

    @Override
    public void onClick( View v) {
        // Dispatches the views registered in initGuajiangView; each case matches one resource id.
        switch (v.getId()){
            case R.id.get_more_count_button:
                CommonUtil.toRealName(MoreActivity.getActivity());
                break;
            case R.id. see_my_quan:
                // The from marker tells MoreActivity which page switched to the coupon list; the
                // win dialog's detail button makes the same pair of calls.
                MoreActivity.setFrom("GetQuanFragment");
                MoreActivity.getActivity().setSelection(MoreActivity.MY_QUAN_LIST, R.color.colorPrimaryDark);
                break;
            case R.id.see_shangjia_list:
                String uToken = CommonUtil.getRelUCToken();
                // A missing or empty token sends the user to login instead of the page.
                if(uToken == null || uToken.equals("")){
                    Intent intent = new Intent(MainActivity.getActivity(), NewLoginActivity.class);
                    MainActivity.getActivity().startActivity(intent);
                }else{
                    int checkPermissionAccessFineL = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                    int checkPermissionAccessCoarseL = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
                    // Both fine and coarse location must be granted. Otherwise the request below
                    // uses code 105, and onRequestPermissionsResult opens the same page once it is
                    // granted.
                    if(checkPermissionAccessFineL == PackageManager.PERMISSION_GRANTED && checkPermissionAccessCoarseL == PackageManager.PERMISSION_GRANTED){
                        // The token is appended as a query parameter directly after the base URL
                        // text from UrlUtil.
                        String wholeUrl = UrlUtil.getShfw_bmsh_main()
                                + "token=" + CommonUtil.getUCToken();
                        Intent intent = new Intent(getActivity(), UrlForRealNameActivity.class);
                        intent.putExtra("wholeUrl",wholeUrl);
                        intent.putExtra("title","便民生活");
                        MainActivity.getActivity().startActivity(intent);
                    }else{
                        requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },105);
                    }
                }
                break;
            case R.id.guajiang:
                checkTelNumber();
                break;
            default:
                break;
        }

    }

    /**
     * A phone number is required to draw: null, empty or the text "null" opens the bind or verify
     * dialog instead of drawing. The "null" text can come from getString on a JSON null.
     */
    private void checkTelNumber(){
        Log.e(TAG,"userPhone = " + userPhone);
        if(userPhone == null || userPhone.equals("") || userPhone.equals("null")){
            showGetPhoneNumberDialog();
        }else{
            getGuaJiangResult();
        }
    }
    /**
     * Offers two ways to supply a phone: bind one in GetQuanBindPhoneActivity or go through
     * real-name verification. Either choice closes the dialog, and the next onResume reloads
     * userPhone.
     */
    private void showGetPhoneNumberDialog(){
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_get_phone_number, null, false);
        final AlertDialog dialog=new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(true)
                .create();
        // A transparent window background leaves only the custom layout's own shape visible; the
        // win and miss dialogs do the same.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Button toGetPhone = (Button) view.findViewById(R.id.to_get_phone_number);
        toGetPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreActivity.getActivity(), GetQuanBindPhoneActivity.class);
                MoreActivity.getActivity().startActivity(intent);
                dialog.cancel();
            }
        });
        Button toRealName = (Button) view.findViewById(R.id.to_real_name_status);
        toRealName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.toRealName(MoreActivity.getActivity());
                dialog.cancel();
            }
        });
        dialog.show();
    }
    /**
     * The win decision is made here: Math.random() * 100 truncated gives 0..99, and values below
     * factor send hit 1. With factor 0 every draw misses; with 100 or more every draw hits.
     */
    private void getGuaJiangResult() {
        int randomInt = (int) (Math.random() * 100.0);
        if(randomInt < factor){
            requestQuan(1);
        }else{
            requestQuan(0);
        }

    }
    /**
     * Posts the draw as JSON with realName set to the status and hit set to 0 or 1, both as
     * strings, as in {"realName":"1","hit":"1"}. On a hit the response's receiveNum goes into the
     * win dialog; on a miss the miss dialog shows.
     */
    private void requestQuan(final int hit) {
        // The dialog normally exists from the load chain; this check covers a draw made before any
        // load created it.
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog(mContext,"加载中...");
        }
        loadingDialog.show();
        Map map = new HashMap();
        map.put("realName", status+"");
        map.put("hit", hit+"");
        String json = JSON.toJSONString(map);
        String request_quan = UrlUtil.getRequestQuan();
        OkHttpUtils.postString()
                .addHeader("token", CommonUtil.getRelUCToken())
                .url(request_quan)
                .content(json)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG,"获取优惠券 ：" + e.getMessage());
                        Toast.makeText(mContext, "获取优惠券失败", Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                        // onResume is called directly to rerun the whole load chain and refresh
                        // the counters after a failed draw.
                        onResume();
                    }
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG,"获取优惠券成功");
                        Log.e(TAG,"request quan response = " + response);

                        if (CommonUtil.checkToken(response, MoreActivity.getActivity())) {
                            return;
                        }

                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.get("isSucceed").toString().equals("false")) {
                                // When the server rejects the draw, its message text is shown as
                                // it is.
                                Toast.makeText(mContext, object.get("message").toString(), Toast.LENGTH_LONG).show();
                                loadingDialog.dismiss();
                                onResume();
                                return;
                            }
                            JSONObject jsonObject = object.getJSONObject("newPrimaryKeys");
                            if(hit > 0){
                                // receiveNum is read only for hits; a hit response without it
                                // falls into the catch and reloads the page.
                                Long receiveNum = jsonObject.getLong("receiveNum");
                                showRequestDialog(receiveNum);
                            }else{
                                showNotRequestDialog();
                            }
                            loadingDialog.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "获取优惠券异常", Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                            onResume();
                        }
                    }
                });
    }
    /**
     * Win dialog. It cannot be cancelled, so it closes only through its buttons. Close and back
     * reload the counters through onResume, while the detail button switches MoreActivity to the
     * coupon list without reloading.
     */
    private void showRequestDialog(Long receiveNum){
        View view  = LayoutInflater.from(getActivity()).inflate(
                R.layout.request_quan, null, false);
        final AlertDialog dialog=new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(false)
                .create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        TextView requestQuanNumber = (TextView) view.findViewById(R.id.request_quan_number);
        requestQuanNumber.setText("消费券"+receiveNum+"张");
        ImageView close = (ImageView) view.findViewById(R.id.close_icon);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResume();
                dialog.cancel();
            }
        });
        Button backToQuan = (Button) view.findViewById(R.id.back_to_quan);
        backToQuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResume();
                dialog.cancel();
            }
        });
        Button seeQuanDetail = (Button) view.findViewById(R.id.see_quan_detail);
        seeQuanDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreActivity.setFrom("GetQuanFragment");
                MoreActivity.getActivity().setSelection(MoreActivity.MY_QUAN_LIST, R.color.colorPrimaryDark);
                dialog.cancel();
            }
        });
    }
    /**
     * Miss dialog; it cannot be cancelled, and both of its buttons reload the counters through
     * onResume before closing.
     */
    private void showNotRequestDialog(){
        View view  = LayoutInflater.from(getActivity()).inflate(
                R.layout.not_request_quan, null, false);
        final AlertDialog dialog=new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(false)
                .create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        ImageView close = (ImageView) view.findViewById(R.id.close_icon);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResume();
                dialog.cancel();
            }
        });
        Button backToQuan = (Button) view.findViewById(R.id.back_to_quan);
        backToQuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResume();
                dialog.cancel();
            }
        });
    }


    /**
     * Receives the result of the location request made in onClick and hands it to doNext.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG,"onRequestPermissionsResult requestCode = " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode,grantResults);
    }
    /**
     * Opens the same page as onClick only when no result is PERMISSION_DENIED and the code is 105;
     * an empty results array also leaves isAllGranted true. Any denial shows a toast, whatever the
     * request code.
     */
    private void doNext(int requestCode, int[] grantResults) {
        boolean isAllGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                isAllGranted = false;
            }
        }
        if(isAllGranted){
            if (requestCode == 105) {
                String wholeUrl = UrlUtil.getShfw_bmsh_main()
                        + "token=" + CommonUtil.getUCToken();
                Intent intent = new Intent(getActivity(), UrlForRealNameActivity.class);
                intent.putExtra("wholeUrl",wholeUrl);
                intent.putExtra("title","便民生活");
                // Unlike onClick, this starts the activity from the fragment itself rather than
                // through MainActivity.
                startActivity(intent);
            }
        }else{
            Toast.makeText(getActivity(),"权限被拒绝，无法使用",Toast.LENGTH_SHORT).show();
        }

    }
}
