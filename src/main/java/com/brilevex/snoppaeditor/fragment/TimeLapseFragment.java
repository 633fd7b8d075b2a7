/*
 * Drives a multi-point time-lapse on a device reached through M2YunTaiHelper, while the phone
 * camera takes the frames. First the user collects two to five points. Each point request goes to
 * the device, and its reply broadcast stores a TimeLapsePointData; the next PreviewThread frame
 * then becomes that point's thumbnail through the handler. Starting a preview or a shoot sends the
 * points and then the start order, each guarded by a five-second handler watchdog and an RxTimer
 * retry loop, while device broadcasts move currentOperationStatu between ORIGINAL, PREVIEWING and
 * SHOOTING. In shooting, each completed photo reports progress and schedules the next one until
 * sumPhoto shots are taken. The device's cancel and finish replies, a lost connection and the send
 * watchdogs each restore the main view and reset the status.
 */
package com.brilevex.snoppaeditor.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.atom.m2model.CameraParameter;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.adapter.PointAdapter;
import com.brilevex.snoppaeditor.camera.M2Camera;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.dialog.CustomPopupWindow;
import com.brilevex.snoppaeditor.dialog.PreviewTrackDialog;
import com.brilevex.snoppaeditor.encoder.preview_thread.PreviewThread;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.helper.TimeLapsePointData;
import com.brilevex.snoppaeditor.mylayout.MyScrollerView;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.myutils.ManualModeMenuUtils;
import com.brilevex.snoppaeditor.myutils.PhoneOrientationChangeUtils;
import com.brilevex.snoppaeditor.myutils.TimeLapseAddPoint;
import com.brilevex.snoppaeditor.myutils.UtilFunction;
import com.brilevex.snoppaeditor.myutils.utilstool;
import com.brilevex.snoppaeditor.myview.Jumpoint;
import com.brilevex.snoppaeditor.myview.ScrollPickerView;
import com.brilevex.snoppaeditor.myview.StringScrollPicker;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that listens both to its own views and to the three scroll pickers (interval, photo
 * count, exposure). Most device events arrive as broadcasts on MyBroadcastReceiver. Timed steps
 * and UI changes that must run on the handler's thread go through mhandler.
 */
public class TimeLapseFragment extends BaseFragmnet implements View.OnClickListener, ScrollPickerView.OnMoveSelectedListener{
    private static final String TAG = "TimeLapseFragment";
    /**
     * Milliseconds, parallel to the interval picker's labels: picker position p maps to
     * delay_interval_list_data.get(p), so both lists must keep the same order and length.
     */
    private List<Integer> delay_interval_list_data = new ArrayList();
    /**
     * Photo counts, parallel to the count picker's labels. The position stored in
     * dy_photo_number_position indexes this list.
     */
    private List<Integer> picture_count_list_data = new ArrayList();
    /**
     * Labels for the exposure picker. initPickerList replaces this reference, so MyScrollListener
     * and getExposureTimeIndex always see the list most recently loaded.
     */
    private ArrayList<String> exposureList = new ArrayList<>();

    private MyScrollerView myscrollerview;
    private ImageView iv_dynamic_time_delay_cursor;
    private View iv_dynamic_time_delay_cursor_view;
    private RecyclerView point_recycerview;
    private PointAdapter pointAdapter;
    private TextView last_choose;
    private TextView next_step;
    private TextView preview;
    private TextView hint_get_point;
    private ImageView camera;
    private View first_step_view;
    private View second_step_view;
    private View exposure_whole_view;
    private ImageView last_step;
    private TextView tv_result_video;

    private StringScrollPicker delay_interval_pick;
    private StringScrollPicker picture_count_pick;
    private StringScrollPicker exposure_time_pick;
    private View hintview;
    private View timelapsefragmentview;
    private View checkbox_view;
    private CheckBox checkbox;
    private PreviewTrackDialog previewDialog;

    private long[] pattern = {1, 20};//等待和震动的时间
    private Vibrator vibrator;
    private boolean hasinitview;
    /**
     * Point described by the last accepted point-return broadcast. The msg_replace_bitmap handler
     * appends it to yuntaiReturnPoints once that point's thumbnail frame has arrived.
     */
    private TimeLapsePointData pointData;

    /**
     * Set in onPause and cleared in onResume. The receiver stays registered while paused, so this
     * flag is what stops point captures and trigger requests while the fragment is not resumed.
     */
    private boolean isPause;
    /**
     * Last visibility reported by the scroller listener. Pickers and sizes are rebuilt only when a
     * report differs from this value.
     */
    private boolean preScrollViewVisible = false;
    /**
     * Thumbnail handed from sendTarget to the msg_replace_bitmap handler; only the newest frame is
     * kept.
     */
    private Bitmap returnBitmap;
    /**
     * Zero-based index of the shot in progress. It is reported to the device as progress and
     * drives the remaining-count broadcast and the stop test in the completion runnables.
     */
    private int currnetPhotoIndex = 1;
    private View previewtrackdialogwholeview;
    private MyBroadcastReceiver myBroadcastReceiver;
    private CustomPopupWindow customPopupWindow;

    /**
     * Operation states. ORIGINAL is the idle point-collecting state, and receiver actions that add
     * points run only in it.
     */
    private final int ORIGINAL = 0;
    private final int PREVIEWING = 1;
    private final int SHOOTING = 2;
    /**
     * Set to PREVIEWING or SHOOTING by startTimeLase and again by the start-order reply. Each
     * failure, cancel and finish path puts it back to ORIGINAL, and the completion runnables keep
     * shooting only while it is SHOOTING.
     */
    private int currentOperationStatu;
    /**
     * Written by initPickerList and read by changeViewSize to choose the second panel's height.
     * onCreateView runs initView, and with it initPickerList, before changeViewSize, so the flag
     * is set by then.
     */
    private boolean hasExposureView;
    /**MAX 1000个*/
    private int sumPhoto = 1;

    private long starttime;
    private long endtime;
    /**
     * Shot interval in milliseconds, taken from delay_interval_list_data. It is sent to the device
     * with the start order and used as the delay between shots.
     */
    private int time_interval = 1000;
    private boolean isShowCursorView = true;

    /**
     * Handler message codes. Codes 1 to 3 are five-second watchdogs for the point transfer, the
     * start order and the cancel order, and each is removed when the matching device reply
     * arrives.
     */
    private static final int msg_transport_point_time_out = 1;
    private static final int msg_start_order_time_out = 2;
    private static final int msg_cancle_order_time_out = 3;
    /** 取消测试失败5*/
    private static final int msg_cancel_timelapse_faile = 5;
    private static final int msg_previewing_time_out = 6;

    /**
     * Codes for the frame-to-thumbnail step, the eight-second per-shot watchdog, screen dimming,
     * the too-many-points popup and the delayed finish after the last shot.
     */
    private static final int msg_replace_bitmap = 7;
    private static final int msg_take_picture_time_out = 8;
    private static final int msg_low_screen_bright = 9;
    private static final int msg_more_point = 10;
    private static final int msg_picture_count_finish = 11;
    /**预览模式，40秒超时*/
    private static final int preving_time_out = 40000;
    /**
     * Each send step pairs a success flag with an RxTimer. The flag holds the result of the latest
     * send attempt, and the timer's action reads it to decide whether to stop retrying.
     */
    private boolean cancelTimeLapseSendSucceed;
    private RxTimer cancelTimeLapseRxTimer;
    private RxTimer responseFinishTimeLapseRxTimer;
    private boolean responseFinishTimeLapseSendSucceed;
    private boolean sendTakePhotoPointSucceed;
    private RxTimer sendTakePhotoPointRxTimer;
    private boolean sendStartOrderSucceed;
    private RxTimer sendStartOrderTimer;
    private RxTimer yuntaiRotateOriginalStateTimer;
    private boolean yuntaiRotateOriginalStateSucceed;
    private RxTimer requestSiglePointTimer;
    private boolean requestSiglePointSendSucceed;

    /**
     * A list of points is allowed to grow to MaxPointCount entries. Starting needs at least
     * MinPointCount of them, i.e. a path between at least two positions.
     */
    private static final int MaxPointCount = 5;
    private static final int MinPointCount = 2;
    /**
     * Accepted device points, in capture order. This list is sent by sendTakePhotoPoint, and its
     * size plus one is the index of the next point request.
     */
    private List<TimeLapsePointData> yuntaiReturnPoints = new ArrayList<>();
    /**
     * Handles both timed steps and UI work posted from other callbacks. The isAdded check drops
     * any message that arrives after the fragment is detached, so getString and getActivity are
     * not reached then.
     */
    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Log.e(TAG, "handleMessage: msg.what ="+msg.what);
            if (!isAdded()) {
                return;
            }
            switch (msg.what){
                // Dims the screen to brightness 5. It is posted five seconds after recording
                // starts or after the last touch, and only when Long_Bright_Dynamic is off.
                case msg_low_screen_bright:
                    UtilFunction.setLight(getActivity(), 5);
                    break;
                // The preview got no device reply within preving_time_out. The dialog is closed
                // and the fragment goes back to idle without sending a cancel to the device.
                case msg_previewing_time_out:
                    mhandler.removeMessages(msg_previewing_time_out);
                    //预览模式40秒超时，在没有返回回来照片的情况下
                    reSetInitView(previewDialog);
                    AppControlModel.getInstance().dynamic_delay_previewing = false;
                    currentOperationStatu = ORIGINAL;
                    break;
                // The transfer, start and cancel watchdogs recover the same way. A preview only
                // closes its dialog, while a shoot also restores the main view and broadcasts
                // lapse_stop_recoder so the recording UI stops.
                case msg_transport_point_time_out:
                    if (currentOperationStatu == PREVIEWING){
                        reSetInitView(previewDialog);
                        AppControlModel.getInstance().dynamic_delay_previewing = false;
                    }else {
                        reSetInitView();
                        sendBroadToStopRecoder();
                    }
                    currentOperationStatu = ORIGINAL;
                    break;
                case msg_start_order_time_out:
                    if (currentOperationStatu == PREVIEWING){
                        reSetInitView(previewDialog);
                        AppControlModel.getInstance().dynamic_delay_previewing = false;
                    }else {
                        reSetInitView();
                        sendBroadToStopRecoder();
                    }
                    currentOperationStatu = ORIGINAL;
                    break;
                case msg_cancle_order_time_out:
                    if (currentOperationStatu == PREVIEWING){
                        reSetInitView(previewDialog);
                        AppControlModel.getInstance().dynamic_delay_previewing = false;
                    }else {
                        reSetInitView();
                        sendBroadToStopRecoder();
                    }
                    currentOperationStatu = ORIGINAL;
                    break;
                case msg_cancel_timelapse_faile:
                    break;
                case msg_replace_bitmap:
                    // Thumbnails are not added while a recording is running, and past
                    // MaxPointCount the frame is dropped with a popup.
                    if (BottomMenuVideoUtils.getInstance().currentRecorderStatue == BottomMenuVideoUtils.is_Recordering_Statu){
                        return;
                    }
                    if (yuntaiReturnPoints.size() >= MaxPointCount){
                        customPopupWindow.showPopupWindow(getString(R.string.m2_toomatchpoint), degress);
                        return;
                    }
                    // The thumbnail goes into the adapter and the stored point into
                    // yuntaiReturnPoints in the same step, which keeps their indices matched for
                    // later deletion by index.
                    TimeLapseAddPoint timelapsepoint = new TimeLapseAddPoint();
                    timelapsepoint.setPictureBitmap(returnBitmap);
                    pointAdapter.addPoint(timelapsepoint);
                    if (pointData != null){
                        yuntaiReturnPoints.add(pointData);
                    }
                    if (yuntaiReturnPoints.size() > 0){
                        hint_get_point.setText(getString(R.string.m2_select_next_point));
                    }
                    break;
                // An eight-second shot timeout and the post-last-shot finish both clear every
                // pending message and runnable, which stops the shot chain, and then ask the
                // device to cancel.
                case msg_take_picture_time_out:
                    mhandler.removeCallbacksAndMessages(null);
                    cancelTimeLapse();
                    break;
                case msg_more_point:
                    customPopupWindow.showPopupWindow(getString(R.string.m2_toomatchpoint), degress);
                    break;
                case msg_picture_count_finish:
                    mhandler.removeCallbacksAndMessages(null);
                    cancelTimeLapse();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Armed by an accepted point-return broadcast and cleared by the frame listener after one
     * frame has been converted. Each accepted point therefore yields exactly one thumbnail.
     */
    private boolean isTakePointPicture = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myBroadcastReceiver = new MyBroadcastReceiver();
        // From API 33 a receiver for app-private actions must declare its export state.
        // RECEIVER_NOT_EXPORTED keeps these actions from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(myBroadcastReceiver, makeFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(myBroadcastReceiver, makeFilter());
        }
        currentOperationStatu = ORIGINAL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dynamic_time_delay_fragement, null);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // initView must run first: changeViewSize and changeScrollViewState dereference the views
        // it looks up, and it also sets hasExposureView.
        initView(view);
        hasinitview = true;
        boolean btRealConnect = M2YunTaiHelper.getInstance().isBtRealConnect();
        changeViewSize(btRealConnect);
        changeScrollViewState(btRealConnect);
        // Hooks the preview frames so point captures can grab thumbnails as soon as the view
        // exists.
        setBitmapCallBack(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
        // Reopens the bottom scroller after a pause, but only when it is not already at the top,
        // no menu is showing and the device is connected.
        if (!myscrollerview.isTop() && !AppControlModel.getInstance().showingMenu && M2YunTaiHelper.getInstance().isBtRealConnect()){
            myscrollerview.setScrollerGone(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
    }

    private void initView(View view) {
        customPopupWindow = new CustomPopupWindow(getActivity());

        myscrollerview = view.findViewById(R.id.myscrollerview);
        iv_dynamic_time_delay_cursor = view.findViewById(R.id.iv_dynamic_time_delay_cursor);
        iv_dynamic_time_delay_cursor_view = view.findViewById(R.id.iv_dynamic_time_delay_cursor_view);
        // The cursor handle stays hidden while the bottom scroll area is visible. Otherwise it
        // follows isShowCursorView, which recording start and stop toggle.
        if (AppControlModel.getInstance().bottomScrollVisible){
            iv_dynamic_time_delay_cursor_view.setVisibility(View.INVISIBLE);
        }else {
            iv_dynamic_time_delay_cursor_view.setVisibility(isShowCursorView?View.VISIBLE:View.INVISIBLE);
        }

        camera = view.findViewById(R.id.camera);
        last_choose = view.findViewById(R.id.last_choose);
        preview = view.findViewById(R.id.preview);
        next_step = view.findViewById(R.id.next_step);
        point_recycerview = view.findViewById(R.id.point_recycerview);
        pointAdapter = new PointAdapter(getActivity());
        pointAdapter.setDegress(degress);
        // Point thumbnails scroll horizontally. The click listener routes add, delete and image
        // taps back to this fragment.
        point_recycerview.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        point_recycerview.setAdapter(pointAdapter);
        pointAdapter.setClickItenListener(mClickItemListener);

        iv_dynamic_time_delay_cursor.setOnClickListener(this);
        iv_dynamic_time_delay_cursor_view.setOnClickListener(this);
        timelapsefragmentview = view.findViewById(R.id.timelapseview);
        hintview = view.findViewById(R.id.hintview);
        hint_get_point = view.findViewById(R.id.hint_get_point);
        first_step_view = view.findViewById(R.id.first_step_view);
        first_step_view.setOnClickListener(this);
        second_step_view = view.findViewById(R.id.second_step_view);
        exposure_whole_view = view.findViewById(R.id.exposure_whole_view);

        last_step = view.findViewById(R.id.last_step);
        tv_result_video = view.findViewById(R.id.tv_result_video);

        camera.setOnClickListener(this);
        last_choose.setOnClickListener(this);
        preview.setOnClickListener(this);
        next_step.setOnClickListener(this);
        last_step.setOnClickListener(this);

        delay_interval_pick = view.findViewById(R.id.delay_interval);
        picture_count_pick = view.findViewById(R.id.picture_count);
        exposure_time_pick = view.findViewById(R.id.exposure_time);

        delay_interval_pick.setOnMoveSelectedListener(this);
        picture_count_pick.setOnMoveSelectedListener(this);
        exposure_time_pick.setOnMoveSelectedListener(this);

        checkbox_view = view.findViewById(R.id.checkbox_view);
        checkbox_view.setOnClickListener(this);
        checkbox = view.findViewById(R.id.checkbox);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox is the keep-screen-bright setting and is stored straight into the
                // user's camera parameters.
                AtomAcount.getInstance().userInfo.HcameraParameter.Long_Bright_Dynamic = isChecked;
                mhandler.removeMessages(msg_low_screen_bright);
                // Checking restores normal brightness and cancels any pending dim. Unchecking
                // while not in the initial recorder state schedules a dim five seconds later.
                if (isChecked){
                    UtilFunction.setLight(getActivity(), UtilFunction.getScreenBrightness(getActivity()));
                }else if (!(BottomMenuVideoUtils.getInstance().currentRecorderStatue == BottomMenuVideoUtils.is_Init_Recorder_Statu)) {
                    mhandler.sendEmptyMessageDelayed(msg_low_screen_bright, 5000);
                }
            }
        });
        initPickerList();
        setScrollerViewVisibleListener();
    }

    private void initPickerList() {
        List datalist = new ArrayList();
        List datalist_pictureCount = new ArrayList();
        // Builds 121 interval entries: position 0 is "0.5" with 500 ms, and position a is a
        // seconds with a*1000 ms, so position 10 gives "10" and 10000.
        for(int a=0; a<=120; a++) {
            if (a == 0) {
                datalist.add("0.5");
                delay_interval_list_data.add(500);
            }else {
                datalist.add(""+a);
                delay_interval_list_data.add(a*1000);
            }
        }


        // Builds 40 count entries, 25, 50 and so on up to 1000, which keeps sumPhoto within 1000.
        for(int a=25; a<=1000; a+=25) {
            datalist_pictureCount.add(""+a);
            picture_count_list_data.add(a);
        }

        delay_interval_pick.setData(datalist);
        picture_count_pick.setData(datalist_pictureCount);

        // Restores the saved picker positions. time_interval and sumPhoto are then read from the
        // same positions, so they agree with what the pickers show.
        CameraParameter cameraParameter = AtomAcount.getInstance().userInfo.HcameraParameter;
        delay_interval_pick.setSelectedPosition(cameraParameter.dy_photo_interval_position);
        picture_count_pick.setSelectedPosition(cameraParameter.dy_photo_number_position);

        time_interval = delay_interval_list_data.get(cameraParameter.dy_photo_interval_position);
        sumPhoto = picture_count_list_data.get(cameraParameter.dy_photo_number_position);
        // Shown duration is sumPhoto*1000/30 in integer math, passed to formatetime; 300 photos
        // give 10000 and 25 photos give 833.
        String time = UtilFunction.formatetime(Integer.valueOf(sumPhoto*1000/ 30));
        tv_result_video.setText(getString(R.string.m2_create_vidio_need_time)+time);

        //手动模式曝光
        exposureList.clear();
        // Exposure labels come from the camera2 parameters first. ManualModeMenuUtils is the
        // fallback, and the exposure row is hidden when both give an empty list.
        exposureList = AtomAcount.getInstance().userInfo.camera2Parameters.getExposureTimeDataList();
        if(exposureList.size()<1){
            exposureList = ManualModeMenuUtils.getInstance().getExposureTime(getActivity(), getResources());
        }
        if(exposureList.size()<1){
            exposure_whole_view.setVisibility(View.GONE);
            hasExposureView = false;
        }else {
            exposure_whole_view.setVisibility(View.VISIBLE);
            hasExposureView = true;
            exposure_time_pick.setData(exposureList);
            exposure_time_pick.setOnSelectedListener(new MyScrollListener());
            // Selects the label matching the camera's current exposure, or position 0 when that
            // label is not in the list.
            String s = getExposureTimeIndex();
            int index = 0;
            if (exposureList.contains(s)) {
                index = exposureList.indexOf(s);
            }
            exposure_time_pick.setSelectedPosition(index);
        }
        // Setting the checkbox here also fires its listener, so brightness is applied from the
        // saved setting.
        checkbox.setChecked(AtomAcount.getInstance().userInfo.HcameraParameter.Long_Bright_Dynamic);
    }

    @Override
    public void touchScreen(){
        if (!AtomAcount.getInstance().userInfo.HcameraParameter.Long_Bright_Dynamic && !(BottomMenuVideoUtils.getInstance().currentRecorderStatue == BottomMenuVideoUtils.is_Init_Recorder_Statu)) {
            UtilFunction.setLight(getActivity(), UtilFunction.getScreenBrightness(getActivity()));
            mhandler.removeMessages(msg_low_screen_bright);
            mhandler.sendEmptyMessageDelayed(msg_low_screen_bright, 5000);
        }
    }

    @Override
    public void starRecoder() {
        if (!AtomAcount.getInstance().userInfo.HcameraParameter.Long_Bright_Dynamic) {
            mhandler.sendEmptyMessageDelayed(msg_low_screen_bright, 5000);
        }
        isShowCursorView = false;
        if (null != iv_dynamic_time_delay_cursor_view) {
            iv_dynamic_time_delay_cursor_view.setVisibility(View.INVISIBLE);
        }else {
            isShowCursorView = false;
        }
    }

    @Override
    public void stopRecoder() {
        if (!AtomAcount.getInstance().userInfo.HcameraParameter.Long_Bright_Dynamic) {
            UtilFunction.setLight(getActivity(), UtilFunction.getScreenBrightness(getActivity()));
            mhandler.removeMessages(msg_low_screen_bright);
        }
        isShowCursorView = true;
        if (null != iv_dynamic_time_delay_cursor_view) {
            iv_dynamic_time_delay_cursor_view.setVisibility(View.VISIBLE);
        }else {
            isShowCursorView = true;
        }
    }

    @Override
    public void setCursorViewVisible(boolean visible) {
        if (iv_dynamic_time_delay_cursor_view  == null){
            return;
        }
        if (visible && isShowCursorView){
            iv_dynamic_time_delay_cursor_view.setVisibility(View.VISIBLE);
        }else {
            iv_dynamic_time_delay_cursor_view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sizes both step panels and the scroller in dp. A connected device gets fixed-width panels
     * (375 and 320) with background a; without one, both panels take the full screen width with
     * background b.
     */
    private void changeViewSize(boolean btRealConnect) {
        RelativeLayout.LayoutParams fristparams = (RelativeLayout.LayoutParams)first_step_view.getLayoutParams();
        RelativeLayout.LayoutParams secondparams = (RelativeLayout.LayoutParams)second_step_view.getLayoutParams();
        RelativeLayout.LayoutParams myscrollerviewparams = (RelativeLayout.LayoutParams)myscrollerview.getLayoutParams();
        // The second panel is 279 dp tall with the exposure row and 206 dp without it.
        if (hasExposureView){
            secondparams.height = UtilFunction.dip2px(getActivity(), 279);
        }else {
            secondparams.height = UtilFunction.dip2px(getActivity(), 206);
        }
        if (btRealConnect){
            fristparams.width = UtilFunction.dip2px(getActivity(), 375);
            secondparams.width = UtilFunction.dip2px(getActivity(), 320);
            // When connected and rotated by 90 or 270 degrees, the scroller is 330 dp tall instead
            // of 430.
            if (degress == 90 || degress == 270) {
                myscrollerviewparams.height = UtilFunction.dip2px(getActivity(), 330);
            }else {
                myscrollerviewparams.height = UtilFunction.dip2px(getActivity(), 430);
            }
            first_step_view.setBackgroundResource(R.drawable.bg_adjust_a);
            second_step_view.setBackgroundResource(R.drawable.bg_adjust_a);
        }else {
            int width = CameraParametersUtils.getIntance().getScreenSize().getWidth();
            fristparams.width = width;
            secondparams.width = width;
            myscrollerviewparams.height = UtilFunction.dip2px(getActivity(), 430);
            first_step_view.setBackgroundResource(R.drawable.bg_adjust_b);
            second_step_view.setBackgroundResource(R.drawable.bg_adjust_b);
        }

        // The params objects are the views' own, and setLayoutParams is called again on each view
        // so it lays out with the new sizes.
        myscrollerview.setLayoutParams(myscrollerviewparams);
        first_step_view.setLayoutParams(fristparams);
        second_step_view.setLayoutParams(secondparams);
    }

    /**
     * Connected layouts show 5 picker rows centred on row 2. Unconnected layouts show 7 rows
     * centred on row 3, one more row on each side.
     */
    private void changeScrollViewState(boolean btRealConnect){
        if (btRealConnect){
            delay_interval_pick.setVisibleItemCount(5);
            delay_interval_pick.setCenterPosition(2);
            picture_count_pick.setVisibleItemCount(5);
            picture_count_pick.setCenterPosition(2);
            exposure_time_pick.setVisibleItemCount(5);
            exposure_time_pick.setCenterPosition(2);
        }else{
            delay_interval_pick.setVisibleItemCount(7);
            delay_interval_pick.setCenterPosition(3);
            picture_count_pick.setVisibleItemCount(7);
            picture_count_pick.setCenterPosition(3);
            exposure_time_pick.setVisibleItemCount(7);
            exposure_time_pick.setCenterPosition(3);
        }
    }

    /**
     * Maps the camera's current exposure time to a label in exposuretime_entrise, using
     * exposuretime_values at the same index.
     */
    private String getExposureTimeIndex() {
        String[] exposetime = getActivity().getResources().getStringArray(R.array.exposuretime_entrise);
        Long currentExposureTime = M2Camera2.getInstance().getCurrentExposureTime();
        int index = 0;
        // Without camera2 there is no live exposure reading, so the first label is used.
        if (!CameraUtils.getInstance().isUseCamera2 ()) {
            return exposetime[index];
        }
        // A missing camera2 reading falls back to the first label when no exposure list is loaded,
        // and otherwise to 3000000 for the lookup below.
        if (currentExposureTime == null) {
            if (exposureList.size() < 1) {
                return exposetime[index];
            }else {
                currentExposureTime = (long) 3000000;
            }
        }
        int[] exposureTimeValues = getActivity().getResources().getIntArray(R.array.exposuretime_values);

        // Scans from the last value down and stops at the first one that is at least the current
        // time. For values 100, 200, 400 and a current time of 150, i=2 matches first (150<=400),
        // so index 2 is used. With no match, index stays 0.
        for (int i = exposureTimeValues.length - 1; i >= 0; i--) {
            if (currentExposureTime <= exposureTimeValues[i]) {
                index = i;
                break;
            }
        }
        return exposetime[index];
    }

    @Override
    public void changOrientation(int degress) {
        if (!hasinitview) {
            return;
        }
        if (pointAdapter != null) {
            pointAdapter.setDegress(degress);
        }
        boolean btRealConnect = M2YunTaiHelper.getInstance().isBtRealConnect();
        changeViewSize(btRealConnect);
        changeScrollViewState(btRealConnect);
        if (previewtrackdialogwholeview != null) {
            PhoneOrientationChangeUtils.updateUiToOrientationChangeDialogView(degress, previewtrackdialogwholeview);
        }
    }

    @Override
    public void setConnectChangeUI(boolean isConn) {
        if (!hasinitview) {
            return;
        }
        changeViewSize(isConn);
        changeScrollViewState(isConn);
    }

    @Override
    public void onMoveSelected(ScrollPickerView scrollPickerView, int selectedPos, boolean isMoving) {
        int id = scrollPickerView.getId();
        if (id == R.id.delay_interval){
            AtomAcount.getInstance().userInfo.HcameraParameter.dy_photo_interval_position = selectedPos;
            // Position 0 gives 500 ms, and position 5 gives 5000 ms.
            time_interval = delay_interval_list_data.get(selectedPos);
        }else if (id == R.id.picture_count){
            AtomAcount.getInstance().userInfo.HcameraParameter.dy_photo_number_position = selectedPos;
            sumPhoto = picture_count_list_data.get(selectedPos);
            // Recomputes the shown video length the same way initPickerList does; for position 3
            // the count is 100 and the value passed to formatetime is 3333.
            String time = UtilFunction.formatetime(Integer.valueOf(sumPhoto * 1000 / 30));
            tv_result_video.setText(getString(R.string.m2_create_vidio_need_time) + time);
        }else if (id == R.id.exposure_time){

        }
        // Vibrates once at the final position, not on each intermediate move; -1 means the pattern
        // does not repeat.
        if (!isMoving)vibrator.vibrate(pattern,-1);
    }


    /**
     * Asks the device to rotate back to its starting state, retrying on an RxTimer with period 20
     * while the send reports failure.
     */
    private void yuntaiRotateOriginalState(){
        Log.d(TAG, "yunTaiRotateOriginalState: ");
        yuntaiRotateOriginalStateSucceed = M2YunTaiHelper.getInstance().yunTaiRotateOriginalState();
        if (yuntaiRotateOriginalStateSucceed){
            return;
        }
        if (yuntaiRotateOriginalStateTimer == null){
            yuntaiRotateOriginalStateTimer = new RxTimer();
        }
        yuntaiRotateOriginalStateTimer.cancel();
        yuntaiRotateOriginalStateTimer.interval(20, new RxTimer.RxAction() {
            @Override
            public void action(long order) {
                if (yuntaiRotateOriginalStateSucceed){
                    yuntaiRotateOriginalStateTimer.cancel();
                }else if (order > 5){
                    yuntaiRotateOriginalStateTimer.cancel();
                    reSetInitView();
                    sendBroadToStopRecoder();
                    currentOperationStatu = ORIGINAL;
                }else {
                    yuntaiRotateOriginalStateSucceed = M2YunTaiHelper.getInstance().yunTaiRotateOriginalState();
                }
            }
        }, "yunTaiRotateOriginalState");
    }

    private void sendStartOrder() {
        Log.d(TAG, "sendStartOrder: ");
        // Read once here; the retries send the same preview flag even if the status changes
        // meanwhile.
        boolean isPreview = currentOperationStatu == PREVIEWING;
        // The watchdog is armed before the first send and removed only by the
        // time_lapse_start_order reply. A send that succeeds but gets no reply still times out
        // after five seconds.
        mhandler.sendEmptyMessageDelayed(msg_start_order_time_out, 5000);
        sendStartOrderSucceed = M2YunTaiHelper.getInstance().startTimeLapse(isPreview, time_interval, sumPhoto);
        if (sendStartOrderSucceed){
            return;
        }
        if (sendStartOrderTimer == null){
            sendStartOrderTimer = new RxTimer();
        }
        sendStartOrderTimer.cancel();
        // Retries with period 20 while the send fails. On giving up it recovers the same way as
        // msg_start_order_time_out.
        sendStartOrderTimer.interval(20, new RxTimer.RxAction() {
            @Override
            public void action(long order) {
                if (sendStartOrderSucceed){
                    sendStartOrderTimer.cancel();
                }else if (order > 5){
                    sendStartOrderTimer.cancel();
                    if (currentOperationStatu == PREVIEWING){
                        reSetInitView(previewDialog);
                        AppControlModel.getInstance().dynamic_delay_previewing = false;
                    }else {
                        reSetInitView();
                        sendBroadToStopRecoder();
                    }
                    currentOperationStatu = ORIGINAL;
                }else {
                    sendStartOrderSucceed = M2YunTaiHelper.getInstance().startTimeLapse(isPreview, time_interval, sumPhoto);
                }
            }
        }, "sendStartOrder");
    }

    /**
     * Requests point number index, which is one-based from the callers' size+1. A failed send is
     * retried on an RxTimer.
     */
    private void requestSiglePoint(int index) {
        Log.e(TAG, "noteReturnIndex requestSinglePoint: index ="+index+",returnpoint ="+yuntaiReturnPoints);
        requestSiglePointSendSucceed = M2YunTaiHelper.getInstance().requestSinglePoint(index);
        if (!requestSiglePointSendSucceed){
            if (requestSiglePointTimer == null){
                requestSiglePointTimer = new RxTimer();
            }
            requestSiglePointTimer.cancel();
            requestSiglePointTimer.interval(20, new RxTimer.RxAction() {
                @Override
                public void action(long order) {
                    // Stops on success or once the tick count exceeds 5, with no further recovery;
                    // the user simply gets no new point.
                    if (requestSiglePointSendSucceed || (!requestSiglePointSendSucceed && order > 5)){
                        requestSiglePointTimer.cancel();
                    }else {
                        requestSiglePointSendSucceed = M2YunTaiHelper.getInstance().requestSinglePoint(index);
                    }
                }
            }, "requestSinglePoint");
        }
    }

    /**
     * Broadcast that tells the recording side to stop; every shoot-failure path sends it.
     */
    private void sendBroadToStopRecoder() {
        Log.d(TAG, "sendBroadToM2CameraActivity: ");
        Intent intent = new Intent("lapse_stop_recoder");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Acknowledges the device's finish, retrying with period 100 until a send succeeds or the tick
     * count passes 5.
     */
    private void responseFinishTimeLapse() {
        Log.d(TAG, "responseFinishTimeLapse: ");
        responseFinishTimeLapseSendSucceed = M2YunTaiHelper.getInstance().finishTimeLapse();
        if (!responseFinishTimeLapseSendSucceed){
            if (responseFinishTimeLapseRxTimer == null){
                responseFinishTimeLapseRxTimer = new RxTimer();
            }
            responseFinishTimeLapseRxTimer.cancel();
            responseFinishTimeLapseRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long order) {
                    if (responseFinishTimeLapseSendSucceed || (!responseFinishTimeLapseSendSucceed && order > 5)){
                        responseFinishTimeLapseRxTimer.cancel();
                    }else{
                        responseFinishTimeLapseSendSucceed = M2YunTaiHelper.getInstance().finishTimeLapse();
                    }
                }
            }, "responseFinishTimeLapse");
        }
    }

    /**
     * Entry point for both preview and shooting. It sets the status, swaps the UI, then starts the
     * send chain: points, then start order, then the device's start-position reply.
     */
    private void startTimeLase(boolean isPreview) {
        Log.d(TAG, "startTimeLase: preview = "+isPreview);
        if (yuntaiReturnPoints == null){
            return;
        }
        if (pointAdapter != null){
            // Leaves delete mode so the point list cannot change while a run is being started.
            pointAdapter.setDelecStatu(false);
        }
        int pointsize = yuntaiReturnPoints.size();
        // Fewer than MinPointCount points shows a popup and starts nothing, whichever caller
        // asked.
        if (pointsize < MinPointCount){
            customPopupWindow.showPopupWindow(getString(R.string.m2_select_point_location), degress);
            return;
        }
        // A preview opens the track dialog. A shoot hides the panel and broadcasts
        // timelapse_start_recoder so the recorder UI starts.
        if (isPreview) {
            currentOperationStatu = PREVIEWING;
            showPreviewTrackDialog();
        }else {
            currentOperationStatu = SHOOTING;
            showDelayShootingDialog();
            Intent intent = new Intent("timelapse_start_recoder");
            getActivity().sendBroadcast(intent);
        }
        // Must follow the status change, since the failure paths of this send branch on
        // PREVIEWING.
        sendTakePhotoPoint();
    }

    /**
     * Sends all collected points. The five-second watchdog is removed by the
     * yuntai_coordinate_points_transmit_data reply; failed sends retry with period 50 and give up
     * after the tick count passes 5.
     */
    private void sendTakePhotoPoint() {
        Log.d(TAG, "sendTakePhotoPoint: ");
        mhandler.sendEmptyMessageDelayed(msg_transport_point_time_out, 5000);
        sendTakePhotoPointSucceed = M2YunTaiHelper.getInstance().sendTakePhotoPoint(yuntaiReturnPoints);
        if (sendTakePhotoPointSucceed){
            return;
        }
        if (sendTakePhotoPointRxTimer == null){
            sendTakePhotoPointRxTimer = new RxTimer();
        }
        sendTakePhotoPointRxTimer.cancel();
        sendTakePhotoPointRxTimer.interval(50, new RxTimer.RxAction() {
            @Override
            public void action(long order) {
                if (sendTakePhotoPointSucceed){
                    sendTakePhotoPointRxTimer.cancel();
                }else if (order > 5){
                    sendTakePhotoPointRxTimer.cancel();
                    if (currentOperationStatu == PREVIEWING){
                        reSetInitView(previewDialog);
                        AppControlModel.getInstance().dynamic_delay_previewing = false;
                    }else {
                        reSetInitView();
                        sendBroadToStopRecoder();
                    }
                    currentOperationStatu = ORIGINAL;
                }else {
                    sendTakePhotoPointSucceed = M2YunTaiHelper.getInstance().sendTakePhotoPoint(yuntaiReturnPoints);
                }
            }
        }, "sendTakePhotoPoint");
    }

    /**
     * Clears the device points and the adapter thumbnails together so their indices stay matched,
     * zeroes the shot index and returns to idle.
     */
    private void resetParameter() {
        Log.d(TAG, "resetParameter: ");
        yuntaiReturnPoints.clear();
        pointAdapter.resetPoint();
        currnetPhotoIndex = 0;
        currentOperationStatu = ORIGINAL;
    }

    /**
     * Receives the actions listed in makeFilter. It stays registered from onCreate to onDestroy,
     * so the handlers below check isPause or the status where they need to.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String timelapseaction = intent.getAction();
            Log.d(TAG, "onReceive: timelapseaction ="+timelapseaction);
            switch (timelapseaction){
                case "app_curve_node_description_return_data":
                    // A returned point is accepted only while resumed, idle and with no menu or
                    // compounding in progress. Point replies during a run are ignored.
                    if (!isPause && currentOperationStatu == ORIGINAL) {
                        if (AppControlModel.getInstance().showingMenu || AppControlModel.getInstance().compounding) {
                            return;
                        }
                        if (!myscrollerview.isTop()){
                            myscrollerview.setScrollerGone(false);
                        }
                        if (yuntaiReturnPoints.size() >= MaxPointCount){
                            customPopupWindow.showPopupWindow(getString(R.string.m2_toomatchpoint), degress);
                            return;
                        }
                        if (second_step_view.getVisibility() == View.VISIBLE){
                            setFirstStep();
                        }
                        // Stores the point and arms the frame listener. The point is added to the
                        // list only when msg_replace_bitmap runs.
                        pointData = (TimeLapsePointData) intent.getSerializableExtra("timelapsepointdata");
                        isTakePointPicture = true;
                    }
                    break;
                case "yuntai_coordinate_points_transmit_data":
                    // Clears the transfer watchdog first, so a failure reply does not also trigger
                    // the timeout recovery.
                    mhandler.removeMessages(msg_transport_point_time_out);
                    boolean succeed = intent.getBooleanExtra("succeed", false);
                    if (succeed){
                        sendStartOrder();
                    }else {
                        customPopupWindow.showPopupWindow("坐标点发送失败", degress);
                        if (currentOperationStatu == PREVIEWING){
                            reSetInitView(previewDialog);
                            AppControlModel.getInstance().dynamic_delay_previewing = false;
                        }else {
                            reSetInitView();
                            sendBroadToStopRecoder();
                        }
                        currentOperationStatu = ORIGINAL;
                    }
                    break;
                case "time_lapse_start_order":
                    // The device's start confirmation clears the start watchdog and sets the
                    // status from the reply's own preview flag.
                    mhandler.removeMessages(msg_start_order_time_out);
                    boolean isPreview = intent.getBooleanExtra("is_preview", false);
                    if (isPreview){
                        currentOperationStatu = PREVIEWING;
                    }else {
                        currentOperationStatu = SHOOTING;
                    }
                    break;
                case "yuntai_rotate_to_the_starting_position":
                    // The device is at the start position. Point thumbnails are switched off, the
                    // per-shot completion listener goes on, the recorder timer starts and the
                    // first shot is taken.
                    yuntaiRotateOriginalState();
                    setBitmapCallBack(false);
                    setCompletePhotoListener(true);
                    Intent timerintent = new Intent("timelapse_start_recoder_timer");
                    getActivity().sendBroadcast(timerintent);
                    // Shooting counts from 0. The first completion then reports index 0, and the
                    // chain stops after index sumPhoto-1, the sumPhoto-th shot.
                    currnetPhotoIndex = 0;
                    takePicture();
                    break;
                case "yuntai_check_the_progress":
                    Log.d(TAG, "onReceive: currnetPhotoIndex111 ="+currnetPhotoIndex);
                    // The device polls progress and gets the index of the shot in progress.
                    M2YunTaiHelper.getInstance().yunTaiCheckProgress(currnetPhotoIndex);
                    break;
                case "time_lapse_cancle_return":
                    // removeCallbacksAndMessages(null) also drops a pending next-shot runnable, so
                    // no shot fires after the cancel reply.
                    mhandler.removeCallbacksAndMessages(null);
                    if (currentOperationStatu == PREVIEWING){
                        reSetInitView(previewDialog);
                        AppControlModel.getInstance().dynamic_delay_previewing = false;
                    }else {
                        // A cancelled shoot discards the collected points, while a cancelled
                        // preview keeps them so the user can shoot the same path.
                        resetParameter();
                        reSetInitView();
                        sendBroadToStopRecoder();
                    }
                    setBitmapCallBack(true);
                    setCompletePhotoListener(false);
                    currentOperationStatu = ORIGINAL;
                    break;
                case "time_lapse_finish_return":
                    mhandler.removeMessages(msg_picture_count_finish);
                    mhandler.removeCallbacksAndMessages(null);
                    // Which view to restore is decided by the reply's preview flag, not by the
                    // current status.
                    boolean isPreviewFinish = intent.getBooleanExtra("is_preview", false);
                    responseFinishTimeLapse();
                    if (isPreviewFinish){
                        reSetInitView(previewDialog);
                        AppControlModel.getInstance().dynamic_delay_previewing = false;
                    }else {
                        resetParameter();
                        reSetInitView();
                        sendBroadToStopRecoder();
                    }
                    setBitmapCallBack(true);
                    setCompletePhotoListener(false);
                    currentOperationStatu = ORIGINAL;
                    break;
                case "trigger_on_broadcast":
                    if (!isPause && currentOperationStatu == ORIGINAL) {
                        // The point-request trigger follows the same idle, resumed and
                        // MaxPointCount rules as the camera button. Unlike the button it uses
                        // requestSiglePoint, which retries failed sends.
                        int pointsize = yuntaiReturnPoints.size();
                        if (pointsize >= MaxPointCount){
                            customPopupWindow.showPopupWindow(getString(R.string.m2_toomatchpoint), degress);
                            return;
                        }
                        requestSiglePoint(pointsize+1);
                    }
                    break;
                case "start_timelapse_recoder":
                    // Recording is refused without a connection, during a preview, or with fewer
                    // than MinPointCount points. Only the no-connection case broadcasts a stop.
                    if (!M2YunTaiHelper.getInstance().isBtRealConnect()) {
                        customPopupWindow.showPopupWindow(getString(R.string.m2_equipment_not_connected), degress);
                        sendBroadToStopRecoder();
                        return;
                    }
                    if (AppControlModel.getInstance().dynamic_delay_previewing) {
                        return;
                    }
                    int pointCount = yuntaiReturnPoints.size();
                    if (pointCount < MinPointCount){
                        customPopupWindow.showPopupWindow(getString(R.string.m2_select_point_location), degress);
                        return;
                    }
                    startTimeLase(false);
                    break;
                case "stop_timelapse_recoder":
                    // A user stop drops pending shots and asks the device to cancel. The view is
                    // restored only when time_lapse_cancle_return arrives.
                    mhandler.removeCallbacksAndMessages(null);
                    cancelTimeLapse();
                    break;
                case "com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS":
                    boolean hasConnect = intent.getBooleanExtra("hasConnect", false);
                    // On disconnect, points are dropped, any recording is stopped and both the
                    // main view and the preview dialog are reset. On connect, point-capture
                    // callbacks are restored.
                    if (!hasConnect) {
                        resetParameter();
                        if (BottomMenuVideoUtils.getInstance().currentRecorderStatue == BottomMenuVideoUtils.is_Recordering_Statu) {
                            sendBroadToStopRecoder();
                        }
                        reSetInitView();
                        reSetInitView(previewDialog);
                        AppControlModel.getInstance().dynamic_delay_previewing = false;
                    }else {
                        setBitmapCallBack(true);
                        setCompletePhotoListener(false);
                    }
                    break;
                case "electrical_no_response":
                    // A device that stops responding is handled like a disconnect.
                    resetParameter();
                    if (BottomMenuVideoUtils.getInstance().currentRecorderStatue == BottomMenuVideoUtils.is_Recordering_Statu) {
                        sendBroadToStopRecoder();
                    }
                    reSetInitView();
                    reSetInitView(previewDialog);
                    AppControlModel.getInstance().dynamic_delay_previewing = false;
                    break;
            }
        }
    }

    /**
     * Adapter callbacks. Adding goes through the device's point request, deleting edits
     * yuntaiReturnPoints by the adapter's index, and an image tap enters delete mode.
     */
    private PointAdapter.ClickItenListener mClickItemListener = new PointAdapter.ClickItenListener() {
        @Override
        public void onItemAddPoint() {
            if (M2YunTaiHelper.getInstance().isBtRealConnect()) {
                int pointsize = yuntaiReturnPoints.size();
                if (pointsize >= MaxPointCount){
                    mhandler.sendEmptyMessage(msg_more_point);
                    return;
                }
                // Sends once, without the retry timer used by requestSiglePoint. The point arrives
                // later as a return broadcast.
                M2YunTaiHelper.getInstance().requestSinglePoint(pointsize+1);
            } else
                customPopupWindow.showPopupWindow(getString(R.string.m2_please_connect_the_equipment), degress);
        }

        @Override
        public void onItemDelectClick(int index) {
            // Removes the device point at the same position the adapter reports. When the list
            // becomes empty, the hint goes back to the first-point text.
            yuntaiReturnPoints.remove(index);
            vibrator.vibrate(pattern, -1);
            if (yuntaiReturnPoints.size() == 0){
                hint_get_point.setText(getString(R.string.m2_select_point_hint));
            }
        }

        @Override
        public void onItemImageClick() {
            pointAdapter.setDelecStatu(true);
        }
    };

    /**
     * Applies the chosen exposure time to the camera and broadcasts light_painting_exposure so
     * other screens refresh.
     */
    private class MyScrollListener implements ScrollPickerView.OnSelectedListener {
        /**
         * Each initPickerList call installs a new listener, so the first selection after every
         * rebuild is not applied to the camera.
         */
        private boolean isFrist = true;

        @Override
        public void onSelected(ScrollPickerView pickerView, int position) {
            try {
                if (AtomAcount.getInstance().userInfo == null) {
                    return;
                }
                if (null == AtomAcount.getInstance().userInfo.camera2Parameters) {
                    return;
                }
                // With auto ISO on, the current ISO is copied into the parameters before the
                // exposure change, so that ISO is kept.
                boolean isAuo = AtomAcount.getInstance().userInfo.camera2Parameters.isAutoIso();
                Log.d(TAG, "onSelected: " + isAuo + " , " + M2Camera2.getInstance().getCurrentISO() + " , " + exposureList);
                if (isAuo) {
                    AtomAcount.getInstance().userInfo.camera2Parameters.setIsoValue(M2Camera2.getInstance().getCurrentISO());
                }
                if (M2Camera2.getInstance().getCurrentISO() != null) {
                    // The exposure is set only when the camera has reported an ISO and this is not
                    // the first selection.
                    if (!isFrist) {
                        ManualModeMenuUtils.getInstance().setExposureTime(position, exposureList, getResources());
                    }
                }
                isFrist = false;
                // The broadcast is sent on every selection, including the skipped first one.
                Intent intent = new Intent("light_painting_exposure");
                if (getActivity() != null) {
                    getActivity().sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void fragmentSetScrollerGone(boolean hirden) {
        if (myscrollerview == null){
            return;
        }
        myscrollerview.setScrollerGone(hirden);
        setFirstStep();
    }

    /**
     * Keeps the cursor icon, the host broadcast and the step panel in line with the scroller's
     * visibility.
     */
    private void setScrollerViewVisibleListener() {
        myscrollerview.setOnMyScrollerViewVisibleListener(new MyScrollerView.OnMyScrollerViewVisibleListener() {
            @Override
            public void ScrollerViewVisible(boolean isShow) {
                hideBottomUIMenu();
                iv_dynamic_time_delay_cursor.setImageResource(isShow?R.mipmap.icon_down:R.mipmap.icon_up);
                Intent intent = new Intent("bottomscrollerviewvisible");
                getActivity().sendBroadcast(intent.putExtra("visible", isShow));
                if (!isShow) {
                    setFirstStep();
                }
                // On a real visibility change, the pickers are rebuilt from the saved positions
                // and the panels re-sized, since the exposure row may have appeared or vanished.
                if (preScrollViewVisible != isShow){
                    initPickerList();
                    preScrollViewVisible = isShow;
                    changeViewSize(M2YunTaiHelper.getInstance().isBtRealConnect());
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_dynamic_time_delay_cursor:
            case R.id.iv_dynamic_time_delay_cursor_view:
                // Both the cursor icon and its larger touch area toggle the scroller.
                myscrollerview.setScroller();
                break;
            case R.id.camera:
                if (M2YunTaiHelper.getInstance().isBtRealConnect()) {
                    int pointsize = yuntaiReturnPoints.size();
                    if (pointsize >= MaxPointCount){
                        customPopupWindow.showPopupWindow(getString(R.string.m2_toomatchpoint), degress);
                        return;
                    }
                    // Requests the next point, one-based, when connected and under MaxPointCount.
                    M2YunTaiHelper.getInstance().requestSinglePoint(pointsize+1);
                } else
                    customPopupWindow.showPopupWindow(getString(R.string.m2_please_connect_the_equipment), degress);
                break;
            case R.id.last_choose:
                break;
            case R.id.next_step:
                setSecondStep();
                break;
            case R.id.preview:
                if (M2YunTaiHelper.getInstance().isBtRealConnect()) {
                    int pointsize = yuntaiReturnPoints.size();
                    // This gate needs only one point, but startTimeLase still shows the
                    // select-point popup for fewer than MinPointCount.
                    if (pointsize < 1){
                        customPopupWindow.showPopupWindow(getString(R.string.m2_select_point_location), degress);
                        return;
                    }
                    startTimeLase(true);
                } else
                    customPopupWindow.showPopupWindow(getString(R.string.m2_please_connect_the_equipment), degress);
                break;
            case R.id.last_step:
                setFirstStep();
                break;
            case R.id.first_step_view:
                if (pointAdapter != null && pointAdapter.isDelecStatu()) {
                    pointAdapter.setDelecStatu(false);
                }
                break;
            case R.id.checkbox_view:
                // The whole row toggles the checkbox, which fires its change listener.
                checkbox.setChecked(!checkbox.isChecked());
                break;
        }
    }
    /**
     * Step one shows the hint and the point panel.
     */
    private void setFirstStep(){
        Log.d(TAG, "setFirstStep: ");
        hintview.setVisibility(View.VISIBLE);
        second_step_view.setVisibility(View.INVISIBLE);
        first_step_view.setVisibility(View.VISIBLE);
    }
    /**
     * Step two shows the interval, count and exposure panel.
     */
    private void setSecondStep(){
        Log.d(TAG, "setSecondStep: ");
        hintview.setVisibility(View.INVISIBLE);
        second_step_view.setVisibility(View.VISIBLE);
        first_step_view.setVisibility(View.INVISIBLE);
    }
    /**
     * Hides the panel, tells the main view to hide, shows the remaining counter and starts it at
     * sumPhoto. dynamic_delay_previewing ends false, so this path does not block
     * start_timelapse_recoder.
     */
    private void showDelayShootingDialog() {
        Log.d(TAG, "showDelayShootingDialog: ");
        timelapsefragmentview.setVisibility(View.INVISIBLE);
        Intent timelapseintent = new Intent("timelapse_reset_mainview");
        getActivity().sendBroadcast(timelapseintent.putExtra("visible", false));
        AppControlModel.getInstance().dynamic_delay_previewing = true;
        UpdateRemainVisible(true);
        UpdateRemainPictureBroadcast(sumPhoto);
        AppControlModel.getInstance().dynamic_delay_previewing = false;
    }

    /**
     * Opens the non-cancelable preview dialog and stops thumbnail capture for the run.
     */
    private void showPreviewTrackDialog() {
        Log.d(TAG, "showPreviewTrackDialog: ");
        setBitmapCallBack(false);
        mhandler.removeMessages(msg_previewing_time_out);
        // The 40-second watchdog is restarted on every call, even when a dialog is already showing
        // and the method returns early.
        mhandler.sendEmptyMessageDelayed(msg_previewing_time_out, preving_time_out);
        timelapsefragmentview.setVisibility(View.INVISIBLE);
        final Intent timelapseintent = new Intent("timelapse_reset_mainview");
        getActivity().sendBroadcast(timelapseintent.putExtra("visible", false));
        if (previewDialog != null && previewDialog.isShowing()) {
            return;
        }
        previewDialog = null;
        previewDialog = new PreviewTrackDialog(getActivity(), R.style.NoDialogTitlAndTransparent);
        utilstool.dialogSetHideBottomUIMenu(previewDialog);
        previewDialog.show();
        // Back presses and outside taps do nothing. Only the cancel button or a reset path closes
        // the dialog.
        previewDialog.setCanceledOnTouchOutside(false);
        previewDialog.setCancelable(false);

        View dialogView = previewDialog.getDialogView();
        final Jumpoint jumpoint = dialogView.findViewById(R.id.jumpoint);
        previewtrackdialogwholeview = dialogView.findViewById(R.id.previewtrackdialogwholeview);
        TextView describe = dialogView.findViewById(R.id.describe);
        describe.setText(getString(R.string.m2_is_the_preview));
        AppControlModel.getInstance().dynamic_delay_previewing = true;
        jumpoint.setUpdateUI();
        ImageView cancle_preview = dialogView.findViewById(R.id.cancle_preview);
        cancle_preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reSetInitView(previewDialog);
                AppControlModel.getInstance().dynamic_delay_previewing = false;

                cancelTimeLapse();
            }
        });
        // Stops the Jumpoint updates on any dismissal, whether by the cancel button, a timeout or
        // a device reply.
        previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                jumpoint.stopUpdateUI();
            }
        });
        PhoneOrientationChangeUtils.updateUiToOrientationChangeDialogView(degress, previewtrackdialogwholeview);
    }

    /**
     * Closes a showing preview dialog. The main view is told to reappear only when a dialog was
     * actually showing, while the fragment's own panel is always shown.
     */
    private void reSetInitView(Dialog dialog) {
        Log.d(TAG, "reSetInitView: dialog");
        timelapsefragmentview.setVisibility(View.VISIBLE);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            final Intent timelapseintent = new Intent("timelapse_reset_mainview");
            getActivity().sendBroadcast(timelapseintent.putExtra("visible", true));
        }
        AppControlModel.getInstance().dynamic_delay_previewing = false;
    }

    /**
     * Hides the remaining counter, zeroes the shot index and always tells the main view to
     * reappear.
     */
    private void reSetInitView() {
        Log.d(TAG, "reSetInitView: ");
        UpdateRemainVisible(false);
        currnetPhotoIndex = 0;
        timelapsefragmentview.setVisibility(View.VISIBLE);
        final Intent timelapseintent = new Intent("timelapse_reset_mainview");
        getActivity().sendBroadcast(timelapseintent.putExtra("visible", true));
        AppControlModel.getInstance().dynamic_delay_previewing = false;
    }

    /**
     * Asks the device to cancel, retrying with period 100. After the tick count passes 5 without
     * success, msg_cancel_timelapse_faile is posted to the handler.
     */
    private void cancelTimeLapse() {
        Log.d(TAG, "cancelTimeLapse: ");
        cancelTimeLapseSendSucceed = M2YunTaiHelper.getInstance().cancelTimeLapsePhoto();
        if (!cancelTimeLapseSendSucceed){
            if (cancelTimeLapseRxTimer == null){
                cancelTimeLapseRxTimer = new RxTimer();
            }
            cancelTimeLapseRxTimer.cancel();
            cancelTimeLapseRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long order) {
                    if (cancelTimeLapseSendSucceed || (!cancelTimeLapseSendSucceed && order > 5)){
                        cancelTimeLapseRxTimer.cancel();
                        if (!cancelTimeLapseSendSucceed){
                            mhandler.sendEmptyMessage(msg_cancel_timelapse_faile);
                        }
                    }else{
                        cancelTimeLapseSendSucceed = M2YunTaiHelper.getInstance().cancelTimeLapsePhoto();
                    }
                }
            }, "cancelTimeLapseRxTimer");
        }
    }

    /**
     * true installs a frame listener that turns one preview frame into a thumbnail per armed
     * point; false removes it. Either way, preview_thread_status is broadcast with the new state.
     */
    private void setBitmapCallBack(boolean isStart) {
        Log.e(TAG, "setBitmapCallBack: isStart ="+isStart);
        if (getActivity() == null){
            Log.e(TAG, "setBitmapCallBack: getActivity = null");
            return;
        }
        Intent preview_thread_status = new Intent("preview_thread_status");
        if (isStart) {
            // Point-capture mode uses frame scale 0.1, while the off state restores 0.08.
            PreviewThread.getInstance().setFrameScale(0.1F);
            PreviewThread.getInstance().setOnTimeLapseListener(new PreviewThread.OnTimeLapseListener() {
                @Override
                public void onPixelReader(IntBuffer pixelBuffer, int width, int height) {
                    if (isTakePointPicture) {
                        // copyPixelsFromBuffer reads from the buffer's current position, so it is
                        // rewound to copy from the first pixel.
                        pixelBuffer.position(0);
                        Bitmap builder = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        builder.copyPixelsFromBuffer(pixelBuffer);
                        sendTarget(builder);
                        // Cleared after the copy so the next frames are ignored until another
                        // point is accepted.
                        isTakePointPicture = false;
                    }
                }
            });
            preview_thread_status.putExtra("preview_status", true);
        }else {
            PreviewThread.getInstance().setFrameScale(0.08F);
            PreviewThread.getInstance().setOnTimeLapseListener(null);
            preview_thread_status.putExtra("preview_status", false);
        }
        // A null activity exits before this broadcast, which is why onDestroy can call this method
        // safely after detaching.
        getActivity().sendBroadcast(preview_thread_status);
    }

    /**
     * Hands the bitmap to the handler, falling back to the bg_adjust_b drawable when given null.
     */
    private void sendTarget(Bitmap builder) {
        Log.d(TAG, "sendTarget: ");
        returnBitmap = builder == null?BitmapFactory.decodeResource(getActivity().getResources(),R.drawable.bg_adjust_b):builder;
        mhandler.sendEmptyMessage(msg_replace_bitmap);
    }

    /**
     * true installs the completion listener for the active camera API; false clears both. Each
     * completion reports progress and schedules the next shot.
     */
    private void setCompletePhotoListener(boolean isSet){
        Log.e(TAG, "setCompletePhotoListener: isListener ="+isSet);
        boolean useCamera2 = CameraUtils.getInstance().isUseCamera2();
        // The camera2 branch subtracts the time the capture took, so shots start roughly
        // time_interval apart rather than time_interval after each completion.
        if (isSet && useCamera2) {
            M2Camera2.getInstance().setCompleteTakePhotoListener(new M2Camera2.CompleteTakePhotoListener() {
                @Override
                public void complete() {
                    mhandler.removeMessages(msg_take_picture_time_out);
                    M2YunTaiHelper.getInstance().yunTaiCheckProgress(currnetPhotoIndex);
                    endtime = System.currentTimeMillis();
                    // Elapsed time since takePicture set starttime, clamped to 0..time_interval-1.
                    // With interval 2000 and a 300 ms capture the next delay is 1700; a 2500 ms
                    // capture clamps to 1999, giving a delay of 1.
                    long calibrationTime = endtime - starttime;
                    calibrationTime = calibrationTime < 0 ? 0 : calibrationTime;
                    calibrationTime = calibrationTime > time_interval ? (time_interval - 1) : calibrationTime;
                    Log.e(TAG, "complete: calibrationTime =" + calibrationTime);
                    // The next shot runs only while the status is still SHOOTING, so a cancel or
                    // finish that resets the status ends the chain, and only while shots 0 to
                    // sumPhoto-1 are not all taken. The index goes up before takePicture so the
                    // remaining-count broadcast matches the shot about to be taken.
                    mhandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "run: currnetPhotoIndex =" + currnetPhotoIndex + ",time_interval =" + time_interval);
                            if (currentOperationStatu == SHOOTING && currnetPhotoIndex < sumPhoto - 1) {
                                currnetPhotoIndex++;
                                takePicture();
                                if (currnetPhotoIndex == sumPhoto - 1) {
                                    mhandler.sendEmptyMessageDelayed(msg_picture_count_finish, 5000);
                                }
                            }
                        }
                    }/*Handler添加时间延迟*/, time_interval - calibrationTime);
                }
            });
        } else if (isSet) {
            // The camera1 branch waits a fixed time_interval after each completion, with no
            // calibration. The stop test is the same as in the camera2 branch.
            M2Camera.getInstance().setCompleteTakePhotoListener(new M2Camera.CompleteTakePhotoListener() {
                @Override
                public void complete() {
                    mhandler.removeMessages(msg_take_picture_time_out);
                    M2YunTaiHelper.getInstance().yunTaiCheckProgress(currnetPhotoIndex);
                    mhandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (currentOperationStatu == SHOOTING && currnetPhotoIndex < sumPhoto - 1) {
                                currnetPhotoIndex++;
                                takePicture();
                                if (currnetPhotoIndex == sumPhoto - 1) {
                                    mhandler.sendEmptyMessageDelayed(msg_picture_count_finish, 5000);
                                }
                            }
                        }
                    }/*Handler添加时间延迟*/, time_interval);
                }
            });
        } else {
            // Clearing both listeners makes completions after a cancel or finish do nothing.
            M2Camera.getInstance().setCompleteTakePhotoListener(null);
            M2Camera2.getInstance().setCompleteTakePhotoListener(null);
        }
    }

    /**
     * Takes the shot at currnetPhotoIndex, broadcasting the remaining count first and arming an
     * eight-second timeout that the completion listener clears.
     */
    private void takePicture() {
        Log.e(TAG, "takePicture: currnetPhotoIndex =" + currnetPhotoIndex);
        // With sumPhoto 100, index 0 reports 100 and index 99 reports 1. The clamp keeps the value
        // from going negative.
        int remain_count = sumPhoto - currnetPhotoIndex;
        if (remain_count < 0){
            remain_count = 0;
        }
        UpdateRemainPictureBroadcast(remain_count);
        mhandler.removeMessages(msg_take_picture_time_out);
        // If no completion arrives within 8000 ms, msg_take_picture_time_out clears pending work
        // and cancels the run.
        mhandler.sendEmptyMessageDelayed(msg_take_picture_time_out, 8000);
        M2Camera2.getInstance().setTakeDelayPicture(true);
        float focal_length = AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_length();
        // Recorded just before the capture so the camera2 completion can measure how long the shot
        // took.
        starttime = System.currentTimeMillis();
        M2Camera2.getInstance().takePicture(2, true, focal_length);
    }

    /**
     * Broadcasts the value shown by the remaining-picture counter.
     */
    private void UpdateRemainPictureBroadcast(int imagesource) {
        Log.d(TAG, "UpdateRemainPictureBroadcast: ");
        Intent remainintent = new Intent("timelapse_cureent_picture");
        remainintent.putExtra("remainindex", imagesource);
        getActivity().sendBroadcast(remainintent);
    }

    /**
     * Shows or hides the remaining-picture counter through a broadcast.
     */
    private void UpdateRemainVisible(boolean visible) {
        Log.d(TAG, "UpdateRemainVisible: ");
        Intent intent = new Intent("timelapse_remain_view_visible");
        intent.putExtra("visible", visible);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Actions this fragment's receiver listens for. A new action needs both an entry here and a
     * case in MyBroadcastReceiver.
     */
    private IntentFilter makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("app_curve_node_description_return_data");
        intentFilter.addAction("trigger_on_broadcast");
        intentFilter.addAction("yuntai_coordinate_points_transmit_data");
        intentFilter.addAction("time_lapse_start_order");
        intentFilter.addAction("yuntai_rotate_to_the_starting_position");
        intentFilter.addAction("app_check_the_progress");
        intentFilter.addAction("yuntai_check_the_progress");
        intentFilter.addAction("time_lapse_cancle_return");
        intentFilter.addAction("time_lapse_finish_return");
        intentFilter.addAction("start_timelapse_recoder");
        intentFilter.addAction("stop_timelapse_recoder");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS");
        intentFilter.addAction("electrical_no_response");
        return intentFilter;
    }

    @Override
    public void setMyScrollerViewTouchEvent(MotionEvent event, boolean visible) {
        if (myscrollerview != null){
            myscrollerview.onTouchEvent(event,degress,visible);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners go first so that no completion or frame can post new work after the handler is
        // cleared.
        setCompletePhotoListener(false);
        setBitmapCallBack(false);
        mhandler.removeCallbacksAndMessages(null);
        if (!AtomAcount.getInstance().userInfo.HcameraParameter.Long_Bright_Dynamic) {
            UtilFunction.setLight(getActivity(), UtilFunction.getScreenBrightness(getActivity()));
        }
        // Matches the registration in onCreate. After this no device broadcast reaches the
        // fragment.
        getActivity().unregisterReceiver(myBroadcastReceiver);
        resetParameter();
        vibrator.cancel();
        // Each retry timer is cancelled and then dropped. A later send would create a fresh one
        // through its null check.
        if (requestSiglePointTimer != null){
            requestSiglePointTimer.cancel();
        }
        requestSiglePointTimer = null;
        if (responseFinishTimeLapseRxTimer != null){
            responseFinishTimeLapseRxTimer.cancel();
        }
        responseFinishTimeLapseRxTimer = null;
        if (cancelTimeLapseRxTimer != null){
            cancelTimeLapseRxTimer.cancel();
        }
        cancelTimeLapseRxTimer = null;
        if (sendStartOrderTimer != null){
            sendStartOrderTimer.cancel();
        }
        sendStartOrderTimer = null;
        if (yuntaiRotateOriginalStateTimer != null){
            yuntaiRotateOriginalStateTimer.cancel();
        }
        yuntaiRotateOriginalStateTimer = null;
        if (sendTakePhotoPointRxTimer != null){
            sendTakePhotoPointRxTimer.cancel();
        }
        sendTakePhotoPointRxTimer = null;
    }
}
