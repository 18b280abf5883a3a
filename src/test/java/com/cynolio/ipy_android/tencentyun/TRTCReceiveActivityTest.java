/*
 * Robolectric tests of the incoming call screen. After signIn, TencentServiceTest's ring or
 * ringing has PEER send a startVideo and builds the ringing screen from the activity the app
 * starts. Each way out of ringing is checked either by an endVideo reaching PEER or by the toast
 * shown when the other side ends the call.
 */
package com.cynolio.ipy_android.tencentyun;

import android.app.AlertDialog;
import android.app.KeyguardManager;

import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.cynolio.ipy_android.tencentyun.TencentServiceTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TRTCReceiveActivityTest
{
    @Rule
    public AppRule app = new AppRule();

    /**
     * Destroys the shared TencentService and clears TIMManager's listeners.
     */
    @After
    public void signOut() throws Exception
    {
        stop();
    }

    @Test
    public void hangUpCancelOfTheNetworkNoticeAndTheRingTimeoutSendEndVideo() throws Exception
    {
        signIn(app);
        TRTCReceiveActivity ringing = ring(app, 1001);
        // Hang-up finishes the ringing screen at once and tells the caller with endVideo.
        ringing.findViewById(R.id.hangup).performClick();
        assertTrue(ringing.isFinishing());
        assertEquals("endVideo", receive(app, PEER).getString("operation"));

        // No noticeAgain is stored, so the second ring shows the network notice; cancelling it
        // ends the ringing in the same way as a hang-up.
        ringing = ring(app, 1002);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络提醒", org.robolectric.Shadows.shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.waitUntil(() -> !ask.isShowing());
        assertTrue(ringing.isFinishing());
        assertEquals("endVideo", receive(app, PEER).getString("operation"));

        TRTCReceiveActivity unanswered = ring(app, 1003);
        // The timeout is counted on real time by the ring thread, so advancing the looper clock
        // cannot shorten it. Right after the sleep the screen is still open, and it closes only
        // once the endVideo that receive waits for has gone out.
        Thread.sleep(40000); // the ring thread counts on the wall clock
        assertTrue(!unanswered.isFinishing());
        assertEquals("endVideo", receive(app, PEER).getString("operation"));
        assertTrue(unanswered.isFinishing());
    }

    @Test
    public void theLockScreenComesBackWhenTheRingingScreenIsLeft() throws Exception
    {
        signIn(app);
        // The shadow of this lock shows whether the keyguard is disabled: the ringing screen
        // disables it, and taking the screen through destroy enables it again.
        KeyguardManager.KeyguardLock lock = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class).newKeyguardLock("test");
        ActivityController<TRTCReceiveActivity> ringing = ringing(app, 3001);
        assertTrue(!shadowOf(lock).isEnabled());
        ringing.get().findViewById(R.id.hangup).performClick();
        ringing.pause().stop().destroy();
        assertTrue(shadowOf(lock).isEnabled());
    }

    @Test
    public void endVideoFromTheCallerOrSelfVideoFromAnotherDeviceClosesTheRingingScreen() throws Exception
    {
        signIn(app);
        TRTCReceiveActivity ringing = ring(app, 2001);
        // endVideo from the caller closes the ringing screen with 通话被挂断.
        send(PEER, ME, "{\"operation\":\"endVideo\"}");
        app.waitUntil(ringing::isFinishing);
        assertEquals("通话被挂断", ShadowToast.getTextOfLatestToast());

        ringing = ring(app, 2002);
        // selfVideo sent from ME to ME, as from another device of the same user, closes it with
        // PC端已经接听.
        send(ME, ME, "{\"operation\":\"selfVideo\"}");
        app.waitUntil(ringing::isFinishing);
        assertEquals("PC端已经接听", ShadowToast.getTextOfLatestToast());
    }
}
