// Stand-in for the Tencent IM SDK (com.tencent.imsdk): user state listener of TIMUserConfig (the stand-in keeps it only).
package com.tencent.imsdk;

public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
