/*
 * Tab fragment with a single button: a click makes the same WXUtil.openMiniProgram call that
 * CommonUtil makes for mini_program grid items, here with a fixed JSON string holding appId and
 * path.
 */
package com.cynolio.ipy_android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.wxapi.WXUtil;

/**
 * 随手拍 tab (MainActivity.MIDDLE_POS): one button opening the 随手拍 mini program, with the params
 * of GovernmentFragment's "给市长写信,ssp_fragment" item.
 */
public class MiddleFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_middle, container, false);
        view.findViewById(R.id.ssp_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static MainActivity.getActivity() is passed as the launching activity,
                // rather than this fragment's own host.
                WXUtil.openMiniProgram(MainActivity.getActivity(),
                        "{\"appId\":\"gh_placeholder\",\"path\":\"pages/home/home?path=app_ssp&fromapp=true\"}");
            }
        });
        return view;
    }
}
