// Stand-in for the Tencent IM SDK (com.tencent.imsdk): element types (only text is carried).
package com.tencent.imsdk;

public enum TIMElemType {
    Text
}
