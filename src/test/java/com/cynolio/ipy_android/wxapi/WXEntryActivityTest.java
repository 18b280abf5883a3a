/*
 * Robolectric tests of WXEntryActivity, the screen that receives WeChat's login answer.
 * weChatAnswers builds a SendAuth.Resp and sends it through the open SDK's MMessageActV2 from a
 * context that reports the package com.tencent.mm. The activity this starts is then built and set
 * up. The account behind the codes new1 and demo comes from the local server that AppRule starts,
 * and outcomes are read from the started intent, the stored user_profile values, the session's
 * UCToken and toasts.
 */
package com.cynolio.ipy_android.wxapi;

import android.content.*;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.activity.LoginBindPhoneActivity;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.Shadows.shadowOf;

/** The test plays WeChat, answering through WeChat's own channel (MMessageActV2). */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest
{
    @Rule
    public AppRule app = new AppRule();

    /**
     * The application context, used for stored preferences, broadcasts and the send below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private WXEntryActivity weChatAnswers(int errCode, String code)
    {
        // state is set to ipy_android on every answer; errCode and code vary by test, with code
        // null when login fails.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "ipy_android";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send must return true, so a refused delivery fails here rather than later. Overriding
        // getPackageName makes the sender look like WeChat.
        assertTrue(MMessageActV2.send(new ContextWrapper(context) {
            @Override
            public String getPackageName() { return "com.tencent.mm"; }
        }, args));
        // The delivery starts WXEntryActivity from the application, and the screen is built from
        // that intent.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), sent.getComponent().getClassName());
        return Robolectric.buildActivity(WXEntryActivity.class, sent).setup().get();
    }

    private String profile(String key)
    {
        // Returns "" when the key is missing.
        return SharedPreferenceUtil.getData(context, "user_profile", key, "").toString();
    }

    @Test
    public void newAccountGoesToBindPhoneWithItsLogin() throws Exception
    {
        // Code new1 belongs to an account with no phone. The screen finishes, starts
        // LoginBindPhoneActivity with the login token and the WeChat details as extras, and the
        // session token stays at the "" that AppRule set.
        WXEntryActivity wx = weChatAnswers(BaseResp.ErrCode.ERR_OK, "new1");
        app.waitUntil(wx::isFinishing);

        Intent bind = shadowOf(wx).getNextStartedActivity();
        assertEquals(LoginBindPhoneActivity.class.getName(), bind.getComponent().getClassName());
        assertFalse(bind.getStringExtra("token").isEmpty());
        assertEquals("unionid-new1", bind.getStringExtra("unionid"));
        assertEquals("openid-new1", bind.getStringExtra("openid"));
        assertEquals(1, bind.getIntExtra("sex", 0));
        assertEquals("微信用户new1", bind.getStringExtra("nickname"));
        assertEquals("请绑定手机号", getTextOfLatestToast());
        assertEquals("", OA.getInstance().getOaUser().getUCToken());
    }

    @Test
    public void accountWithPhoneLogsIn() throws Exception
    {
        // A one-element array so the receiver can count; exactly one GRID_DATA refresh is expected
        // after the login.
        int[] grid = {0};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) { grid[0]++; }
        }, new IntentFilter("com.cynolio.refresh.GRID_DATA"));
        WXEntryActivity wx = weChatAnswers(BaseResp.ErrCode.ERR_OK, "demo");
        // The login ends both in finishing and in the broadcast, so the test waits for the two
        // together.
        app.waitUntil(() -> wx.isFinishing() && grid[0] == 1);

        // The token in memory is also stored under ucToken, next to the WeChat ids and nickname.
        assertEquals(OA.getInstance().getOaUser().getUCToken(), profile("ucToken"));
        assertEquals("unionid-demo", profile("unionid"));
        assertEquals("openid-demo", profile("openid"));
        assertEquals("微信用户demo", profile("nickname"));
        assertEquals("登录成功", getTextOfLatestToast());
    }

    @Test
    public void deniedAndCancelledSaySoAndClose()
    {
        // Denied and cancelled answers carry no code and are handled without a request: the toast
        // and finishing are checked at once, with no waiting.
        WXEntryActivity wx = weChatAnswers(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        assertEquals("被拒绝，登录失败", getTextOfLatestToast());
        assertTrue(wx.isFinishing());

        wx = weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals("发送取消，登录失败", getTextOfLatestToast());
        assertTrue(wx.isFinishing());
    }
}
