/*
 * Tests the government services tab and the WeChat mini program launcher with a fake WeChat
 * installed. Before each test a package carrying the SDK's own signature is installed and a
 * content provider is registered under the SDK's authority; its queries are recorded in the static
 * wechat list, so launches can be asserted without WeChat. openTab restarts MainActivity with a
 * stored phone, waits for the matching token and opens the tab; page then checks the next started
 * activity, fetches its URL from the test server and returns the part after server_url.
 * installWeChat clears the recorded calls, so tests do not see each other's launches.
 */
package com.cynolio.ipy_android.fragment;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.activity.NewLoginActivity;
import com.cynolio.ipy_android.activity.UrlForRealNameActivity;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.cynolio.ipy_android.wxapi.WXUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GovernmentFragmentTest
{
    @Rule
    public AppRule app = new AppRule();

    /** What WeChat's content provider was asked: uri, then the selection args. */
    static final List<List<String>> wechat = new ArrayList<>();
    private MainActivity main;
    private ActivityController<MainActivity> controller;

    @Before
    public void installWeChat() throws Exception
    {
        wechat.clear();
        // The signature is read by reflection from the SDK's own WX_APP_SIGNATURE field, so the
        // installed package carries the value that field holds.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) sig.get(null))};
        shadowOf(OA.getContext().getPackageManager()).installPackage(info);
        // Registering the provider under this authority routes the SDK's launch queries to
        // WeChat.query below.
        Robolectric.buildContentProvider(WeChat.class).create("com.tencent.mm.sdk.comm.provider");
    }

    @After
    public void leaveTheApp()
    {
        // controller is set only once openTab has run; tests that never open the tab have nothing
        // to tear down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Fake WeChat provider: query records each call and returns no cursor, and the other
     * operations do nothing.
     */
    public static class WeChat extends ContentProvider
    {
        public boolean onCreate() { return true; }
        /**
         * Records the uri's last path segment ahead of the selection args, e.g. a launch becomes
         * [launchWXMiniprogram, app id, mini program id, path, "0", ""]; args must be non-null for
         * Arrays.asList.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] args, String o)
        {
            List<String> call = new ArrayList<>(Arrays.asList(args));
            call.add(0, uri.getLastPathSegment());
            wechat.add(call);
            return null;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Starts the app as one who logged in with this phone before ("" = never): start-up login, then the tab. */
    private GridView openTab(String phone) throws Exception
    {
        // Destroying the previous activity first means the next start performs a fresh start-up
        // login for the new phone instead of reusing the old session.
        if (main != null) {
            controller.pause().stop().destroy();   // leaving the app ends its session
        }
        // The phone is stored before the activity is built, since start-up login reads it; an
        // empty phone gives the not-logged-in start.
        SharedPreferenceUtil.saveData(OA.getContext(), "user_profile", "phoneNumber", phone);
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        // Which token marks a finished login depends on the phone: with none it is getUCToken,
        // with one it is getRelUCToken.
        app.waitUntil(() -> !(phone.isEmpty() ? CommonUtil.getUCToken() : CommonUtil.getRelUCToken()).isEmpty());
        main.findViewById(R.id.zwfw).performClick();
        // The guide grid fills after the tab switch, so waiting for a non-empty count avoids
        // returning an empty grid.
        app.waitUntil(() -> main.findViewById(R.id.zwfw_bszn_grid) != null
                && ((GridView) main.findViewById(R.id.zwfw_bszn_grid)).getCount() > 0);
        return (GridView) main.findViewById(R.id.zwfw_bszn_grid);
    }

    /** The page host was started under this title; returns its URL, which the server answers. */
    private String page(String title) throws Exception
    {
        // nextStarted takes the next started intent, so each page call must follow exactly one
        // click that starts a page.
        Intent intent = app.nextStarted(main);
        assertEquals(UrlForRealNameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        String url = intent.getStringExtra("wholeUrl");
        // Fetching the URL checks that the server serves it, not only that the string was built.
        assertEquals(200, new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().code());
        // Strips the server_url prefix, e.g. server_url + "page/zxbl?token=t" returns
        // "page/zxbl?token=t".
        return url.substring(OA.getContext().getString(R.string.server_url).length());
    }

    @Test
    public void governmentTabShowsItsGridsAndOpensItsPages() throws Exception
    {
        // Giving the second guide a name with '&' checks that the name is percent-encoded in the
        // page URL.
        app.server.seed.getJSONArray("guides").getJSONObject(1).put("guideName", "出入境&港澳通行证");
        GridView bszn = openTab("");
        String token = "?token=" + OA.getInstance().getOaUser().getTemToken();
        String base = "page/";
        assertEquals(6, ((GridView) main.findViewById(R.id.zwfw_cyfu_grid)).getCount());
        assertEquals(4, ((GridView) main.findViewById(R.id.zwfw_zmhd_grid)).getCount());
        // The grid's last entry is 更多, which opens the whole guide page further down.
        String[] guides = {"户籍办理", "出入境&港澳通行证", "社保医保", "不动产登记", "公积金", "更多"};
        assertEquals(guides.length, bszn.getCount());
        for (int i = 0; i < guides.length; i++) {
            TextView text = bszn.getAdapter().getView(i, null, bszn).findViewById(R.id.bszn_text);
            assertEquals(guides[i], text.getText().toString());
        }

        main.findViewById(R.id.zaixianbanli).performClick();
        assertEquals(base + "zxbl" + token, page("在线办理"));
        main.findViewById(R.id.yuyuebanli).performClick();
        assertEquals(base + "yybl" + token, page("预约办理"));
        main.findViewById(R.id.search_et_input).performClick();
        assertEquals(base + "bszn" + token, page("办事指南"));
        bszn.performItemClick(null, 1, 0);
        // The '&' in the name appears as %26, so it does not start a new query parameter; the
        // guide's folderName crj comes before it.
        assertEquals(base + "bszn" + token + "&folderName=crj&guideName=%E5%87%BA%E5%85%A5%E5%A2%83%26%E6%B8%AF%E6%BE%B3%E9%80%9A%E8%A1%8C%E8%AF%81",
                page("办事指南"));
        bszn.performItemClick(null, 5, 0);   // 更多: the whole guide page
        assertEquals(base + "bszn" + token, page("办事指南"));

        main.findViewById(R.id.jiqiren).performClick();
        main.findViewById(R.id.zwfw_zwzx).performClick();
        // The robot button and zwfw_zwzx launch the same mini program, so exactly two identical
        // calls are recorded.
        List<String> robot = Arrays.asList("launchWXMiniprogram", "YOUR_WX_APP_ID", "gh_placeholder",
                "pages/home/home?path=app_robot&fromapp=true", "0", "");
        assertEquals(Arrays.asList(robot, robot), wechat);
    }

    @Test
    public void innerLinksAskForLoginAndRealNameAsTheirJsonSays() throws Exception
    {
        openTab("");
        GridView cyfw = main.findViewById(R.id.zwfw_cyfu_grid);
        cyfw.performItemClick(null, 0, 0);
        // With no phone stored, the first service item sends the user to NewLoginActivity instead
        // of a page.
        assertEquals(NewLoginActivity.class.getName(), app.nextStarted(main).getComponent().getClassName());

        // With this phone, item 0 opens its page directly, while item 4 opens the realName page
        // and shows a toast asking for real-name verification.
        openTab("13900000002");
        cyfw = main.findViewById(R.id.zwfw_cyfu_grid);
        cyfw.performItemClick(null, 0, 0);
        String token = "token=" + CommonUtil.getRelUCToken();
        assertEquals("iPuYang/index.html#/common?type=rs&device=app_token&" + token, page("人社服务"));
        cyfw.performItemClick(null, 4, 0);
        assertEquals("page/realName?" + token, page("实名认证"));
        assertEquals("请先进行实名认证", ShadowToast.getTextOfLatestToast());

        // With the other phone the same item 4 opens its own service page, so the outcome depends
        // on the user the start-up login returns.
        openTab("13900000001");
        ((GridView) main.findViewById(R.id.zwfw_cyfu_grid)).performItemClick(null, 4, 0);
        assertEquals("command-phone/index.html#/ipuyang/gongjijin_gongjijin?device=app_token&token="
                + CommonUtil.getRelUCToken(), page("公积金服务"));
    }

    @Test
    public void zmhdGridOpensTheMiddleTabAndMiniPrograms() throws Exception
    {
        openTab("");
        GridView zmhd = main.findViewById(R.id.zwfw_zmhd_grid);
        zmhd.performItemClick(null, 0, 0);
        // A trivially true wait lets queued main-looper work run so the tab switch completes.
        app.waitUntil(() -> true);
        assertEquals(MainActivity.MIDDLE_POS, MainActivity.NOW_POS);
        // MiddleFragment must be the only fragment that is both in fragment_container and shown;
        // every other fragment is hidden or hosted elsewhere.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            assertEquals(fragment instanceof MiddleFragment, fragment.getId() == R.id.fragment_container && !fragment.isHidden());
        }
        // Item 3 launches the vote mini program; as this test's first WeChat call it sits at index
        // 0.
        zmhd.performItemClick(null, 3, 0);
        assertEquals(Arrays.asList("launchWXMiniprogram", "YOUR_WX_APP_ID", "gh_placeholder",
                "pages/home/home?path=app_vote&fromapp=true", "0", ""), wechat.get(0));
    }

    /** A jczl user opening the default mini program has the phone added to the path. */
    @Test
    public void miniProgramPathGetsThePhoneOfAJczlUserForTheDefaultMiniProgram() throws Exception
    {
        SharedPreferenceUtil.saveData(OA.getContext(), "user_profile", "phoneNumber", "13900000001");
        SharedPreferenceUtil.saveData(OA.getContext(), "user_profile", "unionid", "jczl-1");
        // An argument that is not JSON falls back to the default mini program at pages/home/home;
        // loginPhoneNO is appended because the stored unionid marks a jczl user.
        WXUtil.openMiniProgram(OA.getContext(), "x");
        // &amp; in the path becomes & before loginPhoneNO is appended, as the second expected path
        // shows.
        WXUtil.openMiniProgram(OA.getContext(), "{\"appId\":\"YOUR_MINI_PROGRAM_ID\",\"path\":\"p?a=1&amp;b=2\"}");
        // A different appId keeps its path unchanged, even for a jczl user.
        WXUtil.openMiniProgram(OA.getContext(), "{\"appId\":\"gh_other\",\"path\":\"p?a=1\"}");
        // With a unionid that is not jczl, the default mini program's path is also left unchanged.
        SharedPreferenceUtil.saveData(OA.getContext(), "user_profile", "unionid", "unionid-1");
        WXUtil.openMiniProgram(OA.getContext(), "{\"appId\":\"YOUR_MINI_PROGRAM_ID\",\"path\":\"p?a=1\"}");
        String[] expected = {"YOUR_MINI_PROGRAM_ID", "pages/home/home?loginPhoneNO=13900000001",
                "YOUR_MINI_PROGRAM_ID", "p?a=1&b=2&loginPhoneNO=13900000001", "gh_other", "p?a=1", "YOUR_MINI_PROGRAM_ID", "p?a=1"};
        assertEquals(4, wechat.size());
        for (int i = 0; i < 4; i++) {
            // subList(2, 4) picks the mini program id and path, skipping the uri segment and the
            // app's WeChat id at indices 0 and 1.
            assertEquals(Arrays.asList(expected[2 * i], expected[2 * i + 1]), wechat.get(i).subList(2, 4));
        }
    }
}
