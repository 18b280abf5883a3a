// Stand-in for the Tencent IM SDK (com.tencent.imsdk): new messages, called on the main thread; returning true stops the listener chain.
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> msgs);
}
