// Stand-in for the Tencent IM SDK (com.tencent.imsdk): conversation refresh listener of TIMUserConfig (the stand-in keeps it only).
package com.tencent.imsdk;

import java.util.List;

public interface TIMRefreshListener {
    void onRefresh();

    void onRefreshConversation(List<TIMConversation> conversations);
}
