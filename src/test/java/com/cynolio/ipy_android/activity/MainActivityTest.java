/*
 * Tests MainActivity, the tabbed home screen. Covered are tab switching and highlighting, fragment
 * state across recreation and across a second instance, back-to-quit, location updates and the
 * login and user services run at start. Several tests lean on state that outlives one activity:
 * the OA user singleton, MainActivity's static position and city getters, and its process-wide
 * servicesStarted flag. For that reason a test either sets this state itself or asserts on how it
 * carries over. Logins run asynchronously, so the tests wait through the rule until a token or
 * user model appears.
 */
package com.cynolio.ipy_android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.application.OAUser;
import com.cynolio.ipy_android.fragment.GovernmentFragment;
import com.cynolio.ipy_android.fragment.LifeFragment;
import com.cynolio.ipy_android.fragment.MainFragment;
import com.cynolio.ipy_android.fragment.MiddleFragment;
import com.cynolio.ipy_android.fragment.MineFragment;
import com.cynolio.ipy_android.model.UserModel;
import com.cynolio.ipy_android.service.GPSService;
import com.cynolio.ipy_android.tencentyun.TencentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Rule
    public AppRule app = new AppRule();

    /**
     * These three arrays run in parallel: index i is a tab's clickable view, its label and the
     * fragment class the container must show for it. The last entry is the middle button, which
     * shows MiddleFragment.
     */
    private static final int[] TABS = {R.id.main, R.id.zwfw, R.id.shfw, R.id.mine, R.id.ssp_layout};
    private static final int[] TEXTS = {R.id.main_text, R.id.zwfw_text, R.id.shfw_text, R.id.mine_text, R.id.ssp_text};
    private static final Class<?>[] FRAGMENTS = {MainFragment.class, GovernmentFragment.class,
            LifeFragment.class, MineFragment.class, MiddleFragment.class};

    @Test
    public void eachTabShowsItsFragmentAndIsTheOneHighlighted() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loop walks from the last tab back to the home tab, so every click, the first
        // included, moves the selection away from the previous tab.
        for (int tab = TABS.length - 1; tab >= 0; tab--) {
            main.findViewById(TABS[tab]).performClick();
            // The condition already holds, so the call serves only to give queued work a turn
            // before the checks.
            app.waitUntil(() -> true);

            Fragment shown = null;
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                // Exactly one fragment in the container may be visible; a second visible one would
                // fail the null check.
                if (fragment.getId() == R.id.fragment_container && !fragment.isHidden()) {
                    assertEquals(null, shown);
                    shown = fragment;
                }
            }
            assertTrue(FRAGMENTS[tab].isInstance(shown));
            for (int i = 0; i < TEXTS.length; i++) {
                // Only the selected tab's label is blue; every other label must have the normal
                // tab colour.
                int colour = main.getResources().getColor(i == tab ? R.color.button_blue : R.color.colorTabNormal);
                assertEquals(colour, ((TextView) main.findViewById(TEXTS[i])).getCurrentTextColor());
            }
        }
    }

    @Test
    public void recreatedAfterVisitingATabItShowsOneHomeFragment() throws Exception
    {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().findViewById(R.id.zwfw).performClick();
        screen.get().findViewById(R.id.main).performClick();
        app.waitUntil(() -> true);
        // Recreation restores fragments from saved state. Counting every fragment in the container
        // catches a home fragment added again on top of the restored one.
        screen.recreate();   // e.g. rotation
        app.waitUntil(() -> true);
        List<Fragment> inContainer = new ArrayList<>();
        for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.fragment_container) {
                inContainer.add(fragment);
            }
        }
        assertEquals(1, inContainer.size());
        assertTrue(inContainer.get(0) instanceof MainFragment && inContainer.get(0).isVisible());
    }

    @Test
    public void aSecondMainActivityInTheProcessShowsItsHomeTabAndKeepsTheTemporaryToken() throws Exception
    {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        app.waitUntil(() -> !OA.getInstance().getOaUser().getTemToken().isEmpty());
        String token = OA.getInstance().getOaUser().getTemToken();
        // Destroying the first activity leaves the OA singleton and its temporary token in place
        // for the next instance.
        first.pause().stop().destroy();   // e.g. notoken: GuideActivity starts a new MainActivity

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.waitUntil(() -> true);
        Fragment home = second.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(home instanceof MainFragment && home.isVisible());
        assertEquals(second.getResources().getColor(R.color.button_blue),
                ((TextView) second.findViewById(R.id.main_text)).getCurrentTextColor());
        // The second instance reuses that temporary token instead of fetching a new one.
        assertEquals(token, OA.getInstance().getOaUser().getTemToken());
    }

    @Test
    public void backOnceWarnsAndTwiceWithinTwoSecondsQuits() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A UC token is set so the test can see quitting clear it.
        OA.getInstance().getOaUser().setUCToken("t");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        String exit = null;
        // This security manager permits everything except exit, so System.exit(n) becomes a
        // SecurityException whose message carries the status.
        System.setSecurityManager(new SecurityManager() {   // System.exit would end the test JVM
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // The first press consumes the key and only warns.
            assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
            // The wait is longer than the two-second window, so the next press counts as a first
            // press again and only warns.
            Thread.sleep(2100);   // the app reads the wall clock
            // The toasts are cleared so the following assertion cannot be satisfied by the earlier
            // toast.
            ShadowToast.reset();
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            try {
                // This third press comes within two seconds of the second. The activity finishes,
                // kills the process and calls System.exit(0), which the manager above turns into
                // the caught exception.
                main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            } catch (SecurityException e) {
                exit = e.getMessage();
            }
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit);
        assertTrue(main.isFinishing());
        // ShadowProcess records the kill rather than performing it. Quitting also empties the UC
        // token.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals("", OA.getInstance().getOaUser().getUCToken());
    }

    @Test
    public void aLocationFixMovesThePositionAndAnnouncesOnlyANewCity() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the anonymous receiver increment a count the test can read.
        int[] heard = {0};
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { heard[0]++; }
        }, new IntentFilter("com.cynolio.refresh.CITY"));
        // This is the city MainActivity holds before any fix.
        String home = MainActivity.getCity();

        // A fix in the current city moves the position and rebuilds the address from district plus
        // street, but sends no city broadcast.
        main.mLocationListener.onLocationChanged(fix(0, home, 35.7612, 115.0301));
        app.waitUntil(() -> true);
        assertEquals(35.7612, MainActivity.getLatitude(), 0);
        assertEquals(115.0301, MainActivity.getLongitude(), 0);
        assertEquals("华龙区人民路", MainActivity.getAddress());
        assertEquals(0, heard[0]);

        main.mLocationListener.onLocationChanged(fix(0, "郑州市", 34.75, 113.62));
        // Error code 12 marks a failed fix. After both calls only the first fix has counted: one
        // broadcast, and the position and city it carried.
        main.mLocationListener.onLocationChanged(fix(12, "开封市", 1, 2));   // a failed fix changes nothing
        app.waitUntil(() -> true);
        assertEquals(1, heard[0]);
        assertEquals("郑州市", MainActivity.getCity());
        assertEquals(34.75, MainActivity.getLatitude(), 0);

        // Moving back to the first city is again a change of city, so the count reaches 2.
        main.mLocationListener.onLocationChanged(fix(0, home, 35.7612, 115.0301));
        app.waitUntil(() -> true);
        assertEquals(2, heard[0]);
    }

    @Test
    public void aStoredPhoneLogsInAtStartAndStartsTheUserServicesOnce() throws Exception
    {
        // servicesStarted is a private static field, so it is reached by reflection and set with a
        // null receiver.
        Field once = MainActivity.class.getDeclaredField("servicesStarted");
        once.setAccessible(true);
        once.set(null, false);   // process-wide: a fresh process has started none
        profile().edit().putString("phoneNumber", "13900000001").putString("nickname", "演示用户").commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OAUser user = OA.getInstance().getOaUser();
        // The user model is set only after the phone login answers, so its appearance marks the
        // login as complete.
        app.waitUntil(() -> user.getUserModel() != null);
        String uid = user.getUCUserid();
        UserModel model = user.getUserModel();
        assertEquals(uid, model.getUserId());
        assertEquals("13900000001", model.getAccount());
        assertEquals("演示用户", model.getFullname());
        assertEquals(user.getUCToken(), profile().getString("ucToken", ""));

        // Exactly two app services start, in this order: TencentService carrying the user id, then
        // GPSService.
        List<Intent> started = startedServices();
        assertEquals(2, started.size());
        assertEquals(TencentService.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(uid, started.get(0).getStringExtra("userid"));
        assertEquals(GPSService.class.getName(), started.get(1).getComponent().getClassName());

        // Neither a GRID_DATA refresh broadcast nor a further MainActivity starts them again while
        // the flag stays set.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.cynolio.refresh.GRID_DATA"));
        Robolectric.buildActivity(MainActivity.class).setup();
        app.waitUntil(() -> true);
        assertEquals(0, startedServices().size());
    }

    @Test
    public void aStoredPhoneTheServerRefusesFallsBackToTheTemporaryToken() throws Exception
    {
        // The server refuses this phone. A toast reports it and the start-up falls back to a
        // temporary token, leaving no UC token.
        profile().edit().putString("phoneNumber", "13511110000").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        app.waitUntil(() -> !OA.getInstance().getOaUser().getTemToken().isEmpty());
        assertTrue(ShadowToast.showedToast("该手机号未登录过，请使用验证码登录"));
        assertEquals("", OA.getInstance().getOaUser().getUCToken());
    }

    /** The services the app started since the last call, leaving out the location SDK's own. */
    private static List<Intent> startedServices()
    {
        List<Intent> started = new ArrayList<>();
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        // Each getNextStartedService call removes one entry from the queue, so the queue is
        // drained and a later call sees only newer starts. The package prefix keeps the app's own
        // services.
        for (Intent i; (i = shadow.getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().startsWith("com.cynolio.")) {
                started.add(i);
            }
        }
        return started;
    }

    @Test
    public void aStoredUnionidWithoutOpenidGetsTheTemporaryTokenAtStart() throws Exception
    {
        // A unionid without an openid does not qualify for the WeChat login, so start-up fetches a
        // temporary token.
        profile().edit().putString("unionid", "unionid-demo").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        app.waitUntil(() -> !OA.getInstance().getOaUser().getTemToken().isEmpty());
    }

    @Test
    public void storedWeChatIdsLogInThroughUcAtStart() throws Exception
    {
        // With both ids the UC login runs. It stores the token, sets a user model with the same id
        // and leaves no temporary token.
        profile().edit().putString("unionid", "unionid-demo").putString("openid", "openid-demo").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        OAUser user = OA.getInstance().getOaUser();
        app.waitUntil(() -> !user.getUCUserid().isEmpty());
        assertEquals(user.getUCToken(), profile().getString("ucToken", ""));
        assertEquals(user.getUCUserid(), user.getUserModel().getUserId());
        assertEquals("", user.getTemToken());
    }

    /**
     * Builds a location fix whose district and street are always the same, so the address
     * MainActivity derives from any successful fix is their concatenation.
     */
    private static AMapLocation fix(int error, String city, double latitude, double longitude)
    {
        AMapLocation location = new AMapLocation("");
        location.setErrorCode(error);
        location.setCity(city);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setDistrict("华龙区");
        location.setStreet("人民路");
        return location;
    }

    private static android.content.SharedPreferences profile()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_profile", Context.MODE_PRIVATE);
    }
}
