/*
 * Stores and reads single values in private SharedPreferences files named by the caller. The
 * runtime type picks the storage: Integers stay ints, and anything else, null included, is saved
 * as String.valueOf text.
 */
package com.cynolio.ipy_android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取，每个文件名一个 prefs 文件；值为 String 或 Integer
 */
public class SharedPreferenceUtil
{
    public static void saveData(Context context, String fileName, String key, Object data)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        } else {
            editor.putString(key, String.valueOf(data));
        }
        editor.apply();
    }

    /**
     * 按默认值的类型读取
     */
    public static Object getData(Context context, String fileName, String key, Object defValue)
    {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // A key saved as an Integer must be read with an Integer default, because getString on an
        // int entry throws ClassCastException.
        if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        }
        return sp.getString(key, String.valueOf(defValue));
    }
}
