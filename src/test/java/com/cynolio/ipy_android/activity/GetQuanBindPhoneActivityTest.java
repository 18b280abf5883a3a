/*
 * Checks that an account known only by stored WeChat ids, with no phone, can bind one on
 * GetQuanBindPhoneActivity. The stored unionid and openid make MainActivity log in at start, and
 * the freshly built binding screen is then handed to the rule's phone-binding helper.
 */
package com.cynolio.ipy_android.activity;

import android.content.Context;

import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class GetQuanBindPhoneActivityTest
{
    @Rule
    public AppRule app = new AppRule();

    private static final String PHONE = "13800000012";

    @Test
    public void aWeChatAccountWithoutPhoneBindsOneForCoupons() throws Exception
    {
        // started with the WeChat login of a phoneless account
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferenceUtil.saveData(context, "user_profile", "unionid", "unionid-q1");
        SharedPreferenceUtil.saveData(context, "user_profile", "openid", "openid-q1");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Binding needs a session, so the test waits for the stored-id login to finish and set a
        // UC token before it opens the binding screen.
        app.waitUntil(() -> !OA.getInstance().getOaUser().getUCToken().isEmpty());

        app.bindPhone(Robolectric.buildActivity(GetQuanBindPhoneActivity.class).setup(), PHONE);
    }
}
