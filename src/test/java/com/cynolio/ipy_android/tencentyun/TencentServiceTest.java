/*
 * Robolectric tests of TencentService, the IM service that MainActivity starts after sign-in,
 * together with static helpers that the other call tests import. signIn leaves the started service
 * in the static service field, and stop destroys it. send posts a message to the local server's
 * /im/send as if another device sent it, and receive polls /im/fetch for what the app sent to a
 * user. The tests push incoming operations (startVideo, newTask, SystemNotice, deleteTask) and
 * check the screens, replies, notifications and local broadcasts that follow. Because service and
 * TIMManager's listeners are static, stop must run after every test that signs in.
 */
package com.cynolio.ipy_android.tencentyun;

import android.content.Intent;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.activity.UrlForRealNameActivity;
import com.cynolio.ipy_android.tencentyun.videolayout.TRTCVideoLayout;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.tencent.imsdk.TIMManager;
import com.tencent.trtc.TRTCCloud;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TencentServiceTest
{
    /** Seed user 13900000001 signs in on this device as uid ME; PEER is the other seed user. */
    static final String ME = "100001", PEER = "100002";
    /**
     * Static, so helpers called from other test classes reach the same service; null when none is
     * running.
     */
    static ServiceController<TencentService> service;

    @Rule
    public AppRule app = new AppRule();

    /** Stored phone -> MainActivity logs in and starts TencentService, run here as Android would. */
    static void signIn(AppRule app) throws Exception
    {
        Field started = MainActivity.class.getDeclaredField("servicesStarted");
        started.setAccessible(true);
        // MainActivity's static servicesStarted flag outlives a test; setting it back to false
        // lets this sign-in start the services again.
        started.set(null, false);
        // Every media item reports 3000 ms of duration and no preparation delay, so the ring tone
        // player can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(ring -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // the device decodes the ring tone
        SharedPreferenceUtil.saveData(RuntimeEnvironment.getApplication(), "user_profile", "phoneNumber", "13900000001");
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Intent> intents = new ArrayList<>();
        // Two service start intents are expected, in either order; the one for TencentService is
        // picked below.
        app.waitUntil(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (i != null) intents.add(i);
            return intents.size() == 2;
        });
        Intent im = intents.get(0).getComponent().getClassName().equals(TencentService.class.getName()) ? intents.get(0) : intents.get(1);
        // The service is created and then started, as Android would do it. The IM login finishes
        // asynchronously, so signIn returns only when TIMManager reports ME as the logged-in user.
        service = Robolectric.buildService(TencentService.class, im).create().startCommand(0, 1);
        app.waitUntil(() -> ME.equals(TIMManager.getInstance().getLoginUser()));
    }

    @After
    public void signOut() throws Exception
    {
        stop();
    }

    static void stop() throws Exception
    {
        // Null when no service was signed in; setting it back to null keeps a second stop from
        // destroying the same service twice.
        if (service != null) service.destroy();
        service = null;
        // TIMManager is a process-wide singleton with a private listeners list; clearing it stops
        // a destroyed service from hearing the next test's messages.
        Field listeners = TIMManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(TIMManager.getInstance())).clear();
    }

    /** The startVideo the peer's app sends (TencentUtil.toStartVideo) and the ringing screen it brings here. */
    static TRTCReceiveActivity ring(AppRule app, int room) throws Exception
    {
        return ringing(app, room).get();
    }

    /** As ring, with the screen's controller, for a test that takes the screen through its lifecycle. */
    static ActivityController<TRTCReceiveActivity> ringing(AppRule app, int room) throws Exception
    {
        // The pause and the looper run let earlier messages be fetched and handled first, so this
        // startVideo does not arrive in the same fetch as another message and get dropped.
        Thread.sleep(2000); // the app handles only the first of the messages fetched at once
        app.waitUntil(() -> true);
        // startVideo carries the room, the caller's display name and an empty photo. The app
        // starts TRTCReceiveActivity from the application context, and nextStarted waits for that.
        send(PEER, ME, "{\"operation\":\"startVideo\",\"roomid\":" + room + ",\"username\":\"老街小吃店员\",\"userphoto\":\"\"}");
        Intent next = app.nextStarted(RuntimeEnvironment.getApplication());
        assertEquals(TRTCReceiveActivity.class.getName(), next.getComponent().getClassName());
        // setup takes the screen through create, start and resume, as a shown activity would be.
        return Robolectric.buildActivity(TRTCReceiveActivity.class, next).setup();
    }

    @Test
    public void startVideoFromThePeerRingsAndAnswerJoinsTheCallersRoom() throws Exception
    {
        signIn(app);
        TRTCReceiveActivity ringing = ring(app, 123456789);
        assertEquals("老街小吃店员", ((TextView) ringing.findViewById(R.id.user_name)).getText().toString());

        // Answering finishes the ringing screen and starts the call screen. That screen joins the
        // caller's room 123456789 and shows PEER as the content description of the remote video
        // view.
        ringing.findViewById(R.id.answer).performClick();
        assertTrue(ringing.isFinishing());
        Intent screen = shadowOf(ringing).getNextStartedActivity();
        TRTCMainActivity call = Robolectric.buildActivity(TRTCMainActivity.class, screen).setup().get();
        assertEquals(123456789, TRTCCloud.sharedInstance(call).getParams().roomId);
        assertEquals(PEER, ((TRTCVideoLayout) call.findViewById(R.id.trtc_remote_layout)).getVideoView().getContentDescription());
    }

    @Test
    public void startVideoDuringACallIsAnsweredOnCall() throws Exception
    {
        signIn(app);
        // A running task whose top activity is TRTCMainActivity counts as a call in progress, so
        // startVideo gets onCall back and no ringing screen starts.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = task.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), TRTCMainActivity.class);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));

        send(PEER, ME, "{\"operation\":\"startVideo\",\"roomid\":5,\"username\":\"x\",\"userphoto\":\"\"}");
        assertEquals("onCall", receive(app, PEER).getString("operation"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void newTaskIsNotifiedAndTaskMessagesSendTheirRefreshBroadcasts() throws Exception
    {
        signIn(app);
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.cynolio.refresh.TASK");
        filter.addAction("com.cynolio.refresh.SYSTEM.NOTICE");
        // Registered locally for both refresh actions; each delivered action is recorded in order.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        // The content is itself a JSON string, escaped once for the Java literal and once inside
        // the outer JSON, and it reaches the app as {"title":"请审批","defType":"OA"}.
        send(PEER, ME, "{\"operation\":\"newTask\",\"content\":\"{\\\"title\\\":\\\"请审批\\\",\\\"defType\\\":\\\"OA\\\"}\"}");
        // newTask posts exactly one notification with the task title as its text; tapping it opens
        // UrlForRealNameActivity.
        app.waitUntil(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("请审批", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(UrlForRealNameActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // One second of looper time lets the single TASK refresh broadcast arrive.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList("com.cynolio.refresh.TASK"), heard);

        send(PEER, ME, "{\"operation\":\"SystemNotice\"}");
        // Each poll advances the clock by one second until the next broadcast lands: SystemNotice
        // gives SYSTEM.NOTICE and deleteTask gives another TASK.
        app.waitUntil(() -> { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); return heard.size() == 2; });
        send(PEER, ME, "{\"operation\":\"deleteTask\"}");
        app.waitUntil(() -> { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); return heard.size() == 3; });
        assertEquals(Arrays.asList("com.cynolio.refresh.TASK", "com.cynolio.refresh.SYSTEM.NOTICE", "com.cynolio.refresh.TASK"), heard);
    }

    @Test
    public void aStickyRestartWithoutAnIntentKeepsTheServiceRunning() throws Exception
    {
        // The service is only created and gets no start intent. Calling onStartCommand with a null
        // intent, as on a sticky restart, must return START_STICKY. Keeping it in service lets
        // stop destroy it.
        service = Robolectric.buildService(TencentService.class).create();
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
    }

    /** The other party's device sends an IM text to the app. */
    static void send(String from, String to, String text) throws Exception
    {
        // The message is posted as JSON with from, to and text. Reading the response waits for the
        // server's reply, and getInputStream throws on an error status, so a refused send fails
        // the test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/im/send").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().fluentPut("from", from).fluentPut("to", to).fluentPut("text", text)
                    .toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        c.getInputStream().close();
    }

    /** Waits for the next message the app sent to user, as that user's device would fetch it. */
    static JSONObject receive(AppRule app, String user) throws Exception
    {
        List<JSONObject> got = new ArrayList<>();
        app.waitUntil(() -> {
            // Each poll fetches the user's rows and parses each row's text field as JSON. got
            // grows across polls, and only its first message is returned, so any others fetched at
            // the same time are not returned.
            try (Scanner s = new Scanner(new URL("http://localhost:8080/im/fetch?user=" + user).openStream(), "UTF-8")) {
                for (Object row : JSON.parseObject(s.useDelimiter("\\A").next()).getJSONArray("rows"))
                    got.add(JSON.parseObject(((JSONObject) row).getString("text")));
            }
            return !got.isEmpty();
        });
        return got.get(0);
    }
}
