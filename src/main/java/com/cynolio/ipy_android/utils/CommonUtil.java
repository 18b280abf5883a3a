/*
 * Static helpers shared by screens. Token lookup falls back from the logged-in token to a
 * temporary one. Grid clicks are dispatched by the type after the comma in the title, to a web
 * page, an inner page, a mini program or the 随手拍 tab. Inner pages may first require login, runtime
 * permissions (request code 107, resumed by onInnerLinkPermissionsResult from the state held in
 * pendingInnerLink) and a real-name status fetched from the server; checkToken sends the user back
 * to GuideActivity when the server answers TOKEN_INVALID. The remaining helpers stand alone:
 * calendar-day difference, timestamp formatting, random n-digit numbers, image downscaling, a map
 * navigation chooser and GCJ-02 to WGS-84 conversion.
 */
package com.cynolio.ipy_android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.DoScanActivity;
import com.cynolio.ipy_android.activity.GuideActivity;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.activity.NewLoginActivity;
import com.cynolio.ipy_android.activity.UrlForRealNameActivity;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.wxapi.WXUtil;
import com.google.zxing.activity.CaptureActivity;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共方法：token、宫格点击、日期、图片压缩、地图导航、实名认证、扫码
 */
public class CommonUtil
{
    /**
     * 平台token，未登录时用临时通行token
     */
    public static String getUCToken()
    {
        String ucToken = OA.getInstance().getOaUser().getUCToken();
        // A null or empty user token means nobody is logged in, so the temporary pass token is
        // returned instead.
        if (ucToken == null || ucToken.equals("")) {
            return OA.getInstance().getOaUser().getTemToken();
        }
        return ucToken;
    }

    /**
     * 登录用户的token，未登录时为空
     */
    public static String getRelUCToken()
    {
        // Unlike getUCToken there is no fallback here; callers test for login by comparing this
        // value with the empty string, and checkToken sets it to "" on logout.
        return OA.getInstance().getOaUser().getUCToken();
    }

    /**
     * 网页地址后附带的token参数
     */
    public static String getUCTokenParams(Context context)
    {
        // For token abc the result is "?token=abc"; it opens the query string, so it only fits
        // URLs that have no query yet.
        return "?token=" + getUCToken();
    }

    /**
     * 服务器答复token失效（code为TOKEN_INVALID）时清除登录信息并重新启动，返回true
     */
    public static boolean checkToken(String response, Activity activity)
    {
        // A response that is not a JSON object, or whose code is anything but TOKEN_INVALID,
        // returns false so the caller goes on to parse it normally.
        try {
            if (!"TOKEN_INVALID".equals(new JSONObject(response).optString("code"))) {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
        Intent intent = new Intent(activity, GuideActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task, so GuideActivity starts alone with no screens
        // behind it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With the model null and the token "", getRelUCToken reads as logged out and getUCToken
        // falls back to the temporary token.
        OA.getInstance().getOaUser().setUserModel(null);
        OA.getInstance().getOaUser().setUCToken("");
        activity.startActivity(intent);
        MainActivity.getActivity().finish();
        return true;
    }

    /**
     * 宫格点击：标题为“名称,类型”，类型决定params的用法
     */
    public static void doGridClickAction(String title, String params, Activity activity)
    {
        // For the title "Map,outer_link" this gives name Map and type outer_link; a title with no
        // comma gets type "" and ends in the toast.
        String[] split = title.split(",");
        String name = split[0];
        String type = split.length > 1 ? split[1] : "";
        if (type.equals("outer_link")) {
            openUrl(activity, params, name);
        } else if (type.equals("inner_link")) {
            openInnerLink(activity, params, name);
        } else if (type.equals("mini_program")) {
            WXUtil.openMiniProgram(activity, params);
        } else if (type.equals("ssp_fragment")) {
            // ssp_fragment ignores params and only switches MainActivity to the MIDDLE_POS tab.
            MainActivity.getActivity().setSelection(MainActivity.MIDDLE_POS);
        } else {
            Toast.makeText(activity, "该功能暂未开放，敬请期待", Toast.LENGTH_SHORT).show();
        }
    }

    private static void openUrl(Context context, String url, String title)
    {
        // Every web page, outer or inner, is opened through UrlForRealNameActivity with the full
        // URL and the title.
        Intent intent = new Intent(context, UrlForRealNameActivity.class);
        intent.putExtra("wholeUrl", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * 站内页面：params含path，login为1需登录，permissions为需要的权限，relName为1需实名认证
     */
    private static void openInnerLink(final Activity activity, String params, final String title)
    {
        JSONObject json;
        try {
            // If params is not valid JSON, nothing opens.
            json = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // When login is "1" and nobody is logged in, the login screen opens and the link is not
        // resumed afterwards.
        if (json.optString("login").equals("1") && getRelUCToken().equals("")) {
            activity.startActivity(new Intent(activity, NewLoginActivity.class));
            return;
        }
        JSONArray permissions = json.optJSONArray("permissions");
        if (permissions != null) {
            List<String> missing = new ArrayList<>();
            for (int i = 0; i < permissions.length(); i++) {
                // Each permissions entry is read as an object with a permission key, for example
                // {"permission":"android.permission.CAMERA"}.
                String permission = permissions.optJSONObject(i).optString("permission");
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                // Only the most recent pending link is kept. After a grant the whole method runs
                // again, rechecking login and permissions before opening.
                pendingInnerLink = new String[]{params, title};
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), 107);
                return;
            }
        }
        // The leading "/" is stripped so the path joins the base, and "token=" is appended
        // directly, so the path must already end in "?" or "&": the path "/page/a?" gives base +
        // "page/a?token=t".
        final String url = UrlUtil.getOuterBase() + json.optString("path").replaceFirst("^/", "") + "token=" + getUCToken();
        // The page opens directly if real-name is not required or the cached status is already
        // "1"; otherwise the status is asked from the server first.
        if (!json.optString("relName").equals("1") || OA.getInstance().getOaUser().getStatus().equals("1")) {
            openUrl(activity, url, title);
            return;
        }
        //查询实名认证状态
        OkHttpUtils.get()
                .url(UrlUtil.getRealNameStatus())
                .addHeader("token", getRelUCToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Toast.makeText(activity, "获取实名认证状态失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        // checkToken runs first, so a TOKEN_INVALID answer ends in logout rather
                        // than being parsed for rows.
                        if (checkToken(response, activity)) {
                            return;
                        }
                        try {
                            JSONArray rows = new JSONObject(response).getJSONArray("rows");
                            // Empty rows count as status "0", meaning not verified. The status is
                            // cached in OaUser, so once it is "1" later links skip this request.
                            String status = rows.length() == 0 ? "0" : rows.getJSONObject(0).get("realNameStatus").toString();
                            OA.getInstance().getOaUser().setStatus(status);
                            if (status.equals("1")) {
                                openUrl(activity, url, title);
                            } else {
                                Toast.makeText(activity, "请先进行实名认证", Toast.LENGTH_SHORT).show();
                                toRealName(activity);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "获取实名认证状态失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * 站内页面申请权限（107）时的params和标题，权限结果到时（MainActivity）接着打开
     */
    private static String[] pendingInnerLink;

    /**
     * Any denied result stops with a toast. An empty result array opens nothing. pendingInnerLink
     * keeps its value after this call.
     */
    public static void onInnerLinkPermissionsResult(Activity activity, int[] grantResults)
    {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, "权限被拒绝，无法使用", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (grantResults.length > 0 && pendingInnerLink != null) {
            openInnerLink(activity, pendingInnerLink[0], pendingInnerLink[1]);
        }
    }

    /**
     * 打开实名认证页面
     */
    public static void toRealName(Context context)
    {
        // The URL uses getRelUCToken, so without a login the token parameter is empty.
        openUrl(context, UrlUtil.getOuterBase() + "page/realName?token=" + getRelUCToken(), "实名认证");
    }

    /**
     * 打开原生页面，参数如 {"activity":"CaptureActivity","code":1002}（扫码前先申请相机权限102）或 {"activity":"DoScanActivity"}
     */
    public static void goMyActivity(String params, Activity activity)
    {
        try {
            JSONObject json = new JSONObject(params);
            // getString throws JSONException when activity is missing, which is caught here;
            // activity names other than these two do nothing.
            if (json.getString("activity").equals("CaptureActivity")) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // When the camera permission is missing, this only asks for it with request
                    // code 102 and returns without opening the scanner.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 102);
                } else {
                    // The code value from params becomes the request code that the scan result
                    // comes back with.
                    activity.startActivityForResult(new Intent(activity, CaptureActivity.class), json.getInt("code"));
                }
            } else if (json.getString("activity").equals("DoScanActivity")) {
                activity.startActivity(new Intent(activity, DoScanActivity.class));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 两个日期相差的天数（按日历日）
     */
    public static int differentDays(Date date1, Date date2)
    {
        // Both dates are cut to midnight in the default time zone, and rounding absorbs 23- or
        // 25-hour days: 23:59 on the 1st to 00:01 on the 2nd gives 1. The result is negative when
        // date2 is the earlier date.
        return (int) Math.round((startOfDay(date2) - startOfDay(date1)) / (24 * 3600 * 1000.0));
    }

    private static long startOfDay(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 毫秒时间戳转日期
     */
    public static String stampToDate(String stamp)
    {
        // stamp must be a decimal millisecond string, or parseLong throws NumberFormatException;
        // the date is formatted in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(stamp)));
    }

    /**
     * 随机的n位数
     */
    public static int getNum(int digits)
    {
        // digits must be 1 to 9: for 4, min is 1000 and nextInt(9000) gives 1000 to 9999. For 0,
        // nextInt(0) throws, and from 10 up, 9 * min overflows int.
        int min = (int) Math.pow(10, digits - 1);
        return min + new Random().nextInt(9 * min);
    }

    /**
     * 图片压缩：长边不超过1280像素再按80%质量保存到缓存目录，不是图片的文件原样返回
     */
    public static File imageCompress(Context context, File file)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the size without allocating pixels; for a file that is not an
        // image the size stays non-positive and the original file is returned.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return file;
        }
        int sample = 1;
        // The sample doubles until the long side fits: for 4000 px, 4000, then 2000, then 1000
        // gives sample 4, a power of two as inSampleSize expects.
        while (Math.max(options.outWidth, options.outHeight) / sample > 1280) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return file;
        }
        // PNG stays PNG and everything else becomes JPEG; the quality of 80 only affects JPEG,
        // since PNG is lossless.
        Bitmap.CompressFormat format = "image/png".equals(options.outMimeType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // The output keeps the source file name in the cache directory, so two sources with the
        // same name overwrite each other's result.
        File compressed = new File(context.getCacheDir(), file.getName());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(compressed);
            bitmap.compress(format, 80, out);
            return compressed;
        } catch (IOException e) {
            e.printStackTrace();
            return file;
        } finally {
            // The bitmap is recycled in finally, after compress has written it, whatever the
            // outcome.
            bitmap.recycle();
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 选择手机上已安装的地图应用导航到目的地（高德坐标）
     */
    public static void showMapDialog(final Activity activity, final double lat, final double lon, final String name)
    {
        final String appName = activity.getString(R.string.app_name);
        final List<String> names = new ArrayList<>();
        // names and intents are filled in the same order for each installed app, so the dialog's
        // index which selects the matching intent.
        final List<Intent> intents = new ArrayList<>();
        if (isInstalled(activity, "com.autonavi.minimap")) {
            names.add("高德地图");
            intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://route?sourceApplication=" + Uri.encode(appName)
                    + "&dlat=" + lat + "&dlon=" + lon + "&dname=" + Uri.encode(name) + "&dev=0&t=0")).setPackage("com.autonavi.minimap"));
        }
        if (isInstalled(activity, "com.baidu.BaiduMap")) {
            names.add("百度地图");
            intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/direction?destination=latlng:" + lat + "," + lon
                    + "|name:" + Uri.encode(name) + "&coord_type=gcj02&mode=driving&src=" + activity.getPackageName())).setPackage("com.baidu.BaiduMap"));
        }
        if (isInstalled(activity, "com.tencent.map")) {
            names.add("腾讯地图");
            intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse("qqmap://map/routeplan?type=drive&to=" + Uri.encode(name)
                    + "&tocoord=" + lat + "," + lon + "&referer=" + Uri.encode(appName))).setPackage("com.tencent.map"));
        }
        // Posting to the UI thread lets callers invoke this from any thread; the toast or the
        // dialog is built there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (names.isEmpty()) {
                    Toast.makeText(activity, "请先安装高德地图、百度地图或腾讯地图", Toast.LENGTH_SHORT).show();
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("选择地图导航")
                        .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(intents.get(which));
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }

    private static boolean isInstalled(Context context, String packageName)
    {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which maps
            // to false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 火星坐标（GCJ-02）转GPS坐标（WGS-84），返回lat、lon
     */
    public static Map<String, Double> GCJ02ToWGS84(double lat, double lng)
    {
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        // Both offsets are evaluated with the origin moved to longitude 105, latitude 35, at the
        // input GCJ-02 point itself.
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Dividing by the meridian and prime-vertical radii of curvature at this latitude turns
        // the raw offsets into degrees.
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        Map<String, Double> map = new HashMap<>();
        // lat * 2 - (lat + dLat) equals lat - dLat: the offset computed at the GCJ-02 point is
        // subtracted once, a single-step approximation. Keys are "lat" and "lon".
        map.put("lat", lat * 2 - (lat + dLat));
        map.put("lon", lng * 2 - (lng + dLng));
        return map;
    }

    /**
     * Called only by GCJ02ToWGS84, with x as longitude minus 105 and y as latitude minus 35; it
     * returns the unscaled latitude offset.
     */
    private static double transformLat(double x, double y)
    {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Same inputs as transformLat; it returns the unscaled longitude offset, which GCJ02ToWGS84
     * then converts to degrees.
     */
    private static double transformLng(double x, double y)
    {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
