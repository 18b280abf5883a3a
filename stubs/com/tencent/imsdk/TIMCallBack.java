// Stand-in for the Tencent IM SDK (com.tencent.imsdk): result of login / logout, called on the main thread.
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
