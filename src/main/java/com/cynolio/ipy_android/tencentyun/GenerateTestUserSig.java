package com.cynolio.ipy_android.tencentyun;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * @Title: GenerateTestUserSig
 * @Description: 生成腾讯IM/TRTC登录票据 (UserSig)
 */
public class GenerateTestUserSig {

    /**
     * 占位的 SDKAppID 与密钥（非真实凭证），与 TencentService 的 SDK_APP_ID 一致
     */
    public static final int SDKAPPID = 0;

    /**
     * 票据有效期（秒）：7天
     */
    public static final int EXPIRETIME = 604800;

    public static final String SECRETKEY = "placeholder-secret-key";

    /**
     * The signature is HMAC-SHA256 over identifier, sdkappid, time and expire, one "key:value"
     * line each. It goes with those values into a small JSON, which is deflated and Base64
     * encoded in the URL-safe alphabet without line breaks.
     */
    public static String genTestUserSig(String userId) {
        long currTime = System.currentTimeMillis() / 1000;
        String content = "TLS.identifier:" + userId + "\n"
                + "TLS.sdkappid:" + SDKAPPID + "\n"
                + "TLS.time:" + currTime + "\n"
                + "TLS.expire:" + EXPIRETIME + "\n";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRETKEY.getBytes("UTF-8"), "HmacSHA256"));
            String sig = Base64.encodeToString(mac.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);

            JSONObject ticket = new JSONObject();
            ticket.put("TLS.ver", "2.0");
            ticket.put("TLS.identifier", userId);
            ticket.put("TLS.sdkappid", SDKAPPID);
            ticket.put("TLS.expire", EXPIRETIME);
            ticket.put("TLS.time", currTime);
            ticket.put("TLS.sig", sig);

            Deflater deflater = new Deflater();
            deflater.setInput(ticket.toJSONString().getBytes("UTF-8"));
            deflater.finish();
            byte[] buffer = new byte[2048];
            int length = deflater.deflate(buffer);
            deflater.end();
            return Base64.encodeToString(buffer, 0, length, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
