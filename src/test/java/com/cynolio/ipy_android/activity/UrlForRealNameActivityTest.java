/*
 * Tests UrlForRealNameActivity, the screen that hosts the app's web pages and exposes named
 * bridges to their script. main() starts MainActivity and waits for a temporary token, or for a UC
 * token when a phone is stored. onlinePage opens the government tab's online page from there, and
 * open builds the page host from the intent MainActivity just started. js calls a bridge method by
 * name as the page's script would. The activity answers by loading a javascript: URL, which answer
 * parses back into JSON. The tests cover history and back handling, geolocation, the title, edit,
 * login and mini-program bridges, maps and calls, the real-name face check, and file, photo, voice
 * and cloud-drive uploads together with downloads opened through the app's FileProvider.
 */
package com.cynolio.ipy_android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.application.OAUser;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.squareup.okhttp.Interceptor;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UrlForRealNameActivityTest
{
    @Rule
    public AppRule app = new AppRule();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every page and upload path is relative to this server URL from the app's resources.
     */
    private final String base = context.getString(R.string.server_url);

    /**
     * Storage and images as on a device: mounted, Download inside it, and a text file is no image;
     * FileProvider forgets the roots it cached under an earlier test's storage folder.
     */
    @Before
    public void deviceLike() throws Exception
    {
        // FileProvider keeps its path roots per authority in the static sCache map. Clearing it
        // makes roots resolve under this test's storage folder rather than an earlier test's.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // With invalid data refused, decoding a text file yields no bitmap, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /** Starts the app's main screen; with a phone, that user is signed in by its stored-phone login. */
    private MainActivity main(String phone) throws Exception
    {
        // The phone must be saved before MainActivity is built, because its start-up login reads
        // it.
        if (phone != null) {
            SharedPreferenceUtil.saveData(context, "user_profile", "phoneNumber", phone);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OAUser user = OA.getInstance().getOaUser();
        // Waits for the token the chosen login produces: a temporary token without a phone, a UC
        // token with one.
        app.waitUntil(() -> !(phone == null ? user.getTemToken() : user.getUCToken()).isEmpty());
        return main;
    }

    /** Opens the page host with the intent the app just started. */
    private ActivityController<UrlForRealNameActivity> open(Activity from)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(UrlForRealNameActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UrlForRealNameActivity.class, intent).setup();
    }

    /** The government tab's 在线办理 page, as the user opens it. */
    private ActivityController<UrlForRealNameActivity> onlinePage(String phone) throws Exception
    {
        MainActivity main = main(phone);
        main.findViewById(R.id.zwfw).performClick();
        // The government fragment's views exist only after the tab switch has run, so the test
        // waits for the button to appear.
        app.waitUntil(() -> main.findViewById(R.id.zaixianbanli) != null);
        main.findViewById(R.id.zaixianbanli).performClick();
        return open(main);
    }

    private static ShadowWebView web(Activity page)
    {
        return shadowOf((WebView) page.findViewById(R.id.requestWebView));
    }

    /** Calls a bridge method as the page's script would. */
    private static void js(Activity page, String name, String method, String... args) throws Exception
    {
        Object bridge = web(page).getJavascriptInterface(name);
        // Every bridge parameter is a String, so the method is found by its name and the number of
        // arguments.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Lets the reflective call succeed even where the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    private static String loaded(Activity page)
    {
        return web(page).getLastLoadedUrl();
    }

    private static void back(Activity page)
    {
        // A real key press comes as a down event followed by an up event, and both are sent.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The answer the activity handed to the page's function. */
    private JSONObject answer(Activity page, String function) throws Exception
    {
        // The answer is the JSON between "javascript:function(" and the closing parenthesis of the
        // last loaded URL. The test waits until that URL appears, since uploads answer
        // asynchronously.
        String head = "javascript:" + function + "(";
        app.waitUntil(() -> loaded(page).startsWith(head));
        return new JSONObject(loaded(page).substring(head.length(), loaded(page).length() - 1));
    }

    private static byte[] read(String url) throws Exception
    {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole response body into memory.
            return okio.Okio.buffer(okio.Okio.source(in)).readByteArray();
        }
    }

    // ---------------------------------------------------------------- page host and bridges

    @Test
    public void governmentPageLoadsUnderItsTitleAndBackWalksItsHistoryThenCloses() throws Exception
    {
        UrlForRealNameActivity page = onlinePage(null).get();
        assertEquals("在线办理", ((TextView) page.findViewById(R.id.title)).getText().toString());
        // Without a stored phone, the page URL carries the temporary token.
        assertEquals(base + "page/zxbl?token=" + OA.getInstance().getOaUser().getTemToken(), loaded(page));

        // Three entries are pushed into the view's history. The back key and the back button each
        // call goBack once. That leaves nothing further back, so the third back finishes the
        // activity.
        for (String url : new String[]{"page/zxbl", "page/zxbl/list", "page/zxbl/form"}) {
            web(page).pushEntryToHistory(base + url);
        }
        back(page);
        page.findViewById(R.id.back).performClick();
        assertEquals(2, web(page).getGoBackInvocations());
        assertFalse(page.isFinishing());
        back(page);
        assertTrue(page.isFinishing());

        // A page opened for event reporting does not step back itself: back asks the page's
        // wgh_uploadGoBack function and the activity stays open.
        Intent report = new Intent(context, UrlForRealNameActivity.class).putExtra("isFromReportEvent", true);
        UrlForRealNameActivity event = Robolectric.buildActivity(UrlForRealNameActivity.class, report).setup().get();
        back(event);
        assertEquals("javascript:wgh_uploadGoBack()", loaded(event));
        assertFalse(event.isFinishing());
    }

    @Test
    public void onlyTheAppsOwnPagesGetTheUsersLocationAndFilePagesReachNoOtherOrigin() throws Exception
    {
        UrlForRealNameActivity page = onlinePage(null).get();
        WebView view = page.findViewById(R.id.requestWebView);
        // Pages loaded from file URLs are not given access to other origins.
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
        Map<String, Boolean> granted = new java.util.HashMap<>();
        // The prompt callback records the allow flag per origin: the app's server is granted and
        // any other origin is refused.
        for (String origin : new String[]{base, "http://elsewhere.example/"}) {
            web(page).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> granted.put(o, allow));
        }
        assertEquals(true, granted.get(base));
        assertEquals(false, granted.get("http://elsewhere.example/"));
    }

    @Test
    public void pageBridgesLogInSetTitleEditAndHandBackToThePage() throws Exception
    {
        ActivityController<UrlForRealNameActivity> controller = onlinePage(null);
        UrlForRealNameActivity page = controller.get();

        // toLogin starts NewLoginActivity and keeps the callback name. On the next resume, with a
        // token now set, it calls that callback with the token.
        js(page, "login", "toLogin", "afterLogin");
        assertEquals(NewLoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        OA.getInstance().getOaUser().setUCToken("signed-in-token");
        controller.pause().resume();
        assertEquals("javascript:afterLogin('signed-in-token')", loaded(page));

        js(page, "title", "setTitle", "新标题");
        TextView title = page.findViewById(R.id.title);
        assertEquals("新标题", title.getText().toString());

        // edit hides the title and shows the done and cancel buttons. Done calls the page's
        // saveChange, and cancel calls changeEdit and brings the title back.
        js(page, "editApp", "edit");
        assertEquals(View.GONE, title.getVisibility());
        page.findViewById(R.id.done).performClick();
        assertEquals("javascript:saveChange()", loaded(page));
        page.findViewById(R.id.cancel).performClick();
        assertEquals("javascript:changeEdit()", loaded(page));
        assertEquals(View.VISIBLE, title.getVisibility());
        // When the page itself ends editing through editAppDone, the header returns without
        // calling back into the page.
        js(page, "editApp", "edit");
        js(page, "editAppDone", "done");
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.done).getVisibility());

        // The first argument names the mini program to open. When the app is resumed afterwards,
        // the callback is called with no arguments.
        js(page, "miniProgram", "openWithCallBack", "{\"appId\":\"gh_x\",\"path\":\"pages/a\"}", "afterMini");
        controller.pause().resume();
        assertEquals("javascript:afterMini()", loaded(page));

        // getPoint answers with MainActivity's static latitude and longitude and the address
        // quoted as a string.
        js(page, "point", "getPoint", "here");
        assertEquals("javascript:here(" + MainActivity.getLatitude() + "," + MainActivity.getLongitude() + ",'"
                + MainActivity.getAddress() + "')", loaded(page));

        js(page, "finishActivity", "done");
        assertTrue(page.isFinishing());
    }

    @Test
    public void navigationOffersInstalledMapsCallNeedsPermissionAndNotokenRestarts() throws Exception
    {
        UrlForRealNameActivity page = onlinePage(null).get();
        // With none of the three map apps installed, the bridge only toasts.
        js(page, "navigation", "start", "35.76", "115.03", "市民之家");
        assertEquals("请先安装高德地图、百度地图或腾讯地图", ShadowToast.getTextOfLatestToast());
        // Once the Baidu map is installed, the chooser lists only it. Picking it starts a
        // direction URI built from the latitude, longitude and place name.
        PackageInfo map = new PackageInfo();
        map.packageName = "com.baidu.BaiduMap";
        shadowOf(context.getPackageManager()).installPackage(map);
        js(page, "navigation", "start", "35.76", "115.03", "市民之家");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("百度地图", dialog.getItems()[0].toString());
        dialog.clickOnItem(0);
        Intent route = shadowOf(page).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", route.getPackage());
        assertTrue(route.getDataString().startsWith("baidumap://map/direction?destination=latlng:35.76,115.03|name:"));

        // Without CALL_PHONE nothing starts. With the permission granted, the number is opened in
        // the dialer as a tel: URI.
        js(page, "call", "call", "12345");
        assertNull(shadowOf(page).getNextStartedActivity());
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE);
        js(page, "call", "call", "12345");
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:12345", call.getDataString());

        // notoken empties the UC token, restarts from GuideActivity with a cleared task and
        // finishes MainActivity through its static reference.
        OA.getInstance().getOaUser().setUCToken("expired");
        js(page, "notoken", "notoken");
        Intent guide = shadowOf(page).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue((guide.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", OA.getInstance().getOaUser().getUCToken());
        assertTrue(MainActivity.getActivity().isFinishing());
    }

    // ---------------------------------------------------------------- real name and face

    @Test
    public void realNameFromTheMineTabPassesTheFaceCheckAndStoresTheResult() throws Exception
    {
        // The real-name entry on the mine tab is used here with a phone-login user, whose UC token
        // the page URL carries.
        MainActivity main = main("13900000002");
        String token = OA.getInstance().getOaUser().getUCToken();
        main.findViewById(R.id.mine).performClick();
        // The mine fragment's views appear only after the tab switch has run.
        app.waitUntil(() -> main.findViewById(R.id.need_confirm) != null);
        main.findViewById(R.id.need_confirm).performClick();
        UrlForRealNameActivity page = open(main).get();
        assertEquals(base + "page/realName?token=" + token, loaded(page));
        assertEquals("实名认证", ((TextView) page.findViewById(R.id.title)).getText().toString());

        // With an empty name and ID the server refuses the face id. A toast gives its reason and
        // the page is not called back, so the last URL is still the page itself.
        js(page, "faceConfirm", "toConfirm", "faceDone", "", "");
        app.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("获取faceid失败：请填写姓名和身份证号", ShadowToast.getTextOfLatestToast());
        assertEquals(base + "page/realName?token=" + token, loaded(page));

        // With a name and ID number the face check passes, and the page is told faceDone(1).
        js(page, "faceConfirm", "toConfirm", "faceDone", "李四", "410901199202022345");
        app.waitUntil(() -> "javascript:faceDone(1)".equals(loaded(page)));

        // A result of "0" stores nothing. With "1" the user's status and ID card are set, and so
        // is the static real name.
        js(page, "afterRealName", "result", "李四", "410901199202022345", "0");
        assertEquals("", OA.getInstance().getOaUser().getIdCard());
        js(page, "afterRealName", "result", "李四", "410901199202022345", "1");
        assertEquals("1", OA.getInstance().getOaUser().getStatus());
        assertEquals("410901199202022345", OA.getInstance().getOaUser().getIdCard());
        assertEquals("李四", OAUser.getRelName());
    }

    // ---------------------------------------------------------------- uploads and downloads

    @Test
    public void pickedFileIsUploadedWithThePageParamsAndDownloadedBackThroughTheFileProvider() throws Exception
    {
        UrlForRealNameActivity page = onlinePage("13900000002").get();
        // With storage already granted, the file bridge opens the picker directly; the cloud-drive
        // test below shows the other path.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The arguments are the upload path relative to the server, the callback name, the MIME
        // filter for the picker, extra params as JSON and one last argument.
        js(page, "file", "open", "api/file/upload", "uploaded", "*/*", "{\"caseId\":\"C7\"}", "form");
        Intent pick = app.nextStarted(page);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("*/*", pick.getType());
        File picked = new File(Environment.getExternalStorageDirectory(), "申请书.txt");
        Files.write(picked.toPath(), "申请内容".getBytes(StandardCharsets.UTF_8));
        // A content URI from the app's FileProvider stands in for what a picker returns. The
        // activity copies such a file into its cache directory before uploading, as realFilePath
        // shows.
        Uri content = FileProvider.getUriForFile(context, "com.cynolio.ipy_android.fileprovider", picked);
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(content));
        JSONObject json = answer(page, "uploaded");
        assertEquals(new File(context.getCacheDir(), "申请书.txt").getAbsolutePath(), json.getString("realFilePath"));
        JSONObject keys = json.getJSONObject("newPrimaryKeys");
        assertEquals("申请书.txt", keys.getString("fileName"));
        // The uploaded size must equal the original file's size, and the JSON params reach the
        // server unchanged.
        assertEquals(picked.length(), keys.getLong("fileSize"));
        assertEquals("C7", keys.getJSONObject("params").getString("caseId"));

        // onDownload takes a URL, a file name and a version. The file is saved under Download/BKCC
        // as name_version followed by the extension.
        js(page, "download", "onDownload", keys.getString("fileUrl"), "申请书.txt", "v2");
        Intent view = app.nextStarted(page);   // the viewer opens once the file is saved
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BKCC/申请书_v2.txt");
        assertEquals("申请内容", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The viewer receives a FileProvider URI with read permission granted, and its MIME type
        // follows the .txt extension.
        assertEquals("com.cynolio.ipy_android.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // the saved file is opened again without asking a server that is not there
        js(page, "download", "onDownload", "http://localhost:1/none", "申请书.txt", "v2");
        assertEquals(view.getData(), shadowOf(page).getNextStartedActivity().getData());
        // An empty URL with no version cannot be matched or fetched, so only the error toast
        // appears.
        js(page, "download", "onDownload", "", "申请书.txt");
        assertEquals("对不起，当前文件出现错误，无法打开！", ShadowToast.getTextOfLatestToast());

        // a name without an extension gets its type at the end
        js(page, "download", "onDownload", keys.getString("fileUrl"), "申请书", "v3");
        assertEquals("*/*", app.nextStarted(page).getType());
        assertTrue(new File(saved.getParentFile(), "申请书_v3").exists());

        // a file the server has not is told as a failure, and nothing is kept or opened
        js(page, "download", "onDownload", base + "api/file/download?id=none", "丢失.txt");
        app.waitUntil(() -> "下载失败。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(saved.getParentFile(), "丢失.txt").exists());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void uploadsCarryTheLoginTokenToTheAppsServerOnly() throws Exception
    {
        UrlForRealNameActivity page = onlinePage("13900000002").get();
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = new File(context.getCacheDir(), "a.txt");
        Files.write(picked.toPath(), new byte[]{7});
        Map<String, String> sent = new java.util.concurrent.ConcurrentHashMap<>();
        String own = Uri.parse(base).getHost();
        // Records the token header sent to each host. Hosts other than the app's server fail at
        // once, so no real network is used. String.valueOf would record a missing header as
        // "null", so an empty entry means the header went out empty.
        Interceptor seen = chain -> {
            sent.put(chain.request().httpUrl().host(), String.valueOf(chain.request().header("token")));
            if (!own.equals(chain.request().httpUrl().host())) throw new IOException("no network here");
            return chain.proceed(chain.request());
        };
        OkHttpUtils.getClient().interceptors().add(seen);
        try {
            // A path relative to the app's server and an absolute foreign URL each get the same
            // picked file.
            for (String url : new String[]{"api/file/upload", "http://elsewhere.example/up"}) {
                js(page, "file", "open", url, "sent", "*/*", "form");
                shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(picked)));
            }
            // The upload to the app's server answers its callback, while the foreign one ends in
            // the failure toast.
            answer(page, "sent");
            app.waitUntil(() -> "上传失败！请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            OkHttpUtils.getClient().interceptors().remove(seen);
        }
        assertEquals(OA.getInstance().getOaUser().getUCToken(), sent.get(own));
        assertEquals("", sent.get("elsewhere.example"));
    }

    @Test
    public void takenPhotoIsUploadedCompressedAndARecordingWithItsLength() throws Exception
    {
        UrlForRealNameActivity page = onlinePage("13900000002").get();
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // getPhoto starts the camera with an output URI. The test writes a 2600 by 1300 JPEG
        // there, as a camera app would.
        js(page, "photo", "getPhoto", "api/file/upload", "shot", "form");
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (OutputStream out = context.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(2600, 1300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The camera delivers its picture through the output URI, so the result carries no data
        // intent.
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        byte[] sent = read(answer(page, "shot").getJSONObject("newPrimaryKeys").getString("fileUrl"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(sent, 0, sent.length, size);
        // The uploaded image is a quarter of each side: 2600 by 1300 arrives as 650 by 325. Only
        // its bounds are decoded.
        assertEquals(650, size.outWidth);
        assertEquals(325, size.outHeight);

        js(page, "voiceRecord", "getVoiceRecord", "api/file/upload", "voice", "{\"kind\":\"voice\"}", "form");
        Intent recorder = shadowOf(page).getNextStartedActivityForResult().intent;
        File voice = new File(context.getCacheDir(), "voice.amr");
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        Uri uri = Uri.fromFile(voice);
        // Registers a 3250 ms duration for this URI. The upload sends the length in seconds, 3250
        // / 1000 = 3.25.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(3250, 0));
        shadowOf(page).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(uri));
        JSONObject params = answer(page, "voice").getJSONObject("newPrimaryKeys").getJSONObject("params");
        assertEquals("voice", params.getString("kind"));
        assertEquals("3.25", params.getString("filelength"));
    }

    @Test
    public void pickingNeedsStorageYunpanSendsItsFolderAndUploadErrorsAreToldNotAnswered() throws Exception
    {
        UrlForRealNameActivity page = onlinePage("13900000002").get();
        js(page, "yunpan", "open", "api/file/upload", "saved", "folder-9", "pan");
        // Without storage permission, the cloud-drive bridge asks for it with request code 106.
        assertEquals(106, shadowOf(page).getLastRequestedPermission().requestCode);
        assertNotEquals(10005, shadowOf(page).getNextStartedActivityForResult().requestCode); // the dialog, no picker
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = new File(context.getCacheDir(), "a.txt");
        Files.write(picked.toPath(), new byte[]{7});
        js(page, "yunpan", "open", "api/file/upload", "saved", "folder-9", "pan");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // The cloud-drive bridge sends its folder id as the pid param.
        assertEquals("folder-9", answer(page, "saved").getJSONObject("newPrimaryKeys").getJSONObject("params").getString("pid"));

        js(page, "file", "open", "http://localhost:1/up", "lost", "*/*", "form");
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        // A cancelled pick does nothing. An http URI is not a usable file and is refused with a
        // toast.
        shadowOf(page).receiveResult(pick, Activity.RESULT_CANCELED, null);
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("http://host/a.txt")));
        assertEquals("无效文件", ShadowToast.getTextOfLatestToast());
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A real file sent to an unreachable host fails with a toast, and its callback is never
        // loaded.
        app.waitUntil(() -> "上传失败！请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loaded(page).startsWith("javascript:lost"));
    }
}
