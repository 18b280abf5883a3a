package com.cynolio.ipy_android.activity;

import android.content.SharedPreferences;
import android.content.Intent;
import android.widget.EditText;

import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginBindPhoneActivityTest
{
    @Rule
    public AppRule app = new AppRule();

    private static final String PHONE = "13800000011";

    @Test
    public void aNewWeChatAccountBindsItsPhoneAndIsLoggedIn() throws Exception
    {
        // WeChat's answer for a new account
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "b1";
        wx.onResp(resp);
        app.waitUntil(wx::isFinishing);
        Intent start = shadowOf(wx).getNextStartedActivity();
        ActivityController<LoginBindPhoneActivity> screen = Robolectric.buildActivity(LoginBindPhoneActivity.class, start).setup();
        LoginBindPhoneActivity bind = screen.get();

        ((EditText) bind.findViewById(R.id.login_phone_number)).setText(PHONE);
        bind.findViewById(R.id.get_validate_code).performClick();
        app.waitUntil(() -> "发送成功".equals(getTextOfLatestToast()));
        String code = app.server.smsCode(PHONE);
        EditText codeField = bind.findViewById(R.id.login_validate_code);
        codeField.setText(code.equals("000000") ? "111111" : "000000");
        ShadowToast.reset();
        bind.findViewById(R.id.login_button).performClick();
        app.waitUntil(() -> getTextOfLatestToast() != null);
        assertEquals("验证码不正确或已经过期", getTextOfLatestToast());

        codeField.setText(code);
        bind.findViewById(R.id.login_button).performClick();
        app.waitUntil(bind::isFinishing);
        assertEquals("绑定成功", getTextOfLatestToast());
        screen.pause().stop().destroy();   // as Android does once it has finished; the countdown goes on without a window
        assertEquals(start.getStringExtra("token"), OA.getInstance().getOaUser().getUCToken());
        assertEquals(start.getStringExtra("uid"), OA.getInstance().getOaUser().getUCUserid());
        SharedPreferences profile = RuntimeEnvironment.getApplication().getSharedPreferences("user_profile", 0);
        assertEquals(start.getStringExtra("token"), profile.getString("ucToken", ""));
        assertEquals("unionid-b1", profile.getString("unionid", ""));
        assertEquals("openid-b1", profile.getString("openid", ""));
        assertEquals("微信用户b1", profile.getString("nickname", ""));
    }
}
