// Stand-in for the Webank face verification SDK (com.webank.facelight.tools.WbCloudFaceVerifySdk). A face service
// is not rebuilt: initSdk logs in when the Bundle carries an InputData ("inputData") with every value the app
// passes, otherwise it fails with a WbFaceError; startWbFaceVeirifySdk then reports a successful verification.
package com.webank.facelight.tools;

import android.content.Context;
import android.os.Bundle;

import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;
import com.webank.facelight.listerners.WbCloudFaceVeirfyLoginListner;
import com.webank.facelight.listerners.WbCloudFaceVeirfyResultListener;
import com.webank.facelight.ui.FaceVerifyStatus;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {
    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();
    private InputData loggedIn;

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    public void initSdk(Context context, Bundle data, WbCloudFaceVeirfyLoginListner listener) {
        loggedIn = null;
        Object input = data == null ? null : data.getSerializable("inputData");
        if (!(input instanceof InputData)) {
            listener.onLoginFailed(new WbFaceError("INPUT_MISSING", "inputData missing"));
            return;
        }
        InputData in = (InputData) input;
        String[] values = {in.faceId, in.orderNo, in.appId, in.version, in.nonce, in.userId, in.sign, in.license};
        String[] names = {"faceId", "orderNo", "appId", "version", "nonce", "userId", "sign", "license"};
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null || values[i].isEmpty()) {
                listener.onLoginFailed(new WbFaceError("PARAM_EMPTY", names[i] + " is empty"));
                return;
            }
        }
        if (in.mode == null) {
            listener.onLoginFailed(new WbFaceError("PARAM_EMPTY", "mode is empty"));
            return;
        }
        loggedIn = in;
        listener.onLoginSuccess();
    }

    /**
     * This stub ignores the context, opens no verification screen and calls the listener before
     * returning, whereas the real SDK starts its own verification screen from that context and
     * reports the result only after the user finishes.
     */
    public void startWbFaceVeirifySdk(Context context, WbCloudFaceVeirfyResultListener listener) {
        listener.onFinish(loggedIn == null ? new WbFaceVerifyResult(false, null) : new WbFaceVerifyResult(true, loggedIn.orderNo));
    }

    public static class InputData implements Serializable {
        final String faceId, orderNo, appId, version, nonce, userId, sign, license;
        final FaceVerifyStatus.Mode mode;

        public InputData(String faceId, String orderNo, String appId, String version, String nonce, String userId,
                         String sign, FaceVerifyStatus.Mode mode, String license) {
            this.faceId = faceId;
            this.orderNo = orderNo;
            this.appId = appId;
            this.version = version;
            this.nonce = nonce;
            this.userId = userId;
            this.sign = sign;
            this.mode = mode;
            this.license = license;
        }
    }
}
