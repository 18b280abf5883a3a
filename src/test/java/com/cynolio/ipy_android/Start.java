/*
 * Runs the app's start-up as a Robolectric test and prints what appears on screen. The launcher
 * activity is resolved at run time from the package manager's launch intent and fully set up. The
 * test reports its latest toast and whether it finished, then builds MainActivity and waits until
 * the server's temporary token reaches the shared user. The visible view tree is then walked
 * depth-first to print every non-empty text. AppRule resets the shared session and starts the
 * local server before the test.
 */
package com.cynolio.ipy_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.application.OA;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, Robolectric (mvn -q test -Dtest=Start): starts the server stand-in,
 * launches the manifest's launcher activity, then, behind the signature check, MainActivity, and
 * prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Rule
    public AppRule app = new AppRule();

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is known only from the manifest, so it is loaded by name; the cast
        // takes the component to be an Activity.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity guide = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + launcher.getSimpleName() + ": toast \"" + ShadowToast.getTextOfLatestToast()
                + "\", " + (guide.isFinishing() ? "finished" : "still open"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitUntil idles the main looper between checks, so the token request's answer is handled
        // here; the wait gives up after ten seconds.
        app.waitUntil(() -> !OA.getInstance().getOaUser().getTemToken().isEmpty());
        System.out.println("== MainActivity (temporary token from the server: "
                + OA.getInstance().getOaUser().getTemToken() + "); * marks the highlighted tab:");
        print(main.getWindow().getDecorView(), main.getResources().getColor(R.color.button_blue));
    }

    private static void print(View view, int highlight)
    {
        // An invisible view stops the walk for its whole subtree, so its children are skipped even
        // if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            // A text drawn in exactly the button_blue colour gets a * prefix, which is how the
            // selected tab is told apart from the others.
            System.out.println("   " + (text.getCurrentTextColor() == highlight ? "* " : "") + text.getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), highlight);
            }
        }
    }
}
