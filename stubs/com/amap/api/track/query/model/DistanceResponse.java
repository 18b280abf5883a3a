// Stand-in for the AMap track SDK (猎鹰): answer type named by OnTrackListener; the stand-in never sends it.
package com.amap.api.track.query.model;

public class DistanceResponse extends BaseResponse {
    public DistanceResponse(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }
}
