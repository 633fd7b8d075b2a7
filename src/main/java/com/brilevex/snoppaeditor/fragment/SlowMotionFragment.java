/*
 * A slow-motion settings panel with two scroll pickers. The speed picker offers the values in
 * fpsArray up to the upper bound of the first high-fps range, and the frame picker lists the
 * high-speed video sizes as height/fps labels. Picking a speed writes the video frame into
 * camera2Parameters. Picking a size updates the parameters, closes the preview session, and after
 * a delay broadcasts "change_video_size" through mHandler. Recording start and stop, connection
 * changes and orientation changes adjust cursor visibility, panel width and how many items each
 * picker shows.
 */
package com.brilevex.snoppaeditor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.model.common.CameraVideoSize;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.mylayout.MyScrollerView;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.UtilFunction;
import com.brilevex.snoppaeditor.myview.ScrollPickerView;
import com.brilevex.snoppaeditor.myview.StringScrollPicker;

import java.util.ArrayList;
import java.util.List;

public class SlowMotionFragment extends BaseFragmnet implements View.OnClickListener, ScrollPickerView.OnMoveSelectedListener {
    private static final String TAG = "SlowMotionFragment";
    private View whole_view;
    private MyScrollerView myscrollerview;
    private ImageView iv_slow_motion_cursor;
    private View iv_slow_motion_cursor_view;
    private StringScrollPicker frame_pickerview, speed_pickerview;
    private ArrayList<String> slowMotionSpeedValueList = new ArrayList<>();
    private Vibrator vibrator;
    /**
     * Candidate speed values; they must stay ascending, because initScrollViewData stops at the
     * first value above the camera's maximum fps.
     */
    private int[] fpsArray = new int[]{30, 40, 50, 60};
    /**
     * False while recording; setCursorViewVisible and onCreateView read it, so a recording state
     * set before the view exists still hides the cursor.
     */
    private boolean isShowCursorView = true;
    /**
     * Set only once onCreateView has bound the views; setConnectChangeUI and changOrientation
     * return early until then, since the resize helpers dereference those views.
     */
    private boolean hasinitview;
    /**
     * Indices match frame_pickerview positions, which frameSelectedListener uses to look up the
     * chosen size.
     */
    private List<CameraVideoSize> cameraSizeList = new ArrayList<>();

    @Override
    public void starRecoder() {
        // The flag is set before the null check so that a cursor view created later still starts
        // hidden.
        isShowCursorView = false;
        if (iv_slow_motion_cursor_view != null) {
            iv_slow_motion_cursor_view.setVisibility(View.INVISIBLE);
        } else {
            isShowCursorView = false;
        }
    }

    @Override
    public void stopRecoder() {
        isShowCursorView = true;
        if (iv_slow_motion_cursor_view != null) {
            iv_slow_motion_cursor_view.setVisibility(View.VISIBLE);
        } else {
            isShowCursorView = true;
        }
    }

    @Override
    public void setCursorViewVisible(boolean isEnable) {
        if (iv_slow_motion_cursor_view == null) {
            return;
        }
        // The cursor is shown only when the caller enables it and no recording is in progress.
        if (isEnable && isShowCursorView) {
            iv_slow_motion_cursor_view.setVisibility(View.VISIBLE);
        } else {
            iv_slow_motion_cursor_view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setMyScrollerViewTouchEvent(MotionEvent event, boolean isCancleTouch) {
        if (myscrollerview != null) {
            // Forwards the event, together with the inherited degress value, so the scroller can
            // react to touches that arrive from outside the fragment.
            myscrollerview.onTouchEvent(event, degress, isCancleTouch);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the tick in onMoveSelected and cancelled in onDestroy.
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        View inflate = inflater.inflate(R.layout.slowmotionfragment, null);
        whole_view = inflate.findViewById(R.id.whole_view);
        myscrollerview = (MyScrollerView) inflate.findViewById(R.id.myscrollerview);
        iv_slow_motion_cursor = (ImageView) inflate.findViewById(R.id.iv_slow_motion_cursor);
        iv_slow_motion_cursor_view = inflate.findViewById(R.id.iv_slow_motion_cursor_view);
        // While the bottom scroll panel is open the cursor stays hidden, whatever the recording
        // flag says.
        if (AppControlModel.getInstance().bottomScrollVisible) {
            iv_slow_motion_cursor_view.setVisibility(View.INVISIBLE);
        } else {
            iv_slow_motion_cursor_view.setVisibility(isShowCursorView ? View.VISIBLE : View.INVISIBLE);
        }
        speed_pickerview = (StringScrollPicker) inflate.findViewById(R.id.speed_pickerview);
        frame_pickerview = (StringScrollPicker) inflate.findViewById(R.id.frame_pickerview);
        //给控件添加监听器
        speed_pickerview.setOnMoveSelectedListener(this);
        frame_pickerview.setOnMoveSelectedListener(this);
        iv_slow_motion_cursor.setOnClickListener(this);
        iv_slow_motion_cursor_view.setOnClickListener(this);
        hasinitview = true;
        setScrollerViewVisibleListener();
        initScrollViewData();
        // Sizing is applied once at creation; later changes arrive through setConnectChangeUI and
        // changOrientation.
        if (M2YunTaiHelper.getInstance().isBtRealConnect()) {
            changeViewSize(true);
            changeScrollViewState(true);
        } else {
            changeViewSize(false);
            changeScrollViewState(false);
        }
        return inflate;
    }

    /**
     * Labels built as height + "P/" + upper fps, for example height 1080 with a selected range
     * {30,120} gives "1080P/120fps".
     */
    private List<String> PickList_resolution = new ArrayList<String>();

    private void initScrollViewData() {

        CameraVideoSize cameraVideoSize = AtomAcount.getInstance().userInfo.camera2Parameters.getHighVideoSize();
        if (cameraVideoSize == null) {
            Log.e(TAG, "initScrollViewData: cameraVideoSize = null" );
            return;
        }
        Log.d(TAG, "initScrollViewData: " + cameraVideoSize.toString());
        if (cameraVideoSize.getSupporHighFps().size() < 1) {
            return;
        }
        // Only the upper bound of the first supported range is used; with maxFps 50 the loop adds
        // "30","40","50" and breaks at 60.
        int[] fps = cameraVideoSize.getSupporHighFps().get(0);
        if (fps == null || fpsArray == null) {
            Log.e(TAG, "initScrollViewData: fps == null" );
            return;
        }
        int maxFps = fps[1];
        // Below 30 no speed fits, so the method returns and neither picker receives data.
        if (maxFps < 30) {
            Log.e(TAG, "initScrollViewData: fps[1] < 30" );
            return;
        }
        for (int speed : fpsArray) {
            if (maxFps < speed) {
                break;
            }
            slowMotionSpeedValueList.add(String.valueOf(speed));
        }

        //将data集合设置添加至StringScrollPicker
        speed_pickerview.setData(slowMotionSpeedValueList);

        cameraSizeList = AtomAcount.getInstance().userInfo.camera2Parameters.getHighVideoSizes();
        int dex = 0;
        CameraSize cameraSize = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
        // dex becomes the index of the size equal to the current video size; if several match, the
        // last one wins, and if none match it stays 0.
        for (int i = 0; i < cameraSizeList.size(); i++) {
            CameraVideoSize videoSize = cameraSizeList.get(i);
            int[] fpsR = AtomAcount.getInstance().userInfo.camera2Parameters.getSelectedFps(videoSize.getSupporHighFps());
            PickList_resolution.add(videoSize.getHeight() + "P" + "/" + fpsR[1] + "fps");
            if (videoSize.getHeight() == cameraSize.getHeight() && videoSize.getWidth() == cameraSize.getWidth()) {
                dex = i;
            }
        }
        frame_pickerview.setSelectedPosition(dex);
        frame_pickerview.setData(PickList_resolution);

        //获取设定的默认帧率
        int videoFrame = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoFrame();
        // A stored frame that is not among the offered speeds (for example 45) falls back to index
        // 0.
        int index = slowMotionSpeedValueList.indexOf(String.valueOf(videoFrame));
        if (index == -1) {
            Log.e(TAG, "initScrollViewData: index == -1" );
            index = 0;
        }
        speed_pickerview.setSelectedPosition(index);

        //设置被选中的监听器
        speed_pickerview.setOnSelectedListener(speedSelectedListener);
        frame_pickerview.setOnSelectedListener(frameSelectedListener);

        // The selection is set again after setData and after the listeners are attached.
        frame_pickerview.setSelectedPosition(dex);
    }

    /**
     * Converts the picked label back to an int and stores it only when it differs from the current
     * video frame, so reselecting the same value does nothing.
     */
    private ScrollPickerView.OnSelectedListener speedSelectedListener = new ScrollPickerView.OnSelectedListener() {
        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {
            int speedValue = Integer.valueOf(slowMotionSpeedValueList.get(position));
            if (AtomAcount.getInstance().userInfo.camera2Parameters.getVideoFrame() == speedValue) {
                return;
            }
            AtomAcount.getInstance().userInfo.camera2Parameters.setVideoFrame(speedValue);
            Log.d(TAG, "onSelected: ");
        }
    };

    private ScrollPickerView.OnSelectedListener frameSelectedListener = new ScrollPickerView.OnSelectedListener() {
        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {
            // Positions past the end of cameraSizeList are ignored.
            if (cameraSizeList.size() <= position) {
                return;
            }
            CameraVideoSize videoSize = cameraSizeList.get(position);
            // Selecting the size that is already active neither closes the session nor broadcasts.
            if (AtomAcount.getInstance().userInfo.camera2Parameters.getHighVideoSize().equals(videoSize)) {
                return;
            }
            AtomAcount.getInstance().userInfo.camera2Parameters.setHighVideoSize(videoSize);
            int[] selectedFps = AtomAcount.getInstance().userInfo.camera2Parameters.getSelectedFps(videoSize.getSupporHighFps());
            Log.e(TAG, "---------------------onSelected: " + selectedFps[0] + " , " + selectedFps[1]);
            AtomAcount.getInstance().userInfo.camera2Parameters.setFpsRange(selectedFps);
            BottomMenuVideoUtils.getInstance().setVideoSize(new CameraSize(videoSize.getWidth(), videoSize.getHeight(), videoSize.getSupporHighFps()));

            // When the session reports closed, any pending message is replaced by one due in 200
            // ms, so the broadcast follows the close promptly.
            M2Camera2.getInstance().setOnSessionCloseListener("SettingCameraFragment_slow", new M2Camera2.OnSessionCloseListener() {
                @Override
                public void onClose() {
                    mHandler.removeMessages(MSG_SELECTED_SLOW);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_SLOW, position), 200);
                }
            });
            // With no open session the message can go out right away; otherwise the session is
            // closed and a 1200 ms message acts as a fallback in case the close callback does not
            // arrive.
            if (M2Camera2.getInstance().getmPreviewSession() == null) {
                mHandler.removeMessages(MSG_SELECTED_SLOW);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_SLOW, position), 200);
            } else {
                M2Camera2.getInstance().closePreviewSession();
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_SLOW, position), 1200);
            }
        }
    };

    private static final int MSG_SELECTED_SLOW = 2;
    /**
     * Whichever MSG_SELECTED_SLOW is handled first removes the other pending copies and
     * unregisters the close listener, so one size change produces a single changeVideoSize call.
     */
    private android.os.Handler mHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SELECTED_SLOW:
                    mHandler.removeMessages(MSG_SELECTED_SLOW);
                    // The position was boxed as an Integer in obtainMessage and is unboxed here.
                    int position = (int) msg.obj;
                    M2Camera2.getInstance().setOnSessionCloseListener("SettingCameraFragment_slow", null);

                    changeVideoSize(position, false);
                    break;
            }
        }
    };
    /**
     * The last position broadcast; the starting value of -1 ensures the first change is always
     * sent.
     */
    private int VideoStatu = -1;

    /**
     * Broadcasts only in video_picture_mode and only when the position differs from the last one
     * sent. is_change_quality picks the "change_picture_quality" action instead; every call in
     * this class passes false.
     */
    private void changeVideoSize(int position, boolean is_change_quality) {

        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode && VideoStatu != position) {
            if (BrilevexApp.getContext() == null) {
                return;
            }
            BrilevexApp.getContext().sendBroadcast(new Intent(is_change_quality ? "change_picture_quality" : "change_video_size").putExtra("position", position));
            VideoStatu = position;
        }
    }

    /**
     * Unregisters itself under the "slowMotionFragment" key and then restarts the preview.
     */
    private final M2Camera2.OnSessionCloseListener sessionCloseListener = new M2Camera2.OnSessionCloseListener() {
        @Override
        public void onClose() {
            M2Camera2.getInstance().setOnSessionCloseListener("slowMotionFragment", null);
            M2Camera2.getInstance().startPreview();
        }
    };


    @Override
    public void onClick(View v) {
        // Tapping either the cursor icon or its surrounding view toggles the scroller.
        switch (v.getId()) {
            case R.id.iv_slow_motion_cursor_view:
            case R.id.iv_slow_motion_cursor:
                myscrollerview.setScroller();
                break;
        }

    }

    //更新箭头
    private void setScrollerViewVisibleListener() {
        // When the scroller opens or closes, the arrow icon flips, the state is broadcast as
        // "bottomscrollerviewvisible", and on opening the frame picker is resynced to the current
        // video size, using the same last-match rule as initScrollViewData.
        myscrollerview.setOnMyScrollerViewVisibleListener(new MyScrollerView.OnMyScrollerViewVisibleListener() {
            @Override
            public void ScrollerViewVisible(boolean isVisible) {
                iv_slow_motion_cursor.setImageResource(isVisible ? R.mipmap.icon_down : R.mipmap.icon_up);
                getActivity().sendBroadcast(new Intent("bottomscrollerviewvisible").putExtra("visible", isVisible));
                if (isVisible) {
                    int dex = 0;
                    CameraSize cameraSize = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
                    for (int i = 0; i < cameraSizeList.size(); i++) {
                        CameraVideoSize videoSize = cameraSizeList.get(i);
                        if (videoSize.getHeight() == cameraSize.getHeight() && videoSize.getWidth() == cameraSize.getWidth()) {
                            dex = i;
                        }
                    }
                    if (frame_pickerview != null) {
                        frame_pickerview.setSelectedPosition(dex);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any tick still playing when the fragment goes away.
        vibrator.cancel();
    }

    @Override
    public void fragmentSetScrollerGone(boolean isGONE) {
        if (myscrollerview == null) {
            return;
        }
        myscrollerview.setScrollerGone(isGONE);
    }

    @Override
    public void setConnectChangeUI(boolean isConnectChange) {
        if (!hasinitview) {
            return;
        }
        changeViewSize(isConnectChange);
        changeScrollViewState(isConnectChange);
    }

    @Override
    public void changOrientation(int degress) {
        if (!hasinitview) {
            return;
        }
        boolean btRealConnect = M2YunTaiHelper.getInstance().isBtRealConnect();
        changeViewSize(btRealConnect);
        changeScrollViewState(btRealConnect);
    }

    /**
     * Each center position is the middle index of its visible count: 5 items centre on 2, and 7
     * items centre on 3.
     */
    private void changeScrollViewState(boolean isConnect) {
        if (isConnect) {
            speed_pickerview.setVisibleItemCount(5);
            speed_pickerview.setCenterPosition(2);
            frame_pickerview.setVisibleItemCount(3);
            frame_pickerview.setCenterPosition(1);
        } else {
            speed_pickerview.setVisibleItemCount(7);
            speed_pickerview.setCenterPosition(3);
            frame_pickerview.setVisibleItemCount(3);
            frame_pickerview.setCenterPosition(1);
        }
    }

    /**
     * When connected, the scroller is a fixed 320 dp wide with one background; otherwise it spans
     * the full screen width with the other background.
     */
    private void changeViewSize(boolean isConnect) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) myscrollerview.getLayoutParams();
        if (isConnect) {  //链接
            lp.width = UtilFunction.dip2px(getActivity(), 320);
            whole_view.setBackgroundResource(R.drawable.bg_adjust_a);
        } else {  //没链接
            int width = CameraParametersUtils.getIntance().getScreenSize().getWidth();
            lp.width = width;
            whole_view.setBackgroundResource(R.drawable.bg_adjust_b);
        }
        myscrollerview.setLayoutParams(lp);
    }

    /**
     * Vibration pattern: wait 1 ms, then vibrate 20 ms; passing -1 as the repeat index plays it
     * once.
     */
    long[] pattern = {1, 20};

    @Override
    public void onMoveSelected(ScrollPickerView scrollPickerView, int degress, boolean isMove) {
        // The tick plays only when isMove is false.
        if (isMove) {
            return;
        }
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Disabling blocks touch on the speed picker only; the frame picker stays interactive.
     */
    private void cameraConfigCallback(boolean isEnable) {
            speed_pickerview.setDisallowTouch(!isEnable);
    }
}
