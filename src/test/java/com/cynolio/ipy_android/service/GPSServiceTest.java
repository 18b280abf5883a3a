/*
 * Robolectric tests of GPSService. Each test first signs the seed user in through MainActivity to
 * capture the GPSService intent that MainActivity starts, then builds and starts the service
 * itself with that intent. Locations are pushed through the shadow LocationManager, and the main
 * looper's clock is advanced so the service's timed work runs. Results are read back from the
 * service's log lines, the location listeners it registers, its reflected terminalId field and the
 * live thread stacks. signIn sets the gps field, so it must run before at or gathering.
 */
package com.cynolio.ipy_android.service;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest
{
    /**
     * Before each test this starts the local server on port 8080 and clears the static session;
     * after each it waits for outstanding requests before stopping the server.
     */
    @Rule
    public AppRule app = new AppRule();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Null until signIn assigns it.
     */
    private ShadowLocationManager gps;

    /** Seed user 13900000001 signs in; MainActivity starts GPSService, run here as Android would. */
    private Intent signIn(boolean gpsOn) throws Exception
    {
        // MainActivity keeps servicesStarted in a static field, which outlives a single test in
        // the same process; setting it back to false lets this test's MainActivity start its
        // services again.
        Field started = MainActivity.class.getDeclaredField("servicesStarted");
        started.setAccessible(true);
        started.set(null, false);
        // The fine location permission is already held when MainActivity and the service first ask
        // for it.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf(context.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        // The stored phone number of the seed user is what makes MainActivity sign that user in.
        SharedPreferenceUtil.saveData(context, "user_profile", "phoneNumber", "13900000001");
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Intent> intents = new ArrayList<>();
        // MainActivity may start other services as well; their intents are taken off the queue and
        // dropped, and polling goes on until a GPSService intent arrives or AppRule's 10-second
        // limit fails the test.
        app.waitUntil(() -> {
            Intent i = shadowOf(context).getNextStartedService();
            if (i != null && i.getComponent().getClassName().equals(GPSService.class.getName())) intents.add(i);
            return !intents.isEmpty();
        });
        return intents.get(0);
    }

    /**
     * Sends one GPS location stamped with the current wall-clock time, then advances the looper
     * clock by thenSeconds so any timer due in that span runs.
     */
    private void at(double lat, double lng, int thenSeconds)
    {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        gps.simulateLocation(l);
        ShadowLooper.idleMainLooper(thenSeconds, TimeUnit.SECONDS);
    }

    /** Whether the track stand-in listens to the device's location. */
    private boolean gathering()
    {
        // A listener counts when its class lies in the com.amap.api.track package; other listeners
        // on the same manager are ignored.
        for (LocationListener l : gps.getLocationUpdateListeners())
            if (l.getClass().getName().startsWith("com.amap.api.track.")) return true;
        return false;
    }

    private String lastLog(String prefix)
    {
        // Later matches overwrite earlier ones, so the newest message wins; null means no
        // GPSService log starts with the prefix.
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GPSService"))
            if (item.msg.startsWith(prefix)) found = item.msg.substring(prefix.length());
        return found;
    }

    /** Threads running code of GPSService's own classes. */
    private int serviceThreads()
    {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(GPSService.class.getName() + "$")) { n++; break; }
        return n;
    }

    @Test
    public void gathersTheUsersTrackInTheForegroundAndQueriesTheLast600Seconds() throws Exception
    {
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start does.
        ServiceController<GPSService> service = Robolectric.buildService(GPSService.class, signIn(true)).create().startCommand(0, 1);
        assertEquals("Location Gps Service", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        app.waitUntil(() -> gathering());

        // The three locations are 300, 100 and 207 looper seconds apart, 607 seconds in all, and
        // still no point count is logged. Four more seconds, 611 in all, bring out the count of 3
        // and the distance.
        at(35.76, 115.02, 300);
        at(35.77, 115.02, 100);
        at(35.78, 115.02, 207);
        assertEquals(null, lastLog("轨迹point size = "));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("3", lastLog("轨迹point size = "));
        // From 35.76 to 35.78 degrees latitude at one longitude is 0.02 degrees, about 0.02 ×
        // 111.2 km = 2224 m; 3 m of tolerance is allowed.
        assertEquals(2224, Double.parseDouble(lastLog("轨迹距离 = ")), 3);

        // Destroying must unregister the location listener. ShadowLog.clear drops older entries,
        // so 11 looper minutes with no 间隔时间 log show that no timed work outlives the service.
        service.destroy();
        assertTrue(!gathering());
        ShadowLog.clear();
        ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
        assertEquals(null, lastLog("间隔时间 = "));
    }

    @Test
    public void gpsOffOnlyWarnsAndARestartFindsTheSameTerminal() throws Exception
    {
        // With the GPS provider off, the service only shows a toast asking for GPS and still goes
        // on gathering.
        Intent start = signIn(false);
        ServiceController<GPSService> first = Robolectric.buildService(GPSService.class, start).create().startCommand(0, 1);
        assertEquals("请开启GPS获取精准定位。", ShadowToast.getTextOfLatestToast());
        app.waitUntil(() -> gathering());
        // terminalId is private and is read by reflection; a positive value shows that a terminal
        // was obtained.
        Field tid = GPSService.class.getDeclaredField("terminalId");
        tid.setAccessible(true);
        long terminal = tid.getLong(first.get());
        assertTrue(terminal > 0);
        first.destroy();

        // A second service started with the same intent must end up with the same terminal id as
        // the first.
        ServiceController<GPSService> again = Robolectric.buildService(GPSService.class, start).create().startCommand(0, 1);
        app.waitUntil(() -> gathering());
        assertEquals(terminal, tid.getLong(again.get()));
        again.destroy();
        // After the second destroy, the test waits until no thread runs GPSService's inner-class
        // code.
        app.waitUntil(() -> serviceThreads() == 0);
    }
}
