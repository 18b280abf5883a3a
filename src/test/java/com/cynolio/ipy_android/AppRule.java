package com.cynolio.ipy_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.application.OAUser;
import com.cynolio.ipy_android.utils.LoadingDialog;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;

/**
 * Starts the server stand-in on server_url's port for each test and clears the process-wide
 * session that the app keeps in static fields, as a fresh start of the app would.
 */
public class AppRule extends ExternalResource
{
    public AppServer server;

    @Override
    protected void before() throws Throwable
    {
        server = AppServer.start(8080);
        OAUser user = OA.getInstance().getOaUser();
        user.setUCToken("");
        user.setUCUserid("");
        user.setTemToken("");
        user.setStatus("");
        user.setIdCard("");
        OAUser.setRelName("");
        user.setUserModel(null);
        MainActivity.NOW_POS = -1;
    }

    @Override
    protected void after()
    {
        // Answers still out land in this test, not in the start-up of the next one.
        try {
            waitForAnswers();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            server.stop();
        }
    }

    /** Waits until the requests still out have answered and their answers are handled. */
    public void waitForAnswers() throws Exception
    {
        waitUntil(() -> OkHttpUtils.getClient().getDispatcher().getRunningCallCount() == 0
                && ShadowLooper.getShadowMainLooper().isIdle());
    }

    /** Runs the main looper until the condition holds, while the stand-ins answer on their threads. */
    public void waitUntil(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper.idleMainLooper();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits until the app's 加载中 dialog is down, as a user must before leaving the screen. */
    public void waitWhileLoading() throws Exception
    {
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Binds the phone on a screen of activity_get_phone_number as a user does: a wrong code is refused
     * and the sent one binds. Android then destroys the finished screen, which ends its countdown.
     */
    public void bindPhone(ActivityController<? extends Activity> screen, String phone) throws Exception
    {
        Activity bind = screen.get();
        ((EditText) bind.findViewById(R.id.login_phone_number)).setText(phone);
        bind.findViewById(R.id.get_validate_code).performClick();
        waitUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        String code = server.smsCode(phone);
        EditText codeField = bind.findViewById(R.id.login_validate_code);
        codeField.setText(code.equals("000000") ? "111111" : "000000");
        ShadowToast.reset();
        bind.findViewById(R.id.login_button).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("验证码不正确或已经过期", ShadowToast.getTextOfLatestToast());

        codeField.setText(code);
        bind.findViewById(R.id.login_button).performClick();
        waitUntil(bind::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }

    /** Waits for the next activity that the context (an activity or the application) starts. */
    public Intent nextStarted(Context from) throws Exception
    {
        ShadowContextWrapper shadow = Shadow.extract(from);
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }
}
