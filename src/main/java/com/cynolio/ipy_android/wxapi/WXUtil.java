/*
 * Launches a mini program through the WeChat SDK from a JSON string holding appId and path. The
 * two overloads differ only in that the second appends clientId to the parsed path. Both restore
 * escaped ampersands and fall back to a default home path when parsing fails. When the stored
 * unionid starts with jczl and the default mini program is the target, both add the stored phone
 * number as loginPhoneNO.
 */
package com.cynolio.ipy_android.wxapi;

import android.content.Context;
import android.util.Log;

import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXUtil {

    private static final String TAG = "WXUtil";


    /**
     * 启动微信小程序
     *
     * @param context 上下文
     * @param params  参数
     */
    public static void openMiniProgram(Context context, String params) {
        Log.e(TAG, "params = " + params);

        // 将转义的"&amp;"还原为"&"
        if (params.contains("&amp;")) {
            // params must not be null. Escaped ampersands would otherwise stay in the JSON text
            // and end up inside the path's query string.
            params = params.replace("&amp;", "&");
        }

        String path;
        //默认小程序原始id，解析不到appId时使用
        String miniAppid = "YOUR_MINI_PROGRAM_ID";

        try {
            JSONObject jsonObject = new JSONObject(params);
            // appId is assigned before path is read. A params value with appId but no path
            // therefore keeps that appId yet falls back to the default home path.
            miniAppid = jsonObject.getString("appId");
            path = jsonObject.getString("path");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "e = " + e.getMessage());
            path = "pages/home/home";
        }
        Log.e(TAG, "miniAppid = " + miniAppid);
        Log.e(TAG, "path = " + path);


        //基层治理用户打开默认小程序时，在path中附带手机号
        String unionid = SharedPreferenceUtil.getData(context, "user_profile", "unionid", "").toString();
        String phoneNumber = SharedPreferenceUtil.getData(context, "user_profile", "phoneNumber", "").toString();
        // All three conditions must hold: a jczl unionid prefix, a non-empty stored phoneNumber,
        // and the default mini program id as the target.
        if (unionid.startsWith("jczl") && !phoneNumber.equals("") && miniAppid.equals("YOUR_MINI_PROGRAM_ID")) {
            if (path.equals("pages/home/home")) {
                path = "pages/home/home?loginPhoneNO=" + phoneNumber;
            } else {
                // For example, pages/list/list?id=5 becomes pages/list/list?id=5&loginPhoneNO=
                // followed by the number. A path without ? gets ? as the separator instead.
                path = path + (path.contains("?") ? "&" : "?") + "loginPhoneNO=" + phoneNumber;
            }
        }
        //打开小程序
        String APP_ID = "YOUR_WX_APP_ID"; // 填应用AppId
        // A new SDK handle is created on each call. A launch response that comes back reaches
        // WXEntryActivity.onResp as COMMAND_LAUNCH_WX_MINIPROGRAM, which just finishes.
        IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = miniAppid;
        req.path = path;//要打开的页面路径
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }

    /**
     * 启动微信小程序
     *
     * @param context  上下文
     * @param params   参数
     * @param clientId 追加在path后的内容
     */
    public static void openMiniProgram(Context context, String params, String clientId) {
        Log.e(TAG, "params = " + params);

        // 将转义的"&amp;"还原为"&"
        if (params.contains("&amp;")) {
            params = params.replace("&amp;", "&");
        }
        String path;

        //默认小程序原始id，解析不到appId时使用
        String miniAppid = "YOUR_MINI_PROGRAM_ID";

        try {
            JSONObject jsonObject = new JSONObject(params);
            miniAppid = jsonObject.getString("appId");
            // clientId is appended as-is, with no separator: pages/a with ?c=1 gives pages/a?c=1,
            // and the phone step below then joins with &. clientId is dropped when parsing fails.
            path = jsonObject.getString("path") + clientId;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "e = " + e.getMessage());
            path = "pages/home/home";
        }
        Log.e(TAG, "miniAppid = " + miniAppid);
        Log.e(TAG, "path = " + path);


        //基层治理用户打开默认小程序时，在path中附带手机号
        String unionid = SharedPreferenceUtil.getData(context, "user_profile", "unionid", "").toString();
        String phoneNumber = SharedPreferenceUtil.getData(context, "user_profile", "phoneNumber", "").toString();
        // The same phone rule as the two-argument overload, applied after clientId has been
        // appended.
        if (unionid.startsWith("jczl") && !phoneNumber.equals("") && miniAppid.equals("YOUR_MINI_PROGRAM_ID")) {
            if (path.equals("pages/home/home")) {
                path = "pages/home/home?loginPhoneNO=" + phoneNumber;
            } else {
                path = path + (path.contains("?") ? "&" : "?") + "loginPhoneNO=" + phoneNumber;
            }
        }
        //打开小程序
        String APP_ID = "YOUR_WX_APP_ID"; // 填应用AppId
        IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = miniAppid;
        req.path = path;//要打开的页面路径
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }
}
