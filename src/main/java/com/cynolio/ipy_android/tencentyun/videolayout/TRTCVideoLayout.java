/*
 * A RelativeLayout that hosts a TXCloudVideoView inflated from layout_trtc_func and turns touch
 * input into taps and optional dragging. A GestureDetector receives every touch through the view's
 * own touch listener. A single tap is forwarded to the listener stored by the overridden
 * setOnClickListener. A scroll moves the view by changing its margins, but only after
 * setMoveable(true). The remaining setters update optional network, volume and no-video widgets
 * only when those widgets exist.
 */
package com.cynolio.ipy_android.tencentyun.videolayout;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynolio.ipy_android.R;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class TRTCVideoLayout extends RelativeLayout implements View.OnClickListener {
    /**
     * Held weakly, so the layout does not keep its listener alive; setting null clears it.
     */
    public WeakReference<IVideoLayoutListener> mWefListener;

    // 该Layout主要由三个部分组成：视频显示区、无视频时显示区、功能按钮区
    private ViewGroup mVgFuc;

    // 显示视频的控件需要特别指定
    private TXCloudVideoView mVideoView;

    // 以下控件都是功能按钮区的东东
    private LinearLayout mLlController;
    private Button mBtnFill;
    private Button mBtnMuteAudio;
    private Button mBtnMuteVideo;
    private ImageView mIvNoS;
    private ProgressBar mPbAudioVolume;
    // 网络质量等级对应的图标资源
    private HashMap<Integer, Integer> mNoSMap;

    // 以下控件是“无图像显示区”的东东
    private FrameLayout mLlNoVideo;
    private TextView mTvContent;
    private boolean mMoveable; // 该videolayout是否可以拖动

    // 是否开启填充
    private boolean mEnableFill;
    private boolean mEnableAudio;
    private boolean mEnableVideo;

    /**
     * Defaults are fill off and audio and video on. The layout is inflated before the gesture
     * setup, so the video view exists once construction ends.
     */
    public TRTCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mNoSMap = null;
        mEnableFill = false;
        mEnableAudio = true;
        mEnableVideo = true;

        initFuncLayout();
        initGestureListener();
    }

    public TRTCVideoLayout(Context context) {
        this(context, null);
    }

    private void initFuncLayout() {
        // Inflates with attachToRoot true, so the returned group is this layout itself and the
        // video view is found among its children.
        mVgFuc = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_trtc_func, this, true);
        mVideoView = (TXCloudVideoView) mVgFuc.findViewById(R.id.trtc_tc_cloud_view);
    }

    public TXCloudVideoView getVideoView() {
        return mVideoView;
    }

    public void updateNetworkQuality(int quality) {
        // Clamps quality to 1..6 before the map lookup, e.g. 0 becomes 1 and 9 becomes 6.
        if (quality < 1) {
            quality = 1;
        }
        if (quality > 6) {
            quality = 6;
        }
        if (mIvNoS != null) {
            mIvNoS.setImageResource(mNoSMap.get(quality));
        }
    }

    public void setBottomControllerVisibility(int visibility) {
        if (mLlController != null) {
            mLlController.setVisibility(visibility);
        }
    }

    public void updateNoVideoLayout(String content, int visibility) {
        if (mTvContent != null) {
            mTvContent.setText(content);
        }
        if (mLlNoVideo != null) {
            mLlNoVideo.setVisibility(visibility);
        }

    }

    @Override
    public void onClick(View v) {
    }

    public void setAudioVolumeProgress(int volume) {
        if (mPbAudioVolume != null) {
            mPbAudioVolume.setProgress(volume);
        }
    }

    public void setAudioVolumeProgressBarVisibility(int visibility) {
        if (mPbAudioVolume != null) {
            mPbAudioVolume.setVisibility(visibility);
        }
    }


    private GestureDetector mGestureDetector;

    private void initGestureListener() {
        mGestureDetector = new GestureDetector(
                getContext(), new GestureDetector.SimpleOnGestureListener() {

                    // Returning true on down makes the detector keep receiving the rest of the
                    // gesture; without it no tap or scroll would be reported.
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // Clicks go through the stored mClickListener, not View's own click
                        // handling, because setOnClickListener is overridden to only store the
                        // listener.
                        if (mClickListener != null) {
                            mClickListener.onClick(TRTCVideoLayout.this);
                        }
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        // When not moveable, scrolls are not consumed and the view stays put.
                        if (!mMoveable) {
                            return false;
                        }
                        // Dragging changes only RelativeLayout margins; with any other kind of
                        // layout params the scroll is consumed but the view does not move.
                        if (getLayoutParams() instanceof LayoutParams) {
                            LayoutParams params = (LayoutParams) getLayoutParams();
                            // Adds the finger's offset from the down point to the current margin.
                            // Example: leftMargin 100, down x 20, current x 50 gives leftMargin
                            // 130.
                            int newLeft = (int) (params.leftMargin + (e2.getX() - e1.getX()));
                            int newTop = (int) (params.topMargin + (e2.getY() - e1.getY()));
                            params.leftMargin = newLeft;
                            params.topMargin = newTop;
                            setLayoutParams(params);
                        }
                        return true;
                    }
                }
        );

        // Every touch on this view goes to the gesture detector, and its return value decides
        // whether the event is consumed.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

    }

    private OnClickListener mClickListener;

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        mClickListener = l;
    }

    public void setMoveable(boolean isMoveable) {
        mMoveable = isMoveable;
    }

    public void setIVideoLayoutListener(IVideoLayoutListener listener) {
        if (listener == null) {
            mWefListener = null;
        } else {
            mWefListener = new WeakReference<>(listener);
        }
    }

    /**
     * Callbacks for the fill, mute-audio and mute-video actions; each receives this layout and the
     * new state.
     */
    public interface IVideoLayoutListener {
        void onClickFill(TRTCVideoLayout trtcVideoLayout, boolean isFill);

        void onClickMuteAudio(TRTCVideoLayout trtcVideoLayout, boolean isMute);

        void onClickMuteVideo(TRTCVideoLayout trtcVideoLayout, boolean isMute);


    }
}
