/*
 * Robolectric tests for the mine tab of MainActivity. Each test starts the app with given stored
 * login data and waits for the matching token. Depending on that data, the tab shows either the
 * profile, score and real-name state, or a login offer. The tests also cover logout, clearing the
 * cache, the privacy page, the restart after an expired token, and server answers that arrive
 * after the activity is gone. openMineTab must run first, because it sets main, controller and
 * mine for the other helpers.
 */
package com.cynolio.ipy_android.fragment;

import android.content.*;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.*;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.application.OAUser;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest
{
    @Rule
    public AppRule app = new AppRule();

    private static OAUser user() { return OA.getInstance().getOaUser(); }

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ActivityController<MainActivity> controller;
    private View mine;

    /** Starts the app with what a login stored (key, value, ...) and opens the mine tab. */
    private void openMineTab(String... profile) throws Exception
    {
        // Arguments come in key, value pairs; an odd count would throw on profile[i + 1].
        for (int i = 0; i < profile.length; i += 2) {
            SharedPreferenceUtil.saveData(context, "user_profile", profile[i], profile[i + 1]);
        }
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        // With no stored data, only a temporary token is expected; with data, the startup login
        // must have produced a UC token.
        app.waitUntil(() -> !(profile.length == 0 ? user().getTemToken() : user().getUCToken()).isEmpty());
        main.findViewById(R.id.mine).performClick();
        app.waitUntil(() -> true);
        // The view of the last MineFragment found is kept in mine, which is what shown, text and
        // click read.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MineFragment) {
                mine = fragment.getView();
            }
        }
    }

    private boolean shown(int id)
    {
        return mine.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id)
    {
        return ((TextView) mine.findViewById(id)).getText().toString();
    }

    private Intent click(int id)
    {
        mine.findViewById(id).performClick();
        // Returns the intent started by the tap, or null when the tap started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void loggedInShowsProfileScoreRealNameCouponsAndLogsOut() throws Exception
    {
        openMineTab("phoneNumber", "13900000001");
        // The score and the real-name badge both come from server answers, so the test waits for
        // them before checking the rest.
        app.waitUntil(() -> "1.2".equals(text(R.id.my_score)) && shown(R.id.has_confirm));
        assertEquals("演示用户", text(R.id.user_name));
        assertFalse(shown(R.id.to_login) || shown(R.id.need_confirm));

        Intent coupons = click(R.id.my_youhuiquan);
        assertEquals(MoreActivity.class.getName(), coupons.getComponent().getClassName());
        assertEquals(MoreActivity.MY_QUAN_LIST, coupons.getIntExtra("position", -1));

        // A one-element array, so that the anonymous receiver can count the broadcasts it gets.
        int[] grid = {0};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) { grid[0]++; }
        }, new IntentFilter("com.cynolio.refresh.GRID_DATA"));
        click(R.id.logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout is confirmed through the dialog's positive button and must send exactly one
        // GRID_DATA refresh.
        app.waitUntil(() -> grid[0] == 1);
        assertEquals("", user().getUCToken());
        // The default "x" tells a removed key apart from a stored empty string; here the number
        // must be stored as "".
        assertEquals("", SharedPreferenceUtil.getData(context, "user_profile", "phoneNumber", "x"));
        assertTrue(shown(R.id.to_login));
        assertFalse(shown(R.id.logout) || shown(R.id.score) || shown(R.id.user_name));
    }

    @Test
    public void loggedOutOffersLoginClearsCacheShowsPrivacy() throws Exception
    {
        openMineTab();
        assertTrue(shown(R.id.to_login));
        assertFalse(shown(R.id.logout) || shown(R.id.confirm) || shown(R.id.score));
        assertEquals(NewLoginActivity.class.getName(), click(R.id.to_login).getComponent().getClassName());
        assertEquals(NewLoginActivity.class.getName(), click(R.id.my_youhuiquan).getComponent().getClassName());

        // A file placed in the cache directory shows whether clear_cache really deletes files
        // there.
        File cached = new File(main.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        click(R.id.clear_cache);
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());

        Intent privacy = click(R.id.yinsizhengce);
        assertEquals(UrlForRealNameActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("隐私政策", privacy.getStringExtra("title"));
    }

    @Test
    public void noNameNorRealNameShowsIpyUidAndNeedsRealName() throws Exception
    {
        // A login by unionid and openid with no phone. The name is expected to fall back to "IPY"
        // plus the user id, and the tab to ask for real-name verification.
        openMineTab("unionid", "unionid-m1", "openid", "openid-m1");
        app.waitUntil(() -> shown(R.id.need_confirm) && shown(R.id.score));
        assertEquals("IPY" + user().getUCUserid(), text(R.id.user_name));
        assertFalse(shown(R.id.has_confirm) || shown(R.id.in_confirm));
    }

    /** A token the server no longer knows ends the session, as the bridge notoken does. */
    @Test
    public void anExpiredTokenEndsTheSessionAndRestartsTheApp() throws Exception
    {
        // The token is set before startup so the tab's first request is refused. The activity must
        // finish and start GuideActivity.
        user().setUCToken("expired-token");
        openMineTab();
        app.waitUntil(main::isFinishing);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Only the two flags are masked in, so other flags on the intent don't affect the check.
        assertEquals(flags, restart.getFlags() & flags);
        assertEquals("", user().getUCToken());
    }

    /** The score (of a user with a picture) and the temporary login after logout answer after the user has left the app. */
    @Test
    public void answersComingAfterTheAppClosedAreTakenWithoutIt() throws Exception
    {
        openMineTab("phoneNumber", "13900000001");
        app.waitUntil(() -> shown(R.id.has_confirm) && shown(R.id.score));
        // Gives the user an avatar before closing, so that the score request made later is one for
        // a user with a picture. The body is closed to release the connection.
        new OkHttpClient().newCall(new Request.Builder().header("token", user().getUCToken())
                .url(context.getString(R.string.server_url) + "api/uc/insertCache?avatarUrl=me.png").build()).execute().body().close();
        // Logout asks for a new temporary token. It differs from the one saved here only if that
        // late answer was taken.
        String temToken = user().getTemToken();
        synchronized (app.server) {   // the answers wait until the app is closed
            controller.pause().resume();
            click(R.id.logout);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main-thread work queued by the logout, so that the requests are sent while
            // the lock is still held.
            ShadowLooper.idleMainLooper();
            controller.pause().stop().destroy();
        }
        app.waitForAnswers();
        assertNotEquals(temToken, user().getTemToken());
    }
}
