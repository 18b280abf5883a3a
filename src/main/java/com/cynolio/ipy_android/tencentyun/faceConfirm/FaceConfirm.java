/*
 * Runs a face-verification flow in two steps and reports the result through a
 * FaceConirmResultInterface. startFaceConfrim stores the activity, name, id-card number and
 * callback in static fields, then calls getFaceParams. getFaceParams posts the name and id card to
 * the server and passes the eight returned parameters to faceConfrim. faceConfrim logs into the
 * WeBank face SDK and starts verification. Its callbacks read the same static fields, so only one
 * flow can be in progress at a time; a new call overwrites the state of the previous one. getSign
 * separately builds an uppercase SHA-1 signature from a list of values.
 */
package com.cynolio.ipy_android.tencentyun.faceConfirm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;
import com.webank.facelight.listerners.WbCloudFaceVeirfyLoginListner;
import com.webank.facelight.listerners.WbCloudFaceVeirfyResultListener;
import com.webank.facelight.tools.WbCloudFaceVerifySdk;
import com.webank.facelight.ui.FaceVerifyStatus;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: FaceConfirm
 * @Description: (人脸识别工具类)
 */
public class FaceConfirm {
    /**
     * These static fields are the state shared across the asynchronous steps. faceConfrim is
     * public but relies on mContext and resultInterface, so startFaceConfrim must have run first.
     */
    public static String TAG = "FaceConfirm";
    private static String userName;
    private static String idCard;
    private static Activity mContext;
    private static FaceConirmResultInterface resultInterface;
    private static String orderNo;

    /**
     * @Description: 开启APP人脸识别
     */
    public static void startFaceConfrim(Activity context, String userName, String userCard, FaceConirmResultInterface resultInterface) {
        // The static fields must be set before the request starts, because the HTTP and SDK
        // callbacks read them later.
        mContext = context;
        FaceConfirm.userName = userName;
        FaceConfirm.idCard = userCard;
        FaceConfirm.resultInterface = resultInterface;
        getFaceParams();
    }

    /**
     * @Description: 向服务器发送请求获取人脸识别参数，包括faceId,orderNo等
     */
    private static void getFaceParams() {
        // The request body is JSON with keys "userName" and "idCardNO", and the "token" header
        // comes from CommonUtil.getRelUCToken().
        Map<String, Object> map = new HashMap<>();
        map.put("userName", userName);
        map.put("idCardNO", idCard);
        String requestJson = JSON.toJSONString(map);
        OkHttpUtils.postString().addHeader("token", CommonUtil.getRelUCToken()).url(UrlUtil.getFaceParams()).content(requestJson).mediaType(MediaType.parse("application/json; charset=utf-8")).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "获取faceid 失败 ：" + e.getMessage());
                        Toast.makeText(mContext, "获取faceid失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "获取faceid  response = " + response);
                        try {
                            JSONObject result = new JSONObject(response);
                            // The response must contain a boolean "isSucceed"; if it is missing,
                            // getBoolean throws and the catch below shows the toast.
                            boolean isSucceed = result.getBoolean("isSucceed");
                            if (isSucceed) {
                                // All eight strings come from "newPrimaryKeys" and are passed to
                                // faceConfrim in the same order as its parameters; any missing key
                                // aborts the whole flow through JSONException.
                                JSONObject newPrimaryKeys = result.getJSONObject("newPrimaryKeys");
                                String faceId = newPrimaryKeys.getString("faceId");
                                String orderNo = newPrimaryKeys.getString("orderNo");
                                String appId = newPrimaryKeys.getString("appId");
                                String version = newPrimaryKeys.getString("version");
                                String nonceStr = newPrimaryKeys.getString("nonceStr");
                                String user_id = newPrimaryKeys.getString("user_id");
                                String sign = newPrimaryKeys.getString("sign");
                                String license = newPrimaryKeys.getString("license");
                                faceConfrim(faceId, orderNo, appId, version, nonceStr, user_id, sign, license);
                            } else {
                                // A server-side failure shows the "message" field and never calls
                                // resultInterface, so the caller gets no onFailed for this case.
                                Toast.makeText(mContext, "获取faceid失败：" + result.get("message").toString(), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is handled like a server failure: a toast and no
                            // callback to resultInterface.
                            e.printStackTrace();
                            Toast.makeText(mContext, "获取faceid失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * @param faceId  faceId
     * @param orderNo orderNo
     * @param appId   appId
     * @param version version
     * @param nonce   nonce
     * @param userId  userId
     * @param sign    sign
     * @param license license
     * @Description: 人脸识别方法
     */
    public static void faceConfrim(String faceId, String orderNo, String appId, String version, String nonce, String userId, String sign, String license) {

        // These fixed options go into the SDK's Bundle: colorMode white, compareType idCard, video
        // upload and video check off, close-eyes detection on, completion sound off.
        final String color = "white";
        //比对类型
        final String compareType = "idCard";
        //是否录制视频
        boolean videoRecord = false;
        //是否检测录制视频
        boolean videoCheck = false;

        //是否闭眼
        boolean isEnableCloseEyes = true;
        //是否播放录制完成提示音
        boolean isPlayVoice = false;

        Bundle data = new Bundle();


        // The server-issued values are wrapped together with reflection liveness mode; the SDK
        // reads them from the Bundle under the key "inputData".
        WbCloudFaceVerifySdk.InputData inputData = new WbCloudFaceVerifySdk.InputData(
                faceId,
                orderNo,
                appId,    //合作方在云平台获取的appid
                version,    //合作方在云平台上获取的Sdk版本
                nonce,    //随机字符串
                userId,
                sign,    //签名
                FaceVerifyStatus.Mode.REFLECTION,  //反光活体检测模式
                license
        );

        //region 初始化颜色
        data.putString("colorMode", color);
        //endregion

        //region 初始化检测方式
        data.putString("compareType", compareType);
        //endregion

        //region 设置视频录制参数
        data.putBoolean("videoUpload", videoRecord);
        data.putBoolean("videoCheck", videoCheck);
        //endregion

        data.putSerializable("inputData", inputData);
        data.putBoolean("enableCloseEyes", isEnableCloseEyes);

        //region 播放录制完成提示音
        data.putBoolean("playVoice", isPlayVoice);
        //endregion

        // 初始化SDK
        WbCloudFaceVerifySdk.getInstance().initSdk(mContext, data, new WbCloudFaceVeirfyLoginListner() {
            @Override
            public void onLoginSuccess() {
                // 登录成功
                WbCloudFaceVerifySdk.getInstance().startWbFaceVeirifySdk(mContext, new WbCloudFaceVeirfyResultListener() {
                    @Override
                    public void onFinish(WbFaceVerifyResult result) {
                        // A null result calls neither onSuccess nor onFailed, so the caller gets
                        // no answer in that case.
                        if (result != null) {
                            if (result.isSuccess()) {
                                Log.d(TAG, "刷脸成功！");
                                resultInterface.onSuccess();
                            } else {
                                Log.d(TAG, "刷脸失败！");
                                resultInterface.onFailed();
                            }
                        }

                    }
                });

            }

            // A login failure shows the error code in a toast and logs the code and reason;
            // resultInterface is not notified.
            @Override
            public void onLoginFailed(WbFaceError wbFaceError) {
                // 登录失败
                // 处理失败的结果
                Log.d(TAG, "登陆失败！" + wbFaceError.getCode());
                Log.d(TAG, "登陆失败！" + wbFaceError.getReason());
                Toast.makeText(mContext, "启动人脸识别失败，错误代码：" + wbFaceError.getCode(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * @param values 参与签名的值
     * @param secret secret
     * @return 大写的SHA1签名
     * @Description: 获取签名
     */
    public static String getSign(List<String> values, String secret) {
        // The caller's list is changed in place: nulls are removed and the secret is appended.
        if (values == null) {
            throw new NullPointerException("values is null");
        }
        // Removing nulls before sorting matters, because Collections.sort throws on a null String.
        values.removeAll(Collections.singleton(null));
        // 1.增加值为 secret 的 key 到 value 组
        values.add(secret);
        // 2. 按照字母顺序排序
        Collections.sort(values);
        // Example: values ["b","a"] with secret "c" sort to ["a","b","c"] and are joined with no
        // separator into "abc", which is then hashed. Sorting uses String's natural order, so
        // uppercase letters come before lowercase.
        StringBuilder sb = new StringBuilder();
        for (String val : values) {
            // 拼接为一个 String
            sb.append(val);
        }

        // The SHA-1 digest of the UTF-8 bytes is rendered as lowercase hex and then uppercased
        // before it is returned.
        String hexString = Hashing.sha1().hashString(sb, Charsets.UTF_8).toString();
        return hexString.toUpperCase();
    }
}
