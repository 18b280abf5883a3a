/*
 * Flattens the top level of a JSONObject into a String map by calling toString on each value.
 * Nested objects and arrays arrive as their JSON text, and numbers as decimal text.
 */
package com.cynolio.ipy_android.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON 工具
 */
public class JsonUtil
{
    /**
     * JSON 对象转为字符串键值表
     */
    public static Map<String, String> jsonToMap(JSONObject json) throws JSONException
    {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.get(key).toString());
        }
        return map;
    }
}
