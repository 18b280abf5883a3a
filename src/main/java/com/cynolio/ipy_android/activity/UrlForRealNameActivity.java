/*
 * Hosts a web page in a WebView and exposes native features to its JavaScript through named bridge
 * objects: login, face verification, real-name results, file and media uploads, downloads, calls,
 * navigation, location, and title or toolbar control. Most bridges answer the page by evaluating a
 * "javascript:" URL that calls a function name the page passed in. That call happens at once, from
 * a callback, on the next onResume, or after an upload. An upload spans several calls: a bridge
 * method stores the target URL, callback name and extra params in fields, then launches a picker
 * or camera with a request code. onActivityResult routes the result into uploadFile, which posts
 * it and hands the server reply back to the page. Downloads go through OkHttp into a BKCC folder
 * and are opened with a viewer intent, and scanned QR codes are resolved by two server lookups
 * that may open MoreActivity.
 */
package com.cynolio.ipy_android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.base.BaseActivity;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.tencentyun.TencentUtil;
import com.cynolio.ipy_android.tencentyun.faceConfirm.FaceConfirm;
import com.cynolio.ipy_android.tencentyun.faceConfirm.FaceConirmResultInterface;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.FilePathUtil;
import com.cynolio.ipy_android.utils.JsonUtil;
import com.cynolio.ipy_android.utils.LoadingDialog;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.cynolio.ipy_android.wxapi.WXUtil;
import com.google.zxing.activity.CaptureActivity;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlForRealNameActivity extends BaseActivity {
    private static final String TAG = "UrlForRealNameActivity";

    /**
     * Set to this activity in onCreate; bridge methods, callbacks and FileProvider calls use it
     * for toasts, dialogs and Uris.
     */
    public Context mContext;
    private Toolbar toolbar;
    private WebView webView;
    private WebSettings settings;
    private LinearLayout back;
    private ImageView backImage;
    private TextView titleView;
    private TextView cancel;
    private TextView done;
    /**
     * JS function name saved by login.toLogin; onResume calls it with the current token after the
     * login screen returns, then clears it so it fires only once.
     */
    private String loginCallBack;
    /**
     * Same pattern for miniProgram.openWithCallBack: the function is called with no arguments on
     * the next onResume and then cleared.
     */
    private String afterOpenMiniProgramCallBack;
    /**
     * Raw string last passed to myActivity.open. The QR handlers parse it as a JSON object to read
     * relValue, so it must hold JSON text by the time a scan result arrives; otherwise their
     * JSONException branch shows a toast.
     */
    private String myActivityParams;
    private String title;
    private String wholeUrl;
    /**
     * When true and the WebView has no history left, back (toolbar or key) calls the page's
     * wgh_uploadGoBack() instead of finishing, so the page decides what happens next.
     */
    boolean isFromReportEvent = false;
    /**
     * Upload state shared between a bridge call and the later onActivityResult: target URL (made
     * absolute inside uploadFile), callback name, JSON params text and origin tag. Each bridge
     * call overwrites them, so only the most recent request is served.
     */
    private String uploadUrl;
    private String upLoadFunction;
    private String uploadParams;
    private String uploadFrom;
    /**
     * Set only by the yunpan bridge; uploadFile sends it as the "pid" param and then clears it so
     * later uploads don't carry it.
     */
    private String uploadPid;
    /**
     * Absolute paths of the files handed to the camera app. onActivityResult rebuilds a file Uri
     * from them because the capture result intent itself is not read.
     */
    private String imageFilePath;
    private String videoFilePath;
    /**
     * Request codes for startActivityForResult; onActivityResult matches on these, plus the
     * literal 1002 used for the QR scanner.
     */
    private static final int FILE = 10001;
    private static final int IMAGE = 10002;
    private static final int VIDEO = 10003;
    private static final int VOICERECORD = 10004;
    private static final int YUNPAN = 10005;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url);
        mContext = this;
        Intent i = getIntent();
        // Extras: wholeUrl is the page to load, title fills the toolbar, and isFromReportEvent
        // changes how back behaves on the first page.
        wholeUrl = i.getStringExtra("wholeUrl");
        title = getIntent().getStringExtra("title");
        isFromReportEvent = i.getBooleanExtra("isFromReportEvent", false);
        Log.d(TAG,"" + wholeUrl);
        // initView ends by loading the page, so the fields read from the intent must be set before
        // this call.
        initView();

    }

    /**
     * Builds the toolbar, configures the WebView, registers all bridge objects and only then loads
     * wholeUrl; interfaces added with addJavascriptInterface become visible to a page on its next
     * load, so the order matters.
     */
    private void initView() {
        initTopBar();
        webView = (WebView) findViewById(R.id.requestWebView);
        webView.requestFocus();
        webView.setVisibility(View.VISIBLE);
        settings = webView.getSettings();
        // Pages loaded from file: URLs may not read other file: URLs or any other origin; the
        // universal-access setting is repeated further down.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptEnabled(true);// 设置支持javascript脚本
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);// 设置支持缩放
        settings.setDisplayZoomControls(false);
        // Serves cached resources whenever a copy exists, even if it has expired, and uses the
        // network only on a cache miss.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDomStorageEnabled(true);//设置适应Html5
        settings.setDatabaseEnabled(true);

        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);
        //开启地理数据定位
        String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        // getDir creates or returns a private directory (stored with an app_ prefix) where WebView
        // keeps its geolocation permission data.
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(dir);
        /*==============================================================================================*/
        settings.setBlockNetworkImage(false);
        // The two user-agent edits chain: the default string gets "bkccandroid" appended here and
        // ";bkcc_android" below, so a default "Mozilla/5.0 ..." ends as "Mozilla/5.0
        // ...bkccandroid;bkcc_android".
        settings.setUserAgentString(webView.getSettings().getUserAgentString() + "bkccandroid");
        settings.setNeedInitialFocus(false);
        settings.setAllowUniversalAccessFromFileURLs(false);//本地file页面不可访问其他来源
        // 调试开发
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // A static switch: it enables remote DevTools debugging for every WebView in the
            // process, not just this one.
            WebView.setWebContentsDebuggingEnabled(true);
            settings.setDatabaseEnabled(true);
        }
        //Android5.0以上版本添加
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
             // The check is strictly greater than LOLLIPOP, so this applies from API 22 on; it
             // lets https pages load http subresources.
             settings.setMixedContentMode(settings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        /*==============================================================================================*/
        // settings 的设计
        settings.setSupportMultipleWindows(false);
        // With a wide viewport and overview mode the page lays out at its declared viewport width
        // and is zoomed out to fit the screen.
        settings.setUseWideViewPort(true);//让网页自适应屏幕宽度
        settings.setLoadWithOverviewMode(true);
        String userAgent = settings.getUserAgentString();
        settings.setUserAgentString(userAgent + ";bkcc_android");
        // The WebViewClient drives the loading dialog; the ChromeClient handles alerts, confirms,
        // window.close() and geolocation prompts.
        webView.setWebViewClient(new MyWebViewClinet());
        webView.setWebChromeClient(new MyChromeViewClient());
        // 加载硬件加速器
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        setJavaScript();
        webView.loadUrl(wholeUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Wires the toolbar: back walks WebView history first, while cancel and done forward edit
     * actions to the page functions changeEdit() and saveChange().
     */
    private void initTopBar() {

        toolbar = (Toolbar) findViewById(R.id.titleToolbar);
        back = (LinearLayout) findViewById(R.id.back);
        backImage = (ImageView) findViewById(R.id.back_icon);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack(); // goBack()表示返回WebView的上一页面
                } else {
                    // Only reached when there is no history left; with isFromReportEvent the
                    // activity stays open and the page is told to go back itself.
                    if (isFromReportEvent) {
                        webView.loadUrl("javascript:wgh_uploadGoBack()");
                    } else {
                        finish();//结束当前页面
                    }
                }
            }
        });
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
        cancel = (TextView) findViewById(R.id.cancel);
        done = (TextView) findViewById(R.id.done);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click listeners already run on the UI thread, so runOnUiThread here just
                // executes the block immediately.
                UrlForRealNameActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:changeEdit()");
                        // Cancel both notifies the page and restores the normal bar, while done
                        // only calls saveChange() and leaves the edit bar showing until the page
                        // calls editAppDone.done().
                        hidenEditToolbar();
                    }
                });
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlForRealNameActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:saveChange()");
                    }
                });
            }
        });
    }

    /**
     * Swaps title and back for cancel and done; hidenEditToolbar is the exact reverse. Both touch
     * views, so callers off the UI thread wrap them in runOnUiThread.
     */
    private void showEditToolbar() {
        titleView.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
        cancel.setVisibility(View.VISIBLE);
        done.setVisibility(View.VISIBLE);
    }

    private void hidenEditToolbar() {
        titleView.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.GONE);
        done.setVisibility(View.GONE);
    }


    @SuppressLint("JavascriptInterface")
    private void setJavaScript() {
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void toLogin(String callback) {
                // Saved for onResume, which calls it with the token once NewLoginActivity closes
                // and this activity comes back to the front.
                loginCallBack = callback;
                Log.e(TAG, "loginCallBack = " + loginCallBack);
                Intent intent = new Intent(UrlForRealNameActivity.this, NewLoginActivity.class);
                startActivity(intent);
            }
        }, "login");
        //接口-确认法人人脸识别
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void toConfirm(final String method, String name, String idCard) {
                Log.e(TAG, "name = " + name);
                // The result comes back by function name: success evaluates method(1) and failure
                // method(0), so a method of "onFace" runs onFace(1) or onFace(0).
                FaceConfirm.startFaceConfrim(UrlForRealNameActivity.this, name, idCard, new FaceConirmResultInterface() {

                    @Override
                    public void onSuccess() {

                        webView.loadUrl("javascript:" + method + "(1)");

                    }

                    @Override
                    public void onFailed() {
                        webView.loadUrl("javascript:" + method + "(0)");

                    }
                });

            }
        }, "faceConfirm");

        //接口-实名认证后调用方法
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void result(String name, final String idCard, String status) {
                // Only status "1" updates the cached user's id card, real name and status; any
                // other status leaves the cached user unchanged.
                if (status.equals("1")) {

                    OA.getInstance().getOaUser().setIdCard(idCard);
                    OA.getInstance().getOaUser().setRelName(name);
                    OA.getInstance().getOaUser().setStatus("1");

                }


            }
        }, "afterRealName");


        //打开MyActivity
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void open(String activityName) {
                // Stored before launching so the QR handlers can later read relValue from it.
                myActivityParams = activityName;
                CommonUtil.goMyActivity(activityName,UrlForRealNameActivity.this);
            }
        }, "myActivity");

        //打开小程序
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void open(String id) {
                WXUtil.openMiniProgram(mContext, id);
            }

            @JavascriptInterface
            public void openWithCallBack(String id, String callBack) {
                // The callback name waits in a field until this activity resumes after the mini
                // program returns.
                afterOpenMiniProgramCallBack = callBack;
                WXUtil.openMiniProgram(mContext, id);
            }
        }, "miniProgram");


        //设置标题
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void setTitle(final String myTitle) {
                // The text is set on the UI thread, and titleView is null-checked there before
                // use.
                UrlForRealNameActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (titleView != null) {
                            titleView.setText(myTitle);
                        }
                    }
                });
            }
        }, "title");

        //弹起编辑工具
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void edit() {
                UrlForRealNameActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showEditToolbar();
                    }
                });

            }
        }, "editApp");

        //隐藏编辑工具
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void done() {
                UrlForRealNameActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hidenEditToolbar();
                    }
                });

            }
        }, "editAppDone");

        // Lets the page close this activity; finish() is posted to the UI thread because bridge
        // methods run off it.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void done() {
                UrlForRealNameActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });

            }
        }, "finishActivity");

        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void notoken() {

                // NEW_TASK with CLEAR_TASK starts GuideActivity in a fresh task with the old
                // activities removed. The cached user model and token are cleared first, and
                // MainActivity's instance is finished explicitly as well.
                Intent intent = new Intent(UrlForRealNameActivity.this, GuideActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                OA.getInstance().getOaUser().setUserModel(null);
                OA.getInstance().getOaUser().setUCToken("");
                UrlForRealNameActivity.this.startActivity(intent);
                MainActivity.getActivity().finish();
            }
        }, "notoken");

        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void onDownload(String url, String fileName) {
                Log.e(TAG, "download url = " + url);
                Log.e(TAG, "download fileName = " + fileName);
                // A null or empty url shows an error toast and skips the download; fileName itself
                // is checked later by downLoad, which rejects names that resolve outside its
                // folder.
                if (url == null || url.equals("")) {
                    Toast.makeText(mContext, "对不起，当前文件出现错误，无法打开！", Toast.LENGTH_SHORT).show();
                } else {
                    downLoad(url, fileName);
                }
            }

            @JavascriptInterface
            public void onDownload(String url, String fileName, String type) {
                Log.e(TAG, "download url = " + url);
                Log.e(TAG, "download fileName = " + fileName);

                // A non-empty type is inserted before the extension: "report.pdf" with type "v2"
                // gives dot 6 and "report_v2.pdf". With no dot, dot becomes the length, so
                // "readme" with "a" gives "readme_a".
                if (null != type && !type.equals("")) {
                    //type不为空
                    int dot = fileName.lastIndexOf(".");
                    if (dot < 0) dot = fileName.length();//没有扩展名时加在最后
                    fileName = fileName.substring(0, dot) + "_" + type + fileName.substring(dot, fileName.length());
                }
                Log.e(TAG, "download fileName = " + fileName);
                if (url != null && !url.equals("")) {
                    downLoad(url, fileName);
                } else {
                    Toast.makeText(mContext, "对不起，当前文件出现错误，无法打开！", Toast.LENGTH_SHORT).show();
                }
            }
        }, "download");

        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void open(String url, String function, String type, String from) {
                Log.e(TAG,"open and select 1");
                // The four-argument form uses "{}" as params and the five-argument form takes them
                // from the page. Both then open a picker filtered by the MIME type passed as type.
                uploadUrl = url;
                upLoadFunction = function;
                uploadParams = "{}";
                uploadFrom = from;
                Log.e(TAG, "uploadUrl = " + uploadUrl + " ; upLoadFunction = " + upLoadFunction + "   type = " + type);
                toGetFile(type);
            }

            @JavascriptInterface
            public void open(String url, String function, String type, String params, String from) {
                Log.e(TAG,"open and select 2");
                uploadUrl = url;
                upLoadFunction = function;
                uploadParams = params;
                uploadFrom = from;
                Log.e(TAG, "uploadUrl = " + uploadUrl + " ; upLoadFunction = " + upLoadFunction + "   type = " + type + "   uploadParams = " + uploadParams);
                toGetFile(type);
            }
        }, "file");

        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void open(String url, String function, String pid, String from) {
                // Same stored state as the file bridge plus uploadPid; the picker accepts any type
                // and reports back as YUNPAN.
                Log.e(TAG,"yunpan open and select ");
                uploadUrl = url;
                upLoadFunction = function;
                uploadParams = "{}";
                uploadFrom = from;
                uploadPid = pid;
                Log.e(TAG, "uploadUrl = " + uploadUrl + " ; upLoadFunction = " + upLoadFunction + "   pid = " + pid);
                toGetYunpanFile();
            }
        }, "yunpan");

        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void getPhoto(String url, String function, String from) {
                // Both overloads store the upload target and callback, then open the camera; the
                // photo reaches uploadFile through onActivityResult with IMAGE.
                Log.e(TAG,"getPhoto 1");
                uploadUrl = url;
                upLoadFunction = function;
                uploadParams = "{}";
                uploadFrom = from;
                Log.e(TAG, "uploadUrl = " + uploadUrl + " ; upLoadFunction = " + upLoadFunction);
                toGetPhoto();
            }

            @JavascriptInterface
            public void getPhoto(String url, String function, String params, String from) {
                Log.e(TAG,"getPhoto 2");
                uploadUrl = url;
                upLoadFunction = function;
                uploadParams = params;
                uploadFrom = from;
                Log.e(TAG, "uploadUrl = " + uploadUrl + " ; upLoadFunction = " + upLoadFunction + ";  uploadParams = " + uploadParams);
                toGetPhoto();
            }
        }, "photo");

        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void getVideo(String url, String function, String from) {
                // Mirrors the photo bridge but records video and reports back as VIDEO.
                Log.e(TAG,"getVideo 1");
                uploadUrl = url;
                upLoadFunction = function;
                uploadParams = "{}";
                uploadFrom = from;
                Log.e(TAG, "uploadUrl = " + uploadUrl + " ; upLoadFunction = " + upLoadFunction);
                toGetVideo();
            }

            @JavascriptInterface
            public void getVideo(String url, String function, String params, String from) {
                Log.e(TAG,"getVideo 2");
                uploadUrl = url;
                upLoadFunction = function;
                uploadParams = params;
                uploadFrom = from;
                Log.e(TAG, "uploadUrl = " + uploadUrl + " ; upLoadFunction = " + upLoadFunction + ";  uploadParams = " + uploadParams);
                toGetVideo();
            }
        }, "video");

        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void getVoiceRecord(String url, String function, String from) {
                // Mirrors the photo bridge but opens a sound recorder and reports back as
                // VOICERECORD.
                Log.e(TAG,"getVoiceRecord 1");
                uploadUrl = url;
                upLoadFunction = function;
                uploadParams = "{}";
                uploadFrom = from;
                Log.e(TAG, "uploadUrl = " + uploadUrl + " ; upLoadFunction = " + upLoadFunction);
                toGetVoiceRecord();
            }

            @JavascriptInterface
            public void getVoiceRecord(String url, String function, String params, String from) {
                Log.e(TAG,"getVoiceRecord 2");
                uploadUrl = url;
                upLoadFunction = function;
                uploadParams = params;
                uploadFrom = from;
                Log.e(TAG, "uploadUrl = " + uploadUrl + " ; upLoadFunction = " + upLoadFunction + ";  uploadParams = " + uploadParams);
                toGetVoiceRecord();
            }
        }, "voiceRecord");

        /**
         * 呼叫电话
         */
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void call(String number) {
                Log.e(TAG, "number = " + number);
                // Builds an ACTION_DIAL intent but starts it only when CALL_PHONE is already
                // granted; otherwise it returns silently without asking for the permission.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));

                if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.CALL_PHONE) !=
                        PackageManager.PERMISSION_GRANTED) {

                    return;
                }
                startActivity(intent);

            }

            @JavascriptInterface
            public void videoCall(final String userId, String userName, String userAvator) {
                Log.e(TAG, "userid = " + userId);
                // The callee is compared with the logged-in user's id; calling yourself shows a
                // toast instead of starting a video call.
                if (OA.getInstance().getOaUser().getUCUserid().toString().equals(userId)) {
                    Toast.makeText(mContext, "不能自己呼叫自己", Toast.LENGTH_SHORT).show();
                } else {
                    TencentUtil.startVideo(mContext, userId, userName, userAvator);
                }
            }

        }, "call");

        //导航
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void start(String latitude, String longitude, String name) {
                Log.e(TAG, "lat = " + latitude + " ; lon = " + longitude + " ; name = " + name);

                // Null or empty coordinates fall back to 0, and non-numeric text makes
                // Double.valueOf throw NumberFormatException.
                double lat = 0;
                if (null != latitude && !latitude.equals("")) {
                    lat = Double.valueOf(latitude);
                }
                double lon = 0;
                if (null != longitude && !longitude.equals("")) {
                    lon = Double.valueOf(longitude);
                }
                CommonUtil.showMapDialog(UrlForRealNameActivity.this, lat, lon, name);

            }
        }, "navigation");

        //获取当前位置
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void getPoint(final String method) {
                Log.e(TAG, "method = " + method);
                // Reads the location MainActivity holds and hands it to the page as
                // method(lat,lon,'address'), for example showPos(31.2,121.5,'Main St').
                final double la = MainActivity.getLatitude();
                final double lo = MainActivity.getLongitude();
                final String ad = MainActivity.getAddress();
                Log.e(TAG, "address = " + ad);
                UrlForRealNameActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + method + "(" + la + "," + lo + ",'" + ad + "')");
                    }
                });
            }
        }, "point");

    }

    /**
     * If storage permission is missing it only requests it (code 106) and returns, with no picker
     * opened, so the page has to call again once access is granted. Otherwise CATEGORY_OPENABLE
     * limits results to content that can be opened as a stream, and the pick returns to
     * onActivityResult as FILE.
     */
    private void toGetFile(String type) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 106);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(type);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, FILE);
        }
    }

    /**
     * Same permission gate as toGetFile, but the picker accepts any type and its result arrives as
     * YUNPAN.
     */
    private void toGetYunpanFile() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 106);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, YUNPAN);
        }
    }

    private void toGetPhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 106);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            try {
                File imageFile = createImageFile();
                // Kept in a field because the capture result intent is not used; onActivityResult
                // rebuilds the Uri from this path.
                imageFilePath = imageFile.getAbsolutePath();
                if(imageFile != null){
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(imageFile) : FileProvider.getUriForFile(this, "com.cynolio.ipy_android.fileprovider", imageFile));
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, IMAGE);
                }

            } catch (IOException e) {
                Log.e(TAG,"creat file error");
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as toGetPhoto, using an .mp4 file from createVideoFile and the VIDEO request code.
     */
    private void toGetVideo() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 106);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            try {
                File videoFile = createVideoFile();
                videoFilePath = videoFile.getAbsolutePath();
                if(videoFile != null){
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(videoFile) : FileProvider.getUriForFile(this, "com.cynolio.ipy_android.fileprovider", videoFile));
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, VIDEO);
                }

            } catch (IOException e) {
                Log.e(TAG,"creat file error");
                e.printStackTrace();
            }
        }
    }

    /**
     * Has no permission check. It tries the system record-sound action, and if no activity matches
     * it falls back to an explicit recorder component with an audio/amr type. Both paths report as
     * VOICERECORD, and the returned data Uri goes straight to uploadFile.
     */
    private void toGetVoiceRecord() {
        Intent openRecord = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION); //调用Android系统自带的声音记录程序
        List<ResolveInfo> list = this.getPackageManager().queryIntentActivities(
                openRecord, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
// 找到了符合条件的activity
            startActivityForResult(openRecord, VOICERECORD);
            Log.e(TAG,"list.size > 0");
        } else {
// 没找到符合条件的activity
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/amr");
            intent.setClassName("com.android.soundrecorder", "com.android.soundrecorder.SoundRecorder");
            startActivityForResult(intent, VOICERECORD);
        }


    }

    //点击返回的事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled exactly as the toolbar back button: history first, then either the
        // page's wgh_uploadGoBack() or finish().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack(); // goBack()表示返回WebView的上一页面
            } else {
                if (isFromReportEvent) {
                    webView.loadUrl("javascript:wgh_uploadGoBack()");
                } else {
                    finish();//结束当前页面
                }
            }
        }
        // Returns false for every key, including back after it has been handled above.
        return false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers is process-wide: it pauses layout, parsing and JavaScript timers of all
        // WebViews, and onResume undoes it with resumeTimers.
        webView.pauseTimers();//全局的

        // When the activity is finishing, loading about:blank stops the page's scripts and media.
        if(isFinishing()){
            webView.loadUrl("about:blank");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        webView.resumeTimers();

        Log.e(TAG, " loginCallBack = " + loginCallBack);
        Log.e(TAG, " afterOpenMiniProgramCallBack = " + afterOpenMiniProgramCallBack);

        // Pending callbacks are delivered here because returning from the login screen or mini
        // program resumes this activity; each is nulled after one call.
        if (loginCallBack != null && !loginCallBack.equals("")) {
            webView.loadUrl("javascript:" + loginCallBack + "('" + CommonUtil.getUCToken() + "')");
            loginCallBack = null;
        }
        if (afterOpenMiniProgramCallBack != null && !afterOpenMiniProgramCallBack.equals("")) {
            webView.loadUrl("javascript:" + afterOpenMiniProgramCallBack + "()");
            afterOpenMiniProgramCallBack = null;
        }
    }

    /**
     * Saves url into a BKCC folder under the public Downloads directory (Android N and later) or
     * the external storage root, then opens it. A file with the same name already present is
     * opened without downloading again. The request runs on OkHttp's own thread, so each UI step
     * after it goes through runOnUiThread, and the non-cancelable progress dialog is dismissed on
     * every exit path.
     */
    private void downLoad(final String url, String fileName) {
        Log.i(TAG, "downLoad");
        final ProgressDialog downDlg = new ProgressDialog(mContext);
        downDlg.setCancelable(false);
        downDlg.setMessage("下载中，请稍候...");
        downDlg.setCanceledOnTouchOutside(false);
        downDlg.show();

        File destDir = null;
        /**
         * 判断7.0以上
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            destDir = Environment.getExternalStorageDirectory();
        }

        if (!destDir.exists()) {
            Log.i(TAG, "directory not exist, create it");
            if (destDir.mkdirs()) {
                Log.i(TAG, "create successful");
            } else {
                downDlg.dismiss();
                Toast.makeText(mContext, "下载失败。", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        final File downloadDir = new File(destDir.getAbsolutePath() + File.separator + "BKCC");
        if (!downloadDir.exists()) {
            Log.i(TAG, "downloadDir not exist, create it");
            if (downloadDir.mkdirs()) {
                Log.i(TAG, "create successful");
            } else {
                downDlg.dismiss();
                Toast.makeText(mContext, "下载失败。", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        final File file = new File(downloadDir, fileName);
        // A fileName such as "../x" resolves outside downloadDir, so the download is refused with
        // the same failure toast.
        if (!isInsideDir(downloadDir, file)) {
            downDlg.dismiss();
            Toast.makeText(mContext, "下载失败。", Toast.LENGTH_SHORT).show();
            return;
        }
        // An existing file is treated as already downloaded, even if its content differs from what
        // url would return now.
        if (file.exists()) {
            Log.e(TAG, "The file has already exists.");
            String filePath = file.getAbsolutePath();

            openFile(filePath);

            downDlg.dismiss();
            return;
        }

        Request request = new Request.Builder()
                .url(url)
                .build();
        OkHttpClient client = new OkHttpClient();
        // enqueue returns immediately; onFailure and onResponse arrive on an OkHttp worker thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                e.printStackTrace();
                Log.i(TAG, "download failed");
                UrlForRealNameActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downDlg.dismiss();
                        Toast.makeText(mContext, "下载失败。", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {

                BufferedSink sink = null;
                try {
                    // A non-2xx status is turned into an IOException so it takes the same cleanup
                    // path as write errors.
                    if (!response.isSuccessful()) {
                        throw new IOException("download failed: " + response.code());
                    }
                    sink = Okio.buffer(Okio.sink(file));
                    sink.writeAll(response.body().source());
                    sink.close();
                    Log.i(TAG, "download success");
                    UrlForRealNameActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downDlg.dismiss();
                            openFile(file.getAbsolutePath());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    file.delete();//不留下载不全的文件
                    Log.i(TAG, "download failed");
                    UrlForRealNameActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downDlg.dismiss();
                            Toast.makeText(mContext, "下载失败。", Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    if (sink != null) {
                        sink.close();
                    }
                }
            }
        });
    }

    private boolean isOwnServer(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(UrlUtil.getOuterBase()).getHost());
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing, and the trailing separator on
     * base stops a sibling like BKCC2/a from matching BKCC. For dir .../BKCC and name "../x", the
     * file canonicalises to .../x, which lacks the ".../BKCC/" prefix, so the result is false. Any
     * IOException also gives false.
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * If no installed app handles the file's type, ActivityNotFoundException is caught and a toast
     * is shown instead.
     */
    private void openFile(String filePath) {

        File file = new File(filePath);
        Intent i = getFileIntent(file);

        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, "在手机中找不到打开该文件的应用。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * From Android N on, the file is exposed as a FileProvider content Uri with a read grant; the
     * authority string must match the provider declared for the app. Older versions use a plain
     * file Uri. The MIME type comes from getMIMEType.
     */
    public Intent getFileIntent(File file) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, "com.cynolio.ipy_android.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        String type = getMIMEType(file);

        Log.i(TAG, "download file mime type=" + type);
        intent.setDataAndType(uri, type);

        return intent;
    }

    private String getMIMEType(File f) {

        String type = "*/*";
        String fName = f.getName();
        //取得扩展名
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
        //按扩展名的类型决定MimeType
        if (end.equals("pdf")) {
            type = "application/pdf";
        } else if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") ||
                end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
            type = "audio/*";
        } else if (end.equals("3gp") || end.equals("mp4")) {
            type = "video/*";
        } else if (end.equals("jpg") || end.equals("gif") || end.equals("png") ||
                end.equals("jpeg") || end.equals("bmp")) {
            type = "image/*";
        } else if (end.equals("apk")) {
            type = "application/vnd.android.package-archive";
        } else if (end.equals("doc")) {
            type = "application/msword";
        } else if (end.equals("docx")) {
            type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (end.equals("ppt")) {
            type = "application/vnd.ms-powerpoint";
        } else if (end.equals("pptx")) {
            type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        } else if (end.equals("xls")) {
            type = "application/vnd.ms-excel";
        } else if (end.equals("xlsx")) {
            type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if (end.equals("txt")) {
            type = "text/plain";
        } else if (end.equals("zip")) {
            type = "application/zip";
        } else if (end.equals("tar")) {
            type = "application/x-tar";
        } else {
            type = "*/*";
        }
        return type;
    }

    /**
     * Uploads the picked or captured file to uploadUrl as multipart field "file" along with the
     * stored params, then calls upLoadFunction in the page with the server's reply. The progress
     * dialog stays up until the request ends or the file path can't be resolved.
     */
    private void uploadFile(Intent data) {

        final ProgressDialog uploadDlg = new ProgressDialog(mContext);
        uploadDlg.setCancelable(false);
        uploadDlg.setMessage("上传中，请稍候...");
        uploadDlg.setCanceledOnTouchOutside(false);
        uploadDlg.show();
        String filelength = null;
        Uri uri = data.getData();
        // MediaPlayer is used only to read duration: for audio or video it yields filelength,
        // while for other files prepare throws, the exception is swallowed and filelength stays
        // null so no "filelength" param is sent.
        MediaPlayer mp = new MediaPlayer();
        try{
            mp.setDataSource(this, data.getData());
            mp.prepare();
            // Duration is in milliseconds and formatted with two decimals, so 83456 ms becomes
            // "83.46".
            filelength = String.format("%1.2f",mp.getDuration() / 1000.0);
            Log.e(TAG,"filelength = " + filelength);
        }catch (Exception e){
            e.printStackTrace();
        }
        mp.release();
        // FilePathUtil turns the content Uri into a filesystem path; a null result ends the upload
        // with an "invalid file" toast.
        String filePath = FilePathUtil.getPath(mContext, uri);
        if (filePath == null) {
            uploadDlg.dismiss();
            Toast.makeText(mContext, "无效文件", Toast.LENGTH_LONG).show();
            return;
        }
        File file = new File(filePath);
        // The file returned by CommonUtil.imageCompress is what gets sent, and its name becomes
        // the multipart filename; realFilePath in the reply still uses the original path.
        File uploadFile = CommonUtil.imageCompress(mContext, file);

        Log.e(TAG, "uploadParams = " + uploadParams);

        Map<String, String> uploadParamsMap  = new HashMap<>();
        try {
            // If uploadParams is not valid JSON, the map stays empty and filelength is lost too,
            // because its put sits inside the same try.
            uploadParamsMap = JsonUtil.jsonToMap(new JSONObject(uploadParams));
            if(null != filelength){
                uploadParamsMap.put("filelength",filelength);
            }
            Log.e(TAG,"params = " + uploadParamsMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (uploadPid != null && !uploadPid.equals("")) {
            uploadParamsMap.put("pid", uploadPid);
            uploadPid = null;
        }

        String token = CommonUtil.getRelUCToken();
        // A URL not containing "http" anywhere is treated as relative and prefixed with the base,
        // so "/api/up" becomes the base plus "/api/up". The field is rewritten with the absolute
        // value.
        if (!uploadUrl.contains("http")) {
            uploadUrl = UrlUtil.getOuterBase() + uploadUrl;
        }
        // For any other host the token header is sent empty, so the login token only reaches the
        // app's own server.
        if (!isOwnServer(uploadUrl)) {
            token = "";//登录token只发给本应用的服务器
        }
        final String finalFilePath = filePath;
        // Connect, read and write timeouts are each 60 seconds.
        OkHttpUtils.post()
                .addFile("file", uploadFile.getName(), uploadFile)
                .url(uploadUrl)
                .addHeader("token", token)
                .params(uploadParamsMap)
                .build()
                .connTimeOut(60 * 1000)
                .readTimeOut(60 * 1000)
                .writeTimeOut(60 * 1000)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {

                        Log.e(TAG, "上传失败 request = " + request);
                        Log.e(TAG, "上传失败 e = " + e);

                        uploadDlg.dismiss();

                        Toast.makeText(mContext, "上传失败！请稍后再试！", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "上传成功 response = " + response);
                        uploadDlg.dismiss();

                        // realFilePath tells the page the local original path. If the reply is not
                        // a JSON object, the raw text is passed unchanged and inserted as the
                        // argument, so it must be valid JavaScript for the call to run.
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            responseObject.put("realFilePath", finalFilePath);
                            response = responseObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        webView.loadUrl("javascript:" + upLoadFunction + "(" + response + ")");
                    }
                });
    }

    /**
     * Creates the empty file the camera will write into: prefix "bkccPic" plus a yyyyMMdd_HHmmss
     * timestamp, under /bkcc on external storage when mounted, else under the app's own Pictures
     * folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "bkccPic" + timeStamp;

        File imageDir;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            imageDir = new File(Environment.getExternalStorageDirectory() + "/bkcc");
        }else{
            imageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/bkcc");
        }

        if(!imageDir.exists()){
            imageDir.mkdirs();
        }

        // createTempFile inserts random digits between prefix and suffix, so two captures in the
        // same second still get distinct names.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                imageDir      /* directory */
        );

        Log.e(TAG, "file path = " + image.getAbsolutePath());
        return image;
    }

    /**
     * Uses the same "bkccPic" prefix and directory choice as createImageFile and differs only in
     * the .mp4 suffix.
     */
    private File createVideoFile() throws IOException {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "bkccPic" + timeStamp;

        File videoDir;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            videoDir = new File(Environment.getExternalStorageDirectory() + "/bkcc");
        }else{
            videoDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/bkcc");
        }

        if(!videoDir.exists()){
            videoDir.mkdirs();
        }

        File video = File.createTempFile(
                videoFileName,  /* prefix */
                ".mp4",         /* suffix */
                videoDir      /* directory */
        );

        Log.e(TAG, "file path = " + video.getAbsolutePath());
        return video;
    }


    // 增加权限请求的回调（二维码使用）
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Every permission result goes to doNext, which acts only on request code 102; the 106
        // requests made by the picker methods get no follow-up here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        doNext(requestCode, grantResults);

    }

    /**
     * 权限请求回调
     *
     * @param requestCode  请求码
     * @param grantResults 结果
     */
    private void doNext(int requestCode, int[] grantResults) {
        // On a grant for 102 it opens the QR scanner, whose result returns as 1002. Only
        // grantResults[0] is read.
        if (requestCode == 102) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限申请通过
                startActivityForResult(new Intent(this, CaptureActivity.class), 1002);
            } else {
                // 权限请求失败
                Toast.makeText(this, "权限被拒绝，无法扫码", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult resultCode = " + resultCode);
        Log.e(TAG, "onActivityResult requestCode = " + requestCode);
        // Only successful results are handled; a cancelled pick does nothing and the stored upload
        // fields wait for the next bridge call.
        if (resultCode == RESULT_OK) {
            // 获取选择文件的Uri
            if (requestCode == FILE) {
                uploadFile(data);
            } else if (requestCode == YUNPAN) {
                uploadFile(data);
            } else if (requestCode == IMAGE) {
                // The camera returned no Uri of its own, so a wrapper intent carrying the stored
                // file's Uri is built to feed uploadFile.
                Uri uri = Uri.fromFile(new File(imageFilePath));
                Intent i = new Intent();
                i.setData(uri);
                uploadFile(i);
            } else if (requestCode == VIDEO) {
                Uri uri = Uri.fromFile(new File(videoFilePath));
                Intent i = new Intent();
                i.setData(uri);
                uploadFile(i);
            } else if (requestCode == VOICERECORD) {
                uploadFile(data);
            } else if (requestCode == 1002) {
                // 处理扫码结果
                Bundle bundle = data.getExtras();
                // The scanner puts its decoded text in the "qr_scan_result" extra.
                String scanResult = bundle.getString("qr_scan_result");
                Log.d(TAG, "扫描结果 ：" + scanResult);
                getQRCodeData(scanResult);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the server what the scanned text refers to. "isSucceed" equal to "false" shows the
     * server's message; otherwise the "type" inside newPrimaryKeys picks the branch: COUPON goes
     * on to getQrCodeDetailsScanByCorp, COMPANY_DISCOUNT opens MoreActivity directly, and any
     * other type shows a parse-failure toast.
     */
    private void getQRCodeData(final String scanResult) {
            OkHttpUtils.get()
                    .url(UrlUtil.getQrCodeData())
                    .addHeader("token", CommonUtil.getRelUCToken())
                    .addParams("q", scanResult)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            Log.e(TAG, "获取二维码内容失败 e = " + e.getMessage());
                            Toast.makeText(UrlForRealNameActivity.this, "获取二维码内容失败", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response) {
                            Log.e(TAG, "获取二维码内容 response = " + response);
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                if(responseObject.get("isSucceed").toString().equals("false")){
                                    Toast.makeText(UrlForRealNameActivity.this, responseObject.get("message").toString(), Toast.LENGTH_LONG).show();
                                }else{
                                    // newPrimaryKeys holds JSON as a string, so it is parsed a
                                    // second time.
                                    JSONObject contentObject = new JSONObject(responseObject.getString("newPrimaryKeys"));
                                    String contentType = contentObject.getString("type");
                                    if(contentType.equals("COUPON")){
                                        //消费券业务
                                        getQrCodeDetailsScanByCorp(scanResult);
                                    }else if (contentType.equals("COMPANY_DISCOUNT")){
                                        //满减消费券（商家活动）业务
                                        Intent i = new Intent(UrlForRealNameActivity.this, MoreActivity.class);
                                        i.putExtra("title", "使用消费券");
                                        i.putExtra("position", MoreActivity.MY_QUAN_LIST_BY_SCAN_CORP);
                                        i.putExtra("barColor", R.color.colorPrimaryDark);
                                        // Params for MoreActivity are the "data" object plus
                                        // scanResult and the relValue taken from myActivityParams.
                                        i.putExtra("params", new JSONObject(contentObject.getString("data")).put("scanResult", scanResult)
                                                .put("relValue", new JSONObject(myActivityParams).optString("relValue")).toString());
                                        startActivity(i);
                                    }
                                    else{
                                        Toast.makeText(UrlForRealNameActivity.this, "二维码解析失败", Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(UrlForRealNameActivity.this, "二维码解析失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
    }

    /**
     * Looks up coupon details for the scanned text. couponStatus "1" (already used) and "2"
     * (expired) only show toasts; any other status opens MoreActivity with the whole response plus
     * scanResult and relValue.
     */
    private void getQrCodeDetailsScanByCorp(final String scanResult) {
        OkHttpUtils.get()
                .url(UrlUtil.getQrCodeDetailsScanByCorp())
                .addHeader("token", CommonUtil.getRelUCToken())
                .addParams("q", scanResult)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG,"获取二维码详情失败 e = " + e.getMessage());
                        Toast.makeText(UrlForRealNameActivity.this, "获取二维码详情失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "获取二维码详情 response = " + response);

                        try {
                            JSONObject responseObject = new JSONObject(response);

                            if(responseObject.get("isSucceed").toString().equals("false")){
                                Toast.makeText(UrlForRealNameActivity.this, responseObject.get("message").toString(), Toast.LENGTH_LONG).show();
                            }else{
                                // Only the first row is examined; an empty rows array throws
                                // JSONException and ends in the failure toast.
                                JSONObject rowObject = responseObject.getJSONArray("rows").getJSONObject(0);
                                if(rowObject.getString("couponStatus").equals("1")){
                                    Toast.makeText(UrlForRealNameActivity.this, "已经核销过的消费券，不能再次使用", Toast.LENGTH_LONG).show();
                                }else if(rowObject.getString("couponStatus").equals("2")){
                                    Toast.makeText(UrlForRealNameActivity.this, "已经过期的消费券，不能使用", Toast.LENGTH_LONG).show();
                                }else{
                                    Intent i = new Intent(UrlForRealNameActivity.this, MoreActivity.class);
                                    i.putExtra("title", "核销结果");
                                    i.putExtra("position", MoreActivity.GET_QUAN_DETAILS_BY_SCAN);
                                    i.putExtra("barColor", R.color.colorPrimaryDark);
                                    responseObject.put("scanResult", scanResult);
                                    responseObject.put("relValue", new JSONObject(myActivityParams).optString("relValue"));
                                    i.putExtra("params", responseObject.toString());
                                    startActivity(i);
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(UrlForRealNameActivity.this, "获取二维码详情失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }



    // 先继承WebViewClient
    class MyWebViewClinet extends WebViewClient {

        /**
         * One dialog per client, shown at each page start, including redirects and about:blank,
         * and dismissed when a page finishes.
         */
        private LoadingDialog loadingDialog = new LoadingDialog(UrlForRealNameActivity.this, "加载中...");

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning the default result keeps every navigation inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        //页面开始加载时调用的
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            loadingDialog.show();

            super.onPageStarted(view, url, favicon);
        }

        //页面加载完成时调用
        @Override
        public void onPageFinished(WebView view, String url) {

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            super.onPageFinished(view, url);
        }


    }

    //处理网页窗口和Js弹框
    class MyChromeViewClient extends WebChromeClient {

        /**
         * window.close() from the page finishes the activity.
         */
        @Override
        public void onCloseWindow(WebView window) {
            //关闭网页
            UrlForRealNameActivity.this.finish();
            super.onCloseWindow(window);
        }


        /**
         * Returning true tells WebView the alert is handled here. The page's script stays blocked
         * until result.confirm() runs, and the dialog is not cancelable, so the OK button is the
         * only way out.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            //自定义alert
            new AlertDialog.Builder(UrlForRealNameActivity.this)
                    .setTitle("提示信息")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        /**
         * OK resolves the page's confirm() to true and Cancel to false. The dialog is not
         * cancelable, so one of the two always runs and the script never stays blocked.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(UrlForRealNameActivity.this)
                    .setTitle("提示信息")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Grants geolocation only to origins whose host matches the app's server. Passing
            // false for retain means the decision isn't stored, so WebView asks again next time.
            callback.invoke(origin, isOwnServer(origin), false);//只给本应用服务器的页面定位
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }
}
