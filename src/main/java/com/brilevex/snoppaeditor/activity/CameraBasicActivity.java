/*
 * Runs the camera screen: it switches between video and picture shooting modes, drives recording
 * and capture UI, steps zoom or focal length while a key is held, and passes Bluetooth events to
 * M2YunTaiHelper. All timed and deferred work goes through mHandler, so its messages decide the
 * order of steps. A mode change enters at functionSwitch(int). If the video/picture family changed
 * and a Camera2 preview session is open, it closes the session and waits for either the
 * session-close callback or a delayed fallback message. The handler then rebuilds the preview size
 * and polls MSG_PICTURE_CAMERA_CONFIG until M2Camera2 reports a configured camera, and only then
 * does functionSwitch(int, boolean) restore sizes and swap the fragment. State is shared through
 * the AtomAcount, AppControlModel, CameraUtils and M2Camera2 singletons, which many methods here
 * read and write.
 */
package com.brilevex.snoppaeditor.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brilevex.common.BrilevexApp;
import com.brilevex.atom2.filter.ContrastFilter;
import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.dialog.CustomPopupWindow;
import com.brilevex.snoppaeditor.dialog.PreviewTrackDialog;
import com.brilevex.snoppaeditor.encoder.CameraRender;
import com.brilevex.snoppaeditor.encoder.MyGLSurfaceView;
import com.brilevex.snoppaeditor.encoder.slow_motion.SlowVideoEncoder;
import com.brilevex.snoppaeditor.fragment.AnalogPanoramicFragment;
import com.brilevex.snoppaeditor.fragment.BaseFragmnet;
import com.brilevex.snoppaeditor.fragment.LightFieldFragment;
import com.brilevex.snoppaeditor.fragment.LightPaintingFragment;
import com.brilevex.snoppaeditor.fragment.NightExposureFragment;
import com.brilevex.snoppaeditor.fragment.NullFragment;
import com.brilevex.snoppaeditor.fragment.SlowMotionFragment;
import com.brilevex.snoppaeditor.fragment.StaticDelayFragment;
import com.brilevex.snoppaeditor.fragment.SudokuFragment;
import com.brilevex.snoppaeditor.fragment.TimeLapseFragment;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.mylayout.BottomMenu;
import com.brilevex.snoppaeditor.mylayout.BottomScrollViewMenu;
import com.brilevex.snoppaeditor.mylayout.ManualModeMenu;
import com.brilevex.snoppaeditor.mylayout.RecoderTopMenu;
import com.brilevex.snoppaeditor.mylayout.TopMenu;
import com.brilevex.snoppaeditor.myutils.BottomMenuPictureUtils;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.CameraBasicActivityUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.myutils.PhoneOrientationChangeUtils;
import com.brilevex.snoppaeditor.myutils.StringAddBitmap;
import com.brilevex.snoppaeditor.myutils.utilstool;
import com.brilevex.snoppaeditor.myview.BatteryView;
import com.brilevex.snoppaeditor.myview.ControlView;
import com.brilevex.snoppaeditor.myview.Jumpoint;
import com.brilevex.snoppaeditor.myview.MenuScrollPicker;
import com.brilevex.snoppaeditor.myview.ScrollPickerView;
import com.brilevex.snoppaeditor.myview.VerticalSeekBarText;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnMoveSelectedListener so that both pickers in the mode menu dialog report scrolls to
 * onMoveSelected, which updates the mode icon and re-arms the delayed mode switch.
 */
public class CameraBasicActivity extends BasicAcitivity implements ScrollPickerView.OnMoveSelectedListener {

    private static final String TAG = "CameraBasicActivity";

    protected TopMenu top_menu;
    protected BottomScrollViewMenu bottomScrollViewMenu;
    protected MyGLSurfaceView myglsurface;
    protected ControlView myControlView;
    /**
     * Set once the first window focus has started the camera, so later focus changes do not
     * rebuild the preview again. It stays false if the GL surface was still null at that time.
     */
    protected boolean hasWindowFocusChanged = false;
    protected boolean bottomScrollViewVisible = false;
    protected ImageView iv_main_bluetooth_signal,left_nullview,right_nullview;
    protected int currentBluetoothRssi = -1;
    protected BatteryView phonebattery, buebattery;
    protected TextView remainphoto;
    /**
     * True when the mode family last applied was video, false for picture. functionSwitch(int)
     * compares it with video_picture_mode to tell whether the family changed, and
     * functionSwitch(int, boolean) updates it after each switch.
     */
    protected boolean preCameraMode;
    /**
     * When true, showCompoundBitmapDialog returns without showing the processing dialog.
     */
    protected boolean hasdest;
    protected boolean isNeedToResume = false;
    protected BottomMenu bottom_menu;
    protected ImageView contenthintimage;
    protected ImageView content_model_img;
    protected ImageView current_recoder_model_image;
    protected TextView contenthinttext;
    protected RecoderTopMenu recodertopmenu;
    protected View activatedialogwholeview,takepicture_hint_view;
    protected Dialog showActivateDialog;
    protected boolean first_use_connect;

    protected Dialog menuViewDialog;
    private View video_model_view, picture_model_view;
    protected View menudialog_view;
    /**
     * Item lists for the two menu pickers. initPickList fills them each time the menu dialog is
     * built, and getBottomPickviewSelectPosition searches them by model name.
     */
    List<StringAddBitmap> picture_PickList = new ArrayList<>();
    List<StringAddBitmap> video_PickList = new ArrayList<>();
    /**
     * The fragment most recently created by switchFragment. It is null until the first switch,
     * which is why every use in this class checks it first.
     */
    protected BaseFragmnet currentFragment;
    /**
     * Last rocker direction handled while the menu is open. MSG_RESET_ROCKDIRECTION sets it back
     * to 0 200 ms after the last clickDirection call, so repeats of the same direction inside that
     * window are dropped.
     */
    protected int oldRockDirection;
    protected MenuScrollPicker pickview_video, pickview_picture;
    protected ManualModeMenu manual_mode_floating_window;

    protected TextView takepicture_hint_tv;
    protected View clickup_hint, compoundBitmapDialogWholeview,contenthintview;
    protected PreviewTrackDialog compoundBitmapDialog;
    /**
     * Which menu column is active: 0 for video, 1 for picture. setCurrentModelUI sets it, and
     * clickDirection and setCurrentModelFunction branch on it.
     */
    private int horizontal_Rocker;
    protected boolean open_manual_mode;
    protected boolean open_specular_mode;
    protected View left_two_view;
    protected Float currentFocal_Length;
    protected VerticalSeekBarText zoom_seekbar;
    protected ImageView picture_format_icom,picture_format_icom_conect;
    protected ImageView microphone_icom;
    /**
     * Direction (true enlarges) used by the repeating MSG_START_ZOOM and MSG_START_FOCALLENGTH
     * steps. The two start methods set it before the first message is sent.
     */
    private boolean enlargementStatu;
    protected ImageView enlargement_icom, shrink_icom;
    protected Float maxFocal_Length;
    protected int maxZoom;
    protected int currentZoom;
    protected View ajust_zoom, connect_hint, enlargement_icom_view, shrink_icom_view, clickup_hint_little,
    connect_hint_click;
    protected ImageView left_up, right_up, left_down, right_down;
    protected CustomPopupWindow customPopupWindow;
    protected boolean firstShowConnetHint;
    protected boolean firstShowUpHint;
    protected int currentContentModel;

    /**
     * Message codes for mHandler. The START_ZOOM and START_FOCALLENGTH codes repost themselves
     * until the matching END code removes them, and MSG_PICTURE_CAMERA_CONFIG reposts until the
     * camera is configured.
     */
    protected static final int MSG_RESET_ROCKDIRECTION = 1;
    protected static final int MSG_START_ZOOM = 2;
    protected static final int MSG_START_FOCALLENGTH = 3;
    protected static final int MSG_END_ZOOM = 4;
    protected static final int MSG_END_FOCALLENGTH = 5;
    protected static final int MSG_CHANGE_FUNCTION = 6;
    protected static final int MSG_AJUST_ZOOM_VIEW_INVISIBLE = 7;
    protected static final int MSG_BOTTOMSCROLLMENUVIEW_INVISIBLE = 8;
    protected static final int MSG_BOTTOMSCROLLMENUVIEW_VISIBLE = 9;
    protected static final int MSG_COMPLETE_PICTURE = 10;
    protected static final int MSG_UPDATE_REMAIN_PICTURE = 11;
    protected static final int MSG_PICTURE_DIALOG = 12;
    protected static final int MSG_SUPPLEMENT_NULL_FACE = 13;
    protected static final int MSG_CLOSE_RECORDER_VIEW = 14;
    protected static final int MSG_PICTURE_CAMERA_CONFIG = 15;
    protected static final int MSG_CHANGE_PREVIEW_FROM_PICTURE = 16;
    protected static final int MSG_FUNCTION_SWITCH_VIDEO_TO_PICTURE = 17;
    protected static final int MSG_FUNCTION_SWITCH_PICTURE_TO_VIDEO = 18;
    protected static final int MSG_M2CAMERA2_STARTPREVIEW = 19;
    protected static final int MSG_SEND_RESPON_ACTIVATE_YUNTAI = 20;
    protected static final int MSG_PREPARE_CHANGEPREVIEWSIZE = 21;
    protected static final int MSG_CONTENT_MODEL_GONE = 22;

    /**
     * Vibration timing for Vibrator.vibrate(long[], int): wait 1 ms, then vibrate 20 ms.
     * onMoveSelected passes -1 as the repeat index, so the pattern plays once.
     */
    private long[] pattern = {1, 20};
    private Vibrator vibrator;
    protected boolean isStop;
    /**
     * True from onCreate until the first initOrdinarySize call consumes it. Only on that first
     * call may the ordinary-photo picture size be replaced.
     */
    protected boolean beFirst;
    /**
     * Exposure times filled by initExposureTime when the camera parameters hold an empty list. It
     * is the same list object that is stored back into camera2Parameters.
     */
    private ArrayList<Integer> exposureTimeList;
    /**
     * Mode id last handled by restoreSize, or -1 after a mode switch. MSG_M2CAMERA2_STARTPREVIEW
     * compares it with the requested mode to decide whether to restart the Camera2 preview.
     */
    int preVideoSelectedId;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the activity. Every UI change posted from camera or Bluetooth callbacks reaches the views
     * through here.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: msg.what = " + msg.what);
            // Repeat delay for held zoom keys. zoom_speed 1 gives 40 ms and 2 gives 60 ms; any
            // other value keeps 20 ms. For example, speed 2 steps the zoom about 16 times per
            // second.
            int delytime = 20;
            switch (msg.what) {
                case MSG_RESET_ROCKDIRECTION:
                    oldRockDirection = 0;
                    break;
                // The next step is queued before the current one runs, so the loop keeps going
                // until MSG_END_ZOOM removes the queued message.
                case MSG_START_ZOOM:
                    switch (AtomAcount.getInstance().userInfo.HcameraParameter.zoom_speed) {
                        case 1:delytime = 40;break;
                        case 2:delytime = 60;break;
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_START_ZOOM, delytime);
                    imageDisplayZoom(enlargementStatu, false, false);
                    break;
                // Same self-reposting loop as MSG_START_ZOOM, but it steps the Camera2 focal
                // length with enlargementStatu as the direction.
                case MSG_START_FOCALLENGTH:
                    switch (AtomAcount.getInstance().userInfo.HcameraParameter.zoom_speed) {
                        case 1:delytime = 40;break;
                        case 2:delytime = 60;break;
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_START_FOCALLENGTH, delytime);
                    imageDisplayFocalLength(enlargementStatu, false, false, 0, false);
                    break;
                // Only the queued repeat is removed. Because the handler runs one message at a
                // time, a step already in progress has queued its successor by then, and that
                // successor is removed here.
                case MSG_END_FOCALLENGTH:
                    mHandler.removeMessages(MSG_START_FOCALLENGTH);
                    break;
                case MSG_END_ZOOM:
                    mHandler.removeMessages(MSG_START_ZOOM);
                    break;
                case MSG_CHANGE_FUNCTION:
                    setCurrentModelFunction();
                    break;
                // Posted 3 s after the zoom control is shown. It hides the control unless the
                // manual-mode window is still on screen.
                case MSG_AJUST_ZOOM_VIEW_INVISIBLE:
                    if (manual_mode_floating_window.getVisibility() != View.VISIBLE){
                        ajust_zoom.setVisibility(View.INVISIBLE);
                    }
                    break;
                // The bottom scroll menu hides itself only while M2YunTaiHelper reports a real
                // Bluetooth connection. Without one it stays visible and the fragment cursor is
                // not restored.
                case MSG_BOTTOMSCROLLMENUVIEW_INVISIBLE:
                    if (M2YunTaiHelper.getInstance().isBtRealConnect()) {
                        bottomScrollViewMenu.setVisibility(View.INVISIBLE);
                        if (currentFragment != null) {
                            currentFragment.setCursorViewVisible(true);
                        }
                        AppControlModel.getInstance().bottomScrollVisible = false;
                    }
                    break;
                // Each show re-arms the 3 s auto-hide, so the menu stays visible while events keep
                // arriving and hides 3 s after the last one.
                case MSG_BOTTOMSCROLLMENUVIEW_VISIBLE:
                    mHandler.removeMessages(MSG_BOTTOMSCROLLMENUVIEW_INVISIBLE);
                    mHandler.sendEmptyMessageDelayed(MSG_BOTTOMSCROLLMENUVIEW_INVISIBLE, 3000);
                    if (bottomScrollViewMenu.getVisibility() != View.VISIBLE) {
                        bottomScrollViewMenu.setVisibility(View.VISIBLE);
                        if (currentFragment != null && M2YunTaiHelper.getInstance().isBtRealConnect()) {
                            currentFragment.setCursorViewVisible(false);
                        }
                        AppControlModel.getInstance().bottomScrollVisible = true;
                    }
                    // The sender must put a boolean "left" into the message data; it picks the
                    // scroll direction of the bottom picker.
                    boolean left = (boolean) msg.getData().get("left");
                    bottomScrollViewMenu.setPickviewScroll(left);
                    break;
                // Sent when a multi-frame capture finishes. Light field and night exposure restore
                // the picture UI, static time delay stops the recording, and the remaining-photo
                // counter is hidden in every case.
                case MSG_COMPLETE_PICTURE:
                    int currentModelID = AppControlModel.getInstance().currentModelID;
                    if (currentModelID == R.string.m2_light_field || currentModelID == R.string.m2_night_exposure) {
                        changeStartTakePicutureUI(false, false);
                    } else if (currentModelID == R.string.m2_static_time_delay) {
                        startRecoderVideo(false);
                    }
                    remainphoto.setVisibility(View.GONE);
                    break;
                // A missing "index" counts as 0.
                case MSG_UPDATE_REMAIN_PICTURE:
                    Bundle data = msg.getData();
                    int pictureindex = 0;
                    Object aObject = data.get("index");
                    if (aObject != null) {
                        pictureindex = (int) aObject;
                    }
                    Log.d(TAG, "handleMessage: pictureindex = " + pictureindex);
                    // Remaining shots = photo_number minus frames taken. For example, photo_number
                    // 100 and index 37 show "…: 63". A negative result leaves the old text in
                    // place.
                    int remain = AtomAcount.getInstance().userInfo.HcameraParameter.photo_number - pictureindex;
                    if (remainphoto != null && remain >= 0) {
                        remainphoto.setText(getString(R.string.remainphoto) + ": " + remain);
                    }
                    break;
                // msg.obj must be a Boolean: true shows the processing dialog, false closes it.
                case MSG_PICTURE_DIALOG:
                    boolean show = (boolean) msg.obj;
                    if (show) {
                        showCompoundBitmapDialog();
                    } else {
                        if (compoundBitmapDialog != null && compoundBitmapDialog.isShowing()) {
                            compoundBitmapDialog.dismiss();
                        }
                        // In light field mode, closing the dialog opens LightFieldActivity with
                        // the last saved media path, but only when no abnormalfieldPath is set.
                        if (AppControlModel.getInstance().currentModelID == R.string.m2_light_field) {
                            if (AtomAcount.getInstance().userInfo.HcameraParameter.abnormalfieldPath == null) {
                                String currentPath = utilstool.getLast_Media_Path(CameraBasicActivity.this);
                                Bundle bundle = new Bundle();
                                bundle.putString("currentPath", currentPath);
                                Intent intent = new Intent(CameraBasicActivity.this, LightFieldActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    }
                    break;
                // Pending copies are removed first so only one chain runs. Each run sends a zero
                // offset and, while the mode is still face tracking, schedules itself again in 50
                // ms. startRecoderVideo starts the chain and removes it when recording stops.
                case MSG_SUPPLEMENT_NULL_FACE:
                    mHandler.removeMessages(MSG_SUPPLEMENT_NULL_FACE);
                    getOffset(null);
                    if (AppControlModel.getInstance().currentModelID == R.string.m2_face_tracking) {
                        mHandler.sendEmptyMessageDelayed(MSG_SUPPLEMENT_NULL_FACE, 50);
                    }
                    break;
                // Recording could not continue: the recording UI is reset and a not-supported
                // toast is shown. The Camera2 branch also logs the M2Camera2 error count.
                case MSG_CLOSE_RECORDER_VIEW:
                    changeStartTakeVideoUI(false);
                    if (CameraUtils.getInstance().isUseCamera2()) {
                        Log.d(TAG, "handleMessage: MSG_CLOSE_RECORDER_VIEW errorCount = " + M2Camera2.getInstance().getErrorCount());
                        CameraUtils.getInstance().showToast(CameraBasicActivity.this, R.string.m2_device_nonsupport);
                    } else {
                        CameraUtils.getInstance().showToast(CameraBasicActivity.this, R.string.m2_device_nonsupport);
                    }
                    break;
                // arg1 carries the mode id and obj a Boolean that is true for the video family.
                // The switch is retried every 200 ms until M2Camera2 reports a configured camera,
                // then finished by functionSwitch(int, boolean).
                case MSG_PICTURE_CAMERA_CONFIG:
                    Log.d(TAG, "MSG_PICTURE_CAMERA_CONFIG : " + M2Camera2.getInstance().isCameraConfig());
                    int modeId = msg.arg1;
                    boolean videoMode = (boolean) msg.obj;
                    if (M2Camera2.getInstance().isCameraConfig()) {
                        functionSwitch(modeId, videoMode);
                    } else {
                        Message message = new Message();
                        message.what = MSG_PICTURE_CAMERA_CONFIG;
                        message.arg1 = modeId;
                        message.obj = videoMode;
                        mHandler.sendMessageDelayed(message, 200);
                    }
                    break;
                // Runs after setPreview closed the session, either from the close callback or from
                // the fallback delay. It first drops the listener registered under TAG so a late
                // close event cannot post this message again.
                case MSG_CHANGE_PREVIEW_FROM_PICTURE:
                    Log.d(TAG, "handleMessage: MSG_CHANGE_PREVIEW_FROM_PICTURE");
                    mHandler.removeMessages(MSG_CHANGE_PREVIEW_FROM_PICTURE);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    int auto_switch_video_id = AppControlModel.getInstance().currentModelID;
                    // Both time-delay modes take the video preview path; every other mode uses the
                    // picture path.
                    if (auto_switch_video_id == R.string.m2_static_time_delay || auto_switch_video_id == R.string.m2_dynamic_time_delay) {
                        CameraBasicActivityUtils.changePreviewSize(CameraBasicActivity.this, myglsurface, myControlView);
                    } else {
                        CameraBasicActivityUtils.changePreviewSizefromPicture(CameraBasicActivity.this, myglsurface, myControlView);
                    }
                    break;
                // Second half of a video-to-picture switch, reached from functionSwitch(int). It
                // clears the listener that posted it so a later session close does not repeat the
                // switch.
                case MSG_FUNCTION_SWITCH_VIDEO_TO_PICTURE:
                    Log.d(TAG, "handleMessage: onClose  MSG_FUNCTION_SWITCH_VIDEO_TO_PICTURE" + "   Build.MODEL" + Build.MODEL +
                            " , Build.BRAND = " + Build.BRAND);
                    mHandler.removeMessages(MSG_FUNCTION_SWITCH_VIDEO_TO_PICTURE);
                    M2Camera2.getInstance().setOnSessionCloseListener("cameraBasicActivity_video2picture", null);
                    // obj carries the target mode id; without it there is nothing to switch to.
                    if (msg.obj == null) {
                        return;
                    }
                    try {
                        int modelvalue = (int) msg.obj;

                        // The picture family runs on Camera2 here, with slow-motion configuration
                        // turned off, before the picture preview size is applied. Any exception in
                        // these steps is only logged.
                        CameraUtils.getInstance().setUseCamera2(true);
                        myglsurface.getCameraRender().setUseCamera2(true);
                        BottomMenuVideoUtils.getInstance().initSlowMotionVideoConfiguration(false, false);
                        CameraBasicActivityUtils.changePreviewSizefromPicture(CameraBasicActivity.this, myglsurface, myControlView);
                        if (CameraUtils.getInstance().isUseCamera2()) {
                            mHandler.obtainMessage(MSG_PICTURE_CAMERA_CONFIG, modelvalue, 0, false).sendToTarget();
                        } else {
                            functionSwitch(modelvalue, false);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception e: " + e + " ,msg.obj =" + msg.obj);
                    }
                    break;
                // Second half of a picture-to-video switch. obj carries the target mode id, and a
                // missing id ends the handling.
                case MSG_FUNCTION_SWITCH_PICTURE_TO_VIDEO:
                    Log.d(TAG, "handleMessage: onClose  MSG_FUNCTION_SWITCH_PICTURE_TO_VIDEO");
                    mHandler.removeMessages(MSG_FUNCTION_SWITCH_PICTURE_TO_VIDEO);
                    if (msg.obj == null) {
                        return;
                    }
                    int chargeToVideoID = (int) msg.obj;
                    M2Camera2.getInstance().setOnSessionCloseListener("cameraBasicActivity_picture2video", null);
                    // A non-zero focal length from the picture modes is reset to 0 before video
                    // starts, and the "light_painting_exposure" broadcast reports the change.
                    if (AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_length() > 0) {
                        AtomAcount.getInstance().userInfo.camera2Parameters.setFocal_length(0.0f);
                        Intent intent = new Intent("light_painting_exposure");
                        sendBroadcast(intent);
                    }
                    CameraBasicActivityUtils.changePreviewSize(CameraBasicActivity.this, myglsurface, myControlView);
                    if (CameraUtils.getInstance().isUseCamera2()) {
                        mHandler.obtainMessage(MSG_PICTURE_CAMERA_CONFIG, chargeToVideoID, 0, true).sendToTarget();
                    } else {
                        functionSwitch(chargeToVideoID, true);
                    }
                    break;
                case MSG_M2CAMERA2_STARTPREVIEW:
                    mHandler.removeMessages(MSG_M2CAMERA2_STARTPREVIEW);
                    // When arg2 is 1, obj must be the CameraSize to restore; if it is null then,
                    // nothing happens. arg1 is the model id, and arg2 equal to 1 asks for the
                    // video size to be restored.
                    if (msg.obj == null && msg.arg2 == 1){
                        return;
                    }
                    // resetStartPreview sends arg2 = 0, so its messages take the else branch and
                    // only restart the preview.
                    int intmode = msg.arg1;
                    int restoreSize = msg.arg2;
                    CameraSize ordianrySize = (CameraSize) msg.obj;
                    Log.e(TAG, "restoreSize: 33333333333333333 -- " + restoreSize);
                    // Restoring a video size: the stored size is applied unless face tracking
                    // would exceed 1920*1080 = 2,073,600 pixels. For example, 3840x2160
                    // (8,294,400) keeps the current video size.
                    if (restoreSize == 1) {
                        M2Camera2.getInstance().setOnSessionCloseListener("MSG_CLOSE_RECORDER_VIEW", null);
                        // The preview is restarted only when the target mode differs from the one
                        // restoreSize last handled.
                        if (intmode != R.string.m2_face_tracking ||
                                (ordianrySize.getWidth() * ordianrySize.getHeight() <= 1920 * 1080)) {
                            BottomMenuVideoUtils.getInstance().setVideoSize(ordianrySize);
                        }
                        CameraBasicActivityUtils.changePreviewSize(CameraBasicActivity.this, myglsurface, myControlView);
                        if (CameraUtils.getInstance().isUseCamera2()) {
                            if (preVideoSelectedId != intmode) {
                                M2Camera2.getInstance().startPreview();
                            }
                        }
                    } else {
                        // Clears the session-close listener registered by resetStartPreview before
                        // the preview starts, so the new session's eventual close does not post
                        // this message again.
                        M2Camera2.getInstance().setOnSessionCloseListener("MSG_CLOSE_RECORDER_VIEW", null);
                        M2Camera2.getInstance().startPreview();
                    }
                    break;
                // Deferred so the Bluetooth reply and the popups it shows run on the handler's
                // thread.
                case MSG_SEND_RESPON_ACTIVATE_YUNTAI:
                    responseYunTaiActivate();
                    break;
                // obj is the listener tag given to prepare_changePreviewSize. The listener under
                // that tag is cleared, then the preview is rebuilt for the current video or
                // picture family.
                case MSG_PREPARE_CHANGEPREVIEWSIZE:
                    String tag = (String) msg.obj;
                    mHandler.removeMessages(MSG_PREPARE_CHANGEPREVIEWSIZE);
                    M2Camera2.getInstance().setOnSessionCloseListener(tag, null);
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
                        CameraBasicActivityUtils.changePreviewSize(CameraBasicActivity.this, myglsurface, myControlView);
                    } else {
                        CameraBasicActivityUtils.changePreviewSizefromPicture(CameraBasicActivity.this, myglsurface, myControlView);
                    }
                    break;
                // Hides the content hint view.
                case MSG_CONTENT_MODEL_GONE:
                    contenthintview.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Sets the starting state before any mode switch. It reads the first-run flags, registers this
     * activity with M2YunTaiHelper and BrilevexApp, starts Bluetooth and fills the exposure-time
     * list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        open_manual_mode = AtomAcount.getInstance().userInfo.HcameraParameter.manual_mode;
        M2YunTaiHelper.getInstance().setYunTaiHelperContext(this);
        firstShowConnetHint = utilstool.getFirstShowConnetHint(this);
        firstShowUpHint = utilstool.getFirstShowUpHint(this);
        first_use_connect = utilstool.getFirstFirstGuideActivity(this);
        BrilevexApp.setM2AppContext(this);
        BrilevexApp.setCurrentActivity(this);
        M2YunTaiHelper.getInstance().initBluetooth();
        initExposureTime();
        // The starting mode follows the saved family: ordinary film for video, ordinary photo
        // otherwise. preModelID is set equal to it so the first switch starts from a consistent
        // pair.
        preCameraMode = AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode;
        AppControlModel.getInstance().currentModelID = preCameraMode ? R.string.m2_ordinary_film : R.string.m2_ordinary_photo;
        AppControlModel.getInstance().preModelID = AppControlModel.getInstance().currentModelID;
        preVideoSelectedId = -1;
        beFirst = true;
        // The Camera2 auto-ISO flag is brought in line with the saved ordinaryIsAutoIso before any
        // mode reads it.
        boolean isAutoIso = AtomAcount.getInstance().userInfo.camera2Parameters.isAutoIso();
        boolean ordinaryIsAutoIso = AtomAcount.getInstance().userInfo.HcameraParameter.ordinaryIsAutoIso;
        if (ordinaryIsAutoIso!=isAutoIso){
            AtomAcount.getInstance().userInfo.camera2Parameters.setAutoIso(ordinaryIsAutoIso);
        }
    }

    /**
     * The M2YunTaiHelper is told first. Then all handler messages are dropped so no delayed step
     * touches views after destroy, and only then are Bluetooth, beauty mode, the account, the
     * singletons and the renderer released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sendMessageToBtNeedResponse(false);
        mHandler.removeCallbacksAndMessages(null);
        M2YunTaiHelper.getInstance().disconnectBt();
        CameraUtils.getInstance().setBeautyFilter(false);
        AtomAcount.getInstance().userInfo.HcameraParameter.beauty_mode = false;
        AtomAcount.getInstance().updataAccount(false);
        AppControlModel.getInstance().release();
        SlowVideoEncoder.getInstance().clear();
        if (myglsurface != null){
            myglsurface.getCameraRender().onDestroy();
        }
    }

    /**
     * Request code 1 is the Bluetooth-enable prompt started by checkBtOpen. Only a confirmed
     * enable triggers the automatic first connection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            M2YunTaiHelper.getInstance().firstInAutoConnect();
        }
    }

    /**
     * Rotation rebuilds the preview for the current family. setReStartPreview(false) is set first,
     * before the size change runs.
     */
    @Override
    public void changOrientation(int degress) {
        super.changOrientation(degress);
        Log.d(TAG, "changOrientation: M2Account.getInstance().userInfo.HcameraParameter.video_picture_mode = "
                + AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode);
        CameraBasicActivityUtils.setReStartPreview(false);
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
            CameraBasicActivityUtils.changePreviewSize(this, myglsurface, myControlView);
        } else {
            CameraBasicActivityUtils.changePreviewSizefromPicture(this, myglsurface, myControlView);
        }
    }

    /**
     * 检测设备蓝牙是否打开
     */
    protected void checkBtOpen() {
        //获取默认的蓝牙适配器
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth. A not-supported popup is shown
        // at the current UI angle, and nothing else is done.
        if (bluetoothAdapter == null) {
            if (customPopupWindow == null) {
                customPopupWindow = new CustomPopupWindow(this);
            }
            String nonsupport = getString(R.string.m2_device_nonsupport);
            customPopupWindow.showPopupWindow(nonsupport, AppControlModel.getInstance().degrees);
            return;
        }
        // When Bluetooth is off, the system enable prompt opens with request code 1, which
        // onActivityResult matches.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    /**
     * Sets the small recording-mode icon from a mode string id. Ids not listed leave the current
     * image unchanged.
     */
    protected void changeRecodeModelIamge(int currentModelID) {
        if (currentModelID == R.string.m2_ordinary_photo) current_recoder_model_image.setImageResource(R.mipmap.icon_s_photo);
        else if (currentModelID == R.string.m2_light_painting) current_recoder_model_image.setImageResource(R.mipmap.icon_s_lightrail);
        else if (currentModelID == R.string.m2_light_field) current_recoder_model_image.setImageResource(R.mipmap.icon_s_lightfield);
        else if (currentModelID == R.string.m2_night_exposure) current_recoder_model_image.setImageResource(R.mipmap.icon_s_night);
        else if (currentModelID == R.string.m2_analog_panoramic)
            current_recoder_model_image.setImageResource(R.mipmap.icon_s_panoramic);
        else if (currentModelID == R.string.m2_sudoku) current_recoder_model_image.setImageResource(R.mipmap.icon_s_jiugongge);
        else if (currentModelID == R.string.m2_ordinary_film) current_recoder_model_image.setImageResource(R.mipmap.icon_s_video);
        else if (currentModelID == R.string.m2_static_time_delay) current_recoder_model_image.setImageResource(R.mipmap.icon_s_delay);
        else if (currentModelID == R.string.m2_dynamic_time_delay) current_recoder_model_image.setImageResource(R.mipmap.icon_s_mdelay);
        else if (currentModelID == R.string.m2_object_tracking) current_recoder_model_image.setImageResource(R.mipmap.icon_s_obtracking);
        else if (currentModelID == R.string.m2_face_tracking) current_recoder_model_image.setImageResource(R.mipmap.icon_s_facetracking);
        else if (currentModelID == R.string.m2_slow_motion) current_recoder_model_image.setImageResource(R.mipmap.icon_s_slow);
    }

    /**
     * Swaps the fragment in middle_fragment for a new instance of the named class, with no
     * transition animation. The mode icon is refreshed first.
     */
    protected void switchFragment(String fragmentName, Bundle bundle) {
        changeRecodeModelIamge(AppControlModel.getInstance().currentModelID);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // currentFragment points at the new instance before the commit, so it changes even if the
        // commit below throws.
        currentFragment = (BaseFragmnet) Fragment.instantiate(this, fragmentName, bundle);
        transaction.replace(R.id.middle_fragment, currentFragment);
        // commitAllowingStateLoss lets a switch that arrives after the activity saved its state
        // still go through. Any exception is printed and swallowed.
        try {
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts or stops video-family recording. A start is ignored while the camera is unconfigured
     * or a composite dialog is active; a stop is never blocked.
     */
    protected void startRecoderVideo(boolean start) {
        Log.d(TAG, "startRecoderVideo: start =" + start + ",  .compounding =" + AppControlModel.getInstance().compounding +
                ",hasconfig =" + CameraBasicActivityUtils.cameraHasConfig());
        // The compounding flag is set while the processing dialog from showCompoundBitmapDialog is
        // on screen.
        if ((!CameraBasicActivityUtils.cameraHasConfig() || AppControlModel.getInstance().compounding) && start) {
            return;
        }
        int currentModelID = AppControlModel.getInstance().currentModelID;
        if (start) {
            if (currentFragment != null) {
                currentFragment.starRecoder();
            }
            // Time-delay and slow-motion modes register their listeners before recording starts so
            // no completion or dialog event is missed. Only static delay also reports frame
            // progress.
            if (currentModelID == R.string.m2_static_time_delay) {
                setStaticDelayRecoderLister(false);
                setDelayDialogListener(false, false);
            }else if(currentModelID == R.string.m2_dynamic_time_delay){
                setDelayDialogListener(false, false);
            }else if (currentModelID == R.string.m2_slow_motion){
                setDelayDialogListener(false,true);
            }
            BottomMenuVideoUtils.getInstance().start(myControlView, CameraBasicActivity.this);
            changeStartTakeVideoUI(true);
            if (currentModelID == R.string.m2_face_tracking) {
                mHandler.sendEmptyMessageDelayed(MSG_SUPPLEMENT_NULL_FACE, 50);
            }
        } else {
            if (currentFragment != null) {
                currentFragment.stopRecoder();
            }
            // changeStartTakeVideoUI(false) returns the top menu's stopRecoder result, which
            // decides whether the recording file is saved.
            boolean saveFile = changeStartTakeVideoUI(false);
            Log.d(TAG, "startRecoderVideo: saveFile =" + saveFile);
            BottomMenuVideoUtils.getInstance().stop(myControlView, saveFile);
            mHandler.removeMessages(MSG_SUPPLEMENT_NULL_FACE);
        }
    }

    /**
     * Switches the screen between recording and idle and returns whether the stopped recording
     * should be saved. The start path always returns true; only the stop path asks recodertopmenu.
     */
    protected boolean changeStartTakeVideoUI(boolean start) {
        Log.d(TAG, "changeStartTakeVideoUI: start =" + start);
        boolean renturn = true;
        boolean btHasConnect = M2YunTaiHelper.getInstance().isBtRealConnect();
        int currentModelID = AppControlModel.getInstance().currentModelID;
        CameraSize videosize = BottomMenuVideoUtils.getInstance().getVideoSize();
        int fps;
        boolean isvideo;
        // Slow motion shows the upper bound of the Camera2 fps range, falling back to the
        // configured size's fps when no range is set. For example, a range of [120, 240] shows
        // 240.
        if (currentModelID == R.string.m2_slow_motion) {
            fps = AtomAcount.getInstance().userInfo.camera2Parameters.getFpsRange() == null ? videosize.getConfigVideoFps() :
                    AtomAcount.getInstance().userInfo.camera2Parameters.getFpsRange()[1];
            isvideo = false;
        } else if (currentModelID == R.string.m2_static_time_delay ||
                currentModelID == R.string.m2_dynamic_time_delay) {
            // Time-delay modes show the picture size instead of the video size, with isvideo set
            // to true. The fps still comes from the video size.
            fps = videosize.getConfigVideoFps();
            videosize = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSize();
            isvideo = true;
        } else {
            fps = videosize.getConfigVideoFps();
            AtomAcount.getInstance().userInfo.camera2Parameters.isSupportIFrame();
            isvideo = false;
        }
        // The manual-mode window is updated for recording in every mode. Its direction is only
        // adjusted when no Bluetooth device is really connected.
        manual_mode_floating_window.startRecoderChangeUI(start);
        Log.e(TAG, "changeStartTakeVideoUI: btHasConnect =" + btHasConnect);
        if (!btHasConnect) {
            PhoneOrientationChangeUtils.manual_mode_noconnect_changeDirection(degress, manual_mode_floating_window, this, start);
        }

        // While recording, the top menu is hidden in favour of the recorder top menu. Static delay
        // also shows the remaining-photo counter and, if lock is enabled, locks via lock_YunTai.
        if (start) {
            if (currentModelID == R.string.m2_static_time_delay) {
                showRemainPictureView();
                if (btHasConnect && AtomAcount.getInstance().userInfo.HcameraParameter.has_lock_yuntai) {
                    lock_YunTai(true);
                }
            }
            if(currentModelID == R.string.m2_slow_motion){
                ajust_zoom.setVisibility(View.INVISIBLE);
            }
            recodertopmenu.setVisibility(View.VISIBLE);
            recodertopmenu.startRecoder(videosize, fps, isvideo);
            BottomMenuVideoUtils.getInstance().prepareGetMicStatus(myglsurface.getCameraRender());
            top_menu.setVisibility(View.GONE);
            bottom_menu.changeUI(false, true);
            bottom_menu.changePauseBtUi(false);
            if (currentFragment != null) {
                currentFragment.fragmentSetScrollerGone(true);
            }
            if (open_manual_mode) {
                if (currentModelID == R.string.m2_slow_motion) {
                    manual_mode_floating_window.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // The stop path restores the idle layout. When manual mode is on, the zoom control
            // reappears for 3 s if the camera supports zoom.
            renturn = recodertopmenu.stopRecoder();
            recodertopmenu.setVisibility(View.GONE);
            remainphoto.setVisibility(View.GONE);
            top_menu.setVisibility(View.VISIBLE);
            bottom_menu.changeUI(false, false);
            if (currentModelID == R.string.m2_static_time_delay && btHasConnect) {
                lock_YunTai(false);
            }
            if (open_manual_mode) {
                manual_mode_floating_window.setVisibility(View.VISIBLE);
                if (isSupporAjustZoom()) {
                    ajust_zoom.setVisibility(View.VISIBLE);
                }
                mHandler.removeMessages(MSG_AJUST_ZOOM_VIEW_INVISIBLE);
                mHandler.sendEmptyMessageDelayed(MSG_AJUST_ZOOM_VIEW_INVISIBLE, 3000);
            }
        }
        // With a real Bluetooth connection the top menu follows the current UI angle; otherwise it
        // is laid out at angle 0.
        bottomScrollViewMenu.recoderChangeUI(start);
        if (btHasConnect) {
            PhoneOrientationChangeUtils.top_menu_changeDirection(this, degress, top_menu, left_nullview, right_nullview);
        } else {
            PhoneOrientationChangeUtils.top_menu_changeDirection(this, 0, top_menu, left_nullview, right_nullview);
        }
        return renturn;
    }

    /**
     * Toggles a still capture from the shutter button, depending on whether BottomMenuPictureUtils
     * already reports a capture in progress.
     */
    protected void startRecoderPicture(boolean start) {
        Log.d(TAG, "startRecoderPicture: saveFile =" + start);
        int currentModelID = AppControlModel.getInstance().currentModelID;
        boolean btHasConnect = M2YunTaiHelper.getInstance().isBtRealConnect();
        // Night exposure and light field lock via lock_YunTai when connected, and register the
        // completion listener before the capture starts.
        if (!BottomMenuPictureUtils.getInstance().isTakingPicture) {
            changeStartTakePicutureUI(true, false);
            if (currentModelID == R.string.m2_night_exposure || currentModelID == R.string.m2_light_field) {
                if (btHasConnect) {
                    lock_YunTai(true);
                }
                setLight_Field_TakeListener(false);
            }
        } else {
            // A second press during light field, panoramic or sudoku capture is ignored. Night
            // exposure with a connection only unlocks and leaves the capture running.
            if (currentModelID == R.string.m2_light_field) {
                return;
            } else if (currentModelID == R.string.m2_analog_panoramic) {
                return;
            } else if (currentModelID == R.string.m2_sudoku) {
                return;
            } else if (AppControlModel.getInstance().currentModelID == R.string.m2_night_exposure && btHasConnect) {
                lock_YunTai(false);
                return;
            }
            changeStartTakePicutureUI(false, false);
        }
        // Reached for both starting and the stop cases above that fall through. The same start
        // call on BottomMenuPictureUtils is made in each.
        BottomMenuPictureUtils.getInstance().start(myglsurface, myControlView, CameraBasicActivity.this);
    }

    /**
     * Switches the screen between capturing and idle for picture modes. When isAuto_switch is
     * true, the stop path shows the bottom menu in its first UI state instead of the second.
     */
    protected void changeStartTakePicutureUI(boolean start, boolean isAuto_switch) {
        boolean btHasConnect = M2YunTaiHelper.getInstance().isBtRealConnect();
        int currentModelID = AppControlModel.getInstance().currentModelID;
        if (start)//点击开始录制
        {
            if (currentFragment != null) {
                currentFragment.starRecoder();
                currentFragment.fragmentSetScrollerGone(true);
            }
            PhoneOrientationChangeUtils.takePictureHintChangeDirection(takepicture_hint_view, degress, this);
            setTakePictureHintText();
            // Panoramic and sudoku hide the top menu for the whole capture.
            if (currentModelID == R.string.m2_analog_panoramic || currentModelID == R.string.m2_sudoku) {
                top_menu.setVisibility(View.GONE);
            }
            // Ordinary photo returns here, so it shows no hint overlay, keeps touch on the bottom
            // menu and skips the orientation update at the end.
            if (currentModelID == R.string.m2_ordinary_photo) {
                return;
            } else {
                takepicture_hint_view.setVisibility(View.VISIBLE);
                bottom_menu.changeUI(false, true);
                bottomScrollViewMenu.setDisallowTouch(true);
                if (AppControlModel.getInstance().currentModelID == R.string.m2_light_field ||
                        AppControlModel.getInstance().currentModelID == R.string.m2_light_painting
                                || AppControlModel.getInstance().currentModelID == R.string.m2_night_exposure) {
                    if (ajust_zoom.getVisibility() != View.INVISIBLE) {
                        ajust_zoom.setVisibility(View.INVISIBLE);
                    }
                }

                // The manual-mode window hides 300 ms later rather than at once. The delay is
                // posted through mHandler, so removeCallbacksAndMessages in onDestroy cancels it.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (open_manual_mode) {
                            manual_mode_floating_window.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 300);
            }
        } else//点击停止录制
        {
            // The stop path restores the idle layout. When manual mode is on, the zoom control
            // reappears for 3 s if supported.
            if (currentFragment != null) {
                currentFragment.stopRecoder();
            }
            takepicture_hint_view.setVisibility(View.INVISIBLE);
            top_menu.setVisibility(View.VISIBLE);
            // isAuto_switch picks the first argument passed to bottom_menu.changeUI on the stop
            // path.
            if (isAuto_switch) {
                bottom_menu.changeUI(true, false);
            } else {
                bottom_menu.changeUI(false, false);
            }
            bottomScrollViewMenu.setDisallowTouch(false);
            if (open_manual_mode) {
                manual_mode_floating_window.setVisibility(View.VISIBLE);
                if (isSupporAjustZoom()) {
                    ajust_zoom.setVisibility(View.VISIBLE);
                }
                mHandler.removeMessages(MSG_AJUST_ZOOM_VIEW_INVISIBLE);
                mHandler.sendEmptyMessageDelayed(MSG_AJUST_ZOOM_VIEW_INVISIBLE, 3000);
            }
        }
        // Same orientation rule as in changeStartTakeVideoUI: the current angle with a real
        // connection, 0 otherwise.
        if (btHasConnect) {
            PhoneOrientationChangeUtils.top_menu_changeDirection(this, degress, top_menu, left_nullview, right_nullview);
        } else {
            PhoneOrientationChangeUtils.top_menu_changeDirection(this, 0, top_menu, left_nullview, right_nullview);
        }
    }

    /**
     * Registers or clears the multi-frame capture listener for light field and night exposure. Its
     * events are turned into handler messages.
     */
    private void setLight_Field_TakeListener(boolean clear) {
        if (clear) {
            BottomMenuPictureUtils.getInstance().setOnTakePictureListener(null);
        } else {
            BottomMenuPictureUtils.getInstance().setOnTakePictureListener(new BottomMenuPictureUtils.OnTakePictureListener() {
                // The listener clears itself only after both onComposedEnd and onCompleted have
                // arrived, in either order. Clearing after just one would lose the other event.
                boolean isComposedEnd = false;
                boolean isCompleted = false;

                @Override
                public void onComposedStart() {
                    mHandler.obtainMessage(MSG_PICTURE_DIALOG, true).sendToTarget();
                }

                @Override
                public void onComposedEnd() {
                    isComposedEnd = true;
                    if (isCompleted) {
                        setLight_Field_TakeListener(true);
                    }
                    mHandler.obtainMessage(MSG_PICTURE_DIALOG, false).sendToTarget();
                }

                @Override
                public void onCompleted() {
                    isCompleted = true;
                    if (isComposedEnd) {
                        setLight_Field_TakeListener(true);
                    }
                    if (M2YunTaiHelper.getInstance().isBtRealConnect()) {
                        lock_YunTai(false);
                    }
                    mHandler.sendEmptyMessage(MSG_COMPLETE_PICTURE);
                }

                @Override
                public void onTake() {
                }
            });
        }
    }

    /**
     * Picks the capture hint text by mode. Light painting has its own text and the other four
     * listed modes share one. Any other mode keeps the previous text.
     */
    private void setTakePictureHintText() {
        if (AppControlModel.getInstance().currentModelID == R.string.m2_light_painting) {
            takepicture_hint_tv.setText(getString(R.string.m2_takepicture_hint_2));
        } else if (AppControlModel.getInstance().currentModelID == R.string.m2_light_field) {
            takepicture_hint_tv.setText(getString(R.string.m2_takepicture_hint_1));
        } else if (AppControlModel.getInstance().currentModelID == R.string.m2_night_exposure) {
            takepicture_hint_tv.setText(getString(R.string.m2_takepicture_hint_1));
        } else if (AppControlModel.getInstance().currentModelID == R.string.m2_analog_panoramic) {
            takepicture_hint_tv.setText(getString(R.string.m2_takepicture_hint_1));
        } else if (AppControlModel.getInstance().currentModelID == R.string.m2_sudoku) {
            takepicture_hint_tv.setText(getString(R.string.m2_takepicture_hint_1));
        }
    }

    /**
     * photo_number 0 means no count was set, so the counter stays hidden.
     */
    protected void showRemainPictureView() {
        int photoNumber = AtomAcount.getInstance().userInfo.HcameraParameter.photo_number;
        if (photoNumber != 0) {
            remainphoto.setVisibility(View.VISIBLE);
            remainphoto.setText(getString(R.string.remainphoto) + ": " + photoNumber);
        }
    }

    /**
     * Registers or clears the processing-dialog listener for time-delay recording, or for slow
     * motion when isslow is true. Without a render surface it only logs and returns.
     */
    protected void setDelayDialogListener(boolean clear, boolean isslow) {
        if (myglsurface == null || myglsurface.getCameraRender() == null) {
            Log.d(TAG, "setDelayDialogListener: NullPointerException");
            return;
        }
        // isslow chooses the target: SlowVideoEncoder for slow motion, the CameraRender otherwise.
        // Clearing must use the same value as registering or the listener stays set.
        if (clear) {
            if (isslow) {
                SlowVideoEncoder.getInstance().setDialogListener(null);
            } else {
                myglsurface.getCameraRender().setOnDelayRecorderDialogListener(null);
            }
        } else {
            // The listener clears itself only after both the stop event and the dialog dismissal
            // have arrived, in either order. Both dialog events become MSG_PICTURE_DIALOG
            // messages.
            CameraRender.OnDelayRecorderDialogListener dialogListener = new CameraRender.OnDelayRecorderDialogListener() {
                boolean isStop = false;
                boolean isDismissDialog = false;
                @Override
                public void onStartRecorder() {
                }

                @Override
                public void onStopRecorder() {
                    isStop = true;
                    if (isDismissDialog) {
                        setDelayDialogListener(true, isslow);
                    }
                }

                @Override
                public void onDialogShow() {
                    mHandler.obtainMessage(MSG_PICTURE_DIALOG, true).sendToTarget();
                }

                @Override
                public void onDialogDismiss() {
                    isDismissDialog = true;
                    if (isStop) {
                        setDelayDialogListener(true, isslow);
                    }
                    mHandler.obtainMessage(MSG_PICTURE_DIALOG, false).sendToTarget();
                }
            };
            if (isslow) {
                SlowVideoEncoder.getInstance().setDialogListener(dialogListener);
            } else {
                myglsurface.getCameraRender().setOnDelayRecorderDialogListener(dialogListener);
            }
        }
    }

    /**
     * Registers or clears the static-delay progress listener that drives the remaining-photo
     * counter and the end of recording.
     */
    protected void setStaticDelayRecoderLister(boolean clear) {
        if (clear) {
            BottomMenuVideoUtils.getInstance().setOnStaticDelayRecorderListener(null);
        } else {
            BottomMenuVideoUtils.getInstance().setOnStaticDelayRecorderListener(new BottomMenuVideoUtils.OnStaticDelayRecorderListener() {
                @Override
                public void onFrame(int index) {
                    // The frame index travels in the message Bundle under "index", which
                    // MSG_UPDATE_REMAIN_PICTURE reads.
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", index);
                    message.setData(bundle);
                    message.what = MSG_UPDATE_REMAIN_PICTURE;
                    mHandler.sendMessage(message);
                }

                @Override
                public void onCompleted() {
                    // On completion the listener clears itself and releases the lock if a device
                    // is really connected. MSG_COMPLETE_PICTURE then stops the recording.
                    setStaticDelayRecoderLister(true);
                    if (M2YunTaiHelper.getInstance().isBtRealConnect()) {
                        lock_YunTai(false);
                    }
                    mHandler.sendEmptyMessage(MSG_COMPLETE_PICTURE);
                }
            });
        }
    }

    /**
     * Ordinary-photo completion listener, kept so that setOrdinaryPictureListener(false) can pass
     * null to CameraUtils.
     */
    private CameraUtils.OnPictureCompletedListener pictureListener
            = null;

    /**
     * Registers or clears the ordinary-photo save listener, which shows the processing dialog
     * while JPEG or DNG files are written.
     */
    protected void setOrdinaryPictureListener(boolean set) {
        if (set) {
            pictureListener = new CameraUtils.OnPictureCompletedListener() {
                boolean dngEnd = true;
                boolean jpgeEnd = true;
                // The format is read once when the listener is created. A later change to
                // picture_format_position only applies after the listener is built again.
                int format = AtomAcount.getInstance().userInfo.HcameraParameter.picture_format_position;

                @Override
                public void onStart_JPEG() {
                    jpgeEnd = false;
                    mHandler.obtainMessage(MSG_PICTURE_DIALOG, true).sendToTarget();
                }

                @Override
                public void onEnd_JPEG() {
                    jpgeEnd = true;
                    Log.d(TAG, "onEnd_JPEG: " + format + " , " + dngEnd);
                    // With format 0, the end of the JPEG keeps the dialog open while a DNG is
                    // still pending. For example, start DNG, start JPEG, end JPEG: dngEnd is
                    // false, so the dialog stays until onEnd_DNG.
                    if (!(format == 0 && !dngEnd))
                        mHandler.obtainMessage(MSG_PICTURE_DIALOG, false).sendToTarget();
                }

                @Override
                public void onStart_DNG() {
                    Log.d(TAG, "onStart_DNG: ");
                    dngEnd = false;
                    mHandler.obtainMessage(MSG_PICTURE_DIALOG, true).sendToTarget();
                }

                @Override
                public void onEnd_DNG() {
                    Log.d(TAG, "onEnd_DNG: " + format + " , " + jpgeEnd);
                    dngEnd = true;
                    // Mirror rule for format 1: the end of the DNG keeps the dialog open while a
                    // JPEG is still pending. In the other cases each end event hides the dialog.
                    if (!(format == 1 && !jpgeEnd))
                        mHandler.obtainMessage(MSG_PICTURE_DIALOG, false).sendToTarget();
                }
            };
        } else {
            pictureListener = null;
        }
        CameraUtils.getInstance().setOnPictureCompletedListener(pictureListener);
    }

    /**
     * Sends a tracking offset to M2YunTaiHelper in face and object tracking modes; other modes do
     * nothing.
     */
    protected void getOffset(Rect face) {
        if (AppControlModel.getInstance().currentModelID == R.string.m2_face_tracking || AppControlModel.getInstance().currentModelID ==
                R.string.m2_object_tracking) {
            // A null rectangle sends (0, 0). The MSG_SUPPLEMENT_NULL_FACE loop uses this to keep
            // sending offsets when no face is reported.
            if (face == null) {
                M2YunTaiHelper.getInstance().requestYunTaiTraceFaceOrObject(0, 0);
            } else {
                // The rectangle is mapped to a point using the GL surface and the current UI angle
                // before it is sent.
                Point point = BottomMenuVideoUtils.getInstance().transfromPoint(face, myglsurface, degress);
                M2YunTaiHelper.getInstance().requestYunTaiTraceFaceOrObject(point.x, point.y);
            }
        }
    }

    //慢动作，静延时，动延时时，强制切换摄像头为Camera2，还原分辨率
    protected void setVideoCameraId(final int currentId) {
        // Chooses the camera API for a video mode and restarts the camera. If Camera2 is already
        // active, it only continues when entering or leaving slow motion.
        if (CameraUtils.getInstance().isUseCamera2()) {
            if (currentId == R.string.m2_slow_motion || AppControlModel.getInstance().preModelID == R.string.m2_slow_motion) {
            } else {
                return;
            }
        }
        // Moving directly between static and dynamic time delay keeps the camera as it is.
        if (currentId == R.string.m2_static_time_delay && AppControlModel.getInstance().preModelID == R.string.m2_dynamic_time_delay ||
                currentId == R.string.m2_dynamic_time_delay && AppControlModel.getInstance().preModelID == R.string.m2_static_time_delay) {
            return;
        }

        // Slow motion and both time-delay modes force Camera2.
        if (currentId == R.string.m2_slow_motion || currentId == R.string.m2_static_time_delay
                || currentId == R.string.m2_dynamic_time_delay) {
            CameraUtils.getInstance().setUseCamera2(true);
            myglsurface.getCameraRender().setUseCamera2(true);
        } else {
            if (!myglsurface.getCameraRender().isUseCamera2()) {
                return;
            }
            // Other modes act only if the renderer is on Camera2. They stay on Camera2 unless
            // focusing_mode is 1, which selects Camera1. For example, leaving slow motion for
            // ordinary film with focusing_mode 1 goes to Camera1.
            boolean change2 = AtomAcount.getInstance().userInfo.HcameraParameter.focusing_mode != 1 ? true :
                    false;
            CameraUtils.getInstance().setUseCamera2(change2);
            myglsurface.getCameraRender().setUseCamera2(change2);
        }
        if (currentId == R.string.m2_slow_motion) {
            CameraBasicActivityUtils.changePreviewSize(this, myglsurface, myControlView);
        }

        // The old camera is destroyed, the face box and manual window are reset, and only then is
        // the camera started again with the new API.
        CameraUtils.getInstance().destroy(myControlView);
        myControlView.setface(null, 0);
        manual_mode_floating_window.change();
        myglsurface.getCameraRender().sendStartCamera(true);
    }

    /**
     * Restores the capture or video size for the mode just selected, using the size CameraUtils
     * kept from the previous ordinary mode. It rebuilds the session only when a size really
     * changes. Each path records currentModelID in preVideoSelectedId.
     */
    protected void restoreSize(boolean currentMode, int currentModelID, boolean preCameraMode, boolean reStart) {
        // After a mode switch resets it to -1, the previous mode id is used as the last handled
        // mode.
        if (preVideoSelectedId == -1) {
            preVideoSelectedId = AppControlModel.getInstance().preModelID;
        }
        // A zero width or height means no ordinary size has been stored yet. The first branch
        // takes sizes from the saved camera parameters instead.
        CameraSize ordianrySize = CameraUtils.getInstance().getOrdianrySize();
        // In this branch the video family reads the ordinary video size from Camera2 or Camera1
        // parameters, depending on the active API.
        if (ordianrySize.getWidth() == 0 || ordianrySize.getHeight() == 0) {
            if (currentMode) {
                if (CameraUtils.getInstance().isUseCamera2()) {
                    ordianrySize = AtomAcount.getInstance().userInfo.camera2Parameters.getOrdinaryVideoSize();
                } else {
                    ordianrySize = AtomAcount.getInstance().userInfo.LcameraParameters.getPreVideoSize();
                }
                CameraSize restoreOrdinarVideoSize = BottomMenuVideoUtils.getInstance().getVideoSize();

                // Slow motion keeps its sizes; only the mode id is recorded.
                if (currentModelID == R.string.m2_slow_motion) {
                    preVideoSelectedId = currentModelID;
                    return;
                }
                // Time-delay modes capture at picture size, so the ordinary picture size is
                // restored and the session is rebuilt.
                if (currentModelID == R.string.m2_static_time_delay ||
                        currentModelID == R.string.m2_dynamic_time_delay) {
                    CameraSize restoreOrdinarPictureSize = AtomAcount.getInstance().userInfo.camera2Parameters.getOrdinaryPictureSize(false);
                    AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(restoreOrdinarPictureSize);
                    setPreview();
                    preVideoSelectedId = currentModelID;
                    return;
                }
                // The video size is reapplied when it differs from the stored ordinary size or
                // when the previous mode was a time-delay mode, which had changed the picture
                // size.
                if (!restoreOrdinarVideoSize.equals(ordianrySize) || preVideoSelectedId == R.string.m2_static_time_delay ||
                        preVideoSelectedId == R.string.m2_dynamic_time_delay
                ) {
                    // With reStart set, the new size is applied and the preview restarted through
                    // resetStartPreview, without calling changePreviewSize.
                    if (reStart) {
                        if (currentModelID != R.string.m2_face_tracking ||
                                (ordianrySize.getWidth() * ordianrySize.getHeight() <= 1920 * 1080)) {
                            BottomMenuVideoUtils.getInstance().setVideoSize(ordianrySize);
                        }
                        resetStartPreview(currentModelID);
                        preVideoSelectedId = currentModelID;
                        return;
                    }
                    // Face tracking keeps sizes at or below 1920*1080 pixels here as well.
                    if (currentModelID != R.string.m2_face_tracking ||
                            (ordianrySize.getWidth() * ordianrySize.getHeight() <= 1920 * 1080)) {
                        BottomMenuVideoUtils.getInstance().setVideoSize(ordianrySize);
                    }
                    CameraBasicActivityUtils.changePreviewSize(this, myglsurface, myControlView);
                }

            } else {
                // Picture family. restoreOrdinarPictureSize holds the current picture size, and
                // restoreOrdinarVideoSize holds the stored ordinary picture size for this family.
                CameraSize restoreOrdinarPictureSize = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSize();
                CameraSize restoreOrdinarVideoSize = AtomAcount.getInstance().userInfo.camera2Parameters.getOrdinaryPictureSize(true);
                // Panoramic and sudoku use a fixed size. If it already matches, only the image
                // reader is checked; otherwise the size is set and the session rebuilt.
                if (currentModelID == R.string.m2_analog_panoramic ||
                        currentModelID == R.string.m2_sudoku) {
                    CameraSize analogPanoramicSize = AtomAcount.getInstance().userInfo.camera2Parameters.getAnalogPanoramicSize();
                    // Width and height are compared one by one here, not with equals.
                    if(analogPanoramicSize.getWidth()==restoreOrdinarPictureSize.getWidth()
                            &&analogPanoramicSize.getHeight()==restoreOrdinarPictureSize.getHeight()){
                        resetImageReader();
                    }else{
                        AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(analogPanoramicSize);
                        setPreview();
                    }
                    preVideoSelectedId = currentModelID;
                    return;
                } else if (currentModelID == R.string.m2_night_exposure) {
                    // Night exposure caps the picture size at 3840*2160 = 8,294,400 pixels. For
                    // example, 4000x3000 (12,000,000) is replaced by the first listed size at or
                    // below the cap, or by 1280x720 if none qualifies.
                    if (restoreOrdinarPictureSize.getWidth() * restoreOrdinarPictureSize.getHeight() > 3840 * 2160) {
                        ArrayList<CameraSize> pictureSizeList = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSizes();
                        int index = -1;
                        for (int i = 0; i < pictureSizeList.size(); i++) {
                            if (pictureSizeList.get(i).getWidth() * pictureSizeList.get(i).getHeight() <= 3840 * 2160) {
                                index = i;
                                break;
                            }
                        }
                        // Which size is chosen depends on the order of getPictureSizes, because
                        // the loop stops at the first match.
                        if (index != -1) {
                            AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(pictureSizeList.get(index));
                        } else {
                            AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(new CameraSize(1280, 720, null));
                        }
                        setPreview();
                    } else {
                        resetImageReader();
                    }
                    preVideoSelectedId = currentModelID;
                    return;
                } else if (currentModelID == R.string.m2_light_painting) {
                    // Light painting caps the picture at the screen's pixel count. For example, a
                    // 1080x2340 screen allows up to 2,527,200 pixels, and the choice follows the
                    // same first-match rule with a 1280x720 fallback.
                    CameraSize displaySize = CameraParametersUtils.getIntance().getScreenSize();
                    if(restoreOrdinarPictureSize.getWidth() * restoreOrdinarPictureSize.getHeight() 
                            > displaySize.getWidth() * displaySize.getHeight()){
                        ArrayList<CameraSize> pictureSizeList = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSizes();

                        Log.d(TAG, "restoreSize: displaySize.toString() = " +displaySize.toString());
                        int index = -1;
                        for (int i = 0; i < pictureSizeList.size(); i++) {
                            Log.d(TAG, "restoreSize: 1111 : " + pictureSizeList.get(i));
                            if (pictureSizeList.get(i).getWidth() * pictureSizeList.get(i).getHeight()
                                    <= displaySize.getWidth() * displaySize.getHeight() ) {
                                index = i;
                                break;
                            }
                        }
                        Log.d(TAG, "restoreSize: 2222 : index = " + index);
                        if (index != -1) {
                            AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(pictureSizeList.get(index));
                        } else {
                            AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(new CameraSize(1280, 720, null));
                        }
                        setPreview();
                    }else{
                        resetImageReader();
                    }
                    preVideoSelectedId = currentModelID;
                    return;
                }
                boolean isFromAnalogOrSudoku = isFromAnalogOrSudoku();
                isChangeImageFormat(currentModelID, preCameraMode);
                // The image reader is only checked when the current and stored sizes match and the
                // previous mode was not panoramic or sudoku, or when the beauty filter is on.
                // Otherwise the stored ordinary picture size is applied and the session rebuilt.
                if ((restoreOrdinarPictureSize.equals(restoreOrdinarVideoSize) && !isFromAnalogOrSudoku) ||
                        CameraUtils.getInstance().isBeautyFilter()) {
                    resetImageReader();
                } else {
                    AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(restoreOrdinarVideoSize);
                    setPreview();
                }
            }
            preVideoSelectedId = currentModelID;
        } else {
            // A stored ordinary size exists. Slow motion still only records the mode id.
            if (currentModelID == R.string.m2_slow_motion) {
                preVideoSelectedId = currentModelID;
                return;
            }
            // Video modes compare against the current video size. Picture modes and time delay
            // compare against the current picture size.
            CameraSize compareSize;
            if (currentMode && currentModelID != R.string.m2_static_time_delay
                    && currentModelID != R.string.m2_dynamic_time_delay) {
                compareSize = BottomMenuVideoUtils.getInstance().getVideoSize();
            } else {
                compareSize = BottomMenuPictureUtils.getInstance().getPictureSize();
            }
            // Width, height and configured fps must all match for the size to count as unchanged.
            // Then only the image reader is checked.
            if (ordianrySize.getWidth() == compareSize.getWidth() && ordianrySize.getHeight() == compareSize.getHeight()
                    && ordianrySize.getConfigVideoFps() == compareSize.getConfigVideoFps()) {
                resetImageReader();
            } else if (currentMode) {
                BottomMenuVideoUtils.getInstance().setVideoSize(ordianrySize);
                CameraBasicActivityUtils.changePreviewSize(this, myglsurface, myControlView);
            } else {
                // With the beauty filter on, a stored size above 3840*2160 is replaced by the
                // first listed size under that cap. If the current size is already under the cap,
                // the method returns without rebuilding the session.
                if (CameraUtils.getInstance().isBeautyFilter()) {
                    ArrayList<CameraSize> pictureSizeList = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSizes();
                    // A stored size at or below the cap leaves the picture size untouched, yet the
                    // session is still rebuilt by setPreview below.
                    if (ordianrySize.getWidth() * ordianrySize.getHeight() > 3840 * 2160) {
                        if (compareSize.getWidth() * compareSize.getHeight() <= 3840 * 2160) {
                            return;
                        }
                        int index = -1;
                        for (int i = 0; i < pictureSizeList.size(); i++) {
                            if (pictureSizeList.get(i).getWidth() * pictureSizeList.get(i).getHeight() <= 3840 * 2160) {
                                index = i;
                                break;
                            }
                        }
                        Log.d(TAG, "restoreSize: beauty_filter --- index = " + index);
                        if (index != -1) {
                            AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(pictureSizeList.get(index));
                        } else {
                            AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(new CameraSize(1280, 720, null));
                        }
                    }
                } else {
                    // Without the beauty filter, the stored ordinary size is applied as is.
                    AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(ordianrySize);
                }
                setPreview();
            }
            preVideoSelectedId = currentModelID;
        }
    }

    /**
     * When the size is unchanged, rebuilds the session only if the surface for the chosen picture
     * format is missing.
     */
    private void resetImageReader() {
        if (AppControlModel.getInstance().currentModelID != R.string.m2_ordinary_photo) {
            Log.d(TAG, "resetImageReader11: " + AtomAcount.getInstance().userInfo.HcameraParameter.picture_format_position + " , " + M2Camera2.getInstance().isAddImageSurface());
            // Only picture_format_position 1 is checked. Other modes need the regular image
            // surface, while ordinary photo needs the raw image surface.
            if (AtomAcount.getInstance().userInfo.HcameraParameter.picture_format_position == 1) {
                if (!M2Camera2.getInstance().isAddImageSurface()) {
                    setPreview();
                }
            }
        } else {
            Log.d(TAG, "resetImageReader22: " + AtomAcount.getInstance().userInfo.HcameraParameter.picture_format_position + " , " + M2Camera2.getInstance()
                    .isAddRawImageSurface());
            if (AtomAcount.getInstance().userInfo.HcameraParameter.picture_format_position == 1) {
                if (!M2Camera2.getInstance().isAddRawImageSurface()) {
                    setPreview();
                }
            }
        }
    }

    /**
     * Restarts the Camera2 preview for the given mode after closing any open session. arg2 = 0
     * routes the message to the plain startPreview branch.
     */
    protected void resetStartPreview(int currentmodelId) {
        final Message message = new Message();
        message.what = MSG_M2CAMERA2_STARTPREVIEW;
        message.arg1 = currentmodelId;
        // obj stays null; with arg2 = 0 the handler's null-object guard does not return early.
        message.arg2 = 0;
        message.obj = null;
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            mHandler.sendMessage(message);
        } else {
            // The close callback and the 1200 ms fallback race. Whichever fires first wins, and
            // the callback removes the pending fallback before queueing its own copy.
            M2Camera2.getInstance().setOnSessionCloseListener("MSG_CLOSE_RECORDER_VIEW", new M2Camera2.OnSessionCloseListener() {
                @Override
                public void onClose() {
                    // A copy is sent because the original Message object is already queued for the
                    // fallback, and a Message cannot be queued twice.
                    Message message1 = Message.obtain(message);
                    mHandler.removeMessages(MSG_M2CAMERA2_STARTPREVIEW);
                    mHandler.sendMessageDelayed(message1, 200);
                }
            });
            M2Camera2.getInstance().closePreviewSession();
            // Fallback in case the close callback never arrives.
            mHandler.sendMessageDelayed(message, 1200);
        }
    }

    /**
     * Rebuilds the preview size under the given listener tag. It runs at once when no Camera2
     * session is open or Camera1 is in use; otherwise it waits for the session to close.
     */
    protected void prepare_changePreviewSize(String tag) {
        if (M2Camera2.getInstance().getmPreviewSession() == null || !CameraUtils.getInstance().isUseCamera2()) {
            mHandler.removeMessages(MSG_PREPARE_CHANGEPREVIEWSIZE);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PREPARE_CHANGEPREVIEWSIZE, tag));
        } else {
            M2Camera2.getInstance().setOnSessionCloseListener(tag, new M2Camera2.OnSessionCloseListener() {
                @Override
                public void onClose() {
                    mHandler.removeMessages(MSG_PREPARE_CHANGEPREVIEWSIZE);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PREPARE_CHANGEPREVIEWSIZE, tag), 200);
                }
            });
            M2Camera2.getInstance().closePreviewSession();
            // Fallback after 1500 ms in case the close callback never fires. Both paths remove
            // pending copies first, so the rebuild runs once per close.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PREPARE_CHANGEPREVIEWSIZE, tag), 1500);
        }

    }

    /**
     * True only when leaving panoramic or sudoku for another mode. For example, sudoku to ordinary
     * photo gives true; sudoku to panoramic gives false.
     */
    private boolean isFromAnalogOrSudoku() {
        int currentModelID = AppControlModel.getInstance().currentModelID;
        int preModelID = AppControlModel.getInstance().preModelID;
        return (currentModelID != R.string.m2_analog_panoramic && currentModelID != R.string.m2_sudoku) &&
                (preModelID == R.string.m2_analog_panoramic || preModelID == R.string.m2_sudoku);
    }

    /**
     * reStart true gives false. Otherwise the result is true when the new mode or the last handled
     * mode is ordinary photo.
     */
    private boolean isChangeImageFormat(int currentModelID, boolean reStart) {
        return reStart ? false : currentModelID == R.string.m2_ordinary_photo || preVideoSelectedId == R.string.m2_ordinary_photo;
    }

    /**
     * Closes the current Camera2 session so MSG_CHANGE_PREVIEW_FROM_PICTURE can rebuild it with
     * the new sizes. With no camera device or no session it does nothing.
     */
    private void setPreview() {
        // Both a device and an open session are required; otherwise the size change waits for the
        // next rebuild.
        if (M2Camera2.getInstance().getmCameraDevice() == null || M2Camera2.getInstance().getmPreviewSession() == null) {
            return;
        }
        M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                mHandler.removeMessages(MSG_CHANGE_PREVIEW_FROM_PICTURE);
                mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PREVIEW_FROM_PICTURE, 200);
            }
        });
        // The session is checked again after the listener is registered. If it is already gone,
        // the rebuild is queued at once so it does not wait on a close that will not come.
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            mHandler.removeMessages(MSG_CHANGE_PREVIEW_FROM_PICTURE);
            mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PREVIEW_FROM_PICTURE, 200);
        } else {
            M2Camera2.getInstance().closePreviewSession();
            mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PREVIEW_FROM_PICTURE, 1200);
        }
    }

    /**
     * Tells whether the video and picture aspect ratios differ. It compares the cross products
     * width_v*height_p and width_p*height_v with a tolerance of 1000.
     */
    protected boolean isPreviewChange(boolean isvideo) {
        CameraSize videoSize = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
        CameraSize pictureSize = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSize();
        Log.d(TAG, "isPreviewChange: " + videoSize.toString() + " , " + pictureSize.toString());
        // Example: 1920x1080 against 4000x3000 gives 5,760,000 - 4,320,000 = 1,440,000, so the
        // ratios differ. 1920x1080 against 3840x2160 gives 0, so they match.
        long l = videoSize.getWidth() * pictureSize.getHeight() - pictureSize.getWidth() * videoSize.getHeight();
        return Math.abs(l) > 1000;
    }

    protected void changeFocusMode() {
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode &&
                AppControlModel.getInstance().currentModelID != R.string.m2_slow_motion &&
                AppControlModel.getInstance().currentModelID != R.string.m2_static_time_delay
                && AppControlModel.getInstance().currentModelID != R.string.m2_dynamic_time_delay) {
            // Toggles between Camera1 and Camera2, in video-family modes other than slow motion
            // and time delay only. Camera1 enables the beauty button; Camera2 lets the fps range
            // decide.
            if (CameraUtils.getInstance().isUseCamera2()) {
                CameraUtils.getInstance().setUseCamera2(false);
                myglsurface.getCameraRender().setUseCamera2(false);
                top_menu.setBeautyButton(true);
            } else {
                CameraUtils.getInstance().setUseCamera2(true);
                myglsurface.getCameraRender().setUseCamera2(true);
                setBeautyButtonFromFPS();
            }
            CameraUtils.getInstance().destroy(myControlView);
            myControlView.setface(null, 0);
            manual_mode_floating_window.change();
            myglsurface.getCameraRender().sendStartCamera(true);
            CameraBasicActivityUtils.changePreviewSize(this, myglsurface, myControlView);
        }
    }

    /**
     * Resets zoom and focal length to 0 and builds the list of supported exposure times once. A
     * null list is left alone.
     */
    protected void initExposureTime() {
        AtomAcount.getInstance().userInfo.LcameraParameters.setCamreaZoom(0);
        AtomAcount.getInstance().userInfo.camera2Parameters.setCameraZoom(0);
        AtomAcount.getInstance().userInfo.camera2Parameters.setFocal_length(0.0f);
        exposureTimeList = AtomAcount.getInstance().userInfo.camera2Parameters.getExposure_timeList();
        // The list is filled only when it exists and is empty.
        if (exposureTimeList != null && exposureTimeList.size() <= 0) {
            long currentMinExposureTime = AtomAcount.getInstance().userInfo.camera2Parameters.getMin_exposure_time();
            long currentMaxExposureTime = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_exposure_time();
            // Equal minimum and maximum exposure times leave the list empty.
            if (currentMinExposureTime == currentMaxExposureTime) {
                return;
            }
            int[] intArray = getResources().getIntArray(R.array.exposuretime_values);
            // Resource values inside [min, max] are added from the last array entry to the first,
            // so the list order is the reverse of the resource array's order.
            for (int i = intArray.length - 1; i >= 0; i--) {
                if (intArray[i] <= currentMaxExposureTime && intArray[i] >= currentMinExposureTime) {
                    exposureTimeList.add(intArray[i]);
                }
            }
            AtomAcount.getInstance().userInfo.camera2Parameters.setExposure_timeList(exposureTimeList);
        }
    }

    /**
     * On first focus, sizes the preview and starts the camera. It runs once, because the flag is
     * set after the size change.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged: hasWindowFocusChanged = " + hasWindowFocusChanged);
        // If the GL surface is still null, the method returns before setting the flag, so the next
        // focus gain tries again.
        if (hasFocus && !hasWindowFocusChanged) {
            if (myglsurface == null) {
                Log.d(TAG, "onWindowFocusChanged: myglsurface = null");
                return;
            }
            if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
                CameraBasicActivityUtils.changePreviewSize(this, myglsurface, myControlView);
            } else {
                CameraBasicActivityUtils.changePreviewSizefromPicture(this, myglsurface, myControlView);
            }
            // setNeedStart(true) defers the camera start while the SurfaceTexture is not ready.
            // When it is ready, the camera starts now and the Bluetooth check and guide follow.
            hasWindowFocusChanged = true;
            myglsurface.getCameraRender().setNeedStart(false);
            if (myglsurface.getCameraRender().getSurfaceTexture() == null) {
                myglsurface.getCameraRender().setNeedStart(true);
            } else {
                myglsurface.getCameraRender().sendStartCamera(false);
                checkBtOpen();
                OpenGuideAcitivity();
            }
        }
    }

    /**
     * Opens GuideActivity on first use only. The flag is cleared and saved so later launches skip
     * it.
     */
    private void OpenGuideAcitivity() {
        if (first_use_connect) {
            startActivity(new Intent(this, GuideActivity.class));
            first_use_connect = false;
            utilstool.saveFirstGuideActivity(this, first_use_connect);
        }
    }

    /**
     * Builds the rocker-driven mode menu dialog. It returns when AppControlModel forbids the menu,
     * and skips building when the dialog is already showing.
     */
    protected void showMenuDilog() {
        if (!AppControlModel.getInstance().canShowMenu()) {
            return;
        }
        // The settings flag is sent with true before the showing check, so a repeated open still
        // reports it.
        sendSettingParameterToBt(true);
        if (menuViewDialog != null && menuViewDialog.isShowing()) {
            return;
        }
        // A new dialog is built on every open. The views, pickers and listeners below all belong
        // to this instance.
        menuViewDialog = new Dialog(this, R.style.MenueDialog);
        menuViewDialog.setCancelable(true);
        menuViewDialog.setCanceledOnTouchOutside(true);
        menuViewDialog.setContentView(R.layout.menudialog);
        menudialog_view = menuViewDialog.findViewById(R.id.menudialog_view);
        // On dismiss, the dialog reference is cleared, the false settings flag is sent and the
        // pending delayed switch is replaced by an immediate setCurrentModelFunction. Dynamic time
        // delay gets its fragment scroller back 300 ms later.
        menuViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                menuViewDialog = null;
                hideBottomUIMenu();
                AppControlModel.getInstance().showingMenu = false;
                sendSettingParameterToBt(false);
                mHandler.removeMessages(MSG_CHANGE_FUNCTION);
                setCurrentModelFunction();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentFragment != null) {
                            if (AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay) {
                                currentFragment.fragmentSetScrollerGone(false);
                            }
                        }
                    }
                }, 300);
            }
        });
        left_up = (ImageView) menuViewDialog.findViewById(R.id.left_up);
        right_up = (ImageView) menuViewDialog.findViewById(R.id.right_up);
        left_down = (ImageView) menuViewDialog.findViewById(R.id.left_down);
        right_down = (ImageView) menuViewDialog.findViewById(R.id.right_down);
        picture_model_view = menudialog_view.findViewById(R.id.picture_model_view);
        video_model_view = menudialog_view.findViewById(R.id.video_model_view);
        pickview_video = (MenuScrollPicker) menuViewDialog.findViewById(R.id.video_picker_view);
        pickview_picture = (MenuScrollPicker) menuViewDialog.findViewById(R.id.picture_picker_view);
        pickview_video.setOnMoveSelectedListener(this);
        pickview_picture.setOnMoveSelectedListener(this);
        View onclickvideoview = menuViewDialog.findViewById(R.id.onclickvideoview);
        View onclickpictureview = menuViewDialog.findViewById(R.id.onclickpictureview);
        onclickvideoview.setClickable(true);
        onclickpictureview.setClickable(true);
        // The two tabs switch the active column. Each click restarts the 1 s MSG_CHANGE_FUNCTION
        // delay, so the mode changes 1 s after the last input.
        onclickpictureview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The active tab is made non-clickable and the other clickable, so a second press
                // on the current tab does nothing.
                onclickpictureview.setClickable(false);
                onclickvideoview.setClickable(true);
                setCurrentModelUI(false);
                mHandler.removeMessages(MSG_CHANGE_FUNCTION);
                mHandler.sendEmptyMessageDelayed(MSG_CHANGE_FUNCTION, 1000);
            }
        });

        onclickvideoview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onclickpictureview.setClickable(true);
                onclickvideoview.setClickable(false);
                setCurrentModelUI(true);
                mHandler.removeMessages(MSG_CHANGE_FUNCTION);
                mHandler.sendEmptyMessageDelayed(MSG_CHANGE_FUNCTION, 1000);
            }
        });
        // The pickers are refilled, then the column for the current family is opened at the bottom
        // menu's selected item.
        initPickList();
        int pos;
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
            pos = getBottomPickviewSelectPosition(true);
            pickview_video.setSelectedPosition(pos);
            setCurrentModelUI(true);
        } else {
            pos = getBottomPickviewSelectPosition(false);
            pickview_picture.setSelectedPosition(pos);
            setCurrentModelUI(false);
        }
        changeRecodeModelIamge(AppControlModel.getInstance().currentModelID);
        utilstool.dialogSetHideBottomUIMenu(menuViewDialog);
        menuViewDialog.show();
        AppControlModel.getInstance().showingMenu = true;
        // Broadcasts "settingsactivity_finish" when the menu opens.
        sendBroadcast(new Intent("settingsactivity_finish"));
        if (currentFragment != null) {
            currentFragment.fragmentSetScrollerGone(true);
        }
        PhoneOrientationChangeUtils.normalChangeView(degress, menudialog_view);
    }

    /**
     * Expects menuViewDialog to be non-null. dismiss also runs the dismiss listener, which sends
     * the false settings flag too, so it is reported twice.
     */
    protected void releaseMenuDialog() {
        menuViewDialog.dismiss();
        menuViewDialog = null;
        sendSettingParameterToBt(false);
    }

    /**
     * Shows the non-cancelable processing dialog. It returns if one is already showing or hasdest
     * is true.
     */
    protected void showCompoundBitmapDialog() {
        if (compoundBitmapDialog != null && compoundBitmapDialog.isShowing() || hasdest) {
            return;
        }
        compoundBitmapDialog = null;
        compoundBitmapDialog = new PreviewTrackDialog(this, R.style.NoDialogTitlAndTransparent);
        utilstool.dialogSetHideBottomUIMenu(compoundBitmapDialog);
        compoundBitmapDialog.show();
        // compounding stays true until the dialog is dismissed. startRecoderVideo refuses to start
        // recording while it is set.
        AppControlModel.getInstance().compounding = true;
        compoundBitmapDialog.setCanceledOnTouchOutside(false);
        compoundBitmapDialog.setCancelable(false);
        View compoundBitmapDialogView = compoundBitmapDialog.getDialogView();
        final Jumpoint jumpoint = (Jumpoint) compoundBitmapDialogView.findViewById(R.id.jumpoint);
        TextView describetext = (TextView) compoundBitmapDialogView.findViewById(R.id.describe);
        describetext.setText(R.string.m2_being_processed);
        compoundBitmapDialogWholeview = compoundBitmapDialogView.findViewById(R.id.previewtrackdialogwholeview);
        jumpoint.setUpdateUI();
        ImageView previewicon = (ImageView) compoundBitmapDialogView.findViewById(R.id.cancle_preview);
        previewicon.setVisibility(View.GONE);
        PhoneOrientationChangeUtils.updateUiToOrientationChangeDialogView(degress, compoundBitmapDialogWholeview);
        // The dismiss listener clears compounding and stops the dot animation.
        compoundBitmapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppControlModel.getInstance().compounding = false;
                jumpoint.stopUpdateUI();
            }
        });
    }

    /**
     * Handles rocker directions: 1 picks the previous item, 2 the next, 3 and 4 swap columns.
     * Every call restarts the 200 ms direction reset and the 1 s mode-switch delay.
     */
    protected void clickDirection(int motionEvent) {
        mHandler.removeMessages(MSG_RESET_ROCKDIRECTION);
        mHandler.sendEmptyMessageDelayed(MSG_RESET_ROCKDIRECTION, 200);
        mHandler.removeMessages(MSG_CHANGE_FUNCTION);
        mHandler.sendEmptyMessageDelayed(MSG_CHANGE_FUNCTION, 1000);
        // Input changes the menu only while it is showing.
        if (menuViewDialog != null && menuViewDialog.isShowing()) {
            if (oldRockDirection == motionEvent) {
                return;
            } else {
                oldRockDirection = motionEvent;
                // A direction equal to the last one within 200 ms is skipped, so one held push
                // moves the picker one step.
                switch (motionEvent) {
                    case 1:
                        if (horizontal_Rocker == 0) {
                            selectNextVideo(false);
                        } else {
                            selectNextPicture(false);
                        }
                        break;
                    case 2:
                        if (horizontal_Rocker == 0) {
                            selectNextVideo(true);
                        } else {
                            selectNextPicture(true);
                        }
                        break;
                    // Both 3 and 4 swap to the other column: from video (0) to picture, or from
                    // picture to video.
                    case 3:
                    case 4:
                        if (horizontal_Rocker == 0) {
                            setCurrentModelUI(false);
                        } else {
                            setCurrentModelUI(true);
                        }
                        break;
                }
            }
        } else {
            // With no menu showing, only the false settings flag is sent.
            sendSettingParameterToBt(false);
        }
    }

    /**
     * Moves the video picker one step, restarts the 1 s switch delay and shows the icon of the
     * newly selected mode.
     */
    private void selectNextVideo(boolean next) {
        mHandler.removeMessages(MSG_CHANGE_FUNCTION);
        mHandler.sendEmptyMessageDelayed(MSG_CHANGE_FUNCTION, 1000);
        if (next) {
            pickview_video.selectNext(true);
        } else {
            pickview_video.selectLast(true);
        }
        changeRecodeModelIamge(pickview_video.getSelectedItem().getModelNameID());
    }

    /**
     * Picture-picker version of selectNextVideo.
     */
    private void selectNextPicture(boolean next) {
        mHandler.removeMessages(MSG_CHANGE_FUNCTION);
        mHandler.sendEmptyMessageDelayed(MSG_CHANGE_FUNCTION, 1000);
        if (next) {
            pickview_picture.selectNext(true);
        } else {
            pickview_picture.selectLast(true);
        }
        changeRecodeModelIamge(pickview_picture.getSelectedItem().getModelNameID());
    }

    /**
     * Applies the menu selection once the 1 s input delay ends. It switches the saved family first
     * if needed, then the mode.
     */
    private void setCurrentModelFunction() {
        int selectedItemPosition;
        // Column 0 is video. A family change updates the flag, the bottom menu and the bottom
        // picker list before the mode is compared.
        if (horizontal_Rocker == 0) {
            if (!AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
                AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode = true;
                bottom_menu.setOpen(false, true, true);
                bottomScrollViewMenu.initPickList(true, false);
            }
            selectedItemPosition = pickview_video.getSelectedPosition();
            // If the bottom picker already sits at the same position, the mode is switched
            // directly unless it is already active. Otherwise only the bottom picker is moved.
            if (bottomScrollViewMenu.getPickviewSelection() == selectedItemPosition) {
                int currentModelID = pickview_video.getSelectedItem().getModelNameID();
                if (AppControlModel.getInstance().currentModelID == currentModelID) {
                    return;
                }
                functionSwitch(currentModelID);
            } else {
                bottomScrollViewMenu.setPickviewSelection(selectedItemPosition);
            }
        } else if (horizontal_Rocker == 1) {
            if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
                AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode = false;
                bottom_menu.setOpen(true, true, true);
                bottomScrollViewMenu.initPickList(false, false);
            }
            selectedItemPosition = pickview_picture.getSelectedPosition();
            if (bottomScrollViewMenu.getPickviewSelection() == selectedItemPosition) {
                int currentModelID = pickview_picture.getSelectedItem().getModelNameID();
                if (AppControlModel.getInstance().currentModelID == currentModelID) {
                    return;
                }
                functionSwitch(currentModelID);
            } else {
                bottomScrollViewMenu.setPickviewSelection(selectedItemPosition);
            }
        }
    }

    /**
     * slideOpen true selects the picture family and ordinary photo; false selects video and
     * ordinary film.
     */
    protected void intiVideoModel(boolean slideOpen) {
        boolean videoModel = !slideOpen;
        Log.d(TAG, "intiVideoModel: slideOpen =" + slideOpen);
        AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode = videoModel;
        bottomScrollViewMenu.initPickList(videoModel, false);
        if (videoModel) {
            functionSwitch(R.string.m2_ordinary_film);
        } else {
            functionSwitch(R.string.m2_ordinary_photo);
        }
    }

    /**
     * Applies the stored ordinary size to the Camera2 parameters for ordinary film, tracking and
     * ordinary photo. Nothing is applied on Camera1.
     */
    protected void initOrdinarySize(int currentModelId) {
        boolean reset = false;
        if (beFirst) {
            reset = true;
            beFirst = false;
        }
        // beFirst is cleared before this check, so a first call on Camera1 uses up the one-time
        // picture reset.
        if (!CameraUtils.getInstance().isUseCamera2()){
            return;
        }
        CameraSize picturesize = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSize();
        AtomAcount.getInstance().userInfo.camera2Parameters.getPreviewSize();
        CameraSize videosize = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
        CameraSize ordianrySize = CameraUtils.getInstance().getOrdianrySize();
        CameraSize ordinaryPictureSize = AtomAcount.getInstance().userInfo.camera2Parameters.getOrdinaryPictureSize(
                currentModelId == R.string.m2_ordinary_photo);
        Log.d(TAG, "initOrdinarySize: " + ordianrySize + " , " + videosize);
        // With no stored ordinary size, the current video size and its fps stand in.
        if (ordianrySize.getWidth() == 0 || ordianrySize.getHeight() == 0) {
            ordianrySize = new CameraSize(videosize, videosize.getConfigVideoFps());
        }
        // Film and tracking modes make the ordinary size the video size, unless it already equals
        // it.
        if (currentModelId == R.string.m2_ordinary_film||currentModelId == R.string.m2_object_tracking||currentModelId == R.string.m2_face_tracking) {
            if (ordianrySize.equals(videosize)) {
                return;
            }
            CameraSize preview = null;
            // High-speed sizes get a fixed fps range [fps, fps] and a preview of the same size.
            // Other sizes clear the range and pick a preset preview by aspect ratio.
            if (ordianrySize.isSupportHighSpeed()){
                int []fps = new int[]{ordianrySize.getConfigVideoFps(),ordianrySize.getConfigVideoFps()};
                AtomAcount.getInstance().userInfo.camera2Parameters.setFpsRange(fps);
                preview = ordianrySize;
            }else {
                AtomAcount.getInstance().userInfo.camera2Parameters.setFpsRange(null);
                // width*3 == height*4 detects 4:3. For example, 1440x1080 gives 4320 on both
                // sides; 1920x1080 gives 5760 against 4320 and uses the 16:9 preview.
                if (ordianrySize.getWidth()*3 == ordianrySize.getHeight()*4){
                    preview = AtomAcount.getInstance().userInfo.camera2Parameters.getPreviewSize_3to4();
                }else{
                    preview = AtomAcount.getInstance().userInfo.camera2Parameters.getPreviewSize_16to9();
                }
            }
            AtomAcount.getInstance().userInfo.camera2Parameters.setPreviewSize(preview);
            AtomAcount.getInstance().userInfo.camera2Parameters.setVideoSize(ordianrySize, false, false);
        } else if (currentModelId == R.string.m2_ordinary_photo){
            // Ordinary photo changes the picture size only on the first call, and only if it
            // differs and no beauty filter is on.
            if (ordinaryPictureSize.equals(picturesize) || CameraUtils.getInstance().isBeautyFilter()) {
            } else {
                if (!reset) {
                    return;
                }
                AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(ordinaryPictureSize);
            }
        }
    }

    /**
     * Shows the raw-format icon for ordinary photo. Both icons hide when no raw size exists or the
     * front camera is active. Otherwise the icon for the current connection state is shown, and
     * the other is left as it was.
     */
    protected void setPicture_Format_Icom_Visible(boolean btRealConnect) {
        CameraSize rawPictureSize = AtomAcount.getInstance().userInfo.camera2Parameters.getRawPictureSize();
        if (rawPictureSize.width == 0 || rawPictureSize.height == 0) {
            picture_format_icom.setVisibility(View.GONE);
            picture_format_icom_conect.setVisibility(View.GONE);
        } else if (CameraUtils.getInstance().isFrontCamera()) {
            picture_format_icom.setVisibility(View.GONE);
            picture_format_icom_conect.setVisibility(View.GONE);
        } else {
            if (btRealConnect) {
                picture_format_icom_conect.setVisibility(View.VISIBLE);
            } else {
                picture_format_icom.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Entry point for a mode change. It prepares sizes, icons and encoders, then decides how to
     * reach functionSwitch(int, boolean): directly, after polling Camera2 configuration, or after
     * closing the preview session.
     */
    protected void functionSwitch(int currentModelId) {
        if (currentModelId == R.string.m2_ordinary_photo) {
            AtomAcount.getInstance().userInfo.camera2Parameters.resetPictureSizes(false);
        }else{
            AtomAcount.getInstance().userInfo.camera2Parameters.resetPictureSizes(true);
        }
        // Both time-delay modes switch the top menu's focusing control to the zoom-key state
        // first.
        if (currentModelId == R.string.m2_dynamic_time_delay ||currentModelId == R.string.m2_static_time_delay ){
            top_menu.changeFosusingByZoomKey();
        }
        // The saved family is read now; preCameraMode still holds the family last applied, and the
        // two are compared below.
        final boolean videoModel = AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode;
        initOrdinarySize(currentModelId);
        M2Camera2.getInstance().setShowShutter(true);
        CameraUtils.getInstance().setShowSaveToast(true);
        boolean btHasConnect = M2YunTaiHelper.getInstance().isBtRealConnect();

        // The raw-format icons apply to ordinary photo only.
        if (currentModelId == R.string.m2_ordinary_photo) {
            setPicture_Format_Icom_Visible(btHasConnect);
        } else {
            picture_format_icom.setVisibility(View.GONE);
            picture_format_icom_conect.setVisibility(View.GONE);
        }

        // Slow motion falls back to encoder position 0 when the device lacks high frame rate HEVC.
        // Other modes use the ordinary encoder setting.
        if (currentModelId == R.string.m2_slow_motion &&
                !AtomAcount.getInstance().userInfo.camera2Parameters.isSupportHighFramInHEVC()) {
            AtomAcount.getInstance().userInfo.HcameraParameter.video_encode_format_position = 0;
        } else {
            AtomAcount.getInstance().userInfo.HcameraParameter.video_encode_format_position
                    = AtomAcount.getInstance().userInfo.HcameraParameter.ordinary_video_encode_format_position;
        }
        PhoneOrientationChangeUtils.microphone_icom_change(this, btHasConnect,
                degress, microphone_icom, currentModelId == R.string.m2_ordinary_photo);
        try {
            // Logging only; id 0 is skipped, and getString failures are caught and printed.
            if (currentModelId != 0 && AppControlModel.getInstance().currentModelID != 0) {
                Log.d(TAG, "functionSwitch: currentModelID =" + getString(currentModelId) + " , " + getString(AppControlModel
                        .getInstance().currentModelID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reselecting the active mode only re-arms the ordinary-photo listener.
        if (AppControlModel.getInstance().currentModelID == currentModelId) {
            if (currentModelId == R.string.m2_ordinary_photo) {
                setOrdinaryPictureListener(true);
            }
            return;
        }
        // The previous mode is recorded and preVideoSelectedId cleared before any deferred step,
        // so restoreSize later sees the right pair.
        AppControlModel.getInstance().preModelID = AppControlModel.getInstance().currentModelID;
        AppControlModel.getInstance().currentModelID = currentModelId;
        preVideoSelectedId = -1;
        // Video to picture on Camera2: the session is closed, and the close callback (after 200
        // ms) or a 1700 ms fallback posts MSG_FUNCTION_SWITCH_VIDEO_TO_PICTURE. With no session,
        // the message goes at once.
        if (preCameraMode && !videoModel) {
            if (CameraUtils.getInstance().isUseCamera2()) {
                M2Camera2.getInstance().setOnSessionCloseListener("cameraBasicActivity_video2picture", new M2Camera2.OnSessionCloseListener() {
                    @Override
                    public void onClose() {
                        mHandler.removeMessages(MSG_FUNCTION_SWITCH_VIDEO_TO_PICTURE);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_FUNCTION_SWITCH_VIDEO_TO_PICTURE,
                                currentModelId), 200);
                    }
                });
                // With no open session, no close callback will come, so the message is sent
                // directly.
                if (M2Camera2.getInstance().getmPreviewSession() == null) {
                    mHandler.removeMessages(MSG_FUNCTION_SWITCH_VIDEO_TO_PICTURE);
                    mHandler.obtainMessage(MSG_FUNCTION_SWITCH_VIDEO_TO_PICTURE, currentModelId).sendToTarget();
                } else {
                    M2Camera2.getInstance().closePreviewSession();
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_FUNCTION_SWITCH_VIDEO_TO_PICTURE, currentModelId),
                            1700);
                }
            } else {
                // Video to picture on Camera1: the camera is restarted on Camera2 first, then the
                // switch message is sent at once.
                CameraUtils.getInstance().destroy(myControlView);
                CameraUtils.getInstance().setUseCamera2(true);
                myglsurface.getCameraRender().setUseCamera2(true);
                BottomMenuVideoUtils.getInstance().initSlowMotionVideoConfiguration(false, false);
                myglsurface.getCameraRender().sendStartCamera(true);
                mHandler.obtainMessage(MSG_FUNCTION_SWITCH_VIDEO_TO_PICTURE, currentModelId).sendToTarget();
            }
        } else if (!preCameraMode && videoModel) {
            // Picture to video on Camera2: slow-motion configuration is set first, then the same
            // close-and-fallback scheme posts MSG_FUNCTION_SWITCH_PICTURE_TO_VIDEO.
            if (CameraUtils.getInstance().isUseCamera2()) {
                BottomMenuVideoUtils.getInstance().initSlowMotionVideoConfiguration(
                        (currentModelId == R.string.m2_slow_motion), false);
                M2Camera2.getInstance().setOnSessionCloseListener("cameraBasicActivity_picture2video", new M2Camera2.OnSessionCloseListener() {
                    @Override
                    public void onClose() {
                        Log.d(TAG, "onClose: cameraBasicActivity_picture2video  ----------------");
                        mHandler.removeMessages(MSG_FUNCTION_SWITCH_PICTURE_TO_VIDEO);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_FUNCTION_SWITCH_PICTURE_TO_VIDEO,
                                currentModelId), 200);
                    }
                });
                if (M2Camera2.getInstance().getmPreviewSession() == null) {
                    mHandler.removeMessages(MSG_FUNCTION_SWITCH_PICTURE_TO_VIDEO);
                    mHandler.obtainMessage(MSG_FUNCTION_SWITCH_PICTURE_TO_VIDEO, currentModelId).sendToTarget();
                } else {
                    M2Camera2.getInstance().closePreviewSession();
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_FUNCTION_SWITCH_PICTURE_TO_VIDEO,
                            currentModelId), 1700);
                }
            } else {
                mHandler.obtainMessage(MSG_FUNCTION_SWITCH_PICTURE_TO_VIDEO, currentModelId).sendToTarget();
            }
        } else {
            // Same family: Camera2 waits for configuration through MSG_PICTURE_CAMERA_CONFIG,
            // while Camera1 switches at once.
            if (CameraUtils.getInstance().isUseCamera2()) {
                mHandler.obtainMessage(MSG_PICTURE_CAMERA_CONFIG, currentModelId, 0, videoModel).sendToTarget();
            } else {
                functionSwitch(currentModelId, videoModel);
            }
        }
    }

    /**
     * Finishes a mode change once the camera is ready. It resets the recorder and capture state
     * and the filters, then restores sizes, installs the mode's fragment and stores the size the
     * next restoreSize compares against.
     */
    protected void functionSwitch(int currentModelId, boolean videoModel) {
        initZoomKeyUI();
        setOrdinaryPictureListener(false);
        // Recorder and capture flags return to idle so a new mode never starts mid-recording.
        BottomMenuVideoUtils.getInstance().currentRecorderStatue = BottomMenuVideoUtils.is_Init_Recorder_Statu;
        BottomMenuPictureUtils.getInstance().isTakingPicture = false;
        bottomScrollViewVisible = false;
        top_menu.changeFosusingModel();
        bottom_menu.changeUI(true, false);
        myControlView.setStart_focus_time(0L, false);
        myControlView.setSelectedFaceRect(false);
        resetLightPaintingFilter(-1, currentModelId);
        top_menu.setTransformationButton(currentModelId);
        picture_format_icom.setVisibility(View.GONE);
        picture_format_icom_conect.setVisibility(View.GONE);
        PhoneOrientationChangeUtils.microphone_icom_change(this, M2YunTaiHelper.getInstance().isBtRealConnect(),
                degress, microphone_icom, AppControlModel.getInstance().currentModelID == R.string.m2_ordinary_photo);
        // The camera API is chosen before restoreSize, so the sizes are read from the API that
        // will run.
        if (videoModel) {
            setVideoCameraId(currentModelId);
            restoreSize(true, currentModelId, preCameraMode, false);
            BottomMenuVideoUtils.getInstance().changeVideoMode(myControlView, currentModelId);
            preCameraMode = true;
        } else {
            restoreSize(false, currentModelId, preCameraMode, false);
            BottomMenuVideoUtils.getInstance().changeVideoMode(myControlView, -1);
            BottomMenuPictureUtils.getInstance().changePictureMode(currentModelId);
            // Coming from slow motion into the picture family, the image surface is re-added and
            // the camera API chosen again.
            if (AppControlModel.getInstance().preModelID == R.string.m2_slow_motion){
                M2Camera2.getInstance().setAddImageSurface(true);
                setVideoCameraId(currentModelId);
            }
            preCameraMode = false;
        }

        // Beauty stays available for ordinary film and photo, light field, panoramic and sudoku.
        // The other modes disable the button and turn the beauty filter off. Ids not listed keep
        // the previous fragment.
        if (currentModelId == R.string.m2_ordinary_film) {
            top_menu.setBeautyButton(true);
            switchFragment(NullFragment.class.getCanonicalName(), null);
        } else if (currentModelId == R.string.m2_static_time_delay) {
            top_menu.setBeautyButton(false);
            CameraUtils.getInstance().setBeautyFilter(myglsurface, false);
            switchFragment(StaticDelayFragment.class.getCanonicalName(), null);
            checkFirstShowUphint();
        } else if (currentModelId == R.string.m2_dynamic_time_delay) {
            top_menu.setBeautyButton(false);
            CameraUtils.getInstance().setBeautyFilter(myglsurface, false);
            switchFragment(TimeLapseFragment.class.getCanonicalName(), null);
            checkFirstShowUphint();
        } else if (currentModelId == R.string.m2_object_tracking) {
            top_menu.setBeautyButton(false);
            CameraUtils.getInstance().setBeautyFilter(myglsurface, false);
            switchFragment(NullFragment.class.getCanonicalName(), null);
        } else if (currentModelId == R.string.m2_face_tracking) {
            top_menu.setBeautyButton(false);
            CameraUtils.getInstance().setBeautyFilter(myglsurface, false);
            switchFragment(NullFragment.class.getCanonicalName(), null);
        } else if (currentModelId == R.string.m2_slow_motion) {
            top_menu.setBeautyButton(false);
            CameraUtils.getInstance().setBeautyFilter(myglsurface, false);
            switchFragment(SlowMotionFragment.class.getCanonicalName(), null);
            checkFirstShowUphint();
        } else if (currentModelId == R.string.m2_ordinary_photo) {
            setOrdinaryPictureListener(true);
            top_menu.setBeautyButton(true);
            setPicture_Format_Icom_Visible(M2YunTaiHelper.getInstance().isBtRealConnect());
            switchFragment(NullFragment.class.getCanonicalName(), null);
        } else if (currentModelId == R.string.m2_light_painting) {
            top_menu.setBeautyButton(false);
            CameraUtils.getInstance().setBeautyFilter(myglsurface, false);
            switchFragment(LightPaintingFragment.class.getCanonicalName(), null);
            checkFirstShowUphint();
        } else if (currentModelId == R.string.m2_light_field) {
            top_menu.setBeautyButton(true);
            switchFragment(LightFieldFragment.class.getCanonicalName(), null);
            checkFirstShowUphint();
        } else if (currentModelId == R.string.m2_night_exposure) {
            top_menu.setBeautyButton(false);
            CameraUtils.getInstance().setBeautyFilter(myglsurface, false);
            switchFragment(NightExposureFragment.class.getCanonicalName(), null);
        } else if (currentModelId == R.string.m2_analog_panoramic) {
            top_menu.setBeautyButton(true);
            switchFragment(AnalogPanoramicFragment.class.getCanonicalName(), null);
            checkFirstShowUphint();
        } else if (currentModelId == R.string.m2_sudoku) {
            top_menu.setBeautyButton(true);
            switchFragment(SudokuFragment.class.getCanonicalName(), null);
        }
        // The size now in use becomes the ordinary size that restoreSize compares with after the
        // next switch.
        if (videoModel) {
            CameraUtils.getInstance().setOrdinarySize(BottomMenuVideoUtils.getInstance().getVideoSize());
        } else {
            CameraUtils.getInstance().setOrdinarySize(BottomMenuPictureUtils.getInstance().getPictureSize());
        }
    }

    /**
     * Runs the up-hint animation once ever. The flag is saved as false after the first showing.
     */
    private void checkFirstShowUphint() {
        if (firstShowUpHint) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.firstuphint);
            clickup_hint.startAnimation(animation);
            clickup_hint.setVisibility(View.VISIBLE);
            utilstool.saveFirstShowUpHint(this, false);
            firstShowUpHint = false;
        }
    }

    /**
     * Sets the render filter and exposure for a mode. strength 1 is a plain rotated filter, -1
     * restores the mode's defaults, and any other value blends with a ContrastFilter of that
     * strength.
     */
    protected void resetLightPaintingFilter(float strength, int currentModelId) {
        Log.d(TAG, "resetLightPaintingFilter: strenght = " + strength + " , id = " + currentModelId);
        // AE lock is released first; only the night-exposure path locks it again.
        M2Camera2.getInstance().setAEModeLock(false, true);
        // Filters are created with rotation 90 before being added to the renderer.
        if (strength == 1) {
            GPUImageFilter filter = new GPUImageFilter();
            filter.setRotation(90);
            myglsurface.getCameraRender().addFilter(FilterType.NONE, filter);
        } else if (strength == -1) {
            // Beauty takes priority over edge detection, and either replaces the plain filter.
            // lightPaintStrength returns to 1.0.
            boolean showbeauty = AtomAcount.getInstance().userInfo.HcameraParameter.beauty_mode;
            boolean showEdge = AtomAcount.getInstance().userInfo.HcameraParameter.specular_mode;
            if (showbeauty) {
                myglsurface.getCameraRender().addFilter(FilterType.MAGICBEAUTY, null);
            } else if (showEdge) {
                myglsurface.getCameraRender().addFilter(FilterType.EDGEDETECTION, null);
            } else {
                GPUImageFilter filter = new GPUImageFilter();
                filter.setRotation(90);
                myglsurface.getCameraRender().addFilter(FilterType.NONE, filter);
            }
            AtomAcount.getInstance().userInfo.HcameraParameter.lightPaintStrength = 1.0f;
            if (currentModelId != R.string.m2_light_painting) {
                // A maximum ISO of 0 or less means manual ISO data is missing, so only the manual
                // window is refreshed.
                if (AtomAcount.getInstance().userInfo.camera2Parameters.getMax_isoValue() <= 0) {
                    manual_mode_floating_window.change();
                    return;
                }
                // Night exposure uses the maximum ISO with the night-scene exposure time and locks
                // AE.
                if (currentModelId == R.string.m2_night_exposure) {
                    int isovalue = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_isoValue();
                    long exposuerTiem = AtomAcount.getInstance().userInfo.camera2Parameters.getNightSceneExposure();
                    AtomAcount.getInstance().userInfo.camera2Parameters.setExposure_time(exposuerTiem);
                    M2Camera2.getInstance().setAEModeLock(true, true);
                    M2Camera2.getInstance().setISOMode(isovalue, false, true);
                } else {
                    // Other modes restore the ordinary settings: auto ISO switches back (set from
                    // the minimum ISO) if it was off; manual ISO reapplies the saved ordinary ISO
                    // and exposure time.
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.ordinaryIsAutoIso) {
                        if (!AtomAcount.getInstance().userInfo.camera2Parameters.isAutoIso()) {
                            int isovalue = AtomAcount.getInstance().userInfo.camera2Parameters.getMin_isoValue();
                            M2Camera2.getInstance().setISOMode(isovalue, true, true);
                        }
                    }
                    else{
                        int isovalue = AtomAcount.getInstance().userInfo.HcameraParameter.ordinaryIso;
                        long exposuerTiem = AtomAcount.getInstance().userInfo.HcameraParameter.ordinaryExposureTime;
                        AtomAcount.getInstance().userInfo.camera2Parameters.setExposure_time(exposuerTiem);
                        M2Camera2.getInstance().setISOMode(isovalue, false, true);
                    }
                }
            } else {//前一个模式是夜景模式
                // For light painting, only a previous night exposure is undone, by restoring the
                // ordinary ISO and exposure time.
                if (AppControlModel.getInstance().preModelID == R.string.m2_night_exposure) {
                    int isovalue = AtomAcount.getInstance().userInfo.HcameraParameter.ordinaryIso;
                    long exposuerTiem = AtomAcount.getInstance().userInfo.HcameraParameter.ordinaryExposureTime;
                    Log.d(TAG, "resetLightPaintingFilter: iso = " + isovalue + " , time = " + exposuerTiem);
                    AtomAcount.getInstance().userInfo.camera2Parameters.setExposure_time(exposuerTiem);
                    M2Camera2.getInstance().setISOMode(isovalue, true, true);
                }
            }
        } else {
            // Any strength other than 1 or -1, for example 0.5, is passed to ContrastFilter and
            // added as ADDBLENDWITHCONTRAST.
            ContrastFilter filter = new ContrastFilter(strength);
            filter.setRotation(90);
            myglsurface.getCameraRender().addFilter(FilterType.ADDBLENDWITHCONTRAST, filter);
        }
        manual_mode_floating_window.change();
    }

    /**
     * Shows one menu column and its rocker arrows, and sets horizontal_Rocker to match (0 video, 1
     * picture). The icon shows that family's ordinary mode.
     */
    private void setCurrentModelUI(boolean videoModel) {
        if (videoModel) {
            video_model_view.setVisibility(View.VISIBLE);
            picture_model_view.setVisibility(View.GONE);
            left_up.setVisibility(View.VISIBLE);
            left_down.setVisibility(View.VISIBLE);
            right_up.setVisibility(View.INVISIBLE);
            right_down.setVisibility(View.INVISIBLE);
            horizontal_Rocker = 0;
            changeRecodeModelIamge(R.string.m2_ordinary_film);
        } else {
            picture_model_view.setVisibility(View.VISIBLE);
            video_model_view.setVisibility(View.GONE);
            left_up.setVisibility(View.INVISIBLE);
            left_down.setVisibility(View.INVISIBLE);
            right_up.setVisibility(View.VISIBLE);
            right_down.setVisibility(View.VISIBLE);
            horizontal_Rocker = 1;
            changeRecodeModelIamge(R.string.m2_ordinary_photo);
        }
    }

    /**
     * Finds the menu picker position whose model name equals the bottom menu's selected item. No
     * match or a null item gives 0.
     */
    private int getBottomPickviewSelectPosition(boolean videoMode) {
        String item = bottomScrollViewMenu.getSelectedItem();
        int pos = 0;
        if (item != null) {
            if (videoMode) {
                for (int i = 0; i < video_PickList.size(); i++) {
                    if (video_PickList.get(i).getModelName().equals(item)) {
                        pos = i;
                        return pos;
                    }
                }
            } else {
                for (int i = 0; i < picture_PickList.size(); i++) {
                    if (picture_PickList.get(i).getModelName().equals(item)) {
                        pos = i;
                        return pos;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Lists are cleared before refilling because the dialog is rebuilt on every open.
     */
    private void initPickList() {
        video_PickList.clear();
        picture_PickList.clear();
        CameraBasicActivityUtils.initVideoList(this, video_PickList);
        CameraBasicActivityUtils.initPictureList(this, picture_PickList);
        pickview_video.setData(video_PickList);
        pickview_picture.setData(picture_PickList);
    }


    /**
     * Steps or syncs the digital zoom. The step is round(maxZoom/100), ten times that when big is
     * true, and at least 1; the result is clamped to [0, maxZoom].
     */
    protected void imageDisplayZoom(boolean enlargement, boolean big, boolean isSetProgress) {
        if (CameraUtils.getInstance().isUseCamera2()) {//camera2
            maxZoom = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_cameraZoom();
            currentZoom = AtomAcount.getInstance().userInfo.camera2Parameters.getCameraZoom();
        } else {//camera1
            maxZoom = AtomAcount.getInstance().userInfo.LcameraParameters.getMaxCameraZoom();
            currentZoom = AtomAcount.getInstance().userInfo.LcameraParameters.getCamreaZoom();
        }
        // A non-positive maximum or a negative current zoom means zoom is unsupported here.
        if (maxZoom <= 0 || currentZoom < 0) {
            return;
        }
        // The seekbar runs from 0 to 10. For example, zoom 50 of 99 shows 5.05.
        zoom_seekbar.setMaxProgress(10.0f);
        if (isSetProgress) {
            zoom_seekbar.setProgress((10 * currentZoom) / (1.0f * maxZoom), true);
            return;
        }
        // Example: maxZoom 99 gives f = 0.99, step 1; with big, f = 9.9, step 10. maxZoom 40 gives
        // 0.4, rounded to 0, then raised to 1.
        float f = (1.0f * maxZoom) / 100;
        if (big) {
            f = 10 * f;
        }
        float interval = Math.round(f);
        if (interval == 0) {
            interval = 1;
        }
        if (enlargement) {
            currentZoom += interval;
            if (currentZoom > maxZoom) {
                currentZoom = maxZoom;
            }
        } else {
            currentZoom -= interval;
            if (currentZoom < 0) {
                currentZoom = 0;
            }
        }
        // The seekbar moves before the camera receives the new zoom.
        zoom_seekbar.setProgress((10 * currentZoom) / (1.0f * maxZoom), true);
        Log.d(TAG, "imageDisplayZoom: currentZoom =" + currentZoom + ",maxZoom =" + maxZoom + ",interval =" + interval + ",enlargement =" + enlargement);
        CameraUtils.getInstance().setCameraZoom(currentZoom);
    }

    /**
     * Returns whether the Camera2 focal length can be adjusted, and loads the max and current
     * focal length into the fields when it can. On refusal it resets the key icons to zoom and may
     * show a popup.
     */
    protected boolean checkCanAjustFocalLength(boolean restrict) {
        if (customPopupWindow == null) {
            customPopupWindow = new CustomPopupWindow(this);

        }
        initZoomKeyUI();
        // Camera1 always refuses; the popup appears only when restrict is true.
        if (!CameraUtils.getInstance().isUseCamera2()) {
            shrink_icom.setImageResource(R.mipmap.icon_zoomb);
            enlargement_icom.setImageResource(R.mipmap.icon_zooma);
            if (!customPopupWindow.isShowing()) {
                if (restrict) {
                    customPopupWindow.showPopupWindow(getString(R.string.m2_auto_change_zoom), degress);
                }
            }
            return false;
        } else {
            // focusing_mode 1 refuses with the popup.
            if (AtomAcount.getInstance().userInfo.HcameraParameter.focusing_mode == 1) {
                shrink_icom.setImageResource(R.mipmap.icon_zoomb);
                enlargement_icom.setImageResource(R.mipmap.icon_zooma);
                if (!customPopupWindow.isShowing()) {
                    customPopupWindow.showPopupWindow(getString(R.string.m2_auto_change_zoom), degress);
                }
                return false;
            }
        }
        // These fields are the ones imageDisplayFocalLength reads, so it must run after a true
        // result here.
        maxFocal_Length = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_focal_length();
        currentFocal_Length = AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_length();
        if (maxFocal_Length == null || currentFocal_Length == null) {
            shrink_icom.setImageResource(R.mipmap.icon_zoomb);
            enlargement_icom.setImageResource(R.mipmap.icon_zooma);
            if (!customPopupWindow.isShowing()) {
                customPopupWindow.showPopupWindow(getString(R.string.m2_auto_change_zoom), degress);
            }
            return false;
        }
        return true;
    }

    /**
     * Steps or sets the Camera2 focal length. In slow motion it does nothing once recording has
     * left its initial state.
     */
    protected void imageDisplayFocalLength(boolean enlargement, boolean big, boolean isSetProgress, float focal_length, boolean manualProgress) {
        if (AppControlModel.getInstance().currentModelID ==R.string.m2_slow_motion){
            if (BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu){
                return;
            }
        }
        // Key presses and other callers switch the top menu to the zoom-key state; manual seekbar
        // moves pass manualProgress and skip this.
        if (!manualProgress){
            top_menu.changeFosusingByZoomKey();
        }
        // A set value is clamped to [0, max]. This needs maxFocal_Length to be non-null.
        if (isSetProgress) {
            if (focal_length < 0) {
                focal_length = 0;
            }
            if (focal_length > maxFocal_Length.floatValue()) {
                focal_length = maxFocal_Length.floatValue();
            }
            currentFocal_Length = focal_length;
        } else {
            // A null maximum skips the step but still reapplies the current value below.
            if (maxFocal_Length != null) {
                zoom_seekbar.setMaxProgress(maxFocal_Length);
                if (manualProgress) {
                    return;
                }
                // The step is 1/100 of the maximum, or 1/10 when big is true. For example, a
                // maximum of 10.0 steps by 0.1 or 1.0, clamped to [0, 10.0].
                float f = (1.0f * maxFocal_Length) / 100;
                if (big) {
                    f = 10 * f;
                }
                if (enlargement) {
                    currentFocal_Length += f;
                    if (currentFocal_Length > maxFocal_Length) {
                        currentFocal_Length = maxFocal_Length;
                    }
                } else {
                    currentFocal_Length -= f;
                    if (currentFocal_Length < 0) {
                        currentFocal_Length = 0.0f;
                    }
                }
                zoom_seekbar.setProgress(currentFocal_Length, false);
            }
        }
        // The value is applied even when it did not change. In manual mode, the
        // "light_painting_exposure" broadcast follows.
        M2Camera2.getInstance().setFocalLength(currentFocal_Length, true,null);
        if (AtomAcount.getInstance().userInfo.HcameraParameter.manual_mode) {
            Intent intent = new Intent("light_painting_exposure");
            sendBroadcast(intent);
        }
    }

    /**
     * A press starts the repeating MSG_START_ZOOM steps at once; a release stops them through
     * MSG_END_ZOOM.
     */
    protected void startImageDisplayZoom(boolean isTouch, boolean enlargementStatu) {
        this.enlargementStatu = enlargementStatu;
        if (isTouch) {
            mHandler.sendEmptyMessage(MSG_START_ZOOM);
        } else {
            mHandler.sendEmptyMessage(MSG_END_ZOOM);
        }
    }

    /**
     * Sets the key icons and seekbar mode from is_zoom_key: zoom icons when it is true, focus
     * icons otherwise.
     */
    protected void initZoomKeyUI() {
        if (AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
            shrink_icom.setImageResource(R.mipmap.icon_zoomb);
            enlargement_icom.setImageResource(R.mipmap.icon_zooma);
            zoom_seekbar.setZoom(true);
        } else {
            shrink_icom.setImageResource(R.mipmap.icon_focusb);
            enlargement_icom.setImageResource(R.mipmap.icon_focusa);
            zoom_seekbar.setZoom(false);
        }
    }

    /**
     * Stops both repeat loops, since the caller may not know which one is running.
     */
    protected void endZoomKey() {
        mHandler.sendEmptyMessage(MSG_END_ZOOM);
        mHandler.sendEmptyMessage(MSG_END_FOCALLENGTH);
    }

    /**
     * Focal-length version of startImageDisplayZoom. Both the start and the stop are delayed by
     * 100 ms.
     */
    protected void startimageDisplayFocalLength(boolean isTouch, boolean enlargementStatu) {
        this.enlargementStatu = enlargementStatu;
        if (isTouch) {
            mHandler.sendEmptyMessageDelayed(MSG_START_FOCALLENGTH, 100);
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_END_FOCALLENGTH, 100);
        }
    }

    //左右滑动时触发
    @Override
    public void onMoveSelected(ScrollPickerView view, int position, boolean isTouch) {
        // Each picker move shows the selected mode's icon and restarts the 1 s delay before the
        // mode actually switches.
        if (view.getId() == R.id.picture_picker_view) {
            changeRecodeModelIamge(pickview_picture.getSelectedItem().getModelNameID());
            mHandler.removeMessages(MSG_CHANGE_FUNCTION);
            mHandler.sendEmptyMessageDelayed(MSG_CHANGE_FUNCTION, 1000);
        } else if (view.getId() == R.id.video_picker_view) {
            changeRecodeModelIamge(pickview_video.getSelectedItem().getModelNameID());
            mHandler.removeMessages(MSG_CHANGE_FUNCTION);
            mHandler.sendEmptyMessageDelayed(MSG_CHANGE_FUNCTION, 1000);
        }
        // Only moves not made by touch vibrate.
        if (isTouch) {
            return;
        }
        vibrator.vibrate(pattern, -1);
    }

    /**
     * True if the camera has any zoom range: on Camera2, either a positive max focal length or a
     * positive max zoom; on Camera1, only a positive max zoom.
     */
    protected boolean isSupporAjustZoom() {
        float range = 0;
        int maxZoom = 0;
        if (CameraUtils.getInstance().isUseCamera2()) {
            range = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_focal_length() == null ? 0 :
                    AtomAcount.getInstance().userInfo.camera2Parameters.getMax_focal_length();
            maxZoom = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_cameraZoom();
        } else {
            maxZoom = AtomAcount.getInstance().userInfo.LcameraParameters.getMaxCameraZoom();
        }
        if (range > (0.0f) || maxZoom > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Enables the beauty button according to the camera API, the mode and the Camera2 fps range.
     */
    protected void setBeautyButtonFromFPS() {
        // The fps range is read before the null check of top_menu, which returns without changes.
        int[] fpsRange = AtomAcount.getInstance().userInfo.camera2Parameters.getFpsRange();
        if (top_menu == null) {
            return;
        }
        if (!CameraUtils.getInstance().isUseCamera2()) {
            top_menu.setBeautyButton(true);
            return;
        }
        if (AppControlModel.getInstance().currentModelID == R.string.m2_object_tracking
                || AppControlModel.getInstance().currentModelID == R.string.m2_face_tracking) {
            top_menu.setBeautyButton(false);
            return;
        }
        if (fpsRange == null) {
            top_menu.setBeautyButton(true);
        } else {
            // An upper fps bound above 30 disables beauty. For example, [60, 60] turns it off and
            // [15, 30] keeps it on.
            if (fpsRange[1] > 30) {
                Log.d(TAG, "setBeautyButtonFromFPS: fpsRange[1] = " + fpsRange[1]);
                top_menu.setBeautyButton(false);
            } else {
                top_menu.setBeautyButton(true);
            }
        }

    }

    /**
     * Replies to an activation request through M2YunTaiHelper. On success it closes the activate
     * dialog, shows a success popup and requests the activation info.
     */
    protected void responseYunTaiActivate() {
        // A one-element array holds the result so the timer callback can update it.
        final boolean[] send = {M2YunTaiHelper.getInstance().responseYunTaiActivate()};
        if (send[0]) {
            if (showActivateDialog != null && showActivateDialog.isShowing()) {
                showActivateDialog.dismiss();
            }
            if (customPopupWindow == null) {
                customPopupWindow = new CustomPopupWindow(CameraBasicActivity.this);
            }
            customPopupWindow.showPopupWindow(getString(R.string.m2_activate) + getString(R.string.m2_success), degress);
            utilstool.querymessage(this, M2YunTaiHelper.getInstance().customer_code, false);
            requestActivateInfo();
            return;
        }
        // If the first reply fails, it retries every 100 ms on an RxTimer. A success shows the
        // same result as the immediate path, and the timer is cancelled.
        final RxTimer rxTimer = new RxTimer();
        rxTimer.interval(100, new RxTimer.RxAction() {
            @Override
            public void action(long time) {
                if (send[0]) {
                    if (customPopupWindow == null) {
                        customPopupWindow = new CustomPopupWindow(CameraBasicActivity.this);
                    }
                    if (showActivateDialog != null && showActivateDialog.isShowing()) {
                        showActivateDialog.dismiss();
                    }
                    customPopupWindow.showPopupWindow(getString(R.string.m2_activate) + getString(R.string.m2_success), degress);
                    utilstool.querymessage(CameraBasicActivity.this, M2YunTaiHelper.getInstance().customer_code, false);
                    requestActivateInfo();
                    rxTimer.cancel();
                } else {
                    // Once the tick value passed to the action exceeds 5 without success, a
                    // failure popup is shown and the timer is cancelled. Exceptions while showing
                    // it are printed.
                    if (time > 5) {
                        try {
                            if (showActivateDialog != null && showActivateDialog.isShowing()) {
                                showActivateDialog.dismiss();
                            }
                            if (customPopupWindow == null) {
                                customPopupWindow = new CustomPopupWindow(CameraBasicActivity.this);
                            }
                            customPopupWindow.showPopupWindow(getString(R.string.m2_activate) + getString(R.string.m2_failed), degress);
                            rxTimer.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        send[0] = M2YunTaiHelper.getInstance().responseYunTaiActivate();
                    }
                }
            }
        }, "responseYunTaiActivate");
    }
}
