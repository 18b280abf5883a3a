/*
 * Starts MainActivity and checks that the home tab's city label matches MainActivity.getCity and
 * follows location fixes fed straight into the activity's private listener. It also checks that
 * the notice entry opens MoreActivity at ALL_NOTICE, and that the coupon draw entry opens the
 * login screen until a UC token is set, then MoreActivity at GET_QUAN.
 */
package com.cynolio.ipy_android.fragment;

import android.content.Intent;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.cynolio.ipy_android.AppRule;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.activity.MoreActivity;
import com.cynolio.ipy_android.activity.NewLoginActivity;
import com.cynolio.ipy_android.application.OA;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest
{
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void theHomeTabShowsAndFollowsTheCityAndOpensTheNoticesAndTheCouponDrawToUsersOnly() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView city = main.findViewById(R.id.main_city);
        String home = MainActivity.getCity();
        assertEquals(home, city.getText().toString());

        // The listener is a private field, so it is read by reflection; calling it directly
        // delivers a fix without any location service.
        Field field = MainActivity.class.getDeclaredField("mLocationListener");
        field.setAccessible(true);
        AMapLocationListener listener = (AMapLocationListener) field.get(main);
        // The city chosen always differs from the starting one: 郑州市 if home is 开封市, otherwise 开封市.
        // That way the label must visibly change.
        listener.onLocationChanged(fix(home.equals("开封市") ? "郑州市" : "开封市"));
        app.waitUntil(() -> !city.getText().toString().equals(home));
        // The stored city changes together with the label, not just the text.
        assertEquals(MainActivity.getCity(), city.getText().toString());
        // A second fix for the home city must bring the label back.
        listener.onLocationChanged(fix(home));
        app.waitUntil(() -> city.getText().toString().equals(home));

        main.findViewById(R.id.main_notice).performClick();
        Intent notices = shadowOf(main).getNextStartedActivity();
        assertEquals(MoreActivity.class.getName(), notices.getComponent().getClassName());
        assertEquals(MoreActivity.ALL_NOTICE, notices.getIntExtra("position", -1));
        main.findViewById(R.id.main_get_quan).performClick();
        assertEquals(NewLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Setting the token in memory is enough for the next tap to skip the login screen.
        OA.getInstance().getOaUser().setUCToken("uc-token");
        main.findViewById(R.id.main_get_quan).performClick();
        Intent draw = shadowOf(main).getNextStartedActivity();
        assertEquals(MoreActivity.class.getName(), draw.getComponent().getClassName());
        assertEquals(MoreActivity.GET_QUAN, draw.getIntExtra("position", -1));
    }

    private static AMapLocation fix(String city)
    {
        // The fix carries only a city, with an empty provider name, which is all the listener is
        // asked to read here.
        AMapLocation location = new AMapLocation("");
        location.setCity(city);
        return location;
    }
}
