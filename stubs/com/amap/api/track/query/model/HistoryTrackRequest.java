// Stand-in for the AMap track SDK (猎鹰): history query of a terminal over [startTime, endTime] (ms).
// The stand-in uses the time range and the paging (page from 1, pageSize); the other values are ignored.
package com.amap.api.track.query.model;

public class HistoryTrackRequest {
    private final long sid, tid, startTime, endTime;
    private final int page, pageSize;

    public HistoryTrackRequest(long sid, long tid, long startTime, long endTime, int correction, int recoup,
                               int gap, int order, int page, int pageSize, String trackId) {
        this.sid = sid;
        this.tid = tid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.page = page;
        this.pageSize = pageSize;
    }

    public long getSid() {
        return sid;
    }

    public long getTid() {
        return tid;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }
}
