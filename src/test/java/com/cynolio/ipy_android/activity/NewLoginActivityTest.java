package com.cynolio.ipy_android.activity;

import android.content.*;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.*;

import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewLoginActivityTest
{
    @Rule
    public AppRule app = new AppRule();

    private static final String PHONE = "13900000001";
    private final Context context = RuntimeEnvironment.getApplication();
    private NewLoginActivity login;

    private void type(int field, String text)
    {
        ((EditText) login.findViewById(field)).setText(text);
    }

    /**
     * The reset ensures only a toast caused by this click is compared. A null toast means nothing
     * is checked.
     */
    private void click(int view, String toast)
    {
        ShadowToast.reset();
        login.findViewById(view).performClick();
        if (toast != null) {
            assertEquals(toast, getTextOfLatestToast());
        }
    }

    private void consent()
    {
        ((CheckBox) login.findViewById(R.id.login_checkbox)).setChecked(true);
    }

    @Test
    public void smsLoginStoresTheSessionBroadcastsAndCloses() throws Exception
    {
        int[] grid = {0};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) { grid[0]++; }
        }, new IntentFilter("com.cynolio.refresh.GRID_DATA"));
        ActivityController<NewLoginActivity> screen = Robolectric.buildActivity(NewLoginActivity.class).setup();
        login = screen.get();
        type(R.id.login_phone_number, PHONE);
        TextView getCode = login.findViewById(R.id.get_validate_code);
        click(R.id.get_validate_code, null);
        // Once the code has been sent, the button shows a 60-second countdown and stops taking
        // clicks.
        app.waitUntil(() -> "60s后重试".equals(getCode.getText().toString()));
        assertEquals("发送成功", getTextOfLatestToast());
        assertFalse(getCode.isClickable());

        // The rule's server reports the code it issued for this phone.
        type(R.id.login_validate_code, app.server.smsCode(PHONE));
        consent();
        click(R.id.login_button, null);
        // Success needs both the finish and exactly one GRID_DATA broadcast, which reached the
        // receiver registered above.
        app.waitUntil(() -> login.isFinishing() && grid[0] == 1);

        SharedPreferences profile = context.getSharedPreferences("user_profile", Context.MODE_PRIVATE);
        assertEquals(OA.getInstance().getOaUser().getUCToken(), profile.getString("ucToken", ""));
        assertEquals(PHONE, profile.getString("phoneNumber", ""));
        // The stored unionid comes from the server's record for this phone.
        assertEquals("unionid-demo", profile.getString("unionid", ""));
        // The activity's lifecycle is ended so its countdown does not keep running after the test.
        screen.pause().stop().destroy();   // as Android does once it has finished; the countdown stops with it
    }

    @Test
    public void malformedPhoneMissingConsentAndWrongCodeAreRefused() throws Exception
    {
        login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        // A ten-digit number starting with 12 fails the format check, both for requesting a code
        // and for logging in.
        type(R.id.login_phone_number, "1290000000");
        type(R.id.login_validate_code, "123456");
        click(R.id.get_validate_code, "手机号码格式不正确");
        click(R.id.login_button, "手机号码格式不正确");

        type(R.id.login_phone_number, PHONE);
        // With a valid phone, the missing consent box blocks both the SMS login and the WeChat
        // login.
        click(R.id.login_button, "请阅读并同意《隐私政策》");
        click(R.id.login_weixin, "请阅读并同意《隐私政策》");

        consent();
        // The code is checked on the server, so the refusal toast arrives asynchronously and must
        // be waited for.
        click(R.id.login_button, null);
        app.waitUntil(() -> getTextOfLatestToast() != null);
        assertEquals("验证码不正确或已经过期", getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals("", OA.getInstance().getOaUser().getUCToken());
    }

    @Test
    public void weChatAsksWeChatForAuthorisation() throws Exception
    {
        // WeChat installed, with the certificate the SDK checks it by
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        shadowOf(context.getPackageManager()).installPackage(weChat);

        login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        consent();
        click(R.id.login_weixin, null);

        // The request reaches WeChat as an activity start. The SendAuth.Req is rebuilt from the
        // extras to check its scope and state.
        Intent toWeChat = shadowOf(login).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(toWeChat.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("ipy_android", req.state);
        // The appid inside the message content must be the seeded WeChat app id.
        assertEquals(app.server.seed.getString("wxAppId"),
                Uri.parse(toWeChat.getStringExtra("_mmessage_content")).getQueryParameter("appid"));
        // The login screen finishes as soon as the request has gone out.
        assertTrue(login.isFinishing());
    }
}
