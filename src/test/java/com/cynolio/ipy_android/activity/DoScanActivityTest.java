/*
 * Robolectric tests of coupon redemption through DoScanActivity and MoreActivity against the local
 * AppServer. The helpers call the server's API directly over HTTP to log a customer in, draw
 * coupons and read their QR texts. signIn stores a phone in the user_profile prefs and starts
 * MainActivity, then opens UrlForRealNameActivity, whose page bridge starts the scan screens. A
 * scan is simulated by granting the permission request and feeding the scanner's result back, and
 * openMore then builds the MoreActivity the scan started. Merchant and customer sides both run,
 * with whole and fractional amounts.
 */
package com.cynolio.ipy_android.activity;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.fragment.quan.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Method;
import java.net.*;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoScanActivityTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * CUSTOMER is the account that draws coupons; SHOP is the QR text a customer scans to pay the
     * merchant.
     */
    private static final String CUSTOMER = "13900000001", SHOP = "ipy:company:C1001";

    private UrlForRealNameActivity host;
    private MoreActivity more;
    /**
     * Holds the last permission request already granted, because getLastRequestedPermission keeps
     * returning it; this way scan grants each request only once.
     */
    private ShadowActivity.PermissionsRequest answered;

    /**
     * Sends the token header and, when a body is given, the body as JSON, which turns the
     * connection into a POST. The \A delimiter makes Scanner return the whole response as one
     * token for parsing.
     */
    private JSONObject call(String path, String token, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/api/" + path).openConnection();
        c.setRequestProperty("token", token);
        if (body != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.getOutputStream().write(JSON.toJSONString(body).getBytes("UTF-8"));
        }
        return JSON.parseObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    private String customerToken() throws Exception {
        // Logs in afresh on every call and reads the token from newPrimaryKeys.
        return call("login/phone?phoneNO=" + CUSTOMER, "", null).getJSONObject("newPrimaryKeys").getString("token");
    }

    /**
     * Draws coupons for the customer with hit=1 and lists them. For each row it fetches the
     * detail, whose qrcodeUrl carries the QR content in its text parameter. The array keeps the
     * order of the quan/mine rows.
     */
    private String[] customerCoupons() throws Exception {
        String token = customerToken();
        call("quan/request", token, new JSONObject().fluentPut("hit", "1"));
        JSONArray rows = call("quan/mine", token, new JSONObject()).getJSONArray("rows");
        String[] qr = new String[rows.size()];
        for (int i = 0; i < qr.length; i++) {
            String url = call("quan/detail?couponNO=" + rows.getJSONObject(i).getString("couponNO"), token, null)
                    .getJSONArray("rows").getJSONObject(0).getString("qrcodeUrl");
            qr[i] = Uri.parse(url).getQueryParameter("text");
        }
        return qr;
    }

    private void signIn(String phone) throws Exception {
        // The stored phone is the account the app signs in as; the wait below ends once the login
        // has set a UC token.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_profile", Context.MODE_PRIVATE).edit().putString("phoneNumber", phone).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        app.waitUntil(() -> !OA.getInstance().getOaUser().getUCToken().equals(""));
        host = Robolectric.buildActivity(UrlForRealNameActivity.class, new Intent().putExtra("wholeUrl", "http://localhost:8080/page/shop")).setup().get();
    }

    private void bridge(String params) throws Exception {
        // Calls the page's myActivity interface as page JavaScript would, passing JSON that names
        // the activity to open. setAccessible lets the method be invoked even when the interface's
        // class is not public.
        Object bridge = shadowOf((WebView) host.findViewById(R.id.requestWebView)).getJavascriptInterface("myActivity");
        Method open = bridge.getClass().getMethod("open", String.class);
        open.setAccessible(true);
        open.invoke(bridge, params);
    }

    private DoScanActivity openFromPage() throws Exception {
        bridge("{\"activity\":\"DoScanActivity\"}");
        // The bridge only records a started intent, so the screen is built from that intent to
        // receive its extras.
        return Robolectric.buildActivity(DoScanActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the dialog the click opened, taken as the latest AlertDialog shown.
     */
    private AlertDialog click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Enters the spend in the dialog that do_scan opens and confirms it; the scan helper then
     * expects the scanner to have been started.
     */
    private void amount(DoScanActivity scan, String amount) {
        AlertDialog dialog = click(scan, R.id.do_scan);
        ((EditText) dialog.findViewById(R.id.rel_value)).setText(amount);
        dialog.findViewById(R.id.confirm).performClick();
    }

    /**
     * On a screen's first scan the activity asks for a permission with request code 102. This
     * grants it and delivers the result, after which the scanner must be pending for result with
     * code 1002.
     */
    private void scan(Activity activity, String text) throws Exception {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            assertEquals(102, asked.requestCode);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(102, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, because a request started from a support fragment
        // carries a fragment index in the upper bits.
        assertEquals(1002, started.requestCode & 0xffff);
        // Answers the scanner with an OK result holding the text under qr_scan_result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", text));
    }

    private void openMore(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        // Other activities may start first, so started intents are taken and dropped until one for
        // MoreActivity appears.
        app.waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && String.valueOf(next[0].getComponent()).contains("MoreActivity"));
        more = Robolectric.buildActivity(MoreActivity.class, next[0]).setup().get();
    }

    private Fragment shown() {
        return more.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private ListView list() throws Exception {
        // The adapter is set only after the coupon list has loaded from the server, so the helper
        // waits for it.
        app.waitUntil(() -> ((ListView) more.findViewById(R.id.quan_list_view)).getAdapter() != null);
        return more.findViewById(R.id.quan_list_view);
    }

    private View row(int i) throws Exception {
        // Builds the row fresh from the adapter instead of reading an on-screen child, so it works
        // before layout.
        return list().getAdapter().getView(i, null, list());
    }

    /**
     * Joins the texts of the given views, each followed by |, so that one assertEquals checks
     * several fields; texts 2 and 15 give 2|15|.
     */
    private static String texts(View parent, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(((TextView) parent.findViewById(id)).getText()).append('|');
        return sb.toString();
    }

    private void toast(String text) throws Exception {
        app.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Merchant flow: an empty amount is refused and the dialog stays open. With 100 entered,
     * scanning the second coupon opens its details, and continue_to_scan adds the first. Redeeming
     * both is then confirmed by the server's count of used coupons. Rescanning a used coupon,
     * scanning one from a prize that has already expired, and scanning an unknown QR each end in
     * their own toast.
     */
    @Test
    public void merchantChecksTwoCouponsAndRedeemsThem() throws Exception {
        String[] qr = customerCoupons();
        signIn("13900000002");
        DoScanActivity scan = openFromPage();
        AlertDialog empty = click(scan, R.id.do_scan);
        empty.findViewById(R.id.confirm).performClick();
        assertEquals("请输入消费金额", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isShowing());
        empty.findViewById(R.id.cancel).performClick();
        amount(scan, "100");
        scan(scan, qr[1]);
        openMore(scan);
        assertEquals("10|商家：濮阳老街小吃|姓名：张三|电话：" + CUSTOMER + "|",
                texts(row(0), R.id.quan_value, R.id.company_name, R.id.user_name, R.id.user_tel));
        more.findViewById(R.id.continue_to_scan).performClick();
        scan(more, qr[0]);
        app.waitUntil(() -> list().getAdapter().getCount() == 2);
        AlertDialog totals = click(more, R.id.to_use_quan);
        // The first row is worth 10, so the other coupon supplies 5 of the 15 total; the entered
        // 100 is shown as 100.0.
        assertEquals("使用张数：2张|优惠额度：15元|最低消费：70元|实际消费：100.0元|", texts(totals.getWindow().getDecorView(), R.id.count_text, R.id.value_text, R.id.min_text, R.id.rel_value_text));
        totals.findViewById(R.id.confirm).performClick();
        toast("核销成功");
        assertTrue(more.isFinishing());
        // couponStatus 1 selects the customer's used coupons, and both redeemed ones must be
        // counted.
        assertEquals(2, call("quan/mine", customerToken(), new JSONObject().fluentPut("couponStatus", "1")).getIntValue("total"));
        amount(scan, "100");
        scan(scan, qr[0]);
        openMore(scan);
        toast("已经核销过的消费券，不能再次使用");
        // Setting days to -1 on that prize makes coupons drawn after it already expired, so the
        // freshly drawn coupon scanned next is refused.
        app.server.seed.getJSONObject("activity").getJSONArray("prizes").getJSONObject(1).put("days", -1);
        amount(scan, "100");
        scan(scan, customerCoupons()[0]);
        openMore(scan);
        toast("已经过期的消费券，不能使用");
        amount(scan, "100");
        scan(scan, "ipy:unknown");
        toast("无法识别的二维码");
    }

    /**
     * Customer flow: with 60 entered, scanning SHOP lists the customer's two coupons for that
     * merchant. Selecting both exceeds the limit and makes the button unclickable, and unselecting
     * one restores it. Using that coupon shows the receipt fragment with the totals and the
     * merchant.
     */
    @Test
    public void customerPaysAMerchantWithCouponsWithinTheAmountAndGetsAReceipt() throws Exception {
        customerCoupons();
        signIn(CUSTOMER);
        DoScanActivity scan = openFromPage();
        amount(scan, "60");
        scan(scan, SHOP);
        openMore(scan);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("濮阳老街小吃|", texts(more.getWindow().getDecorView(), R.id.company_name));
        row(0).findViewById(R.id.quan_list_checkbox).performClick();
        row(1).findViewById(R.id.quan_list_checkbox).performClick();
        TextView use = more.findViewById(R.id.to_use);
        assertEquals("选择的优惠券超过上限", use.getText().toString());
        assertTrue(!use.isClickable());
        row(0).findViewById(R.id.quan_list_checkbox).performClick();
        assertEquals("使用优惠券", use.getText().toString());
        click(more, R.id.to_use).findViewById(R.id.confirm).performClick();
        app.waitUntil(() -> shown() instanceof QuanSuccessAfterUseFragment && shown().getView() != null);
        assertEquals("使用张数：1张|优惠额度：10元|最低消费：50元|实际消费：60.0元|商家：濮阳老街小吃|",
                texts(shown().getView(), R.id.count_text, R.id.value_text, R.id.min_text, R.id.rel_value_text, R.id.company_name));
        // Only the start of the use time is checked, because the value comes from the current
        // clock.
        assertTrue(texts(shown().getView(), R.id.use_time).startsWith("使用时间：20"));
    }

    /**
     * Gives the second prize a value and a minimum with cents; amounts are stored in hundredths,
     * so 250 appears as 2.5.
     */
    private void couponsWithCents() {
        app.server.seed.getJSONObject("activity").getJSONArray("prizes").getJSONObject(1)
                .fluentPut("receiveAmount", 250).fluentPut("minUsageAmount", 1012);
    }

    /**
     * One cent-valued coupon is redeemed first. Fresh coupons are then drawn, one is listed, and
     * it is redeemed directly on the server while the list is open. The next scan is refused, and
     * both the adapter count and the shown rows must drop to zero.
     */
    @Test
    public void merchantRedeemsACouponWithCentsAndAListThatChangesStaysBound() throws Exception {
        couponsWithCents();
        String[] qr = customerCoupons();
        signIn("13900000002");
        DoScanActivity scan = openFromPage();
        amount(scan, "10.12");
        scan(scan, qr[0]);
        openMore(scan);
        assertEquals("2.5|", texts(row(0), R.id.quan_value));
        AlertDialog totals = click(more, R.id.to_use_quan);
        assertEquals("使用张数：1张|优惠额度：2.5元|最低消费：10.1元|实际消费：10.12元|", texts(totals.getWindow().getDecorView(), R.id.count_text, R.id.value_text, R.id.min_text, R.id.rel_value_text));
        totals.findViewById(R.id.confirm).performClick();
        toast("核销成功");

        String[] nextQr = customerCoupons();
        amount(scan, "100");
        scan(scan, nextQr[0]);
        openMore(scan);
        assertEquals(1, list().getAdapter().getCount());
        // The coupon number is the third colon-separated field of the QR text.
        assertTrue(call("quan/useBatch?q=" + SHOP, customerToken(), new JSONObject().fluentPut("couponNOs", nextQr[0].split(":")[2])
                .fluentPut("goodsAmount", "5000")).getBooleanValue("isSucceed"));
        more.findViewById(R.id.continue_to_scan).performClick();
        scan(more, nextQr[1]);
        toast("已经核销过的消费券，不能再次使用");
        ListView list = list();
        app.waitUntil(() -> list.getChildCount() == 0);
        assertEquals(0, list.getCount());
    }

    /**
     * Customer side with cents: one 2.5 coupon against 10.12 spent must keep the cents in both the
     * totals dialog and the receipt.
     */
    @Test
    public void customerPaysAnAmountWithCentsWithACouponWorthCents() throws Exception {
        couponsWithCents();
        customerCoupons();
        signIn(CUSTOMER);
        DoScanActivity scan = openFromPage();
        amount(scan, "10.12");
        scan(scan, SHOP);
        openMore(scan);
        row(0).findViewById(R.id.quan_list_checkbox).performClick();
        AlertDialog totals = click(more, R.id.to_use);
        assertEquals("使用张数：1张|优惠额度：2.5元|最低消费：10.1元|实际消费：10.12元|", texts(totals.getWindow().getDecorView(), R.id.count_text, R.id.value_text, R.id.min_text, R.id.rel_value_text));
        totals.findViewById(R.id.confirm).performClick();
        app.waitUntil(() -> shown() instanceof QuanSuccessAfterUseFragment && shown().getView() != null);
        assertEquals("优惠额度：2.5元|实际消费：10.12元|", texts(shown().getView(), R.id.value_text, R.id.rel_value_text));
    }

    /**
     * Recreating the screen replaces the activity instance, so the entered 60 must be restored for
     * it to reach the params extra of the screen started after the scan.
     */
    @Test
    public void theAmountOutlivesTheScreenRecreatedWhileTheScannerIsOpen() throws Exception {
        signIn(CUSTOMER);
        bridge("{\"activity\":\"DoScanActivity\"}");
        ActivityController<DoScanActivity> screen = Robolectric.buildActivity(DoScanActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // With the camera already granted, no permission request comes first, so confirm leads
        // straight to the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        amount(screen.get(), "60");
        Intent scanner = shadowOf(screen.get()).getNextStartedActivity();
        screen.recreate();   // the system reclaims the screen while the scanner is open
        // The scanner's result is delivered to the recreated instance, as Android does once the
        // screen is restored.
        shadowOf(screen.get()).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", SHOP));
        assertEquals("60", JSON.parseObject(app.nextStarted(screen.get()).getStringExtra("params")).getString("relValue"));
    }

    /**
     * The page can start the scanner itself with code 1002 and an amount, and it reaches the same
     * screens as DoScanActivity. The merchant account holds no coupons, so scanning SHOP shows
     * to_see_my_quan, which leads to GetQuanFragment.
     */
    @Test
    public void thePageHostsOwnScanReachesTheSameScreensAndNoCouponsOffersTheDraw() throws Exception {
        String[] qr = customerCoupons();
        signIn("13900000002");
        bridge("{\"activity\":\"CaptureActivity\",\"code\":1002,\"relValue\":\"80\"}");
        scan(host, qr[1]);
        openMore(host);
        assertEquals("10|", texts(row(0), R.id.quan_value));
        bridge("{\"activity\":\"CaptureActivity\",\"code\":1002,\"relValue\":\"80\"}");
        scan(host, SHOP);
        openMore(host);
        app.waitUntil(() -> more.findViewById(R.id.to_see_my_quan).getVisibility() == View.VISIBLE);
        assertEquals("濮阳老街小吃|", texts(more.getWindow().getDecorView(), R.id.company_name));
        more.findViewById(R.id.to_see_my_quan).performClick();
        app.waitUntil(() -> shown() instanceof GetQuanFragment);
    }
}
