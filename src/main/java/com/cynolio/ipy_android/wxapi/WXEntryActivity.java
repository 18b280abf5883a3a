/*
 * Receives the result of a WeChat SDK request and, for a login grant, runs a chain of asynchronous
 * network calls, each started from the previous call's success callback. The one-time code is
 * exchanged for an access token and openid, those fetch the user's profile, and the unionid and
 * openid log in to the uc service for a token and uid. The profile is then posted to the
 * insert-cache endpoint, and the jczl last-login call decides the outcome: a stored phone number
 * leads to saved credentials and a refresh broadcast, while none sends the user to phone binding.
 * The loadingDialog shown at the start is shared by every step, and each success or failure branch
 * after that dismisses it and calls finish.
 */
package com.cynolio.ipy_android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.LoginBindPhoneActivity;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.utils.LoadingDialog;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.cynolio.ipy_android.utils.VolleyListenerInterface;
import com.cynolio.ipy_android.utils.VolleyRequestUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登陆的Activity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    /**
     * The same value creates the SDK handle in onCreate and is sent as the appid of the
     * code-for-token exchange.
     */
    private static final String APP_ID = "YOUR_WX_APP_ID"; // 填应用AppId
    /**
     * Sent as the secret query parameter of the code-for-token request.
     */
    private static final String SECRET = "YOUR_WX_APP_SECRET"; // 填应用AppSecret

    /**
     * Created in onCreate and used there only to hand the launching intent to onReq or onResp.
     */
    private IWXAPI mApi;
    /**
     * Created only in the ERR_OK branch of onResp; every later network callback dismisses this
     * instance, so the request chain must start only after it is set.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);

        //---------- { 透明状态栏 } ----------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //---------- { 21 表示 5.0 } ----------
            Window window = getWindow();
            // Clearing the translucent flag and drawing the system bar background lets
            // setStatusBarColor take effect. That call exists only from API 21, hence the version
            // check.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.transparent));
        }

        // The third argument asks the SDK to check the app signature.
        mApi = WXAPIFactory.createWXAPI(this, APP_ID, true);
        // handleIntent parses the intent that launched this activity and calls back onReq or
        // onResp on this instance; the activity has no other work to do.
        mApi.handleIntent(getIntent(), this);
    }
    /**
     * Requests started by the other app are ignored; only responses drive this activity.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.e(TAG, "baseResp errCode= " + baseResp.errCode);
        // A mini-program launch result needs no handling, so the activity closes whatever its
        // errCode is.
        if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            Log.e(TAG, "小程序回调");
            finish();
        } else {
            // Any other response is treated as a login result. Denied, cancelled and unknown codes
            // end the activity with a toast and make no network call.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Toast.makeText(this, "被拒绝，登录失败", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Toast.makeText(this, "发送取消，登录失败", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    // ERR_OK here is taken to be a login grant, so the response is cast to
                    // SendAuth.Resp to read its one-time authorization code.
                    String code = ((SendAuth.Resp) baseResp).code;
                    // Shown before the first request and kept open across all chained calls; only
                    // a branch that ends the flow dismisses it.
                    loadingDialog = new LoadingDialog(WXEntryActivity.this, "登录中...");
                    loadingDialog.show();
                    // 通过code换取token
                    getAccessToken(code);
                    break;
                default:
                    Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    }


    /**
     * 获取access token
     */
    private void getAccessToken(String code) {
        // This is an OAuth authorization_code exchange. appid, secret and code go as query
        // parameters to the server_url string resource plus the token path.
        OkHttpUtils.get()
                .url(getString(R.string.server_url) + "sns/oauth2/access_token")
                .addParams("appid", APP_ID)
                .addParams("secret", SECRET)
                .addParams("code", code)
                .addParams("grant_type", "authorization_code")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "获取access token失败 ：" + e.getMessage());
                        Toast.makeText(WXEntryActivity.this, "获取access token失败", Toast.LENGTH_SHORT).show();
                        // This callback can only run after onResp created the dialog, so it is set
                        // here.
                        loadingDialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "获取access token成功");
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws JSONException on a missing key, for example an
                            // error body without access_token. That lands in the catch below,
                            // which ends the flow with no toast.
                            final String accessToken = jsonObject.getString("access_token");
                            final String openid = jsonObject.getString("openid");

                            // 通过accessToken和openid获取用户信息
                            getUserInfo(accessToken, openid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadingDialog.dismiss();
                            finish();
                        }
                    }
                });
    }


    /**
     * 获取微信的个人信息
     */
    private void getUserInfo(String accessToken, final String openid) {
        // The token authorizes the profile request. openid is final because the callback also
        // forwards it to weixinLogin.
        OkHttpUtils.get()
                .url(getString(R.string.server_url) + "sns/userinfo")
                .addParams("access_token", accessToken)
                .addParams("openid", openid)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "获取微信用户信息失败 ：" + e.getMessage());
                        Toast.makeText(WXEntryActivity.this, "获取微信用户信息失败", Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                        finish();

                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "获取微信用户信息成功");
                        Log.e(TAG, "微信用户信息 response = " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String nickname = jsonObject.getString("nickname");
                            // sex is read as an int and passed on as an int through every later
                            // step; it becomes a string only in the cache map.
                            int sex = jsonObject.getInt("sex");
                            String headimgurl = jsonObject.getString("headimgurl");
                            // A profile without unionid throws here, and the flow stops with no
                            // toast.
                            String unionid = jsonObject.getString("unionid");

                            weixinLogin(nickname, sex, headimgurl, unionid, openid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadingDialog.dismiss();
                            finish();
                        }

                    }
                });
    }


    /**
     * 通过微信 uniondId 和 openId 获取token
     *
     * @param nickname 昵称
     * @param sex      性别
     * @param headImg  头像
     * @param unionId  微信unionid
     * @param openId   微信openid
     */
    private void weixinLogin(final String nickname, final int sex, final String headImg, final String unionId, final String openId) {

        // Only unionid and openid identify the user to the uc login. The profile fields travel on
        // as final parameters for the later steps.
        Map<String, String> args = new HashMap<>();
        args.put("unionid", unionId);
        args.put("openid", openId);
        // The same literal reappears as appType in the cache body and as apptype in the last-login
        // query.
        args.put("clientid", "androidapp:ipy");


        // The anonymous listener's onMySuccess and onMyError overrides either carry the flow on or
        // end it.
        VolleyRequestUtil.RequestPostNoCache(WXEntryActivity.this, UrlUtil.getUCLogin(), "uc登录", args,
                new VolleyListenerInterface(WXEntryActivity.this, VolleyListenerInterface.mListener, VolleyListenerInterface.mErrorListener) {
                    @Override
                    public void onMySuccess(String result) {
                        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(result);
                        // 返回内容含token，只记录是否成功
                        Log.e(TAG, "uc登录返回 isSucceed = " + jsonObject.get("isSucceed"));

                        // isSucceed is compared through toString, so both a boolean true and the
                        // string "true" pass.
                        if (jsonObject.get("isSucceed").toString().equals("true")) {
                            // newPrimaryKeys is re-parsed from its string form. This works whether
                            // the server sends it as a nested object or as a JSON string.
                            com.alibaba.fastjson.JSONObject newPrimaryKeys = com.alibaba.fastjson.JSONObject.parseObject(jsonObject.get("newPrimaryKeys").toString());
                            String token = newPrimaryKeys.getString("token");
                            String uid = newPrimaryKeys.getString("uid");

                            // The token and uid from here authorize the next two requests through
                            // the token header.
                            insertCacheInfo(nickname, sex, headImg, unionId, openId, token, uid);
                        } else {
                            Toast.makeText(WXEntryActivity.this, "uc登录失败：" + jsonObject.get("message").toString(), Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                            finish();
                        }
                    }

                    @Override
                    public void onMyError(VolleyError error) {
                        Toast.makeText(WXEntryActivity.this, "uc登录失败：" + error.getMessage(), Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                        finish();
                    }
                });
    }


    /**
     * 插入当前登录微信的缓存
     *
     * @param nickname 昵称
     * @param sex      性别
     * @param headImg  头像
     * @param unionId  微信unionid
     * @param openId   微信openid
     * @param token    uc登录返回的token
     * @param uid      uc登录返回的uid
     */
    private void insertCacheInfo(final String nickname, final int sex, final String headImg, final String unionId, final String openId, final String token, final String uid) {
        // These keys are camelCase, unlike the lowercase names in the login request. gender is sex
        // turned into text, so 1 becomes "1".
        Map<String, String> cacheInfoMap = new HashMap<>();
        cacheInfoMap.put("unionId", unionId);
        cacheInfoMap.put("nickName", nickname);
        cacheInfoMap.put("avatarUrl", headImg);
        cacheInfoMap.put("gender", sex + "");
        cacheInfoMap.put("openId", openId);
        cacheInfoMap.put("appType", "androidapp:ipy");

        // Serialized with fastjson and sent below as a JSON body, not as form parameters.
        String params = JSON.toJSONString(cacheInfoMap);


        // The uc token goes in a token header, not in the body.
        OkHttpUtils.postString()
                .addHeader("token", token)
                .url(UrlUtil.getInsertCache())
                .content(params)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "插入缓存失败 ：" + e.getMessage());
                        Toast.makeText(WXEntryActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "插入缓存成功");
                        Log.e(TAG, "insert cache response = " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only an explicit "false" stops the flow here. A missing isSucceed
                            // key makes org.json's get throw, which reaches the catch, and any
                            // other value continues.
                            if (jsonObject.get("isSucceed").toString().equals("false")) {
                                Toast.makeText(WXEntryActivity.this, "登陆失败:" + jsonObject.get("message").toString(), Toast.LENGTH_LONG).show();
                                loadingDialog.dismiss();
                                finish();
                            } else {
                                //缓存插入成功后调用基层治理lastLogin
                                jczlLastLogin(nickname, sex, headImg, unionId, openId, token, uid);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(WXEntryActivity.this, "登陆失败", Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                            finish();
                        }

                    }
                });
    }


    /**
     * 基层治理lastLogin接口，按返回的手机号判断是否已绑定手机
     *
     * @param nickname 昵称
     * @param sex      性别
     * @param headImg  头像
     * @param unionId  微信unionid
     * @param openId   微信openid
     * @param token    uc登录返回的token
     * @param uid      uc登录返回的uid
     */
    private void jczlLastLogin(final String nickname, final int sex, final String headImg, final String unionId, final String openId, final String token, final String uid) {

        // Same token header as the cache insert. The unionId query parameter selects the record
        // whose phone number decides the branch below.
        OkHttpUtils.get()
                .addHeader("token", token)
                .url(UrlUtil.getJczlLastLogin())
                .addParams("apptype", "androidapp:ipy")
                .addParams("unionId", unionId)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "基层治理登陆失败 ：" + e.getMessage());
                        Toast.makeText(WXEntryActivity.this, "登陆失败", Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "基层治理登陆成功");
                        Log.e(TAG, "jczl last login response = " + response);
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(response);
                            // Same rule as the cache step: only the text "false" fails, and a
                            // missing key goes to the catch.
                            if (jsonObject.get("isSucceed").toString().equals("false")) {
                                Toast.makeText(WXEntryActivity.this, jsonObject.get("message").toString(), Toast.LENGTH_LONG).show();
                                loadingDialog.dismiss();
                                finish();
                            } else {
                                // Only the first row is read. An empty rows array or a missing
                                // phoneNO throws and ends in the 登陆异常 toast.
                                JSONArray rows = jsonObject.getJSONArray("rows");
                                String phoneNO = rows.getJSONObject(0).getString("phoneNO");
                                // A null, the text "null" or an empty string all count as no bound
                                // phone.
                                if (phoneNO == null || phoneNO.equals("null") || phoneNO.equals("")) {
                                    //跳转绑定手机号
                                    Intent intent = new Intent(WXEntryActivity.this, LoginBindPhoneActivity.class);
                                    // Every value gathered so far is passed as extras under
                                    // lowercase keys. Nothing is written to preferences on this
                                    // branch, and this activity finishes right after starting the
                                    // next one.
                                    intent.putExtra("token", token);
                                    intent.putExtra("uid", uid);
                                    intent.putExtra("unionid", unionId);
                                    intent.putExtra("openid", openId);
                                    intent.putExtra("sex", sex);
                                    intent.putExtra("nickname", nickname);
                                    intent.putExtra("headimgurl", headImg);
                                    startActivity(intent);
                                    Toast.makeText(WXEntryActivity.this, "请绑定手机号", Toast.LENGTH_SHORT).show();
                                    loadingDialog.dismiss();
                                    finish();
                                } else {
                                    // The token and uid are set on the object from
                                    // OA.getInstance().getOaUser(). Below, the token is also saved
                                    // as ucToken, but uid is not persisted.
                                    OA.getInstance().getOaUser().setUCToken(token);
                                    OA.getInstance().getOaUser().setUCUserid(uid);

                                    // All values go to the user_profile store, where WXUtil reads
                                    // unionid back. phoneNumber is not written here.
                                    SharedPreferenceUtil.saveData(WXEntryActivity.this, "user_profile", "unionid", unionId);
                                    SharedPreferenceUtil.saveData(WXEntryActivity.this, "user_profile", "openid", openId);
                                    SharedPreferenceUtil.saveData(WXEntryActivity.this, "user_profile", "sex", sex);
                                    SharedPreferenceUtil.saveData(WXEntryActivity.this, "user_profile", "nickname", nickname);
                                    SharedPreferenceUtil.saveData(WXEntryActivity.this, "user_profile", "headimgurl", headImg);
                                    SharedPreferenceUtil.saveData(WXEntryActivity.this, "user_profile", "ucToken", token);

                                    loadingDialog.dismiss();

                                    //登录成功，发送本地广播刷新数据
                                    Intent intent = new Intent("com.cynolio.refresh.GRID_DATA");
                                    // A local broadcast with action com.cynolio.refresh.GRID_DATA
                                    // lets in-app receivers reload. It is sent only on this
                                    // full-success path.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                    Toast.makeText(WXEntryActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(WXEntryActivity.this, "登陆异常", Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                            finish();
                        }
                    }
                });
    }


}
