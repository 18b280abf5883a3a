/*
 * Adapts Volley's two callback interfaces to one abstract class. Subclasses implement onMySuccess
 * and onMyError, and loadingListener and errorListener each wrap them in a new Volley listener to
 * hand to a request. Every factory call returns a fresh listener that forwards to this instance,
 * so one subclass object can serve several requests.
 */
package com.cynolio.ipy_android.utils;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Volley 请求回调：成功交给 onMySuccess，失败交给 onMyError
 */
public abstract class VolleyListenerInterface
{
    public Context mContext;
    public static Response.Listener<String> mListener;
    public static Response.ErrorListener mErrorListener;

    public VolleyListenerInterface(Context context, Response.Listener<String> listener, Response.ErrorListener errorListener)
    {
        this.mContext = context;
    }

    public abstract void onMySuccess(String result);

    public abstract void onMyError(VolleyError error);

    public Response.Listener<String> loadingListener()
    {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMySuccess(response);
            }
        };
    }

    public Response.ErrorListener errorListener()
    {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(error);
            }
        };
    }
}
