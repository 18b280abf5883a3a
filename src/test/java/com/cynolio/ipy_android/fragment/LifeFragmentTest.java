/*
 * Robolectric tests for the life tab of MainActivity: they check the labels of each grid, that
 * signed-out taps open the login screen, how location permission is asked for, and which page each
 * entry opens. openTab must run first, because it sets main and controller and, through grid, the
 * life view that every other helper reads. A tap that opens a page is checked by page, which reads
 * the intent started from main. A tap that needs location is finished by answer, which plays back
 * the platform's permission dialog. leaveTheApp tears the activity down after each test.
 */
package com.cynolio.ipy_android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.activity.NewLoginActivity;
import com.cynolio.ipy_android.activity.UrlForRealNameActivity;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifeFragmentTest
{
    @Rule
    public AppRule app = new AppRule();

    /**
     * The order matters: answer compares this array with the names in the dialog's intent, and it
     * sends back one result code for each entry, in the same order.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The intent extra under which the platform's permission request activity carries the
     * requested names; answer reads it from the started intent and puts it back into the result.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private MainActivity main;
    private ActivityController<MainActivity> controller;
    private View life;

    @After
    public void leaveTheApp()
    {
        // The last test destroys the activity itself at the end of each round, so this step is
        // skipped when that has already happened.
        if (!main.isDestroyed()) {
            controller.pause().stop().destroy();   // stops the tab's rotating list
        }
    }

    /** Starts the app as one who logged in with this phone before ("" = never), then opens the life tab. */
    private void openTab(String phone) throws Exception
    {
        // An empty phone leaves the user signed out, so the wait below is on getUCToken; with a
        // phone it is on getRelUCToken. Either way, the startup login must have answered before
        // the tab is used.
        SharedPreferenceUtil.saveData(OA.getContext(), "user_profile", "phoneNumber", phone);
        // setup drives the activity up to resumed. The controller is kept so that leaveTheApp and
        // the last test can pause, stop and destroy it.
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        app.waitUntil(() -> !(phone.isEmpty() ? CommonUtil.getUCToken() : CommonUtil.getRelUCToken()).isEmpty());
        // The tab's category grid fills only from the server's bmsh answer, so waiting for a
        // non-empty grid means the tab has finished loading.
        main.findViewById(R.id.shfw).performClick();
        app.waitUntil(() -> grid(R.id.shfw_bmsh_bottom_grid).getCount() > 0);
    }

    private AdapterView<?> grid(int id)
    {
        // The fragment list is searched on every call, and the view of the last LifeFragment found
        // is kept in life. Tests that call life.findViewById directly depend on grid having run at
        // least once, which openTab does.
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LifeFragment) {
                life = fragment.getView();
            }
        }
        return life.findViewById(id);
    }

    private String[] texts(int gridId, int textId)
    {
        AdapterView<?> grid = grid(gridId);
        String[] texts = new String[grid.getCount()];
        for (int i = 0; i < texts.length; i++) {
            // Each row is built fresh from the adapter, with no recycled view, so its text is read
            // without the grid being laid out.
            texts[i] = ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(textId)).getText().toString();
        }
        return texts;
    }

    /** The page host was started under this title; returns its URL (the server's part answered by it). */
    private String page(String title) throws Exception
    {
        Intent intent = app.nextStarted(main);
        assertEquals(UrlForRealNameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        String url = intent.getStringExtra("wholeUrl"), base = OA.getContext().getString(R.string.server_url);
        // A URL outside server_url, such as the bus page, is returned whole and not fetched. An
        // inner one must answer 200 and is returned without the base, so base +
        // "page/bmsh/main?token=t" gives "page/bmsh/main?token=t".
        if (!url.startsWith(base)) {
            return url;
        }
        assertEquals(200, new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().code());
        return url.substring(base.length());
    }

    /** The system's permission dialog that the last tap opened, answered by the user as given. */
    private void answer(int requestCode, boolean grant)
    {
        // Robolectric turns requestPermissions into the start of the platform's request activity,
        // so the next started intent is the dialog itself.
        Intent dialog = shadowOf(main).getNextStartedActivity();
        assertArrayEquals(LOCATION, dialog.getStringArrayExtra(NAMES));
        // A request made from a support-library fragment carries the fragment's index in the upper
        // 16 bits, so only the low 16 bits are compared with the fragment's own code.
        assertEquals(requestCode, shadowOf(main).getLastRequestedPermission().requestCode & 0xffff);
        if (grant) {
            // Granting in the shadow application before the result arrives means that later
            // permission checks also pass. A denial leaves the granted set as it is.
            shadowOf(OA.getInstance()).grantPermissions(LOCATION);
        }
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra(NAMES, LOCATION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
    }

    @Test
    public void lifeTabShowsItsGridsTheBmshCategoriesAndAsksLogin() throws Exception
    {
        // Signed out here, so each entry in the bmsh area is expected to open NewLoginActivity and
        // nothing else.
        openTab("");
        assertArrayEquals(new String[]{"实时公交", "生活缴费", "一键挪车", "违章查询"}, texts(R.id.shfw_top_grid_view, R.id.top_work_text));
        assertArrayEquals(new String[]{"实时公交", "一键挪车", "车辆违章"}, texts(R.id.shfw_jtcx_top_grid, R.id.shfw_jtcx_top_text));
        assertArrayEquals(new String[]{"公交路线", "公路客运"}, texts(R.id.shfw_jtcx_bottom_grid, R.id.shfw_jtcx_bottom_text));
        assertArrayEquals(new String[]{"预约挂号", "电子社保卡", "新婴疾病筛查"}, texts(R.id.shfw_yljk_top_grid, R.id.shfw_yljk_top_text));
        assertArrayEquals(new String[]{"家庭医生", "药品报销查询"}, texts(R.id.shfw_yljk_bottom_grid, R.id.shfw_yljk_bottom_text));
        assertArrayEquals(new String[]{"流感指数二级-易发生", "感染性腹泻易感染指数二级-易发生", "手足口病风险指数三级-中等"},
                texts(R.id.list_view, R.id.jbzs_title));
        assertArrayEquals(new String[]{"餐饮美食", "超市便利", "医疗药店", "休闲娱乐"}, texts(R.id.shfw_bmsh_bottom_grid, R.id.shfw_bmsh_bottom_text));

        for (int id : new int[]{R.id.search_et_input, R.id.shfw_bmsh_map, R.id.shfw_bmsh_more_text}) {
            life.findViewById(id).performClick();
            assertEquals(NewLoginActivity.class.getName(), app.nextStarted(main).getComponent().getClassName());
        }
        grid(R.id.shfw_bmsh_bottom_grid).performItemClick(null, 0, 0);
        assertEquals(NewLoginActivity.class.getName(), app.nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void bmshPagesAskForLocationAndOpenOnceGranted() throws Exception
    {
        openTab("13900000001");
        String token = "token=" + CommonUtil.getRelUCToken();
        life.findViewById(R.id.search_et_input).performClick();
        // The codes differ per entry point: 105 for the search box, 103 for the map, 104 for a
        // category item, and 107 in the next test for the move-car items.
        answer(105, true);
        assertEquals("page/bmsh/main?" + token, page("便民生活"));
        // No dialog is answered here, because the grant above still holds; the more link opens its
        // page at once.
        life.findViewById(R.id.shfw_bmsh_more_text).performClick();
        assertEquals("page/bmsh/main?" + token, page("便民生活"));
        grid(R.id.shfw_bmsh_bottom_grid).performItemClick(null, 0, 0);
        // Category position 0 maps to id=1, the map to id=999 and position 2 to id=3, each with
        // its title percent-encoded.
        assertEquals("page/bmsh/map?id=1&title=%E9%A4%90%E9%A5%AE%E7%BE%8E%E9%A3%9F&" + token, page("便民生活"));

        // Permissions are revoked again so that the next tap must ask once more.
        shadowOf(OA.getInstance()).denyPermissions(LOCATION);
        life.findViewById(R.id.shfw_bmsh_map).performClick();
        answer(103, false);
        assertEquals("权限被拒绝，无法使用", ShadowToast.getTextOfLatestToast());
        // After a denial only the toast appears, and no page is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        life.findViewById(R.id.shfw_bmsh_map).performClick();
        answer(103, true);
        assertEquals("page/bmsh/map?id=999&title=%E5%85%A8%E9%83%A8&" + token, page("便民生活"));

        shadowOf(OA.getInstance()).denyPermissions(LOCATION);
        grid(R.id.shfw_bmsh_bottom_grid).performItemClick(null, 2, 0);
        answer(104, true);
        assertEquals("page/bmsh/map?id=3&title=%E5%8C%BB%E7%96%97%E8%8D%AF%E5%BA%97&" + token, page("便民生活"));
    }

    @Test
    public void gridItemsOpenOuterLinksInnerLinksAfterPermissionAndSayWhatIsNotOpen() throws Exception
    {
        openTab("13900000001");
        grid(R.id.shfw_top_grid_view).performItemClick(null, 0, 0);
        // This is an outer link, so page returns it whole and makes no request.
        assertEquals("https://h5.mygolbs.com/?areacode=py001393", page("实时公交"));
        grid(R.id.shfw_yljk_top_grid).performItemClick(null, 1, 0);
        assertEquals("该功能暂未开放，敬请期待", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Top-grid position 2 and transport-grid position 1 both ask under code 107. The first
        // attempt is refused, and the second is granted and opens the page.
        grid(R.id.shfw_top_grid_view).performItemClick(null, 2, 0);
        answer(107, false);
        assertEquals("权限被拒绝，无法使用", ShadowToast.getTextOfLatestToast());
        grid(R.id.shfw_jtcx_top_grid).performItemClick(null, 1, 0);
        answer(107, true);
        assertEquals("command-phone/index.html#/ipuyang/zizhuyiche?device=app_token&apptype=ipy&token="
                + CommonUtil.getRelUCToken(), page("一键挪车"));
    }

    /** The categories' answer, or its failure, comes after the user has left the app: nothing is left to show it on. */
    @Test
    public void bmshAnswersComingAfterTheAppClosedAreLeft() throws Exception
    {
        // Two rounds: in the first the categories answer normally, in the second the seed entry is
        // removed so that the request fails.
        for (boolean fails : new boolean[]{false, true}) {
            openTab("");
            if (fails) {
                app.server.seed.remove("bmsh");   // the server fails to answer
            }
            synchronized (app.server) {   // the answer waits until the app is closed
                // The tab's request made here cannot be answered while the lock is held, so its
                // reply or failure arrives only after destroy.
                controller.pause().resume();
                controller.pause().stop().destroy();
            }
            // Passing means that the late reply or failure was taken after the destroy without
            // throwing.
            app.waitForAnswers();
        }
    }
}
