/*
 * Shows a full-width background, checks the app's signing certificate, then checks the server for
 * a newer APK before logging the user in and opening MainActivity. Control moves along a chain of
 * asynchronous callbacks, not return values. checkVersion either shows an update dialog or calls
 * init. init picks the SMS login, the WeChat login or the temporary-credential login from values
 * saved in SharedPreferences. Every login path ends in openMainActivity, falling back to temLogin
 * on failure. The update dialog's views and downloadUrl are fields because the permission
 * callback, the background length lookup and the OkHttp download callback all reach them after
 * initDownloadView has run.
 */
package com.cynolio.ipy_android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.cynolio.ipy_android.utils.SignCheck;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.cynolio.ipy_android.utils.VolleyListenerInterface;
import com.cynolio.ipy_android.utils.VolleyRequestUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the splash and launch screen. It finishes itself once MainActivity is started, or once
 * an update install is handed off.
 */
public class GuideActivity extends AppCompatActivity {

    /**
     * Full-width guide image whose height is recomputed in onCreate from the screen width.
     */
    private ImageView backGround;
    private final static  String TAG = "GuideActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // On Lollipop and later, content is laid out behind a transparent status bar so the image
        // reaches the top edge; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        backGround = (ImageView) findViewById(R.id.guide_bg);
        //获取当前屏幕宽度
        int width = getResources().getDisplayMetrics().widthPixels;
        //设置高度为宽度除以0.72
        int height = (int)(width/0.72);
        // Keeps the image at a fixed 0.72 width-to-height ratio whatever the screen size; for
        // example, a 1080 px wide screen gives a height of 1080 / 0.72 = 1500 px.
        ViewGroup.LayoutParams para = backGround.getLayoutParams();
        para.height = height;
        backGround.setLayoutParams(para);

        // The whole startup flow depends on this check: only a passing result goes on to the
        // version check and login, while a failure finishes the activity with nothing else
        // started.
        SignCheck appSignCheck = new SignCheck(this, "11:BF:97:BF:CD:E1:AF:D7:FC:F2:98:A2:04:EA:16:35:1F:14:73:99");
        if(appSignCheck.check()){
            Log.e(TAG, "signCheck ok");
            checkVersion();
        } else {
            //签名校验失败
            Log.e(TAG, "signCheck failed");
            Toast.makeText(this, "签名校验失败，退出应用", Toast.LENGTH_SHORT).show();
            finish();
        }



    }


    //登录相关
    //*************************************************************************************************************************************************//
    /**
     * 1、无手机号且无unionid时临时凭证登录，2、有手机号时短信登录，3、否则有unionid和openid时微信登录
     */
    private void init(){
        // Missing keys default to "", so the emptiness tests in init treat an absent value and an
        // empty stored value alike.
        String phoneNumber = SharedPreferenceUtil.getData(GuideActivity.this, "user_profile", "phoneNumber", "").toString();
        String unionId = SharedPreferenceUtil.getData(GuideActivity.this, "user_profile", "unionid", "").toString();
        String openId = SharedPreferenceUtil.getData(GuideActivity.this, "user_profile", "openid", "").toString();

        // A stored phone number takes precedence over the WeChat ids. Without a phone number and
        // without both WeChat ids, the temporary login is used.
        if(phoneNumber.equals("") && unionId.equals("")){
            temLogin();
        } else if(!phoneNumber.equals("")){
            duanxinLogin(phoneNumber);
        } else if(!unionId.equals("") && !openId.equals("")){
            weixinLogin(unionId, openId);
        } else {
            temLogin();
        }
    }

    //短信验证登录
    private void duanxinLogin(String phoneNumber){
        // Logs in with only the stored phone number and the fixed client id. Any network error,
        // failure flag or JSON error drops back to temLogin, so the user still reaches
        // MainActivity.
        OkHttpUtils
                .get()
                .url(UrlUtil.getJczlPhoneLogin())
                .addParams("clientId", "androidapp:ipy")
                .addParams("phoneNO", phoneNumber)
                .build()
                .execute(new StringCallback()
                {
                    @Override
                    public void onError(Request request, Exception e)
                    {
                        Log.e(TAG, "短信登陆失败 ："+ e.getMessage());
                        Toast.makeText(GuideActivity.this, "登陆异常", Toast.LENGTH_SHORT).show();
                        temLogin();
                    }

                    @Override
                    public void onResponse(String response)
                    {
                        Log.e(TAG, "短信登陆成功");
                        Log.e(TAG, "duanxin last login response received");
                        try {
                            JSONObject result = new JSONObject(response);
                            // isSucceed is compared through its string form, so a JSON boolean
                            // false and the string "false" both count as failure.
                            if(result.get("isSucceed").toString().equals("false")){
                                Toast.makeText(GuideActivity.this, result.get("message").toString(), Toast.LENGTH_LONG).show();
                                temLogin();
                            } else {
                                // newPrimaryKeys is read as text and parsed again, which works
                                // whether the server sends it as a nested object or as a JSON
                                // string.
                                JSONObject primaryKeys = new JSONObject(result.get("newPrimaryKeys").toString());
                                OA.getInstance().getOaUser().setUCToken(primaryKeys.get("token").toString());
                                OA.getInstance().getOaUser().setUCUserid(primaryKeys.get("uid").toString());
                                // The UC token is both set in memory through OA and saved under
                                // "ucToken" so it is available later.
                                SharedPreferenceUtil.saveData(GuideActivity.this, "user_profile", "ucToken", primaryKeys.get("token").toString());
                                Toast.makeText(GuideActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                                openMainActivity();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(GuideActivity.this, "登陆异常", Toast.LENGTH_SHORT).show();
                            temLogin();
                        }

                    }
                });
    }

    //微信
    private void weixinLogin(String unionId, String openID){
        // The WeChat ids come from init's SharedPreferences reads; clientid uses the same
        // "androidapp:ipy" value as the SMS login.
        Map<String, String> params = new HashMap<>();
        params.put("unionid", unionId);
        params.put("openid", openID);
        params.put("clientid", "androidapp:ipy");

        // First of three chained calls (UC login, cache insert, jczlLastLogin). Each step starts
        // the next only on success, and any failure goes to temLogin.
        VolleyRequestUtil.RequestPostNoCache(GuideActivity.this, UrlUtil.getUCLogin(), "uc登录", params,
                new VolleyListenerInterface(GuideActivity.this, VolleyListenerInterface.mListener,
                        VolleyListenerInterface.mErrorListener)
                {

                    @Override
                    public void onMySuccess(String result)
                    {
                        com.alibaba.fastjson.JSONObject response = com.alibaba.fastjson.JSONObject.parseObject(result);
                        Log.e(TAG, "uc登录返回");
                        if(response.get("isSucceed").toString().equals("true")){
                            com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(response.get("newPrimaryKeys").toString());

                            // The stored profile fields default to 0 and "" when absent. sex goes
                            // through toString and Integer.valueOf, so a saved value that is not
                            // numeric would throw here.
                            Object sex = SharedPreferenceUtil.getData(GuideActivity.this, "user_profile", "sex", 0);
                            Object nickName = SharedPreferenceUtil.getData(GuideActivity.this, "user_profile", "nickname", "");
                            Object avatarUrl = SharedPreferenceUtil.getData(GuideActivity.this, "user_profile", "headimgurl", "");
                            // The token and uid from this response are only passed along; they are
                            // not stored until jczlLastLogin succeeds.
                            insertCacheInfo(nickName.toString(), Integer.valueOf(sex.toString()), avatarUrl.toString(), unionId, openID, jsonObject.getString("token"), jsonObject.getString("uid"));

                        } else {
                            Toast.makeText(GuideActivity.this, "登录失败：" + response.get("message").toString(), Toast.LENGTH_SHORT).show();
                            temLogin();
                        }
                    }

                    @Override
                    public void onMyError(VolleyError error)
                    {
                        Toast.makeText(GuideActivity.this, "登录失败：" + error.getMessage(), Toast.LENGTH_SHORT).show();
                        temLogin();
                    }
                });
    }

    //插入用户信息到缓存服务器
    private void insertCacheInfo(String nickName, int sex, String avatarUrl, final String unionId, final String openId, final String ucToken, final String uid){
        // Builds the JSON body for the cache server. gender is sent as a string such as "1", and
        // appType matches the client id used elsewhere.
        Map<String, String> conditions=new HashMap<>();
        conditions.put("unionId", unionId);
        conditions.put("nickName", nickName);
        conditions.put("avatarUrl", avatarUrl);
        conditions.put("gender", "" + sex);
        conditions.put("openId", openId);
        conditions.put("appType", "androidapp:ipy");

        // The map is serialized with fastjson and posted as application/json, with the UC token
        // sent in a "token" header instead of the body.
        String jsonCondition = JSON.toJSONString(conditions);

        OkHttpUtils.postString()
                .addHeader("token", ucToken)
                .url(UrlUtil.getInsertCache())
                .content(jsonCondition)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback()
                {
                    @Override
                    public void onError(Request request, Exception e)
                    {
                        Log.e(TAG, "插入缓存失败 ："+ e.getMessage());
                        Toast.makeText(GuideActivity.this, "登录失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        temLogin();
                    }

                    @Override
                    public void onResponse(String response)
                    {
                        Log.e(TAG, "插入缓存成功");
                        Log.e(TAG, "insert cache response = " + response);
                        try {
                            JSONObject result = new JSONObject(response);
                            if(result.get("isSucceed").toString().equals("false")){
                                Toast.makeText(GuideActivity.this, "登录失败：" + result.get("message").toString(), Toast.LENGTH_LONG).show();
                                temLogin();
                            } else {
                                // Moves on to the last step; unionId, ucToken and uid are captured
                                // as finals so the callbacks can use them.
                                jczlLastLogin(unionId, ucToken, uid);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(GuideActivity.this, "登录失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            temLogin();
                        }

                    }
                });
    }

    //基层治理登录
    private void jczlLastLogin(final String unionId, final String ucToken, final String uid){
        // Last step of the WeChat chain. It is a GET with the UC token header and the unionId, and
        // must follow a successful cache insert.
        OkHttpUtils
                .get()
                .addHeader("token", ucToken)
                .url(UrlUtil.getJczlLastLogin())
                .addParams("apptype", "androidapp:ipy")
                .addParams("unionId", unionId)
                .build()
                .execute(new StringCallback()
                {
                    @Override
                    public void onError(Request request, Exception e)
                    {
                        Log.e(TAG, "基层治理登陆失败 ："+ e.getMessage());
                        Toast.makeText(GuideActivity.this, "登录失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        temLogin();
                    }

                    @Override
                    public void onResponse(String response)
                    {
                        Log.e(TAG, "基层治理登陆成功");
                        Log.e(TAG, "jczl last login response = " + response);
                        try {
                            JSONObject result = new JSONObject(response);
                            if(result.get("isSucceed").toString().equals("false")){
                                Toast.makeText(GuideActivity.this, "登录失败：" + result.get("message").toString(), Toast.LENGTH_LONG).show();
                                temLogin();
                            } else {
                                // This is the only point in the WeChat path that commits the UC
                                // token and user id, so a partly finished chain leaves no UC
                                // credentials stored.
                                OA.getInstance().getOaUser().setUCToken(ucToken);
                                OA.getInstance().getOaUser().setUCUserid(uid);
                                SharedPreferenceUtil.saveData(GuideActivity.this, "user_profile", "ucToken", ucToken);
                                openMainActivity();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(GuideActivity.this, "登录失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            temLogin();
                        }

                    }
                });
    }

    //临时凭证登录
    private void temLogin(){
        // Fallback for every failed login. It uses fixed parameters and needs no stored user data,
        // so it can always be attempted.
        OkHttpUtils
                .get()
                .url(UrlUtil.getTemLogin())
                .addParams("apptype", "ipy")
                .addParams("housingId", "341928")
                .addParams("clientId", "WX:ipy")
                .build()
                .execute(new StringCallback()
                {
                    @Override
                    public void onError(Request request, Exception e)
                    {
                        Log.e(TAG, "临时凭证登录失败 e = "+ e.getMessage());
                        Toast.makeText(GuideActivity.this, "临时凭证登录失败", Toast.LENGTH_SHORT).show();
                        // temLogin opens MainActivity on both error and response, so the fallback
                        // chain always ends and never calls itself again.
                        openMainActivity();
                    }

                    @Override
                    public void onResponse(String response)
                    {
                        Log.e(TAG, "临时凭证登录 response received");
                        com.alibaba.fastjson.JSONObject responseJson = com.alibaba.fastjson.JSONObject.parseObject(response);
                        // A failure flag only skips storing the temporary token; MainActivity
                        // still opens below.
                        if(responseJson.get("isSucceed").toString().equals("false")){
                            Toast.makeText(GuideActivity.this, "临时凭证登录失败", Toast.LENGTH_SHORT).show();
                        } else {
                            com.alibaba.fastjson.JSONObject primaryKeys = com.alibaba.fastjson.JSONObject.parseObject(responseJson.get("newPrimaryKeys").toString());
                            OA.getInstance().getOaUser().setTemToken(primaryKeys.get("token").toString());
                            SharedPreferenceUtil.saveData(GuideActivity.this, "user_profile", "temToken", primaryKeys.get("token").toString());
                        }
                        openMainActivity();
                    }
                });
    }

    /**
     * Finishing after startActivity removes this screen from the back stack, so Back in
     * MainActivity does not return to the splash.
     */
    private void openMainActivity(){
        Intent intent = new Intent(GuideActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    //版本检测相关
    //*************************************************************************************************************************************************//
    /**
     * 版本检测
     */
    private String downloadUrl;
    /**
     * Update dialog created in showDownloadDialog. It is cancelled from the Cancel button or when
     * permission is denied; downloadUrl, declared just above, is filled by checkVersion before the
     * dialog is built.
     */
    AlertDialog dialog;
    /**
     * These views belong to the inflated app_update layout and are only valid after
     * initDownloadView. The download and length threads update them through runOnUiThread.
     */
    private ImageView appUpdateBg;
    private TextView version, size, time, pNumber;
    private ProgressBar pBar;
    private LinearLayout button, pContainer;
    private Button cancel, confirm;
    /**
     * Runs after the signature check passes. Every branch except a newer server version ends in
     * init, so login always follows unless the update dialog is shown.
     */
    private void checkVersion(){
        OkHttpUtils
                .get()
                .url(UrlUtil.getVersionInfo())
                .build()
                .execute(new StringCallback()
                {
                    @Override
                    public void onError(Request request, Exception e)
                    {
                        Log.e(TAG, "获取版本信息失败 e = "+ e.getMessage());
                        Toast.makeText(GuideActivity.this, "获取版本信息失败", Toast.LENGTH_SHORT).show();
                        init();
                    }

                    @Override
                    public void onResponse(String response)
                    {
                        Log.e(TAG, "获取版本信息, response = " + response);
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            if(responseJson.get("isSucceed").toString().equals("false")){
                                Toast.makeText(GuideActivity.this, "获取版本信息失败", Toast.LENGTH_SHORT).show();
                                init();
                            } else {
                                JSONObject newKeys = new JSONObject(responseJson.get("newPrimaryKeys").toString());
                                String apkVersionMsg = newKeys.get("apkVersionMsg").toString();
                                // A JSON null value in apkVersionMsg comes back from get as
                                // JSONObject.NULL, whose string form is "null"; that literal
                                // string means no release is published.
                                if(apkVersionMsg == null || apkVersionMsg.equals("null")){
                                    Log.e(TAG, "没有新版本");
                                    init();
                                } else {
                                    JSONObject versionInfo = new JSONObject(apkVersionMsg);

                                    // getVersion reports -1 when the installed version cannot be
                                    // read, and the update check is then skipped.
                                    int currrentVersion = getVersion();
                                    Log.e(TAG, "currrentVersion = " + currrentVersion);
                                    if(currrentVersion == -1){
                                        Log.e(TAG, "获取当前版本错误");
                                        init();
                                    } else {
                                        // Only a strictly higher version number prompts an update;
                                        // for example, a server versionno of 12 against an
                                        // installed 11 shows the dialog, while 11 against 11 goes
                                        // to login.
                                        int versionCodeNew = Integer.parseInt(versionInfo.get("versionno").toString());
                                        if(versionCodeNew > currrentVersion){
                                            // downloadUrl must be set before showDownloadDialog,
                                            // because initDownloadView passes it straight to
                                            // getFileLength and the buttons read it later.
                                            downloadUrl = versionInfo.get("apkUrl").toString();
                                            String newVersionName = versionInfo.getString("apkVersion");
                                            String updatetime = versionInfo.getString("updatetime");
                                            showDownloadDialog(newVersionName, updatetime);
                                        } else {
                                            init();
                                        }
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            init();
                        }

                    }
                });
    }

    /**
     * Reads versionCode of the installed package through OA's package manager. Any exception
     * leaves the -1 default, which checkVersion treats as unknown.
     */
    private int getVersion(){
        int versionCode = -1;
        try {
            versionCode = OA.getInstance().getPackageManager().getPackageInfo(OA.getInstance().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void showDownloadDialog(String versionName, String updatetime){
        // Guards against building a dialog after the activity has started finishing, because this
        // runs from an asynchronous network callback.
        if(!isFinishing()){
            View view = initDownloadView(versionName, updatetime);
            dialog = new AlertDialog.Builder(GuideActivity.this)
                    .setView(view)
                    .setCancelable(false)
                    .create();
            // The transparent window background lets the layout's rounded image act as the visible
            // dialog shape.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.show();
        }
    }

    private View initDownloadView(String versionName, String updatetime){
        // Inflated with no parent because AlertDialog.setView attaches it later.
        View view = LayoutInflater.from(GuideActivity.this).inflate(R.layout.app_update, null, false);

        appUpdateBg = (ImageView) view.findViewById(R.id.app_update_bg);
        RequestOptions myOptions = new RequestOptions();
        myOptions.placeholder(R.mipmap.app_update_bg);
        // Glide rounds the bundled background image's corners by 60 px; the placeholder is the
        // same drawable, so nothing blank shows while it loads.
        myOptions.transforms(new RoundedCorners(60));
        Glide.with(this).load(getResources().getDrawable(R.mipmap.app_update_bg)).apply(myOptions).into(appUpdateBg);

        version = (TextView) view.findViewById(R.id.version);
        version.setText("发布版本：" + versionName);

        size = (TextView) view.findViewById(R.id.size);
        // Fills the size label later from a background thread; until then the label shows whatever
        // the layout provides.
        getFileLength(downloadUrl);

        time = (TextView) view.findViewById(R.id.time);
        time.setText("发布时间：" + CommonUtil.stampToDate(updatetime));

        pContainer = (LinearLayout) view.findViewById(R.id.progress_container);
        pNumber = (TextView) view.findViewById(R.id.progress_number);

        pBar = (ProgressBar) view.findViewById(R.id.progressBar);

        button = (LinearLayout) view.findViewById(R.id.button);
        cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining the update closes the dialog and carries on with the normal login
                // flow.
                dialog.cancel();
                init();
            }
        });
        confirm = (Button) view.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage permission, this asks for it with request code 101 and stops;
                // doNext resumes the download once the result arrives.
                if (ContextCompat.checkSelfPermission(GuideActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(GuideActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                } else {
                    // Hides the buttons and shows the progress area before the download begins, so
                    // the user cannot start a second download.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pContainer.setVisibility(View.VISIBLE);
                            button.setVisibility(View.GONE);
                        }
                    });
                    downloadFile(downloadUrl);
                }
            }
        });
        return view;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are passed to doNext, which acts only on request code 101.
        doNext(requestCode, grantResults);
    }

    private void doNext(int requestCode, int[] grantResults){
        if (requestCode == 101) {
            // A result array can be empty when the permission request is interrupted, so its
            // length is checked before reading the first entry.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pContainer.setVisibility(View.VISIBLE);
                        button.setVisibility(View.GONE);
                    }
                });
                downloadFile(downloadUrl);
            } else {
                Toast.makeText(GuideActivity.this, "拒绝授权，无法进行更新", Toast.LENGTH_SHORT).show();
                // Refusal closes the dialog and goes on to login, the same as pressing Cancel.
                dialog.cancel();
                init();
            }
        }
    }

    private void downloadFile(String url){
        // Clears the app cache directory, WebView databases and web storage before downloading.
        clearWebViewCache();
        Request request = new Request.Builder().url(url).build();
        // Below Android N the APK goes in the external storage root; from N on it goes in the
        // public Downloads directory. The directory is created if missing, and a failed mkdirs
        // ends the update and starts login.
        File apkDir = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Environment.getExternalStorageDirectory() : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if(!apkDir.exists()){
            Log.i(TAG, "directory not exist, create it");
            boolean createResult = apkDir.mkdirs();
            if(!createResult) {
                Log.i(TAG, "create directory error");
                Toast.makeText(GuideActivity.this, "下载失败，无法创建文件", Toast.LENGTH_SHORT).show();
                init();
                return;
            } else {
                Log.i(TAG, "create directory successful");
            }
        }
        // The file name comes from the app_name string, so each download overwrites the previous
        // APK of the same name.
        File file = new File(apkDir, getResources().getString(R.string.app_name) + ".apk");
        // OkHttp's enqueue runs these callbacks on a background thread, so every toast, view
        // update and init call below is posted with runOnUiThread.
        new OkHttpClient().newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                Log.i(TAG, "download failed");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GuideActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                        init();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    // When the server gives no usable Content-Length (-1 or 0), the fixed default
                    // from getFinalFileLength is used as the total for progress.
                    if(total <= 0){
                        total = getFinalFileLength();
                    }
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    int progress = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum+=len;
                        // The percentage is bytes written over the total; for example, 1,024,000
                        // bytes of 2,048,000 gives 50. The UI is updated after every buffer of up
                        // to 2048 bytes.
                        progress = (int) (sum * 1.0f / total * 100);
                        downloadingProgress(progress);
                    }
                    // The stream is closed and the reference cleared before the signature check,
                    // so the finally block does not close it a second time.
                    fos.flush();
                    fos.close();
                    fos = null;
                    // The APK is only offered for install if its package name and signing
                    // certificates match this installed app. Otherwise the file is deleted and
                    // login goes on.
                    if (!hasSameSignature(file)) {
                        Log.i(TAG, "downloaded package signature mismatch");
                        file.delete();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GuideActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                                init();
                            }
                        });
                        return;
                    }
                    Log.i(TAG, "download success");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GuideActivity.this, "下载成功", Toast.LENGTH_SHORT).show();
                            // installFiles starts the system installer and then ends this process.
                            installFiles(file);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "download failed");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GuideActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                            init();
                        }
                    });
                } finally {
                    // Close errors are ignored here because the outcome has already been reported
                    // to the user.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {

                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {

                    }
                }
            }
        });
    }

    /**
     * Reads the signatures stored in the downloaded archive and in the installed package. Any
     * exception, a missing signature set or a different package name gives false.
     */
    private boolean hasSameSignature(File apk){
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same count and order of signatures, compared one by one with
            // Signature.equals.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Called from the OkHttp worker thread for each buffer, so the label and bar updates are
     * posted to the UI thread.
     */
    private void downloadingProgress(final int progress){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pNumber.setText(progress + "%");
                pBar.setProgress(progress);
            }
        });
    }

    private void installFiles(File file){

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // NEW_TASK is set because the installer keeps running after this activity finishes and the
        // process is killed below.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(GuideActivity.this, "com.cynolio.ipy_android.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
        finish();
        // Killing the process right after handing off to the installer means no part of the app is
        // left running during the upgrade.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Looks up the download size on a new thread because opening the connection is network I/O.
     * The result is shown in the size label in megabytes, or the label is hidden on an
     * IOException.
     */
    private void getFileLength(final String downloadUrl){
        Thread thread = new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                if(downloadUrl == null || "".equals(downloadUrl)){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            size.setVisibility(View.GONE);
                        }
                    });
                }
                try {
                    URL url = new URL(downloadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // Asks for an uncompressed response so the reported Content-Length is the real
                    // APK size rather than a compressed size or none at all.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    // getContentLengthLong needs API 24, so older versions use 0 and fall through
                    // to the fixed default size below.
                    final long fileLength = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? 0 : conn.getContentLengthLong() ;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(fileLength <= 0){
                                // Converts bytes to megabytes with two decimals; the fallback of
                                // 31710931 bytes gives 31710931 / 1024 / 1024 ≈ 30.24, shown as
                                // "30.24M".
                                double d = Double.valueOf("" + getFinalFileLength()) /1024/1024;
                                DecimalFormat df= new DecimalFormat("###.00");
                                size.setText("版本大小：" + df.format(d) + "M");
                            } else {
                                double d = Double.valueOf("" + fileLength) /1024/1024;
                                DecimalFormat df= new DecimalFormat("###.00");
                                size.setText("版本大小：" + df.format(d) + "M");
                            }
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            size.setVisibility(View.GONE);
                        }
                    });
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    //缓存相关
    //*************************************************************************************************************************************************//

    /**
     * 清除缓存
     */
    public  void clearWebViewCache(){
        // Deletes the app's whole cache directory, the folder included, through the recursive
        // deleteFile.
        File file = getCacheDir();//data/data/package/cache
        deleteFile(file);
        try {
            MainActivity.getActivity().deleteDatabase("webview.db");
            MainActivity.getActivity().deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The WebView database removal is wrapped in a try, so if it throws, the exception is only
        // printed and all web storage data is still cleared here.
        WebStorage.getInstance().deleteAllData();
    }


    /**
     * 递归删除文件及文件夹
     * @param file
     */
    public void deleteFile(File file) {
        // Depth-first delete: a directory's children are removed before the directory itself,
        // because a non-empty directory cannot be deleted.
        Log.i(TAG, "delete file path=" + file.getAbsolutePath());
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            // For directories this runs after the loop has emptied them; a path that does not
            // exist is only logged.
            file.delete();
        } else {
            Log.e(TAG, "delete file no exists " + file.getAbsolutePath());
        }
    }


    //尺寸相关
    //*************************************************************************************************************************************************//

    /**
     * 获取下载文件的默认尺寸
     * @return
     */
    private long getFinalFileLength(){
        // Fixed byte count used as the size whenever the server gives none, both for progress in
        // downloadFile and for the size label in getFileLength.
        return 31710931;
    }
}
