// Stand-in for the TRTC room SDK (com.tencent.trtc): the parameters of enterRoom.
package com.tencent.trtc;

public class TRTCParams {
    public final int sdkAppId;
    public final String userId;
    public final String userSig;
    public final int roomId;

    public TRTCParams(int sdkAppId, String userId, String userSig, int roomId) {
        this.sdkAppId = sdkAppId;
        this.userId = userId;
        this.userSig = userSig;
        this.roomId = roomId;
    }
}
