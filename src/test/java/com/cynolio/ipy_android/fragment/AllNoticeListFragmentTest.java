/*
 * Drives the notice list screen end to end under Robolectric: each test starts MainActivity, waits
 * for a start-up token, taps the home notice entry and builds MoreActivity from the intent that
 * tap started. Titles are read back through the list's adapter, so assertions see the rows the
 * screen would render. The AppRule server answers the requests, and waitUntil polls until the
 * asynchronous loads arrive, so each assertion after a click or search first waits for the
 * expected row count.
 */
package com.cynolio.ipy_android.fragment;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllNoticeListFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    private MoreActivity more;

    private void openFromHomeTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The notice entry is tapped only once the start-up token is non-empty, so the screen
        // opens with a session already in place.
        app.waitUntil(() -> !com.cynolio.ipy_android.utils.CommonUtil.getUCToken().equals(""));
        main.findViewById(R.id.main_notice).performClick();
        // Robolectric does not launch the activity itself; the intent the click queued is taken
        // and replayed into a new MoreActivity, carrying whatever extras the home tab set.
        Intent intent = shadowOf(main).getNextStartedActivity();
        more = Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
    }

    private ListView list() {
        return more.findViewById(R.id.notice_list_view);
    }

    /**
     * Each row is built fresh with getView(i, null, list) rather than read from visible children,
     * so off-screen rows count too; titles are joined with ';' and end with one, e.g. three rows
     * give "a;b;c;".
     */
    private String titles() throws Exception {
        app.waitUntil(() -> list().getAdapter() != null);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = list().getAdapter().getView(i, null, list());
            sb.append(((TextView) row.findViewById(R.id.notice_item_title)).getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void typesBecomeChipsAndEachChipSearchAndCancelLoadsItsNotices() throws Exception {
        openFromHomeTab();
        GridView chips = more.findViewById(R.id.horizontal_notice_type);
        // The type chips and the first list load arrive separately, so both adapters are awaited
        // before counting.
        app.waitUntil(() -> chips.getAdapter() != null && list().getAdapter() != null);
        assertEquals(3, chips.getAdapter().getCount());
        assertEquals("关于端午节放假安排的通知;城区部分路段停水通知;消费券发放活动通知;", titles());
        // Position 1 is the second chip; the list dropping to one row shows the request now
        // filters by that type.
        chips.performItemClick(null, 1, 0);
        app.waitUntil(() -> list().getAdapter().getCount() == 1);
        assertEquals("医保异地就医政策解读;", titles());
        chips.performItemClick(null, 0, 0);
        app.waitUntil(() -> list().getAdapter().getCount() == 3);
        EditText search = more.findViewById(R.id.search_et_input);
        View clear = more.findViewById(R.id.clear_text);
        search.setText("停水");
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Typing alone only shows the clear button; the search runs on the IME search action.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.waitUntil(() -> list().getAdapter().getCount() == 1);
        assertEquals("城区部分路段停水通知;", titles());
        View cancel = more.findViewById(R.id.cancel_search_result);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // Cancel restores the unfiltered three rows and empties and hides the search state,
        // whereas the clear button below only empties the text.
        cancel.performClick();
        app.waitUntil(() -> list().getAdapter().getCount() == 3);
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, cancel.getVisibility());
        search.setText("通知");
        clear.performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        list().performItemClick(null, 2, 0);
        // Opening a notice starts no activity to inspect, so the last WXUtil log line is read; its
        // mini program path carries the tapped notice's id.
        String path = ShadowLog.getLogsForTag("WXUtil").get(ShadowLog.getLogsForTag("WXUtil").size() - 1).msg;
        assertTrue(path, path.startsWith("path = pages/home/home?id=103&path=app_noticeDetail"));
    }

    @Test
    public void scrollingToTheLastRowLoadsTheNextPageUntilTheTotal() throws Exception {
        JSONArray notices = app.server.seed.getJSONArray("notices");
        // Twelve notices of type 1 are added to the three already seeded, so fifteen exist: the
        // first page shows 10 and the next brings the list to 15.
        for (int i = 0; i < 12; i++) {
            notices.add(new JSONObject().fluentPut("id", "30" + i).fluentPut("noticeTypeId", "1").fluentPut("title", "通知" + i)
                    .fluentPut("coverPicUrl", "").fluentPut("noticeTime", "2024-07-01 08:00:00").fluentPut("previewNumber", i));
        }
        openFromHomeTab();
        app.waitUntil(() -> list().getAdapter() != null);
        assertEquals(10, list().getAdapter().getCount());
        // Selecting the last loaded row, index 9, is what triggers the next page load.
        list().setSelection(9);
        app.waitUntil(() -> list().getAdapter().getCount() == 15);
        list().setSelection(14);
        // At 15 rows the total is reached, so selecting the last row must load nothing more; the
        // sleep and the trivially true wait give any stray request time to land before the count
        // is checked.
        Thread.sleep(300);
        app.waitUntil(() -> true);
        assertEquals(15, list().getAdapter().getCount());
        // The last titles are 通知10 and 通知11, so the second page was appended after the first
        // rather than replacing it.
        assertTrue(titles().endsWith("通知10;通知11;"));
    }
}
