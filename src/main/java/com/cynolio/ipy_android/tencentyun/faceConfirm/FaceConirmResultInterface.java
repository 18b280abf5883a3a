package com.cynolio.ipy_android.tencentyun.faceConfirm;

/**
 * 人脸识别结果的接口
 */
public interface FaceConirmResultInterface {

    /**
     * 验证成功的方法
     */
    public void onSuccess();

    /**
     * 验证失败的方法
     */
    public void onFailed();
}
