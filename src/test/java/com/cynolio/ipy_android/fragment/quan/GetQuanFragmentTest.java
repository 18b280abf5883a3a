/*
 * Robolectric tests for the coupon draw screen. openAs stores a login, starts MainActivity, waits
 * for a UC token, taps the draw entry and builds MoreActivity from the intent this starts. Server
 * seed values set before startup decide the outcome: how many draws a user has, whether a draw
 * wins, and whether an activity exists at all. waitFor and dialog poll the four count labels and
 * the latest alert dialog, because the draw's results arrive asynchronously.
 */
package com.cynolio.ipy_android.fragment.quan;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.*;
import com.cynolio.ipy_android.application.OA;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GetQuanFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    private MainActivity main;
    private MoreActivity more;

    private void openAs(String key, String value) throws Exception {
        // commit writes at once, so MainActivity reads the value at startup. An openid is always
        // stored next to the given key.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_profile", Context.MODE_PRIVATE).edit()
                .putString(key, value).putString("openid", "openid-x").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a UC token, the draw entry would open the login screen instead of MoreActivity.
        app.waitUntil(() -> !OA.getInstance().getOaUser().getUCToken().equals(""));
        main.findViewById(R.id.main_get_quan).performClick();
        // Robolectric does not launch the started activity itself, so MoreActivity is built from
        // the intent that main started.
        more = Robolectric.buildActivity(MoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private String text(int id) {
        return ((TextView) more.findViewById(id)).getText().toString();
    }

    private String counts() {
        // The four labels are joined with "|" so that a single contains check can match several of
        // them in order.
        return text(R.id.top_bottom_text) + "|" + text(R.id.today_count) + "|" + text(R.id.has_quan_count) + "|" + text(R.id.guajiang_text);
    }

    private void waitFor(String text) throws Exception {
        // Also waits until the latest alert dialog, such as the loading one, is no longer showing,
        // so the counts read are final.
        app.waitUntil(() -> counts().contains(text) && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private AlertDialog dialog(int id) throws Exception {
        // The view id tells the dialogs apart: close_icon for a win, back_to_quan for a loss, and
        // to_get_phone_number or to_real_name_status when the user is asked to act.
        app.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && ShadowAlertDialog.getLatestAlertDialog().findViewById(id) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void realNamedUserDrawsAndWinsAndTheCountsChange() throws Exception {
        // The factor seeded here is 100, and the next test uses -1; the outcomes follow from the
        // assertions, a win here and a loss there.
        app.server.seed.getJSONObject("activity").put("factor", 100);
        openAs("phoneNumber", "13900000001");
        waitFor("已有0人参与|您今天还可抽取3张消费券|您已抽取优惠券0次|点击抽奖消费券");
        more.findViewById(R.id.guajiang).performClick();
        AlertDialog won = dialog(R.id.close_icon);
        assertEquals("消费券2张", ((TextView) won.findViewById(R.id.request_quan_number)).getText().toString());
        won.findViewById(R.id.close_icon).performClick();
        // One winning draw of two coupons moves the counts from 0 participants, 3 draws left and 0
        // drawn to 1, 2 and 2.
        waitFor("已有1人参与|您今天还可抽取2张消费券|您已抽取优惠券2次|点击抽奖消费券");
    }

    @Test
    public void userWithoutRealNameHasOneDrawAndMayLose() throws Exception {
        app.server.seed.getJSONObject("activity").put("factor", -1);
        openAs("phoneNumber", "13900000002");
        waitFor("您今天还可抽取1张消费券");
        // A user without real-name verification gets one draw, and the label offers two more after
        // verifying.
        assertEquals("实名认真可再获得2次抽奖机会", text(R.id.get_more_count_text));
        more.findViewById(R.id.guajiang).performClick();
        AlertDialog lost = dialog(R.id.back_to_quan);
        assertNull(lost.findViewById(R.id.request_quan_number));
        lost.findViewById(R.id.back_to_quan).performClick();
        // Losing the single draw leaves 0 draws and the "明天再来" label, and the scratch area stops
        // accepting taps.
        waitFor("已有1人参与|您今天还可抽取0张消费券|您已抽取优惠券0次|明天再来");
        assertFalse(more.findViewById(R.id.guajiang).isClickable());
    }

    @Test
    public void withoutPhoneTheScratchAreaOffersBindingOrRealName() throws Exception {
        // A login by unionid with no phone, so the scratch area asks the user to act instead of
        // drawing.
        openAs("unionid", "unionid-nophone");
        waitFor("您今天还可抽取1张消费券");
        more.findViewById(R.id.guajiang).performClick();
        AlertDialog ask = dialog(R.id.to_get_phone_number);
        ask.findViewById(R.id.to_get_phone_number).performClick();
        assertEquals(GetQuanBindPhoneActivity.class.getName(),
                shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        more.findViewById(R.id.guajiang).performClick();
        dialog(R.id.to_real_name_status).findViewById(R.id.to_real_name_status).performClick();
        assertTrue(shadowOf(more).getNextStartedActivity().getStringExtra("wholeUrl").contains("page/realName"));
    }

    @Test
    public void activityNotStartedAndMerchantListNeedsLocation() throws Exception {
        // Without an activity in the seed, the screen shows that the activity has not started and
        // disables drawing.
        app.server.seed.remove("activity");
        openAs("phoneNumber", "13900000001");
        waitFor("活动未开始！");
        assertFalse(more.findViewById(R.id.guajiang).isClickable());
        more.findViewById(R.id.see_shangjia_list).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(more).getLastRequestedPermission();
        assertEquals(105, asked.requestCode & 0xffff);
        // The full request code, fragment bits included, is passed back so that the result reaches
        // the fragment that asked; both permissions are granted.
        more.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent page = shadowOf(more).getNextStartedActivity();
        assertEquals(UrlForRealNameActivity.class.getName() + "|便民生活", page.getComponent().getClassName() + "|" + page.getStringExtra("title"));
    }

    @Test
    public void aRefusedRealNameStatusClosesTheLoadingDialogAndTheScreen() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_profile", Context.MODE_PRIVATE).edit().putString("phoneNumber", "13900000001").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.waitUntil(() -> !OA.getInstance().getOaUser().getUCToken().equals(""));
        main.findViewById(R.id.main_get_quan).performClick();
        // The token is replaced after the tap but before MoreActivity starts, so its real-name
        // status request is refused.
        OA.getInstance().getOaUser().setUCToken("expired-token");
        more = Robolectric.buildActivity(MoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        app.waitUntil(() -> "获取实名认证状态失败，请重新进入".equals(ShadowToast.getTextOfLatestToast()));
        // On that refusal, the loading dialog must be closed as well as the screen finished, with
        // the toast shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(more.isFinishing());
    }
}
