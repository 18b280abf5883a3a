package com.cynolio.ipy_android.activity;

import android.content.Context;
import android.widget.EditText;

import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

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
        app.waitUntil(() -> !OA.getInstance().getOaUser().getUCToken().isEmpty());

        ActivityController<GetQuanBindPhoneActivity> screen = Robolectric.buildActivity(GetQuanBindPhoneActivity.class).setup();
        GetQuanBindPhoneActivity bind = screen.get();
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
    }
}
