// Stand-in for the Tencent IM SDK (com.tencent.imsdk): connection state listener of TIMUserConfig (the stand-in keeps it only).
package com.tencent.imsdk;

public interface TIMConnListener {
    void onConnected();

    void onDisconnected(int code, String desc);

    void onWifiNeedAuth(String name);
}
