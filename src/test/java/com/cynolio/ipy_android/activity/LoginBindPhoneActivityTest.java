/*
 * Follows a new WeChat account from WeChat's answer to a bound phone. WXEntryActivity receives a
 * SendAuth response carrying a code, finishes, and the intent it started opens
 * LoginBindPhoneActivity, which the rule's helper then binds. Afterwards the token and uid carried
 * in that intent are the session, and the WeChat ids and nickname are kept in user_profile.
 */
package com.cynolio.ipy_android.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;

import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;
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
        // The assertions below expect the server to answer code b1 with a unionid, openid and
        // nickname that all end in b1.
        resp.code = "b1";
        wx.onResp(resp);
        // onResp hands the code on and does its work asynchronously. The activity finishes once it
        // has started the binding screen, whose intent is then read back.
        app.waitUntil(wx::isFinishing);
        Intent start = shadowOf(wx).getNextStartedActivity();
        app.bindPhone(Robolectric.buildActivity(LoginBindPhoneActivity.class, start).setup(), PHONE);
        // Binding turns the token and uid passed in the intent into the logged-in user, and the
        // token is also stored as ucToken.
        assertEquals(start.getStringExtra("token"), OA.getInstance().getOaUser().getUCToken());
        assertEquals(start.getStringExtra("uid"), OA.getInstance().getOaUser().getUCUserid());
        SharedPreferences profile = RuntimeEnvironment.getApplication().getSharedPreferences("user_profile", Context.MODE_PRIVATE);
        assertEquals(start.getStringExtra("token"), profile.getString("ucToken", ""));
        assertEquals("unionid-b1", profile.getString("unionid", ""));
        assertEquals("openid-b1", profile.getString("openid", ""));
        assertEquals("微信用户b1", profile.getString("nickname", ""));
    }
}
