// Stand-in for the AMap track SDK (猎鹰) client, com.amap.api.track.AMapTrackClient. The cloud service is kept in
// memory (static, shared by every client of the process): terminals by service id and name, and the points
// gathered for each terminal. Gathering samples the device's location (LocationManager of the app's context)
// every gather interval. Every callback is delivered on the main thread.
// Status codes: startTrack 2005 started / 2006 already started; startGather 2010 started / 2009 already
// gathering; stopGather 2013; stopTrack 2014; -1 for a failure (unknown terminal, track or gather not started).
package com.amap.api.track;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.track.query.entity.HistoryTrack;
import com.amap.api.track.query.entity.Point;
import com.amap.api.track.query.model.AddTerminalRequest;
import com.amap.api.track.query.model.AddTerminalResponse;
import com.amap.api.track.query.model.HistoryTrackRequest;
import com.amap.api.track.query.model.HistoryTrackResponse;
import com.amap.api.track.query.model.OnTrackListener;
import com.amap.api.track.query.model.QueryTerminalRequest;
import com.amap.api.track.query.model.QueryTerminalResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Terminals and gathered points live in static maps shared by every client object, so all clients
 * see one store and it is lost when the process ends, unlike the SDK's cloud service, which keeps
 * tracks between runs.
 */
public class AMapTrackClient {
    public static final int START_TRACK_OK = 2005, START_TRACK_ALREADY = 2006;
    public static final int START_GATHER_OK = 2010, START_GATHER_ALREADY = 2009;
    public static final int STOP_GATHER_OK = 2013, STOP_TRACK_OK = 2014, FAILED = -1;

    // The "cloud": terminal ids by "sid/name", the service id of each terminal, points by terminal id.
    private static final Map<String, Long> TERMINALS = new HashMap<>();
    private static final Map<Long, Long> TERMINAL_SID = new HashMap<>();
    private static final Map<Long, List<Point>> POINTS = new HashMap<>();
    private static long nextTid = 1;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * cacheSize and locationMode are only stored and nothing in this stub reads them, whereas the
     * SDK applies these settings to its local point cache and its choice of location source.
     */
    private int gatherInterval = 5, packInterval = 30, cacheSize, locationMode;
    private TrackParam track;
    private boolean gathering;
    private Location latest, lastRecorded;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            latest = location;
        }
    };

    private final Runnable gatherTick = new Runnable() {
        @Override
        public void run() {
            if (!gathering) return;
            record(bestLocation());
            main.postDelayed(this, gatherInterval * 1000L);
        }
    };

    public AMapTrackClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Gather every gatherInterval seconds; packInterval (upload batching) is kept only. */
    public void setInterval(int gatherInterval, int packInterval) {
        if (gatherInterval > 0) this.gatherInterval = gatherInterval;
        this.packInterval = packInterval;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setLocationMode(int locationMode) {
        this.locationMode = locationMode;
    }

    public void queryTerminal(QueryTerminalRequest request, final OnTrackListener listener) {
        Long tid;
        synchronized (AMapTrackClient.class) {
            tid = TERMINALS.get(request.getSid() + "/" + request.getTerminal());
        }
        final QueryTerminalResponse response = new QueryTerminalResponse(0, "", tid == null ? 0 : tid);
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryTerminalCallback(response);
            }
        });
    }

    public void addTerminal(AddTerminalRequest request, final OnTrackListener listener) {
        final AddTerminalResponse response;
        synchronized (AMapTrackClient.class) {
            String key = request.getSid() + "/" + request.getName();
            if (request.getName() == null || request.getName().isEmpty()) {
                response = new AddTerminalResponse(FAILED, "terminal name is empty", 0);
            } else if (TERMINALS.containsKey(key)) {
                response = new AddTerminalResponse(FAILED, "terminal already exists", 0);
            } else {
                long tid = nextTid++;
                TERMINALS.put(key, tid);
                TERMINAL_SID.put(tid, request.getSid());
                POINTS.put(tid, new ArrayList<Point>());
                response = new AddTerminalResponse(0, "", tid);
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onCreateTerminalCallback(response);
            }
        });
    }

    public void startTrack(TrackParam param, final OnTrackLifecycleListener listener) {
        final int status;
        final String msg;
        if (!terminalExists(param)) {
            status = FAILED;
            msg = "terminal " + param.getTid() + " not found in service " + param.getSid();
        } else if (track != null && track.getTid() == param.getTid()) {
            status = START_TRACK_ALREADY;
            msg = "track already started";
        } else {
            if (gathering) stopGathering();
            track = param;
            status = START_TRACK_OK;
            msg = "track started";
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onStartTrackCallback(status, msg);
            }
        });
    }

    public void startGather(final OnTrackLifecycleListener listener) {
        final int status;
        final String msg;
        if (track == null) {
            status = FAILED;
            msg = "track not started";
        } else if (gathering) {
            status = START_GATHER_ALREADY;
            msg = "already gathering";
        } else {
            gathering = true;
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getAllProviders()) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
                try {
                    lm.requestLocationUpdates(provider, gatherInterval * 1000L, 0, updates, Looper.getMainLooper());
                } catch (RuntimeException e) { // no permission or provider: the last known location still serves
                }
            }
            main.post(gatherTick);
            status = START_GATHER_OK;
            msg = "gather started";
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onStartGatherCallback(status, msg);
            }
        });
    }

    public void stopGather(final OnTrackLifecycleListener listener) {
        final boolean wasGathering = gathering;
        if (gathering) stopGathering();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (wasGathering) listener.onStopGatherCallback(STOP_GATHER_OK, "gather stopped");
                else listener.onStopGatherCallback(FAILED, "not gathering");
            }
        });
    }

    public void stopTrack(TrackParam param, final OnTrackLifecycleListener listener) {
        final boolean stopped = track != null && track.getTid() == param.getTid();
        if (stopped) {
            if (gathering) stopGathering();
            track = null;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (stopped) listener.onStopTrackCallback(STOP_TRACK_OK, "track stopped");
                else listener.onStopTrackCallback(FAILED, "track not started");
            }
        });
    }

    /** Points of the terminal within [startTime, endTime]: total count, the requested page, whole distance. */
    public void queryHistoryTrack(HistoryTrackRequest request, final OnTrackListener listener) {
        final HistoryTrackResponse response;
        synchronized (AMapTrackClient.class) {
            List<Point> all = POINTS.get(request.getTid());
            Long sid = TERMINAL_SID.get(request.getTid());
            if (all == null || sid != request.getSid()) {
                response = new HistoryTrackResponse(FAILED, "terminal " + request.getTid() + " not found", null);
            } else {
                List<Point> inRange = new ArrayList<>();
                for (Point p : all) {
                    if (p.getTime() >= request.getStartTime() && p.getTime() <= request.getEndTime()) inRange.add(p);
                }
                // The distance is a haversine sum over the raw points of the whole time range, not
                // only the returned page, and the request's correction, recoup and gap settings
                // are not applied, though the SDK's service honours them.
                double distance = 0;
                for (int i = 1; i < inRange.size(); i++) distance += greatCircle(inRange.get(i - 1), inRange.get(i));
                int size = request.getPageSize() > 0 ? request.getPageSize() : inRange.size();
                int from = Math.min(inRange.size(), Math.max(0, request.getPage() - 1) * size);
                List<Point> page = new ArrayList<>(inRange.subList(from, Math.min(inRange.size(), from + size)));
                response = new HistoryTrackResponse(0, "", new HistoryTrack(inRange.size(), page, distance));
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onHistoryTrackCallback(response);
            }
        });
    }

    private static boolean terminalExists(TrackParam param) {
        synchronized (AMapTrackClient.class) {
            Long sid = TERMINAL_SID.get(param.getTid());
            return sid != null && sid == param.getSid();
        }
    }

    private void stopGathering() {
        gathering = false;
        main.removeCallbacks(gatherTick);
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
    }

    /** The newest of the last update received and the providers' last known locations. */
    private Location bestLocation() {
        Location best = latest;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (RuntimeException e) { // no permission
            }
        }
        return best;
    }

    /** Stores a new fix as a point of the tracked terminal, stamped with the gathering time. */
    private void record(Location l) {
        if (l == null || track == null) return;
        if (lastRecorded != null && lastRecorded.getTime() == l.getTime()
                && lastRecorded.getLatitude() == l.getLatitude() && lastRecorded.getLongitude() == l.getLongitude()) {
            return; // no new fix since the last sample
        }
        lastRecorded = new Location(l);
        synchronized (AMapTrackClient.class) {
            List<Point> points = POINTS.get(track.getTid());
            if (points != null) points.add(new Point(l.getLatitude(), l.getLongitude(), System.currentTimeMillis()));
        }
    }

    /** Haversine distance in metres. */
    private static double greatCircle(Point a, Point b) {
        double dLat = Math.toRadians(b.getLat() - a.getLat());
        double dLng = Math.toRadians(b.getLng() - a.getLng());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLat()))
                * Math.cos(Math.toRadians(b.getLat())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
