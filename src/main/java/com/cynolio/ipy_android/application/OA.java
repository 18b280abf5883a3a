/*
 * Holds process-wide singletons: onCreate stores the application context and this instance, builds
 * one Volley request queue and creates one OAUser bound to this application, all in static fields
 * that the static getters return.
 */
package com.cynolio.ipy_android.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class OA extends Application
{
    private static final String TAG = "OAApplication";

    private static OAUser oaUser;

    // volley队列
    public static RequestQueue volleyQueue;

    // 获取管理全局应用上下文
    public static Context context;

    private static OA instance;

    public OA()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.e(TAG, "onCreate() ");

        OA.context = getApplicationContext();
        instance = this;

        // volley初始化
        volleyQueue = Volley.newRequestQueue(OA.context);

        oaUser = new OAUser(instance);
    }

    public static RequestQueue getRequestQueue()
    {
        return volleyQueue;
    }

    public static OA getInstance()
    {
        // Dereferences instance for logging, so this can only be called after onCreate has set it.
        Log.e(TAG, "instance = " + instance.toString());
        return instance;
    }

    public OAUser getOaUser()
    {
        Log.e(TAG, "oaUser = " + oaUser.toString());
        return oaUser;
    }

    //获取上下文方法
    public static Context getContext()
    {
        return context;
    }
}
