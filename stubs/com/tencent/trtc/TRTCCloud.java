// Stand-in for the TRTC room SDK (com.tencent.trtc.TRTCCloud): keeps the room entered; camera and
// renderer are not rebuilt, a view only names (content description) the user it would show.
package com.tencent.trtc;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TRTCCloud {
    private static TRTCCloud instance;
    private TRTCParams params;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) {
            instance = new TRTCCloud();
        }
        return instance;
    }

    public void enterRoom(TRTCParams params) {
        this.params = params;
    }

    public void exitRoom() {
        params = null;
    }

    /** The room entered, or null when in none. */
    public TRTCParams getParams() {
        return params;
    }

    public void startLocalPreview(TXCloudVideoView view) {
        view.setContentDescription(params.userId);
    }

    public void startRemoteView(String userId, TXCloudVideoView view) {
        view.setContentDescription(userId);
    }
}
