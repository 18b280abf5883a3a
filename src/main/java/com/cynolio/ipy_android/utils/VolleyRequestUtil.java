/*
 * Sends a POST form request through the application's shared Volley queue and hands the response
 * body, as a string, to the given VolleyListenerInterface.
 */
package com.cynolio.ipy_android.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.cynolio.ipy_android.application.OA;

import java.util.Map;

/**
 * Volley 请求
 */
public class VolleyRequestUtil
{
    /**
     * 不缓存的 POST 表单请求
     */
    public static void RequestPostNoCache(Context context, String url, String tag, final Map<String, String> params, VolleyListenerInterface vif)
    {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, vif.loadingListener(), vif.errorListener()) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so the map is read when
                // the request is sent, not when it is queued.
                return params;
            }
        };
        // The tag lets requests be cancelled as a group through the queue's cancelAll.
        stringRequest.setTag(tag);
        stringRequest.setShouldCache(false);
        OA.getRequestQueue().add(stringRequest);
    }
}
