package com.cynolio.ipy_android.activity;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.fragment.GovernmentFragment;
import com.cynolio.ipy_android.fragment.LifeFragment;
import com.cynolio.ipy_android.fragment.MainFragment;
import com.cynolio.ipy_android.fragment.MiddleFragment;
import com.cynolio.ipy_android.fragment.MineFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Rule
    public AppRule app = new AppRule();

    private static final int[] TABS = {R.id.main, R.id.zwfw, R.id.shfw, R.id.mine, R.id.ssp_layout};
    private static final int[] TEXTS = {R.id.main_text, R.id.zwfw_text, R.id.shfw_text, R.id.mine_text, R.id.ssp_text};
    private static final Class<?>[] FRAGMENTS = {MainFragment.class, GovernmentFragment.class,
            LifeFragment.class, MineFragment.class, MiddleFragment.class};

    @Test
    public void eachTabShowsItsFragmentAndIsTheOneHighlighted() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tab = TABS.length - 1; tab >= 0; tab--) {
            main.findViewById(TABS[tab]).performClick();
            app.waitUntil(() -> true);

            Fragment shown = null;
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment.getId() == R.id.fragment_container && !fragment.isHidden()) {
                    assertEquals(null, shown);
                    shown = fragment;
                }
            }
            assertTrue(FRAGMENTS[tab].isInstance(shown));
            for (int i = 0; i < TEXTS.length; i++) {
                int colour = main.getResources().getColor(i == tab ? R.color.button_blue : R.color.colorTabNormal);
                assertEquals(colour, ((TextView) main.findViewById(TEXTS[i])).getCurrentTextColor());
            }
        }
    }
}
