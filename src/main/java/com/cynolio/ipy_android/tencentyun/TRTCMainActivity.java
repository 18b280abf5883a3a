/*
 * Video call screen: onCreate reads the peer's id, name, photo and room number from the intent,
 * enters that room with the user's UC id and a newly generated signature, shows the local camera
 * in the small movable layout and shows the peer's stream, selected by touserid, in the
 * full-screen layout. Leaving by the hang-up button or the back key sends an endVideo message to
 * the peer before finishing. A local broadcast saying the peer is busy or has hung up finishes the
 * screen without sending anything. onDestroy leaves the room and unregisters the receiver on every
 * exit path.
 */
package com.cynolio.ipy_android.tencentyun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.tencentyun.videolayout.TRTCVideoLayout;
import com.cynolio.ipy_android.view.CircleImageView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCParams;

import java.util.HashMap;
import java.util.Map;

/**
 * 视频通话界面：对方画面铺满，自己的画面在右上角小窗（可拖动）。
 * The caller (TencentUtil) shows the callee's name and photo; the answering side
 * (TRTCReceiveActivity) passes isNeedShowOtherIcon false.
 */
public class TRTCMainActivity extends AppCompatActivity {

    private static final String TAG = "TRTCMainActivity";
    private String touserid;
    private TRTCCloud trtcCloud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //来电在锁屏时接听：铃声界面离开后键盘锁恢复，通话界面显示在锁屏之上
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // requestWindowFeature has to run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//设置隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//隐藏状态栏
        setContentView(R.layout.activity_trtc_main);

        Intent intent = getIntent();
        touserid = intent.getStringExtra("touserid");
        String tousername = intent.getStringExtra("tousername");
        String touserphoto = intent.getStringExtra("touserphoto");
        // A missing roomid becomes 0 and is passed to enterRoom unchanged.
        int roomid = intent.getIntExtra("roomid", 0);

        View otherInfo = findViewById(R.id.trtc_other_info);
        // The flag defaults to false, so an intent without it hides the name and photo block.
        if (intent.getBooleanExtra("isNeedShowOtherIcon", false)) {
            ((TextView) findViewById(R.id.trtc_other_name)).setText(tousername);
            CircleImageView otherPhoto = (CircleImageView) findViewById(R.id.trtc_other_photo);
            // A null or empty photo URL falls back to the bundled default picture instead of a
            // Glide load.
            if (touserphoto != null && !touserphoto.equals("")) {
                // Glide is bound to the application context, so the image load is not tied to this
                // activity's lifecycle.
                Glide.with(OA.getContext()).asBitmap().load(touserphoto).into(otherPhoto);
            } else {
                otherPhoto.setImageResource(R.mipmap.default_photo);
            }
        } else {
            otherInfo.setVisibility(View.GONE);
        }

        findViewById(R.id.trtc_hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangup();
            }
        });

        //进入房间：自己的画面在小窗，对方的画面铺满
        TRTCVideoLayout localLayout = (TRTCVideoLayout) findViewById(R.id.trtc_local_layout);
        localLayout.setMoveable(true);
        TRTCVideoLayout remoteLayout = (TRTCVideoLayout) findViewById(R.id.trtc_remote_layout);
        String userId = OA.getInstance().getOaUser().getUCUserid();
        trtcCloud = TRTCCloud.sharedInstance(getApplicationContext());
        // enterRoom needs the same SDKAPPID the signature was made with and the user id it was
        // signed for; both come from the same userId value here.
        trtcCloud.enterRoom(new TRTCParams(GenerateTestUserSig.SDKAPPID, userId,
                GenerateTestUserSig.genTestUserSig(userId), roomid));
        trtcCloud.startLocalPreview(localLayout.getVideoView());
        // The remote view is bound to touserid, so it only fills if the peer entered the room
        // under that id.
        trtcCloud.startRemoteView(touserid, remoteLayout.getVideoView());

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tencent.in.VIDEO");
        filter.addAction("com.tencent.finish.VIDEO");
        LocalBroadcastManager.getInstance(this).registerReceiver(videoReceiver, filter);
    }

    //挂断：通知对方并退出
    private void hangup() {
        Map<String, Object> dataInfo = new HashMap<>();
        dataInfo.put("operation", "endVideo");//挂断
        // The peer is told first and then the activity finishes; the room itself is left later, in
        // onDestroy.
        TencentUtil.sendVideoMessage(touserid, JSON.toJSONString(dataInfo));
        finish();
    }

    @Override
    public void onBackPressed() {
        hangup();
    }

    @Override
    protected void onDestroy() {
        trtcCloud.exitRoom();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(videoReceiver);
        super.onDestroy();
    }

    BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions end the call; the action only chooses the log line and the toast. No
            // endVideo message is sent back from here.
            if (intent.getAction().equals("com.tencent.in.VIDEO")) {
                Log.e(TAG, "对方通话中");
                Toast.makeText(context, "对方正在通话中，请稍后再拨", Toast.LENGTH_SHORT).show();
            } else {
                Log.e(TAG, "对方挂断");
                Toast.makeText(context, "对方已挂断", Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    };
}
