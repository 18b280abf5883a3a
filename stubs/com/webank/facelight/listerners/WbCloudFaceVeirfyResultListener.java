// Stand-in for the Webank face verification SDK (com.webank.facelight): answer of startWbFaceVeirifySdk.
package com.webank.facelight.listerners;

import com.webank.facelight.contants.WbFaceVerifyResult;

public interface WbCloudFaceVeirfyResultListener {
    void onFinish(WbFaceVerifyResult result);
}
