// Stand-in for the AMap track SDK (猎鹰): the answer of a history query (count, points, distance in metres).
package com.amap.api.track.query.entity;

import java.util.List;

public class HistoryTrack {
    private final int count;
    private final List<Point> points;
    private final double distance;

    public HistoryTrack(int count, List<Point> points, double distance) {
        this.count = count;
        this.points = points;
        this.distance = distance;
    }

    public int getCount() {
        return count;
    }

    public List<Point> getPoints() {
        return points;
    }

    public double getDistance() {
        return distance;
    }
}
