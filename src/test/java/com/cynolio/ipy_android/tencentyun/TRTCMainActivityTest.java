/*
 * Robolectric tests of the outgoing video call. A UrlForRealNameActivity page is opened on the
 * local server's bszn page, and the videoCall method of its "call" JavaScript interface is invoked
 * by reflection, as the page's script would call it. The callee's side is played with
 * TencentServiceTest's static helpers: receive fetches what the app sent to PEER, and send
 * delivers PEER's replies through the local IM endpoints. Each test signs in first; the @After
 * stop destroys the shared TencentService and clears TIMManager's listeners.
 */
package com.cynolio.ipy_android.tencentyun;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.UrlForRealNameActivity;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.tencent.trtc.TRTCCloud;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static com.cynolio.ipy_android.tencentyun.TencentServiceTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TRTCMainActivityTest
{
    @Rule
    public AppRule app = new AppRule();

    /**
     * Without this, the static service from signIn and its IM listeners would carry over into the
     * next test.
     */
    @After
    public void signOut() throws Exception
    {
        stop();
    }

    /** The page's call.videoCall bridge, as the page calls it. */
    private UrlForRealNameActivity videoCall(String userId) throws Exception
    {
        // The page URL points at the server that AppRule starts on port 8080.
        UrlForRealNameActivity page = Robolectric.buildActivity(UrlForRealNameActivity.class,
                new Intent().putExtra("wholeUrl", "http://localhost:8080/page/bszn").putExtra("title", "办事指南")).setup().get();
        Object call = shadowOf((WebView) page.findViewById(R.id.requestWebView)).getJavascriptInterface("call");
        // videoCall takes three strings: here the callee id, a display name and an empty third
        // value. setAccessible lets the test call the method even when the interface class is not
        // public.
        Method m = call.getClass().getMethod("videoCall", String.class, String.class, String.class);
        m.setAccessible(true);
        m.invoke(call, userId, "老街小吃店员", "");
        return page;
    }

    /** The call screen videoCall opened, as Android would start it; the callee takes the startVideo. */
    private TRTCMainActivity screen(UrlForRealNameActivity page) throws Exception
    {
        // The callee must receive startVideo first, and only then is the page's started intent
        // turned into the call screen; any other first message fails the test.
        assertEquals("startVideo", receive(app, PEER).getString("operation"));
        return Robolectric.buildActivity(TRTCMainActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aBusyReplyOrThePeersHangUpEndsTheCallWithAWord() throws Exception
    {
        signIn(app);
        // With noticeAgain stored as "1", calling off wifi shows no network notice, as the
        // assertNull below checks.
        SharedPreferenceUtil.saveData(RuntimeEnvironment.getApplication(), "user_profile", "noticeAgain", "1");
        TRTCMainActivity call = screen(videoCall(PEER));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A busy onCall reply from the peer finishes the call screen with the busy toast.
        send(PEER, ME, "{\"operation\":\"onCall\"}");
        app.waitUntil(call::isFinishing);
        assertEquals("对方正在通话中，请稍后再拨", ShadowToast.getTextOfLatestToast());

        // A second call with the same sign-in; this time the peer sends endVideo and the hang-up
        // toast shows.
        TRTCMainActivity second = screen(videoCall(PEER));
        send(PEER, ME, "{\"operation\":\"endVideo\"}");
        app.waitUntil(second::isFinishing);
        assertEquals("对方已挂断", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callingOneselfIsRefusedCancelCallsNoOneAndWifiNeedsNoNotice() throws Exception
    {
        signIn(app);
        // Calling one's own uid ME is refused with a toast, before any network notice.
        UrlForRealNameActivity page = videoCall(ME);
        assertEquals("不能自己呼叫自己", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // noticeAgain is not stored and the active network is not wifi, so the notice dialog
        // appears.
        page = videoCall(PEER);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) ask.findViewById(R.id.notice_checkbox)).setChecked(true);
        // Cancel with the box ticked saves nothing (noticeAgain keeps its default "0") and starts
        // no call screen.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.waitUntil(() -> !ask.isShowing());
        assertEquals("0", SharedPreferenceUtil.getData(page, "user_profile", "noticeAgain", "0"));
        assertNull(shadowOf(page).getNextStartedActivity());

        // Once wifi is the active network, the call goes straight through with touserid PEER. The
        // latest dialog is still the earlier one, so no new notice was shown.
        shadowOf(page.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(PEER, screen(videoCall(PEER)).getIntent().getStringExtra("touserid"));
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void videoCallAsksOffWifiCallsThePeerIntoTheRoomAndHangsUp() throws Exception
    {
        signIn(app);
        UrlForRealNameActivity page = videoCall(PEER);

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // 网络提醒 is the title of the notice shown when the network is not wifi.
        assertEquals("网络提醒", shadowOf(ask).getTitle().toString());
        ((CheckBox) ask.findViewById(R.id.notice_checkbox)).setChecked(true);
        // Confirming with the box ticked stores noticeAgain as "1" and goes on with the call.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitUntil(() -> !ask.isShowing());
        assertEquals("1", SharedPreferenceUtil.getData(page, "user_profile", "noticeAgain", "0"));

        JSONObject start = receive(app, PEER);
        assertEquals("startVideo", start.getString("operation"));
        Intent screen = shadowOf(page).getNextStartedActivity();
        assertEquals(TRTCMainActivity.class.getName(), screen.getComponent().getClassName());
        // The room id sent to the peer in startVideo, the one in the call screen's intent, and the
        // room that TRTCCloud enters as ME must all be the same.
        assertEquals(start.getIntValue("roomid"), screen.getIntExtra("roomid", 0));
        TRTCMainActivity call = Robolectric.buildActivity(TRTCMainActivity.class, screen).setup().get();
        assertEquals(start.getIntValue("roomid"), TRTCCloud.sharedInstance(call).getParams().roomId);
        assertEquals(ME, TRTCCloud.sharedInstance(call).getParams().userId);

        // Hang-up finishes the screen at once and sends endVideo to the peer.
        call.findViewById(R.id.trtc_hangup).performClick();
        assertTrue(call.isFinishing());
        assertEquals("endVideo", receive(app, PEER).getString("operation"));
    }
}
