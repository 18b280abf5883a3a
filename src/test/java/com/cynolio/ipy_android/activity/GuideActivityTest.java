/*
 * Tests GuideActivity, the launch screen, under Robolectric. There the app fails GuideActivity's
 * signature check, so the activity toasts and finishes at once. behindTheCheck clears that finish
 * and then calls the private step that normally follows the check (checkVersion or init) by
 * reflection. Each test first edits the rule's server seed or the user_profile preferences, then
 * runs a step and waits in mainStarted until the activity has finished and handed over to
 * MainActivity. The version tests cover the update dialog, a download that fails and every way the
 * check can come to nothing. The login tests cover a stored phone, stored WeChat ids and the
 * temporary-token fallback, and check the result against the server's own user record and the
 * stored profile.
 */
package com.cynolio.ipy_android.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.application.OAUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest
{
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void launcherRefusesAnAppNotSignedWithTheNamedKey()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest makes GuideActivity the launcher, so the test starts it with the real
        // launch intent rather than with a bare one.
        assertEquals(GuideActivity.class.getName(), launch.getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();

        // The test build is not signed with the key GuideActivity checks for, so the check fails:
        // a toast appears and the activity finishes straight away.
        assertEquals("签名校验失败，退出应用", ShadowToast.getTextOfLatestToast());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aNewerVersionOffersTheUpdateWhoseUnsignedArchiveFailsThenLoginFollows() throws Exception
    {
        app.server.seed.getJSONObject("version").put("updatetime", 1717243200000L);   // midday UTC: one date everywhere
        // The seeded version is newer than the app's own, so checkVersion builds the update
        // dialog.
        GuideActivity guide = behindTheCheck("checkVersion");
        // The dialog exists before its size line is filled in, so the test also waits for the size
        // text; waiting only for the dialog could read an empty line.
        app.waitUntil(() -> guide.dialog != null && text(guide, R.id.size).startsWith("版本大小："));
        assertEquals("发布版本：1.1.0", text(guide, R.id.version));
        assertEquals("发布时间：2024-06-01", text(guide, R.id.time));

        // Confirm asks for storage permission with request code 101. Robolectric shows no prompt,
        // so the test delivers a granted result itself.
        guide.dialog.findViewById(R.id.confirm).performClick();
        assertEquals(101, shadowOf(guide).getLastRequestedPermission().requestCode);
        guide.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the download runs, and the activity still moves on to MainActivity.
        mainStarted(guide);

        assertEquals("100%", text(guide, R.id.progress_number));
        // The archive the server hands out is not signed as the app is. The download is therefore
        // reported as failed even at 100%, and no file is left in Downloads.
        assertTrue(ShadowToast.showedToast("下载失败"));
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                guide.getString(R.string.app_name) + ".apk");
        assertFalse(apk.exists());
        // Neither a phone nor WeChat ids were stored, so the login that followed is the temporary
        // one. Its token is also written to user_profile as temToken.
        String token = OA.getInstance().getOaUser().getTemToken();   // nothing stored, a temporary token
        assertFalse(token.isEmpty());
        assertEquals(token, profile().getString("temToken", ""));
    }

    @Test
    public void cancelNoNewerVersionOrAFailedCheckGoStraightOnToLogin() throws Exception
    {
        GuideActivity cancelled = behindTheCheck("checkVersion");
        app.waitUntil(() -> cancelled.dialog != null);
        // Cancelling the dialog skips the download but still leads on to MainActivity.
        cancelled.dialog.findViewById(R.id.cancel).performClick();
        mainStarted(cancelled);

        // Three ways to get no dialog follow: versionno 1 is not newer than the app; with no
        // version record the server has nothing to report; and a plain string in place of the
        // record stands for a refusal.
        app.server.seed.getJSONObject("version").put("versionno", 1);
        assertLoginWithoutDialog(behindTheCheck("checkVersion"));
        app.server.seed.remove("version");
        assertLoginWithoutDialog(behindTheCheck("checkVersion"));
        app.server.seed.put("version", "版本服务维护中");   // the server refuses
        assertLoginWithoutDialog(behindTheCheck("checkVersion"));

        // With the server gone the check itself fails: a toast reports it, and the login step
        // still runs.
        app.server.stop();
        assertLoginWithoutDialog(behindTheCheck("checkVersion"));
        assertTrue(ShadowToast.showedToast("获取版本信息失败"));
    }

    @Test
    public void aStoredPhoneLogsInByPhone() throws Exception
    {
        // A stored phone number selects the phone login. userInfo then asks the server which user
        // the resulting token belongs to.
        profile().edit().putString("phoneNumber", "13900000001").commit();
        mainStarted(behindTheCheck("init"));
        OAUser user = OA.getInstance().getOaUser();
        JSONObject row = userInfo(user.getUCToken());
        assertEquals("13900000001", row.getString("phoneNO"));
        assertEquals(row.getString("uid"), user.getUCUserid());
        assertEquals(user.getUCToken(), profile().getString("ucToken", ""));
    }

    @Test
    public void storedWeChatIdsRunUcLoginInsertCacheAndLastLogin() throws Exception
    {
        // The stored nickname and sex go along with the WeChat ids. The server record keeps the
        // nickname and gains a last-login time, and the new token is stored as ucToken.
        profile().edit().putString("unionid", "unionid-demo").putString("openid", "openid-demo")
                .putString("nickname", "微信昵称").putInt("sex", 1).commit();
        mainStarted(behindTheCheck("init"));
        OAUser user = OA.getInstance().getOaUser();
        JSONObject row = userInfo(user.getUCToken());
        assertEquals("unionid-demo", row.getString("unionId"));
        assertEquals(row.getString("uid"), user.getUCUserid());
        assertEquals("微信昵称", row.getString("nickName"));
        assertNotNull(row.get("lastLoginTime"));
        assertEquals(user.getUCToken(), profile().getString("ucToken", ""));
    }

    @Test
    public void aRefusedPhoneLoginFallsBackToTheTemporaryOne() throws Exception
    {
        // The server refuses a phone it has never seen. The toast says so, no UC token is set, and
        // the temporary login is used instead.
        profile().edit().putString("phoneNumber", "13911112222").commit();
        mainStarted(behindTheCheck("init"));
        assertTrue(ShadowToast.showedToast("该手机号未登录过，请使用验证码登录"));
        assertEquals("", OA.getInstance().getOaUser().getUCToken());
        assertFalse(OA.getInstance().getOaUser().getTemToken().isEmpty());
    }

    @Test
    public void aStoredUnionidWithoutOpenidFallsBackToTheTemporaryLogin() throws Exception
    {
        // A unionid without an openid is not enough for the WeChat login, so the temporary login
        // is used.
        profile().edit().putString("unionid", "unionid-demo").commit();
        mainStarted(behindTheCheck("init"));
        assertFalse(OA.getInstance().getOaUser().getTemToken().isEmpty());
    }

    /** The launcher refuses; the step after the check is then run on it, as a signed app would. */
    private static GuideActivity behindTheCheck(String step) throws Exception
    {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertEquals("签名校验失败，退出应用", ShadowToast.getTextOfLatestToast());
        // Clears the finish caused by the refused check, so that mainStarted waits for the finish
        // caused by the step itself.
        shadowOf(guide).resetIsFinishing();
        // The step is a private, no-argument method on GuideActivity, so it can only be reached by
        // reflection.
        Method next = GuideActivity.class.getDeclaredMethod(step);
        next.setAccessible(true);
        next.invoke(guide);
        return guide;
    }

    private Intent mainStarted(GuideActivity guide) throws Exception
    {
        // Finishing marks the handover, and the activity started just before it must be
        // MainActivity.
        app.waitUntil(() -> guide.isFinishing());
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void assertLoginWithoutDialog(GuideActivity guide) throws Exception
    {
        mainStarted(guide);
        // A null dialog shows that the update dialog was never built in that run.
        assertNull(guide.dialog);
    }

    private static String text(GuideActivity guide, int id)
    {
        return ((TextView) guide.dialog.findViewById(id)).getText().toString();
    }

    private static SharedPreferences profile()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_profile", Context.MODE_PRIVATE);
    }

    /** The server's own record of the user a token belongs to. */
    private static JSONObject userInfo(String token) throws Exception
    {
        // Calls the test server's user-info endpoint, sending the token as a header as the app
        // does.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/api/user/info").openConnection();
        c.setRequestProperty("token", token);
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // body. The user is the first element of its rows array.
            return JSON.parseObject(in.useDelimiter("\\A").next()).getJSONArray("rows").getJSONObject(0);
        }
    }
}
