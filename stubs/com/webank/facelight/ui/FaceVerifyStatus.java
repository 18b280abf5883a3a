// Stand-in for the Webank face verification SDK (com.webank.facelight): the liveness mode the app names.
package com.webank.facelight.ui;

public class FaceVerifyStatus {
    public enum Mode {
        REFLECTION
    }
}
