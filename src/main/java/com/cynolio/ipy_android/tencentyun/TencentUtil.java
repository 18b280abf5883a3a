/*
 * Helpers for one-to-one video calls over the Tencent IM SDK, plus two environment checks.
 * startVideo either launches a call at once or first shows a network-warning dialog. The choice
 * depends on isWifi and on a "noticeAgain" flag stored in the "user_profile" preferences, which
 * the dialog's checkbox sets. Every path that starts a call ends in toStartVideo. toStartVideo
 * sends the peer a JSON "startVideo" text through sendVideoMessage, then opens TRTCMainActivity
 * with the same room id. isInVideo reports whether either call activity is present in the running
 * tasks.
 */
package com.cynolio.ipy_android.tencentyun;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.alibaba.fastjson.JSON;
import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.application.OA;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.SharedPreferenceUtil;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Title: TencentUtil
 * @Description: 腾讯工具类
 */
public class TencentUtil {
    private static final String TENCENTTAG = "tencentLog";


    /**
     * @param userid  要发送到的用户ID
     * @param content 发送内容
     * @Description: 发送视频聊天信息
     */
    public static void sendVideoMessage(String userid, String content) {
        // Gets the C2C (single chat) conversation keyed by the target user id; the content is sent
        // as a plain text element.
        TIMConversation conversation = TIMManager.getInstance().getConversation(
                TIMConversationType.C2C,    //会话类型：单聊
                userid);
        //构造一条消息
        TIMMessage msg = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();       //文本消息元素

        elem.setText(content);        //设置消息内容

        // A non-zero return from addElement means the element was not attached, so nothing is sent
        // and the failure is only logged.
        if (msg.addElement(elem) != 0) {
            Log.d(TENCENTTAG, "addElement failed");
            return;
        }
        //发送在线消息（仅在线用户才能收到）
        conversation.sendOnlineMessage(msg, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                Log.d(TENCENTTAG, "send message failed. code: " + code + " errmsg: " + desc);
            }

            @Override
            public void onSuccess(TIMMessage timMessage) {
                Log.e(TENCENTTAG, "SendMsg successful");
            }
        });
        // The send above is asynchronous, so these lines run without waiting for onError or
        // onSuccess. They remove the C2C conversation and its local messages for userid.
        Log.d(TENCENTTAG, "delete conversation" + msg.getSender());
        TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, userid);
    }

    /**
     * @param mContext    上下文对象
     * @param touserid    要发送到的用户ID
     * @param tousername  要发送到的用户昵称
     * @param touserphoto 要发送到的用户头像
     * @Description: 开始视频
     */
    public static void startVideo(Context mContext, String touserid, String tousername, String touserphoto) {
        // Three outcomes: on Wi-Fi the call starts directly. Off Wi-Fi it starts directly only if
        // "noticeAgain" was saved as "1". Otherwise, including the default "0", the confirmation
        // dialog is shown.
        if (isWifi(mContext)) {
            toStartVideo(mContext, touserid, tousername, touserphoto);
        } else {
            if (SharedPreferenceUtil.getData(mContext, "user_profile", "noticeAgain", "0").equals("1")) {
                toStartVideo(mContext, touserid, tousername, touserphoto);
            } else {
                showNetWorkDialog(mContext, touserid, tousername, touserphoto);
            }
        }
    }

    private static void toStartVideo(Context mContext, String touserId, String tousername, String touserphoto){
        // With no logged-in user model there is no caller name or picture to send, so the call is
        // silently not started.
        if(OA.getInstance().getOaUser().getUserModel() == null){
            return;
        }

        // The same roomId goes into the message to the peer and into the intent for the local
        // activity, so both carry one room number.
        int roomId = CommonUtil.getNum(9);

        ///发送将开始视频消息
        Map<String,Object> map = new HashMap();
        // The message body is a JSON object with keys username, userphoto, operation
        // ("startVideo") and roomid.
        map.put("username", OA.getInstance().getOaUser().getUserModel().getFullname());
        map.put("userphoto",OA.getInstance().getOaUser().getUserModel().getPicture());
        map.put("operation","startVideo");
        map.put("roomid",roomId);
        sendVideoMessage(touserId, JSON.toJSONString(map));

        // The activity receives the peer's id, name, photo and the room id, and
        // isNeedShowOtherIcon is always true on this path.
        Intent intent = new Intent(mContext, TRTCMainActivity.class);
        intent.putExtra("touserid",touserId);
        intent.putExtra("tousername",tousername);
        intent.putExtra("touserphoto",touserphoto);
        intent.putExtra("roomid",roomId);
        intent.putExtra("isNeedShowOtherIcon", true);
        mContext.startActivity(intent);
    }
    /**
     * @Description: 判断是否是wifi环境
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // No active network gives null here and therefore false, so being offline counts as "not
        // Wi-Fi" and leads to the dialog path.
        return (info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private static void showNetWorkDialog(Context context, String touserid, String tousername, String touserphoto) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.wangluotixing);
        builder.setTitle("网络提醒");
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_network_notice, null);
        //放置弹出的View
        final CheckBox noticeAgain = (CheckBox) dialogView.findViewById(R.id.notice_checkbox);
        builder.setView(dialogView);

        // "Continue" saves "noticeAgain" = "1" only when the checkbox is ticked, so later
        // non-Wi-Fi calls skip this dialog; either way the call starts.
        builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (noticeAgain.isChecked()) {
                    SharedPreferenceUtil.saveData(context, "user_profile", "noticeAgain", "1");
                }
                toStartVideo(context, touserid, tousername, touserphoto);
            }
        });
        // "Cancel" does nothing beyond the default dismissal, so no call is started.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // With cancelable false, back presses and outside taps do not dismiss the dialog; only the
        // two buttons close it.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        //设置样式
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The dialog's buttons can be fetched only once it is shown, which is why the
                // colors are set in the show listener rather than after create().
                AlertDialog dialog = (AlertDialog) dialogInterface;
                Button btn1 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btn2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btn1.setTextColor(Color.BLACK);
                btn2.setTextColor(Color.BLACK);
            }
        });
        //展示
        dialog.show();
    }

    /**
     * @Description: 判断当前是否在视频中
     */
    public static boolean isInVideo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Inspects at most 100 running tasks. A task matches when its top or base activity's
        // component string contains either call activity's class name as a substring.
        List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : rti) {
            if (info.topActivity.toString().contains("TRTCMainActivity")
                    || info.baseActivity.toString().contains("TRTCMainActivity")
                    || info.topActivity.toString().contains("TRTCReceiveActivity")
                    || info.baseActivity.toString().contains("TRTCReceiveActivity")) {
                return true;
            }
        }
        return false;
    }

}
