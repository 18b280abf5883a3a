// Stand-in for the AMap track SDK (猎鹰): answer type named by OnTrackListener; the stand-in never sends it.
package com.amap.api.track.query.model;

public class ParamErrorResponse extends BaseResponse {
    public ParamErrorResponse(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }
}
