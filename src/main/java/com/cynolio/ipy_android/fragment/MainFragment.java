/*
 * Home tab fragment: building the view reads the city from MainActivity, wires the notice and
 * coupon buttons to one click handler and registers a local receiver for two refresh actions. Both
 * buttons open MoreActivity with a position extra, except the coupon button when there is no user
 * token, which opens login instead. The receiver is registered in onCreateView and removed in
 * onDestroyView, so it lives exactly as long as the view and the cityText it writes to.
 */
package com.cynolio.ipy_android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.activity.MoreActivity;
import com.cynolio.ipy_android.activity.NewLoginActivity;
import com.cynolio.ipy_android.utils.CommonUtil;

/**
 * 首页 tab: the current city, and entries to the notice list and the coupon draw in MoreActivity.
 * It receives "com.cynolio.refresh.CITY" (redraws the city) and "com.cynolio.refresh.GRID_DATA"
 * (a login changed: MainActivity takes up the user id).
 */
public class MainFragment extends Fragment implements View.OnClickListener {

    private TextView cityText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_home, container, false);
        cityText = (TextView) view.findViewById(R.id.main_city);
        // The city is read once here; later changes reach the label only through the CITY
        // broadcast.
        cityText.setText(MainActivity.getCity());
        view.findViewById(R.id.main_notice).setOnClickListener(this);
        view.findViewById(R.id.main_get_quan).setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cynolio.refresh.CITY");
        filter.addAction("com.cynolio.refresh.GRID_DATA");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The MoreActivity intent is built before the switch so each case only adds extras; the
        // login branch replaces it outright, so no position extra is sent.
        Intent intent = new Intent(getActivity(), MoreActivity.class);
        switch (v.getId()) {
            case R.id.main_notice:
                intent.putExtra("position", MoreActivity.ALL_NOTICE);
                break;
            case R.id.main_get_quan:
                // As MineFragment's coupon entry: without a user token the draw opens login.
                if (CommonUtil.getRelUCToken().equals("")) {
                    intent = new Intent(getActivity(), NewLoginActivity.class);
                    break;
                }
                // "from" lets the coupon list go back to the draw.
                intent.putExtra("position", MoreActivity.GET_QUAN);
                intent.putExtra("from", "GetQuanFragment");
                // barColor carries a color resource id, not a resolved color value.
                intent.putExtra("barColor", R.color.youhuiquan_bar);
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops broadcasts from writing to the destroyed view's cityText and
        // releases the receiver's hold on the fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        super.onDestroyView();
    }

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two registered actions arrive, so anything other than CITY is GRID_DATA;
            // the cast requires the host activity to be MainActivity.
            if (intent.getAction().equals("com.cynolio.refresh.CITY")) {
                cityText.setText(MainActivity.getCity());
            } else {
                ((MainActivity) getActivity()).startUserServices();
            }
        }
    };
}
