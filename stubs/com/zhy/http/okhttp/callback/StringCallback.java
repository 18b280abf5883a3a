// Stand-in for okhttputils' StringCallback (com.zhy.http.okhttp.callback): the two callbacks the app overrides,
// both called on the main thread.
package com.zhy.http.okhttp.callback;

import com.squareup.okhttp.Request;

public abstract class StringCallback {
    /** Transport failure or non-2xx answer; request is null when the request could not be built. */
    public abstract void onError(Request request, Exception e);

    public abstract void onResponse(String response);
}
