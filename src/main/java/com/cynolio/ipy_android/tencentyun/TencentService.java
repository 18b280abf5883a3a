/*
 * Keeps the user logged into the IM SDK in the background and turns incoming one-to-one text
 * messages into app actions. onCreate initialises the SDK and user config. onStartCommand logs in
 * with the userid extra when nobody is logged in, and each successful login installs the message
 * listener. That listener parses the first message of each batch as JSON with an "operation"
 * field: startVideo either replies onCall or wakes the device and opens TRTCReceiveActivity;
 * endVideo, onCall and selfVideo become local broadcasts; newTask posts a notification and, like
 * deleteTask and SystemNotice, schedules a delayed refresh broadcast through a Handler. The static
 * keyguard lock kl is shared with TRTCReceiveActivity.
 */
package com.cynolio.ipy_android.tencentyun;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.UrlForRealNameActivity;
import com.cynolio.ipy_android.application.OA;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConnListener;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMRefreshListener;
import com.tencent.imsdk.TIMSdkConfig;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserStatusListener;
import com.tencent.imsdk.session.SessionWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentService extends Service {

    private static final String TENCENTTAG = "tencentLog";
    private static final String NOTIFICATION_CHANNEL_ID = "bkcc_channel_task";
    private static final String NOTIFICATION_GROUP = "bkcc_group";
    private static final int SDK_APP_ID = 0; //腾讯IM的SDKAppID
    /**
     * Each notification uses the current value and then increments it, so ids run 1000, 1001, and
     * so on, and restart at 1000 when the service is recreated.
     */
    private int NOTIFICATION_ID = 1000;
    private TIMMessageListener messageListener; //接收新消息的回调，onDestroy时移除
    static KeyguardManager.KeyguardLock kl; //来电解锁用的键盘锁，TRTCReceiveActivity暂停时重新启用

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null allows the service only to be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        Log.e(TENCENTTAG, "onCreate");
        super.onCreate();
        initTencentIM();//初始化腾讯IM
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TENCENTTAG, "onStartCommand");
        String ucUserid = intent == null ? null : intent.getStringExtra("userid"); //获取腾讯IM登录的用户名，粘性重启时intent为null
        Log.d(TENCENTTAG, "当前登录用户: " + TIMManager.getInstance().getLoginUser());
        // Logs in only when no user is logged in and an id arrived; a repeat start while logged
        // in, or a restart without an id, leaves the session alone.
        if (TIMManager.getInstance().getLoginUser() == null && ucUserid != null) {//当前未登录
            loginTencent(ucUserid);//登录到腾讯IM
        }
        // The base class chooses the restart mode; the null-intent check above handles a restart
        // that delivers no intent.
        return super.onStartCommand(intent, flags, startId);
    }

    //登录到腾讯IM
    private void loginTencent(final String ucUserid) {
        // The signature is computed once from the same id and reused by the retry below.
        final String userSig = GenerateTestUserSig.genTestUserSig(ucUserid);
        //identifier为用户名，userSig 为用户登录凭证
        TIMManager.getInstance().login(
                ucUserid,
                userSig,
                //有回调的接口
                new TIMCallBack() {
                    @Override
                    public void onError(int code, String desc) {
                        //错误码code和错误描述desc，可用于定位请求失败原因
                        //错误码code含义请参见错误码表
                        Log.d(TENCENTTAG, "login failed. code: " + code + " errmsg: " + desc);
                        // On 6208 the login is retried exactly once with the same id and
                        // signature; if the retry fails too, it is only logged. 70001 and every
                        // other code are only logged, and nothing is retried for them.
                        if (code == 6208) {
                            Log.d(TENCENTTAG, "在离线的时候被其他终端踢掉，登录失败,需要再次登录");
                            //被其他终端踢掉后，再次尝试登录
                            TIMManager.getInstance().login(
                                    ucUserid,
                                    userSig,
                                    //有回调的接口
                                    new TIMCallBack() {
                                        @Override
                                        public void onError(int code, String desc) {
                                            //错误码code和错误描述desc，可用于定位请求失败原因
                                            //错误码code含义请参见错误码表
                                            Log.d(TENCENTTAG, "login failed. code: " + code + " errmsg: " + desc);
                                            if (code == 6208) {
                                                Log.d(TENCENTTAG, "在离线的时候被其他终端踢掉，登录失败，已经再次登录");
                                            } else if (code == 70001) {
                                                Log.d(TENCENTTAG, "用户票据过期");
                                            }
                                        }

                                        @Override
                                        public void onSuccess() {
                                            Log.d(TENCENTTAG, "login succ");
                                            //再次登录成功，设置接收新消息的回调
                                            setNewMessageListener();
                                        }
                                    }
                            );
                        } else if (code == 70001) {
                            Log.d(TENCENTTAG, "用户票据过期");
                        }
                    }

                    @Override
                    public void onSuccess() {
                        Log.d(TENCENTTAG, "login succ");
                        //设置接收新消息的回调
                        setNewMessageListener();
                    }
                }
        );
    }

    //设置接收新消息的回调
    private void setNewMessageListener() {
        // Removing the previous listener first keeps a repeated login from registering two
        // listeners that would each handle every message.
        TIMManager.getInstance().removeMessageListener(messageListener);//再次登录时换下旧的回调
        TIMManager.getInstance().addMessageListener(
                messageListener = new TIMMessageListener() {
                    @Override
                    public boolean onNewMessages(List<TIMMessage> msgs) {
                        //循环遍历新消息列表
                        for (int i = 0; i < msgs.size(); i++) {
                            //只处理第一条新消息
                            if (i == 0) {
                                TIMMessage newMessage = msgs.get(i);
                                Log.d(TENCENTTAG, "接收到消息，发送人: " + newMessage.getSender());
                                // Only the first element is examined, and only a Text element is
                                // parsed; other types are just logged before the conversation is
                                // deleted.
                                if (newMessage.getElementCount() > 0) {
                                    TIMElem newMessageElement = newMessage.getElement(0);//TIMMessage中的 getElement 方法支持获取消息的所有元素，请确保先判断元素类型
                                    TIMElemType elemType = newMessageElement.getType();//获取消息中的元素类型
                                    Log.d(TENCENTTAG, "接收到消息，类型: " + elemType.name());
                                    //根据不同的消息类型做不同的处理
                                    if (elemType == TIMElemType.Text) {
                                        //处理文本类型消息
                                        String textMessage = ((TIMTextElem) newMessageElement).getText();
                                        Log.d(TENCENTTAG, "接收到消息，内容: " + textMessage);
                                        try {
                                            JSONObject jsonObject = new JSONObject(textMessage);
                                            String operation = jsonObject.getString("operation");
                                            // startVideo and endVideo are ignored when the sender
                                            // equals the logged-in user's own id, compared as
                                            // strings.
                                            if (operation.equals("startVideo") && !(OA.getInstance().getOaUser().getUCUserid() + "").equals(newMessage.getSender())) {
                                                //当前正在视频通话中，通知对方
                                                if (TencentUtil.isInVideo(getApplicationContext())) {
                                                    Map<String, Object> dataInfo = new HashMap<String, Object>();
                                                    //需要发送通知
                                                    dataInfo.put("operation", "onCall");//通话中
                                                    String sendMessage = JSON.toJSONString(dataInfo);
                                                    TencentUtil.sendVideoMessage(newMessage.getSender(), sendMessage);
                                                } else {
                                                    // A missing roomid, username or userphoto throws
                                                    // JSONException. The catch below swallows it, so no
                                                    // screen opens, but the conversation is still
                                                    // deleted.
                                                    int roomId = jsonObject.getInt("roomid");
                                                    String userName = jsonObject.getString("username");
                                                    String userPhoto = jsonObject.getString("userphoto");
                                                    //需要启动来电Activity，需要响铃
                                                    Intent intent = new Intent(getApplicationContext(), TRTCReceiveActivity.class);
                                                    // Starting an activity from a service context needs
                                                    // FLAG_ACTIVITY_NEW_TASK.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.putExtra("username", userName);
                                                    intent.putExtra("userphoto", userPhoto);
                                                    intent.putExtra("roomid", roomId);
                                                    intent.putExtra("isNeedShowOtherIcon", false);
                                                    intent.putExtra("userid", newMessage.getSender());
                                                    // Wakes and unlocks the screen before the activity
                                                    // starts, so the ring screen can show over the lock
                                                    // screen.
                                                    wakeUpAndUnlock();
                                                    startActivity(intent);
                                                }
                                            } else if (operation.equals("endVideo") && !(OA.getInstance().getOaUser().getUCUserid() + "").equals(newMessage.getSender())) {
                                                //对方挂断
                                                Intent intent = new Intent("com.tencent.finish.VIDEO");
                                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            } else if (operation.equals("onCall")) {
                                                Intent intent = new Intent("com.tencent.in.VIDEO");
                                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            } else if (operation.equals("newTask")) {
                                                // The content field is itself a JSON string;
                                                // getNotificationIntent reads title and defType from
                                                // it.
                                                String content = jsonObject.getString("content");
                                                showNotification(content);
                                                // Removing the pending message before posting a new
                                                // one turns bursts into one broadcast: three newTask
                                                // or deleteTask messages 300 ms apart give a single
                                                // refresh 1 s after the last one.
                                                refreshDaibanHandler.removeMessages(0);
                                                refreshDaibanHandler.sendEmptyMessageDelayed(0, 1000);
                                            } else if (operation.equals("deleteTask")) {
                                                refreshDaibanHandler.removeMessages(0);
                                                refreshDaibanHandler.sendEmptyMessageDelayed(0, 1000);
                                            } else if (operation.equals("selfVideo")) {
                                                // Has no sender check, because the user's own other
                                                // terminal sends it after handling the call; the
                                                // broadcast closes the local ring screen.
                                                Intent intent = new Intent("com.tencent.pc.answer.VIDEO");
                                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            } else if (operation.equals("SystemNotice")) {
                                                // Uses its own handler, so notice refreshes and task
                                                // refreshes are delayed and merged separately.
                                                refreshNoticeHandler.removeMessages(0);
                                                refreshNoticeHandler.sendEmptyMessageDelayed(0, 1000);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                //删除会话
                                Log.d(TENCENTTAG, "delete conversation" + newMessage.getSender());
                                // Runs whether or not parsing succeeded, so no local conversation
                                // is kept for any message.
                                TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, newMessage.getSender());
                            } else {//其余的消息只删除会话
                                Log.d(TENCENTTAG, "delete conversation" + msgs.get(i).getSender());
                                TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, msgs.get(i).getSender());
                            }
                        }
                        return true; //返回true将终止回调链，不再调用下一个新消息监听器
                    }
                });
    }

    //初始化腾讯IM
    private void initTencentIM() {
        // SDK init runs only in the main process, while the user config below is applied in
        // whichever process creates the service.
        if (SessionWrapper.isMainProcess(getApplicationContext())) {//在主进程中初始化
            TIMSdkConfig config = new TIMSdkConfig(SDK_APP_ID)
                    .enableLogPrint(true)//是否开启控制台打印日志
                    .setLogLevel(3)//日志级别
                    .setLogPath(Environment.getExternalStorageDirectory().getPath() + "/tencentIMLog/");//日志存储路径


            TIMManager.getInstance().init(getApplicationContext(), config);//初始化SDK
        }

        //用户配置
        TIMUserConfig userConfig = new TIMUserConfig()
                .setUserStatusListener(new TIMUserStatusListener() {//用户状态变更监听
                    @Override
                    public void onForceOffline() {
                        Log.i(TENCENTTAG, "onForceOffline");
                    }

                    @Override
                    public void onUserSigExpired() {
                        Log.i(TENCENTTAG, "onUserSigExpired");
                    }
                })
                .setConnectionListener(new TIMConnListener() {//连接状态监听
                    @Override
                    public void onConnected() {
                        Log.i(TENCENTTAG, "onConnected");
                    }

                    @Override
                    public void onDisconnected(int code, String desc) {
                        Log.i(TENCENTTAG, "onDisconnected");
                    }

                    @Override
                    public void onWifiNeedAuth(String name) {
                        Log.i(TENCENTTAG, "onWifiNeedAuth");
                    }
                })
                .setRefreshListener(new TIMRefreshListener() {//会话刷新监听
                    @Override
                    public void onRefresh() {
                        Log.i(TENCENTTAG, "onRefresh");
                    }

                    @Override
                    public void onRefreshConversation(List<TIMConversation> conversations) {
                        Log.i(TENCENTTAG, "onRefreshConversation, conversation size: " + conversations.size());
                    }
                });

        //禁用本地数据存储:
        userConfig.disableStorage();
        //开启消息已读通知
        userConfig.enableReadReceipt(true);
        //将用户配置与通讯管理器进行绑定
        TIMManager.getInstance().setUserConfig(userConfig);
    }

    @Override
    public void onDestroy() {
        Log.e(TENCENTTAG, "onDestroy");
        logoutTencent();//登出腾讯IM
        // The listener is removed right away, while the asynchronous logout may still be running,
        // so messages arriving meanwhile are not handled by the destroyed service.
        TIMManager.getInstance().removeMessageListener(messageListener);//不再把消息交给已销毁的服务
        super.onDestroy();
    }

    //登出腾讯IM
    private void logoutTencent() {
        TIMManager.getInstance().logout(new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                //错误码code和错误描述desc，可用于定位请求失败原因
                //错误码code含义请参见错误码表
                Log.d(TENCENTTAG, "logout failed. code: " + code + " errmsg: " + desc);
            }

            @Override
            public void onSuccess() {
                //登出成功
                Log.d(TENCENTTAG, "logout successful");
            }
        });
    }

    //唤醒屏幕并解锁
    public void wakeUpAndUnlock() {
        //电源管理器对象
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        //屏幕状态
        boolean screenOn = pm.isScreenOn();
        Log.d("WakeScreen0", "screenOn: " + screenOn);
        // The wake lock is used only when the screen is off; with the screen already on, only the
        // keyguard steps run.
        if (!screenOn) {
            //获取PowerManager.WakeLock对象，后面的参数|表示同时传入两个值，最后的是LogCat里用的Tag
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            //点亮屏幕
            wl.acquire(10000);
            //任务结束后释放
            wl.release();
        }
        //屏幕解锁
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
        // Created once and kept in the static field so that TRTCReceiveActivity.onPause can
        // re-enable it. Re-enabling before disabling starts each incoming call from the locked
        // state.
        if (kl == null) kl = km.newKeyguardLock("unLock");
        //解锁
        kl.reenableKeyguard();
        //得到key锁后，得到了再次点亮屏幕的权限。然后调用disableKeyguard拿到解锁的权限，
        kl.disableKeyguard();
    }

    //创建通知栏通知
    private void showNotification(String jsonData) {
        NotificationManager notificationManager = (NotificationManager) OA.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The title extra of this intent becomes the notification text; it is null if the content
        // could not be parsed.
        Intent notificationIntent = getNotificationIntent(jsonData);
        // Request code 0 and the same target mean every notification resolves to one
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with those of the latest
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // From Android O a notification must name a channel; creating a channel that already
        // exists with the same id leaves it as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "BKCC_TASK",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            Notification notification = new Notification
                    .Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("新任务通知")
                    .setContentText(notificationIntent.getStringExtra("title"))
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setGroupSummary(true)
                    .setGroup(NOTIFICATION_GROUP)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();
            notificationManager.notify(NOTIFICATION_ID++, notification);
        } else {
            Notification notification = new Notification.Builder(this)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentTitle("新任务通知")
                    .setContentText(notificationIntent.getStringExtra("title"))
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setGroupSummary(true)
                    .setGroup(NOTIFICATION_GROUP)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)//点击后跳转intent
                    .build();
            notificationManager.notify(NOTIFICATION_ID++, notification);

        }
    }

    private Intent getNotificationIntent(String jsonData) {
        Log.e(TENCENTTAG, "content1111 = " + jsonData);
        // Returned unchanged, with no target and no extras, if the content is not valid JSON or
        // lacks title or defType.
        Intent intent = new Intent();
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String title = jsonObject.get("title").toString();
            Log.e(TENCENTTAG, "type = " + jsonObject.get("defType").toString());
            String wholeUrl = "";
            if (jsonObject.get("defType").toString().equals("OA") || jsonObject.get("defType").toString().equals
                    ("EVENT")) {
                wholeUrl = "";
            } else if (jsonObject.get("defType").toString().equals("DATA") || jsonObject.get("defType").toString()
                    .equals("DATA_PEOPLE")) {
                wholeUrl = "";
            }
            Log.e(TENCENTTAG, "wholeUrl = " + wholeUrl);
            intent = new Intent(getApplicationContext(), UrlForRealNameActivity.class);
            // Service contexts need this flag to start an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//在Service中start一个Activity需要设置FLAG_ACTIVITY_NEW_TASK这个flag
            intent.putExtra("wholeUrl", wholeUrl);
            intent.putExtra("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * Built without an explicit looper, so it runs on the looper of the thread that constructs the
     * service; each message sends one task-refresh broadcast.
     */
    private Handler refreshDaibanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent("com.cynolio.refresh.TASK");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    };

    /**
     * Same pattern as refreshDaibanHandler, but broadcasts the system-notice refresh action.
     */
    private Handler refreshNoticeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent("com.cynolio.refresh.SYSTEM.NOTICE");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    };
}
