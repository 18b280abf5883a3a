/*
 * Robolectric tests for the coupon list and detail screens in MoreActivity. signIn stores a phone
 * and waits for the UC token. call then draws coupons straight through the server API, so the list
 * has rows when it is opened from the mine tab. Later waits poll the fragment in
 * fragment_container and the list's adapter for paged loading, the detail with its QR image, and
 * where the back button leads.
 */
package com.cynolio.ipy_android.fragment.quan;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.*;
import com.cynolio.ipy_android.application.OA;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.net.*;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyQuanListFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    private MainActivity main;
    private MoreActivity more;

    private void signIn() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_profile", Context.MODE_PRIVATE).edit()
                .putString("phoneNumber", "13900000001").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.waitUntil(() -> !OA.getInstance().getOaUser().getUCToken().equals(""));
    }

    private JSONObject call(String path, Object body) throws Exception {
        // Posts a JSON body with the signed-in user's token, which call needs signIn to have set
        // first.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/api/" + path).openConnection();
        c.setRequestProperty("token", OA.getInstance().getOaUser().getUCToken());
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(JSON.toJSONString(body).getBytes("UTF-8"));
        // The "\\A" delimiter makes Scanner return the whole response as one token, which is then
        // parsed as JSON.
        return JSON.parseObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    private Fragment shown() {
        return more.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private ListView list() {
        return more.findViewById(R.id.quan_list_view);
    }

    /** The list's first page has answered, as it has before a user can go back past the loading dialog. */
    private boolean listShown() {
        return shown() instanceof MyQuanListFragment && list().getAdapter() != null;
    }

    private View row(int i) {
        return list().getAdapter().getView(i, null, list());
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void mineListsCouponsByPagesAndUseOpensTheDetailWithItsQr() throws Exception {
        // The raised limit allows the four draws below. The added prize, with receiveAmount 300
        // and days -1, is expected later as row 0.
        app.server.seed.getJSONObject("activity").put("realnameMaxTimes", 10);
        app.server.seed.getJSONObject("activity").getJSONArray("prizes")
                .add(new JSONObject().fluentPut("receiveAmount", 300).fluentPut("minUsageAmount", 1000).fluentPut("days", -1));
        signIn();
        for (int i = 0; i < 4; i++) {
            // Each call requests a coupon with hit set to "1", filling the list before it is
            // opened.
            call("quan/request", new JSONObject().fluentPut("hit", "1"));
        }
        main.findViewById(R.id.mine).performClick();
        app.waitUntil(() -> true);
        main.findViewById(R.id.my_youhuiquan).performClick();
        more = Robolectric.buildActivity(MoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The first page holds 10 rows. Selecting the last one, at position 9, makes the list load
        // the next page, for 12 rows in all.
        app.waitUntil(() -> list().getAdapter() != null && list().getAdapter().getCount() == 10);
        list().setSelection(9);
        app.waitUntil(() -> list().getAdapter().getCount() == 12);
        View expired = row(0), usable = row(1);
        // Row 0 is the added prize: value 3, the state icon shown and no use button.
        assertEquals("3", text(expired, R.id.quan_value));
        assertEquals(View.VISIBLE, expired.findViewById(R.id.quan_state_icon).getVisibility());
        assertEquals(View.GONE, expired.findViewById(R.id.quan_use).getVisibility());
        assertEquals("5满20元可用7天后到期", text(usable, R.id.quan_value) + text(usable, R.id.min_use_value) + text(usable, R.id.quan_leave_text));
        assertEquals(View.VISIBLE, usable.findViewById(R.id.quan_use).getVisibility());
        usable.findViewById(R.id.quan_use).performClick();
        // Tapping use replaces the list with the detail fragment, whose fields fill in only when
        // its request answers.
        app.waitUntil(() -> shown() instanceof MyQuanDetailFragment && text(shown().getView(), R.id.quan_value).equals("5"));
        assertEquals("满20元可用", text(shown().getView(), R.id.min_use_value));
        assertTrue(text(shown().getView(), R.id.quan_youxiaoqixian).matches("有效期限：20.*至20.*"));
        ImageView qr = shown().getView().findViewById(R.id.erweima);
        // The QR image is set asynchronously, after the detail has loaded.
        app.waitUntil(() -> qr.getDrawable() != null);
        // The first back press returns from the detail to the list, and the second finishes
        // MoreActivity.
        more.onBackPressed();
        app.waitUntil(this::listShown);
        more.onBackPressed();
        assertTrue(more.isFinishing());
    }

    @Test
    public void backFromTheListOpenedByTheDrawReturnsToTheDraw() throws Exception {
        signIn();
        main.findViewById(R.id.main_get_quan).performClick();
        more = Robolectric.buildActivity(MoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The draw screen's loading must end before see_my_quan is tapped.
        app.waitWhileLoading();
        more.findViewById(R.id.see_my_quan).performClick();
        app.waitUntil(this::listShown);
        more.onBackPressed();
        // A list opened from the draw screen goes back to GetQuanFragment, and the activity stays
        // open.
        app.waitUntil(() -> shown() instanceof GetQuanFragment);
        assertFalse(more.isFinishing());
    }
}
