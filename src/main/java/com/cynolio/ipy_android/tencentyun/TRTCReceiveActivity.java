/*
 * Shows the incoming-call screen: it reads the caller's name, photo, room id and user id from the
 * launching intent, then plays a looping ringtone until the user answers or hangs up. Answering
 * stops the ring and hands the caller id and room id to TRTCMainActivity. Hanging up, the network
 * dialog's cancel button and a 45-second timeout each send an endVideo JSON message to the caller
 * before finishing. A local broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, closes the screen when the caller hangs up or another of the user's own terminals has
 * handled the call. The volatile playRing flag is shared by the UI thread, that receiver and the
 * timeout threads started in onResume, and clearing it is what stops those threads.
 */
package com.cynolio.ipy_android.tencentyun;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.cynolio.ipy_android.view.CircleImageView;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TRTCReceiveActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "TRTCReceiveActivity";
    String userPhotoStr;
    String userNameStr;
    /**
     * Falls back to 0 when the launching intent carries no roomid extra.
     */
    int roomid;
    /**
     * Id of the caller; every endVideo message goes to it, and it becomes touserid when answering.
     */
    String userid;
    CircleImageView hangup; // 挂断
    CircleImageView answer; // 接听
    /**
     * Volatile because the UI thread writes it while timeout threads read it on their own.
     */
    volatile boolean playRing; // 控制响铃线程
    TextView username;
    CircleImageView userphoto;
    private MediaPlayer mp;
    private KeyguardManager.KeyguardLock keyguardLock; // onResume解锁，onPause重新启用
    private AlertDialog netWorkDialog; // 网络提醒，同时只显示一个

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before setContentView, since window features can no longer be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//设置隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//隐藏状态栏
        setContentView(R.layout.activity_trtcreceive);

        Intent intent = getIntent();
        userPhotoStr = intent.getStringExtra("userphoto");
        userNameStr = intent.getStringExtra("username");
        roomid = intent.getIntExtra("roomid", 0);
        userid = intent.getStringExtra("userid");

        hangup = (CircleImageView) findViewById(R.id.hangup);
        hangup.setOnClickListener(this);
        answer = (CircleImageView) findViewById(R.id.answer);
        answer.setOnClickListener(this);

        userphoto = (CircleImageView) findViewById(R.id.user_photo);
        // A null or empty photo URL shows the bundled default picture instead of asking Glide to
        // load it.
        if (userPhotoStr != null && !userPhotoStr.equals("")) {
            Glide.with(OA.getContext()).asBitmap().load(userPhotoStr)
                    .into(userphoto);
        } else {
            userphoto.setImageResource(R.mipmap.default_photo);
        }
        username = (TextView) findViewById(R.id.user_name);
        username.setText(userNameStr);

        // These two actions are the broadcasts TencentService sends for an endVideo from the
        // caller and for a selfVideo from the user's own other terminal.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tencent.finish.VIDEO");
        filter.addAction("com.tencent.pc.answer.VIDEO");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filter);

        // MediaPlayer.create returns a player that is already prepared, so the prepare call below
        // throws IllegalStateException, which is caught and ignored, and start still plays.
        mp = MediaPlayer.create(this, R.raw.phonering);
        if (mp.isPlaying()) {
            mp.stop();
            mp.release();
            mp = null;
            mp = MediaPlayer.create(this, R.raw.phonering);
            mp.reset();
        }
        try {
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
        }
        mp.start();
        // The first playback ends normally; the listener restarts it and turns looping on, so
        // later plays repeat without another completion callback.
        mp.setOnCompletionListener(new MediaPlayer
                .
                        OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                TRTCReceiveActivity.this.mp.start();
                TRTCReceiveActivity.this.mp.setLooping(true);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        //获取电源管理器对象
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes the acquire turn the screen on; the 10000 ms timeout caps
        // how long the lock could be held.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager
                .ACQUIRE_CAUSES_WAKEUP, "bright");

        wl.acquire(10000); //点亮屏幕
        wl.release(); //任务结束后释放

        //屏幕解锁
        KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context
                .KEYGUARD_SERVICE);
        // A new lock is made on each resume and kept in the field so that onPause can re-enable
        // exactly this one.
        keyguardLock = keyguardManager.newKeyguardLock("unLock");
        keyguardLock.disableKeyguard();//解锁

        //设置window
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams
                .FLAG_DISMISS_KEYGUARD);
        window.addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams
                        .FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams
                        .FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        playRing = true;
        new Thread(new Runnable() {
            // Taken when the thread object is built, so the 45 s count starts from this resume
            // rather than from onCreate.
            long startTime = System.currentTimeMillis();
            @Override
            public void run() {
                //响铃，如果大于45秒，自动挂掉
                while (true && playRing) {
                    try {
                        // Polling once per second means the timeout fires between 45 and 46
                        // seconds after startTime.
                        Thread.sleep(1000);
                        if ((System.currentTimeMillis() - startTime > 45000) && playRing) {
                            Map<String, Object> dataInfo = new HashMap<>();
                            dataInfo.put("operation", "endVideo");//挂断
                            String sendMessage = JSON.toJSONString(dataInfo);
                            TencentUtil.sendVideoMessage(userid, sendMessage);
                            playRing = false; //其他响铃线程不再挂断
                            finish();
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        // The dialog appears only off Wi-Fi, when the stored noticeAgain preference is not "1",
        // and when no earlier dialog is still showing, so repeated resumes never stack dialogs.
        if (!TencentUtil.isWifi(OA.getContext()) && !SharedPreferenceUtil.getData(OA.getContext(), "user_profile",
                "noticeAgain", "0").equals("1") && (netWorkDialog == null || !netWorkDialog.isShowing())) {
           showNetWorkDialog(this);
        }
    }

    //显示当前不在wifi下是否继续的dialog
    private void showNetWorkDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.wangluotixing);
        builder.setTitle("网络提醒");
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_network_notice, null);
        final CheckBox noticeAgain = view.findViewById(R.id.notice_checkbox);
        builder.setView(view);
        // Continue only closes the dialog; if the box is ticked it stores "1", which makes the
        // check in onResume skip the dialog from then on.
        builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (noticeAgain.isChecked()) {
                    SharedPreferenceUtil.saveData(context, "user_profile", "noticeAgain", "1");
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hangup();
            }
        });
        // Back and outside taps are ignored, so the user must pick continue or cancel.
        builder.setCancelable(false);
        netWorkDialog = builder.create();
        netWorkDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        //离开来电界面时重新启用键盘锁（含TencentService来电时解除的），onResume时再解锁
        keyguardLock.reenableKeyguard();
        if (TencentService.kl != null) TencentService.kl.reenableKeyguard();
    }

    //挂断操作，在onclick及dialog中调用
    private void hangup() {
        if (mp.isPlaying()) mp.stop();
        playRing = false;
        Map<String, Object> dataInfo = new HashMap<>();
        dataInfo.put("operation", "endVideo");//挂断
        String sendMessage = JSON.toJSONString(dataInfo);
        TencentUtil.sendVideoMessage(userid, sendMessage);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver below checks mp for null because this sets it to null.
        mp.stop();
        mp.release();
        mp = null;


        LocalBroadcastManager.getInstance(TRTCReceiveActivity.this).unregisterReceiver(finishReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.answer:
                if (mp.isPlaying()) mp.stop();
                playRing = false;
                Intent intent = new Intent(TRTCReceiveActivity.this, TRTCMainActivity.class);
                // Name and photo are passed empty; the call screen gets only the caller id and
                // room id.
                intent.putExtra("tousername", "");
                intent.putExtra("touserphoto", "");
                intent.putExtra("touserid", userid);
                intent.putExtra("roomid", roomid);
                intent.putExtra("isNeedShowOtherIcon", false);
                startActivity(intent);
                finish();
                break;
            case R.id.hangup:
                hangup();
                break;
        }
        //通知自己的其他终端已处理来电
        Map<String, Object> dataInfo = new HashMap<>();
        dataInfo.put("operation", "selfVideo");
        String sendMessage = JSON.toJSONString(dataInfo);
        TencentUtil.sendVideoMessage(OA.getInstance().getOaUser().getUCUserid() + "", sendMessage);
    }


    /**
     * Both actions end the same way, stopping the ring, clearing playRing so no timer thread sends
     * endVideo, and finishing; they differ only in the log line and the toast.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.tencent.finish.VIDEO")) {
                Log.e(TAG, "对方挂断");
                Toast.makeText(context, "通话被挂断", Toast.LENGTH_SHORT).show();
                playRing = false;
                if (mp != null && mp.isPlaying()) mp.stop();//停止响铃
                finish();
            } else if (intent.getAction().equals("com.tencent.pc.answer.VIDEO")) {
                Log.e(TAG, "PC端已经接听");
                Toast.makeText(context, "PC端已经接听", Toast.LENGTH_SHORT).show();
                playRing = false;
                if (mp != null && mp.isPlaying()) mp.stop();
                finish();
            }
        }
    };
}
