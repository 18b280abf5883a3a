/*
 * Hosts one fragment at a time in a single container, picked by an integer "position" from the
 * launching intent, and tints the status bar with a color resource sent alongside it. onCreate
 * reads the extras, clears any fragment already in the container, then passes position and color
 * to setSelection, which swaps fragments in one transaction. The "params" and "from" extras live
 * in static fields with static accessors, and the last created instance is kept statically too, so
 * other code can reach them without an activity reference. onBackPressed moves between the coupon
 * screens by calling setSelection again instead of leaving.
 */
package com.cynolio.ipy_android.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.fragment.AllNoticeListFragment;
import com.cynolio.ipy_android.fragment.quan.GetQuanFragment;
import com.cynolio.ipy_android.fragment.quan.MyQuanDetailFragment;
import com.cynolio.ipy_android.fragment.quan.MyQuanListFragment;
import com.cynolio.ipy_android.fragment.quan.MyQuanListFragmentAfterScan;
import com.cynolio.ipy_android.fragment.quan.QuanDetailByScanFragment;
import com.cynolio.ipy_android.fragment.quan.QuanSuccessAfterUseFragment;

public class MoreActivity extends FragmentActivity {

    private static final String TAG = "MoreActivity";
    /**
     * Set in each onCreate and never cleared in this class, so getActivity returns the most
     * recently created instance.
     */
    private static MoreActivity moreActivity;
    /**
     * position records which fragment is shown and drives onBackPressed; barColor is a color
     * resource id, not an ARGB value.
     */
    private int position, barColor;
    /**
     * Static so fragments can read the launching extras through getParams_2 and getFrom; each new
     * launch or setter call overwrites them for every reader.
     */
    public static String params, from;

    private Fragment myFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        moreActivity = this;
        Intent intent = getIntent();
        // -1 matches no case in setSelection, so a launch without "position" ends in the default
        // branch's failure toast with an empty container.
        position = intent.getIntExtra("position", -1);
        barColor = intent.getIntExtra("barColor", R.color.colorPrimaryDark);
        params = intent.getStringExtra("params");
        from = intent.getStringExtra("from");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment targetFragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // On recreation the framework restores the earlier fragment into the container; removing
        // it keeps the fragment that setSelection adds from stacking over it.
        if (targetFragment != null) {
            // 如果容器中已有 Fragment，先移除它并弹出回退栈
            transaction.remove(targetFragment);
            fragmentManager.popBackStack();

            transaction.commit();
        }

        setSelection(position, barColor);
    }

    public static MoreActivity getActivity() {
        return moreActivity;
    }

    public static String getParams_2() {
        return params;
    }

    public static void setParams(String params) {
        MoreActivity.params = params;
    }

    public static String getFrom() {
        return from;
    }

    public static void setFrom(String from) {
        MoreActivity.from = from;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Both flag changes are needed for Window.setStatusBarColor to take effect: a
            // translucent status bar ignores the color, and the bar background is only drawn by
            // the window with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(color));

        }
    }

    /**
     * These must match the "position" values that callers send.
     */
    public static final int ALL_NOTICE = 0;
    public static final int GET_QUAN = 1;
    public static final int GET_QUAN_DETAILS_BY_SCAN = 2;
    public static final int MY_QUAN_LIST = 3;
    public static final int MY_QUAN_DETAIL = 4;
    public static final int MY_QUAN_LIST_BY_SCAN_CORP = 5;
    public static final int QUAN_SUCCESS_AFTER_USE = 6;

    /**
     * Records the position, tints the bar, removes the fragment this activity last added, then
     * adds a newly built fragment for the position, all in one committed transaction. For example,
     * setSelection(MY_QUAN_LIST, R.color.colorPrimaryDark) removes the current coupon detail
     * fragment and adds a new MyQuanListFragment, so state held inside the old fragment is not
     * carried over.
     */
    public void setSelection(int position, int color) {
        this.position = position;

        setStatusBarColor(this, color);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Only the fragment tracked in myFragment is removed here; one restored by the framework
        // is handled in onCreate instead.
        if (myFragment != null) {
            transaction.remove(myFragment);
            myFragment = null;
        }

        switch (position) {
            case ALL_NOTICE:
                if (myFragment == null) {
                    myFragment = new AllNoticeListFragment();
                    transaction.add(R.id.fragment_container, myFragment);
                } else {
                    transaction.show(myFragment);
                }
                break;
            case GET_QUAN:
                if (myFragment == null) {
                    myFragment = new GetQuanFragment();
                    transaction.add(R.id.fragment_container, myFragment);
                } else {
                    transaction.show(myFragment);
                }
                break;
            case GET_QUAN_DETAILS_BY_SCAN:
                if (myFragment == null) {
                    myFragment = new QuanDetailByScanFragment();
                    transaction.add(R.id.fragment_container, myFragment);
                } else {
                    transaction.show(myFragment);
                }
                break;
            case MY_QUAN_LIST:
                if (myFragment == null) {
                    myFragment = new MyQuanListFragment();
                    transaction.add(R.id.fragment_container, myFragment);
                } else {
                    transaction.show(myFragment);
                }
                break;
            case MY_QUAN_DETAIL:
                if (myFragment == null) {
                    myFragment = new MyQuanDetailFragment();
                    transaction.add(R.id.fragment_container, myFragment);
                } else {
                    transaction.show(myFragment);
                }
                break;
            case MY_QUAN_LIST_BY_SCAN_CORP:
                if (myFragment == null) {
                    myFragment = new MyQuanListFragmentAfterScan();
                    transaction.add(R.id.fragment_container, myFragment);
                } else {
                    transaction.show(myFragment);
                }
                break;
            case QUAN_SUCCESS_AFTER_USE:
                if (myFragment == null) {
                    myFragment = new QuanSuccessAfterUseFragment();
                    transaction.add(R.id.fragment_container, myFragment);
                } else {
                    transaction.show(myFragment);
                }
                break;

            default:
                // For an unknown position the transaction still commits, but it only removes the
                // old fragment, leaving the container empty.
                Toast.makeText(MoreActivity.this, "加载失败，请稍后重试！", Toast.LENGTH_SHORT).show();
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        if (position == MY_QUAN_LIST) {
            if (from.equals("GetQuanFragment")) {
                setSelection(GET_QUAN, R.color.youhuiquan_bar);
            } else if (from.equals("MineFragment")) {
                MoreActivity.this.finish();
            } else {
                MoreActivity.this.finish();
            }
        } else if (position == MY_QUAN_DETAIL){
            setSelection(MY_QUAN_LIST, R.color.colorPrimaryDark);
        } else {
            super.onBackPressed();
        }
    }

}
