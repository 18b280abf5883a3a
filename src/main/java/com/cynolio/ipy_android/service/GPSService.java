/*
 * Runs a started service that registers with the AMap track SDK and keeps trajectory gathering
 * going while the service lives. onCreate builds the track client. startTrack then looks up a
 * terminal by a name built from the current user, and creates one when the lookup returns no id.
 * Either path stores terminalId and starts tracking with onTrackLifecycleListener, which starts
 * gathering and then schedules getLocation through getAllLocationHandler. getLocation queries the
 * last 600 seconds of history and posts its own next run ten minutes later. The first
 * onStartCommand puts the service in the foreground, and onDestroy stops gathering and tracking
 * and cancels pending messages and the background thread.
 */
package com.cynolio.ipy_android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.track.AMapTrackClient;
import com.amap.api.track.OnTrackLifecycleListener;
import com.amap.api.track.TrackParam;
import com.amap.api.track.query.entity.HistoryTrack;
import com.amap.api.track.query.entity.Point;
import com.amap.api.track.query.entity.TrackPoint;
import com.amap.api.track.query.model.AddTerminalRequest;
import com.amap.api.track.query.model.AddTerminalResponse;
import com.amap.api.track.query.model.AddTrackResponse;
import com.amap.api.track.query.model.DistanceResponse;
import com.amap.api.track.query.model.HistoryTrackRequest;
import com.amap.api.track.query.model.HistoryTrackResponse;
import com.amap.api.track.query.model.LatestPointResponse;
import com.amap.api.track.query.model.OnTrackListener;
import com.amap.api.track.query.model.ParamErrorResponse;
import com.amap.api.track.query.model.QueryTerminalRequest;
import com.amap.api.track.query.model.QueryTerminalResponse;
import com.amap.api.track.query.model.QueryTrackResponse;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.utils.CommonUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 定位服务：使用高德轨迹服务采集并上传轨迹点。
public class GPSService extends Service {
    private static final String TAG = "GPSService";
    /**
     * Set by showNotification. onStartCommand uses it being null to detect the first start.
     */
    Notification notification;
    LocationManager locationManager;
    private AMapTrackClient aMapTrackClient = null;
    /**
     * Stays 0 until a terminal query or add-terminal callback succeeds. getLocation and onDestroy
     * read it, so calls made before then pass 0.
     */
    private long terminalId;

    /**
     * 定位模式
     */
    private AMapLocationClientOption locationOption = null;
    private static final String NOTIFICATION_CHANNEL_ID = "bkcc_channel";
    /**
     * Passed to startForeground, which requires a nonzero id.
     */
    private static final int NOTIFICATION_ID = 1;
    private Thread serviceThread; // onDestroy interrupts it

    @Override
    public void onCreate() {
        Log.e(TAG,"onCreate");
        super.onCreate();
        // The GPS check only shows a toast. Track setup below runs whether or not GPS is on.
        if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(OA.getContext(), "请开启GPS获取精准定位。", Toast.LENGTH_SHORT).show();
        }
        initTrackLocation(); // 启动操作之前，需要确保用户已授权定位,该方法为轨迹上传
        // startTrack dereferences aMapTrackClient, so it must run after initTrackLocation.
        startTrack();

        // The thread only logs and sleeps in 60-second steps. An interrupt from onDestroy ends the
        // sleep with InterruptedException, and the catch returns, ending the thread.
        serviceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Log.e(TAG, "GPS service thread doing");
                        Thread.sleep(60 * 1000);
                    } catch (InterruptedException e) {
                        return; // the service is destroyed
                    }
                }
            }
        });
        serviceThread.start();
    }

    public GPSService() {
    }

    /**
     * On API 26 and above a notification must name an existing channel, so the silent, unlit
     * channel is created before the builder uses its id. Older versions set the priority on the
     * notification itself.
     */
    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) OA.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "BKCC", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            channel.enableLights(false);
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("Location Gps Service")
                    .setContentText("Location Gps")
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setTicker("定位中")
                    .build();
        }else {
            notification = new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH)
                    .setContentTitle("Location Gps Service")
                    .setContentText("Location Gps")
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setTicker("定位中")
                    .build();
        }
        if (notification != null) {
            // Makes this a foreground service showing the notification built above.
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * 初始化轨迹上传模块
     */
    private void initTrackLocation() {
        // Every later client call in this class goes through this instance, so it must be built
        // before startTrack, getLocation or onDestroy use it.
        aMapTrackClient = new AMapTrackClient(OA.getContext());
        // 设置定位与上传间隔
        aMapTrackClient.setInterval(2, 30);
        // 设置缓存大小
        aMapTrackClient.setCacheSize(20);
        // 设置定位模式，初版不做可选设置
        aMapTrackClient.setLocationMode(1);
    }

    /**
     * 开启轨迹上传
     */
    private void startTrack() {
        // 以终端名查询终端，终端名作为轨迹的唯一标识
        final String terminalName = OA.getInstance().getOaUser().getUserModel().getUserId() + OA.getInstance().getOaUser().getUserModel().getAccount();
        // The answer arrives asynchronously in onQueryTerminalCallback. The other listener methods
        // are empty because OnTrackListener makes them mandatory and this request only triggers
        // the query callback.
        aMapTrackClient.queryTerminal(new QueryTerminalRequest(52656, terminalName), new OnTrackListener() {
            @Override
            public void onQueryTerminalCallback(QueryTerminalResponse queryTerminalResponse) {
                if (queryTerminalResponse.isSuccess()) {
                    // A tid of zero or less is read as "no terminal with this name yet", so one is
                    // created under the same name and service id.
                    if (queryTerminalResponse.getTid() <= 0) {
                        // 还未创建终端，先创建终端
                        aMapTrackClient.addTerminal(new AddTerminalRequest(terminalName, 52656), new OnTrackListener() {
                            @Override
                            public void onCreateTerminalCallback(AddTerminalResponse addTerminalResponse) {
                                if(addTerminalResponse.isSuccess()) {
                                    // 新终端创建成功，开始上传轨迹点
                                    terminalId = addTerminalResponse.getTid();
                                    // Tracking starts only after terminalId is stored. The outcome
                                    // comes back through onStartTrackCallback.
                                    aMapTrackClient.startTrack(new TrackParam(52656, terminalId), onTrackLifecycleListener);
                                } else {
                                    // On failure nothing retries. terminalId stays 0 and no
                                    // tracking or history polling starts for this service
                                    // instance.
                                    Toast.makeText(OA.getContext(), "创建用户标识失败，" + addTerminalResponse.getErrorMsg(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            // Only onCreateTerminalCallback does anything for the add-terminal
                            // request. These empty overrides exist to satisfy the interface.
                            @Override
                            public void onQueryTerminalCallback(QueryTerminalResponse queryTerminalResponse) {

                            }

                            @Override
                            public void onHistoryTrackCallback(HistoryTrackResponse historyTrackResponse) {

                            }

                            @Override
                            public void onAddTrackCallback(AddTrackResponse addTrackResponse) {

                            }

                            @Override
                            public void onParamErrorCallback(ParamErrorResponse paramErrorResponse) {

                            }

                            @Override
                            public void onLatestPointCallback(LatestPointResponse latestPointResponse) {

                            }

                            @Override
                            public void onDistanceCallback(DistanceResponse distanceResponse) {

                            }

                            @Override
                            public void onQueryTrackCallback(QueryTrackResponse queryTrackResponse) {

                            }
                        });
                    } else {
                        // 找到终端，开始轨迹上传
                        terminalId = queryTerminalResponse.getTid();
                        // The existing terminal's id is reused, so every start of the service
                        // appends to the same terminal for this user.
                        aMapTrackClient.startTrack(new TrackParam(52656, terminalId), onTrackLifecycleListener);
                    }
                } else {
                    // A failed lookup ends setup here. Neither tracking nor the ten-minute polling
                    // is started.
                    Toast.makeText(OA.getContext(), "获取用户标识失败，" + queryTerminalResponse.getErrorMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            // The remaining overrides are empty because only the query callback applies to this
            // request.
            @Override
            public void onCreateTerminalCallback(AddTerminalResponse addTerminalResponse) {

            }

            @Override
            public void onHistoryTrackCallback(HistoryTrackResponse historyTrackResponse) {

            }

            @Override
            public void onAddTrackCallback(AddTrackResponse addTrackResponse) {

            }

            @Override
            public void onParamErrorCallback(ParamErrorResponse paramErrorResponse) {

            }

            @Override
            public void onLatestPointCallback(LatestPointResponse latestPointResponse) {

            }

            @Override
            public void onDistanceCallback(DistanceResponse distanceResponse) {

            }

            @Override
            public void onQueryTrackCallback(QueryTrackResponse queryTrackResponse) {

            }
        });
    }


    /**
     * 轨迹上传回调。可以监听到定位过程中的各个变量
     */
    final OnTrackLifecycleListener onTrackLifecycleListener = new OnTrackLifecycleListener() {

        // The bind result is ignored. Success or failure of tracking is judged only in
        // onStartTrackCallback.
        @Override
        public void onBindServiceCallback(int status, String msg) {
            //通过该回调获取状态码和状态描述，可以了解到服务启动是否成功。
        }

        @Override
        public void onStartTrackCallback(int status, String msg) {
            // Only the three status codes listed below lead to gathering. Every other status just
            // shows the SDK's message in a toast.
            switch (status) {
                case 2005:
                case 2006:
                case 2007:
                    // Passing this listener routes the gather result back to onStartGatherCallback
                    // below.
                    aMapTrackClient.startGather(this);
                    break;
                default:
                    Toast.makeText(OA.getContext(), "轨迹上报服务服务启动异常，" + msg, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        public void onStopTrackCallback(int status, String msg) {
        }

        @Override
        public void onStartGatherCallback(int status, String msg) {
            switch (status) {
                // Either of these two codes schedules the first history query. Any other status
                // leaves polling unscheduled.
                case 2010:
                case 2009:
                    //定位采集开启成功。
                    // 十分钟后 去取一次
                    getAllLocationHandler.sendEmptyMessageDelayed(600, 610000);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStopGatherCallback(int status, String msg) {
        }
    };


    /**
     *  每隔多少秒获取一次位置坐标。 Long时间  ==  当前时间 - sendMessageDelayed的时间。
     */
    private Handler getAllLocationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message code doubles as the query window in seconds. Every post in this class
            // uses 600.
            int secondsAgo = msg.what;

            Log.e(TAG, "间隔时间 = " + secondsAgo);
            getLocation(secondsAgo);
        }
    };

    /**
     * 获取轨迹线路
     */
    private void getLocation(int secondsAgo) {
        // The window runs from now minus secondsAgo*1000 ms to now. With 600 that is 600000 ms
        // back, well within int range. The two currentTimeMillis calls are separate, so the end
        // can be a few milliseconds later than the start's reference.
        HistoryTrackRequest historyTrackRequest = new HistoryTrackRequest(
                52656,
                terminalId,
                System.currentTimeMillis()-secondsAgo*1000,
                System.currentTimeMillis(),
                0,
                1,
                1000,
                0,
                1,
                999,
                "");
        // The next poll is posted inside onHistoryTrackCallback, so polling continues only as long
        // as each query gets a history callback.
        aMapTrackClient.queryHistoryTrack(historyTrackRequest, new OnTrackListener() {

            @Override
            public void onHistoryTrackCallback(HistoryTrackResponse historyTrackResponse) {
                if (historyTrackResponse.isSuccess()) {
                    HistoryTrack historyTrack = historyTrackResponse.getHistoryTrack();
                    StringBuffer sb = new StringBuffer();
                    // size defaults to 1, so an empty or missing track still gives sleepTime a
                    // value of one point's worth below.
                    int size = 1;
                    // Null and zero-count tracks skip point handling and go straight to scheduling
                    // the next poll.
                    if (historyTrack == null || historyTrack.getCount() == 0) {
                        Log.e(TAG, "未获取到轨迹点");
                    } else {
                        final List<Point> points = historyTrack.getPoints();
                        size = points.size();
                        Log.e(TAG, "轨迹point size = " + points.size());
                        Log.e(TAG, "轨迹距离 = " + historyTrack.getDistance());
                        // 高德数据是火星坐标，需要转为WGS84。
                        // 总距离不超过50米时不处理。
                        if (points.size() > 1 && (historyTrack.getDistance()/ points.size()) < 2000 && historyTrack.getDistance() > 50) {
                            // 每2秒转换一个点
                            new Thread(new Runnable() {
                                int count = 0;
                                Map<String, Double> map = new HashMap<>();
                                @Override
                                public void run() {
                                    // Loops until count reaches points.size(), handling
                                    // points.get(count) and then incrementing it.
                                    while (!(count >= points.size())) {
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // map is replaced on each pass, so after the loop it holds
                                        // the result for the last point only.
                                        map = CommonUtil.GCJ02ToWGS84(points.get(count).getLat(), points.get(count).getLng());
                                        count++;
                                    }
                                }
                            }).start();

                        }
                    }
                    // sleepTime is size*2 rounded up to whole sixties. 45 points give 90, and
                    // 90%60 is 30, so the result is 90/60+1 = 2. 30 points give 60, which divides
                    // evenly, giving exactly 1.
                    int sleepTime = size*2;
                    if (sleepTime%60 == 0) {
                        sleepTime = sleepTime/60;
                    } else {
                        sleepTime = sleepTime/60+1;
                    }
                } else {
                    Log.e(TAG,"查询历史轨迹点失败，" + historyTrackResponse.getErrorMsg());
                }
                // This posts the same 600-second query again every 600000 ms, so each window
                // roughly starts where the previous one ended. A failed query posts the next one
                // too, so polling goes on.
                getAllLocationHandler.sendEmptyMessageDelayed(600, 10*60*1000);
            }

            @Override
            public void onCreateTerminalCallback(AddTerminalResponse addTerminalResponse) {

            }

            @Override
            public void onAddTrackCallback(AddTrackResponse addTrackResponse) {

            }

            @Override
            public void onParamErrorCallback(ParamErrorResponse paramErrorResponse) {

            }

            @Override
            public void onLatestPointCallback(LatestPointResponse latestPointResponse) {
            }

            @Override
            public void onDistanceCallback(DistanceResponse distanceResponse) {

            }

            @Override
            public void onQueryTrackCallback(QueryTrackResponse queryTrackResponse) {

            }

            @Override
            public void onQueryTerminalCallback(QueryTerminalResponse queryTerminalResponse) {

            }
        });
    }

    /**
     * In metres, so getDistance returns metres.
     */
    private static final double EARTH_RADIUS = 6371393;

    /**
     * Uses the spherical law of cosines: the central angle is acos(sin lat1·sin lat2 + cos
     * lat1·cos lat2·cos Δlon) in radians, and the distance is that angle times the radius. Two
     * equator points one degree of longitude apart give about 0.017453 rad, or roughly 111,200 m.
     * Both points and their locations must be non-null, since they are dereferenced before any
     * check.
     */
    public static double getDistance(TrackPoint point1, TrackPoint point2) {
        Log.e(TAG, "开始点 = " + point1.getLocation().getLng());
        Log.e(TAG, "开始点 = " + point1.getLocation().getLat());
        Log.e(TAG, "结束点 = " + point2.getLocation().getLng());
        Log.e(TAG, "结束点 = " + point2.getLocation().getLat());
        double lon1 = Math.toRadians(point1.getLocation().getLng());
        double lat1 = Math.toRadians(point1.getLocation().getLat());
        double lon2 = Math.toRadians(point2.getLocation().getLng());
        double lat2 = Math.toRadians(point2.getLocation().getLat());

        // Rounding can put the cosine just outside [-1, 1] for equal points, where acos gives NaN.
        double distance = EARTH_RADIUS * Math.acos(Math.max(-1, Math.min(1, (Math.sin(lat1) * Math.sin(lat2)) + (Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon1 - lon2)))));
        return distance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // notification is null only until showNotification first runs, so only the first start
        // command sets up the foreground state. Later commands return the superclass result
        // without rebuilding it.
        if (null == notification) {
            showNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");

        // Gathering is stopped before tracking, and stopTrack uses the same service id and
        // terminalId that started it. Pending history queries and the service thread end too.
        aMapTrackClient.stopGather(onTrackLifecycleListener);
        aMapTrackClient.stopTrack(new TrackParam(52656, terminalId), onTrackLifecycleListener);
        // A null token removes every pending message and callback on this handler, so no queued
        // getLocation fires after destruction.
        getAllLocationHandler.removeCallbacksAndMessages(null);
        // Makes the sleeping thread throw InterruptedException, which ends its loop.
        serviceThread.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any attempt to bind to this service throws. It is driven through start commands instead.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    /**
     * Appends text to a fixed file under the external storage directory, creating the folder when
     * it is absent and doing nothing when storage is not mounted. The string is encoded with the
     * platform default charset. Any exception is caught and printed, so callers never see a
     * failure.
     */
    public static void write(String text) {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File sd = Environment.getExternalStorageDirectory();
                File log = new File(sd + "/loggggggg/");
                if (!log.exists()) log.mkdirs();

                File file = new File(sd.getCanonicalPath() + "/loggggggg/aaa.txt");
                // Mode "rw" creates the file when it is missing. Its length is then 0, so the
                // first write starts at the beginning.
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                long fileLength = file.length();
                // Seeking to the current length makes each call append after earlier text instead
                // of overwriting it.
                raf.seek(fileLength);
                raf.write(text.getBytes());
                raf.close();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
