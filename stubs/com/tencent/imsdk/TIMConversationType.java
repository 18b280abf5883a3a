// Stand-in for the Tencent IM SDK (com.tencent.imsdk): conversation types (only one-to-one chat is carried).
package com.tencent.imsdk;

public enum TIMConversationType {
    C2C
}
