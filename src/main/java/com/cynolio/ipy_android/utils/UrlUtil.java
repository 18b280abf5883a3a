/*
 * Builds each server URL from the server_url string resource, which is read through the
 * application context on every call, so that one resource moves all endpoints. JSON endpoints sit
 * under api/ and web pages under page/. The base is concatenated without a separator, so
 * server_url must end with a slash. Methods without arguments return fixed URLs, and the ones that
 * take values encode them into the query string.
 */
package com.cynolio.ipy_android.utils;

import android.net.Uri;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;

/**
 * 服务器地址：全部由字符串资源 server_url 拼出
 */
public class UrlUtil
{
    public static String getOuterBase()
    {
        return OA.getContext().getString(R.string.server_url);
    }

    private static String api(String path)
    {
        // Example: for version/info the result is the server_url text followed by
        // api/version/info.
        return getOuterBase() + "api/" + path;
    }

    private static String page(String path)
    {
        return getOuterBase() + "page/" + path;
    }

    public static String getVersionInfo() { return api("version/info"); }

    public static String getTemLogin() { return api("login/temporary"); }

    public static String getJczlPhoneLogin() { return api("login/phone"); }

    public static String getUCLogin() { return api("uc/login"); }

    public static String getInsertCache() { return api("uc/insertCache"); }

    public static String getJczlLastLogin() { return api("uc/lastLogin"); }

    public static String getJczlUserInfo() { return api("user/info"); }

    public static String getUserScore() { return api("user/score"); }

    public static String getRealNameStatus() { return api("user/realNameStatus"); }

    public static String getValidateCode() { return api("sms/code"); }

    public static String getCheckValidateCode() { return api("sms/check"); }

    public static String getBindPhone() { return api("user/bindPhone"); }

    public static String getFaceParams() { return api("face/params"); }

    public static String getBsznGrid() { return api("bszn/grid"); }

    public static String getBmshItems() { return api("bmsh/items"); }

    public static String getNoticeType() { return api("notice/types"); }

    public static String getNoticeList() { return api("notice/list"); }

    public static String getQuanInitInfo() { return api("quan/initInfo"); }

    public static String getRequestQuan() { return api("quan/request"); }

    public static String getMyQuanList() { return api("quan/mine"); }

    /**
     * Uri.encode percent-encodes the coupon number, so characters such as & or spaces cannot break
     * the query string.
     */
    public static String getMyQuanDetail(String couponNO) { return api("quan/detail?couponNO=" + Uri.encode(couponNO)); }

    public static String getQrCodeData() { return api("qrcode/data"); }

    public static String getQrCodeParam() { return api("qrcode/param"); }

    public static String getQrCodeDetailsScanByCorp() { return api("qrcode/detailsScanByCorp"); }

    public static String getUseQuanBatch() { return api("quan/useBatch"); }

    public static String getZxbl() { return page("zxbl"); }

    public static String getYybl() { return page("yybl"); }

    public static String getBszn() { return page("bszn"); }

    /**
     * The URL ends in ?, so any text appended after it is read as a query string.
     */
    public static String getShfw_bmsh_main() { return page("bmsh/main?"); }

    public static String getShfw_bmsh_map(String id, String title)
    {
        // Each value is encoded on its own. The trailing & leaves the query open, so further
        // name=value pairs can be appended directly.
        return page("bmsh/map?id=" + Uri.encode(id) + "&title=" + Uri.encode(title) + "&");
    }
}
