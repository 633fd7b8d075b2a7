/*
 * Runs the main camera screen. It builds the preview, zoom, menu, hint and battery views, then
 * turns taps, preview touches and a long list of broadcast actions into video or photo capture,
 * zoom or focal-length changes, and layout switches between the Bluetooth-connected and
 * unconnected states. Most shared state lives in singletons (AtomAcount settings,
 * BottomMenuVideoUtils recorder status, BottomMenuPictureUtils.isTakingPicture, AppControlModel,
 * M2YunTaiHelper) and in fields inherited from CameraBasicActivity, so nearly every handler checks
 * the recorder status and the picture flag before it acts. Delayed messages on mHandler hide the
 * zoom bar, content hint and scroll menu after a timeout, and handlers remove the pending message
 * before they repost it. onStart creates a background HandlerThread that is handed to M2Camera2,
 * and onStop stops capture, destroys the camera and then ends that thread, so the two must stay
 * paired.
 */
package com.brilevex.snoppaeditor.activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.utils.AppUtils;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.common.utils.Logger;
import com.brilevex.common.utils.OkHttpUtils;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera.M2Camera;
import com.brilevex.atom2.camera2.Device;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.dialog.CustomPopupWindow;
import com.brilevex.snoppaeditor.dialog.OpendFileDialog;
import com.brilevex.snoppaeditor.encoder.preview_thread.PreviewThread;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.helper.UpdateVersionUtil;
import com.brilevex.snoppaeditor.mylayout.BottomMenu;
import com.brilevex.snoppaeditor.mylayout.BottomScrollViewMenu;
import com.brilevex.snoppaeditor.mylayout.ManualModeMenu;
import com.brilevex.snoppaeditor.mylayout.RecoderTopMenu;
import com.brilevex.snoppaeditor.myutils.BottomMenuPictureUtils;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.CameraBasicActivityUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.atom2.utils.LocationSupplier;
import com.brilevex.snoppaeditor.myutils.PhoneOrientationChangeUtils;
import com.brilevex.snoppaeditor.myutils.utilstool;
import com.brilevex.snoppaeditor.myview.ControlView;
import com.brilevex.snoppaeditor.myview.VerticalSeekBarText;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class M2CameraAcitivity extends CameraBasicActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Set to the action of each broadcast at the top of YunTaiReplyReceiver.onReceive and then
     * compared against every known action string; it holds only the most recent action.
     */
    String YunTaiReplyAction;
    /**
     * Request code for the ACTION_OPEN_DOCUMENT_TREE picker launched from showSDCardDialog;
     * onActivityResult matches on it to handle the chosen SD-card folder.
     */
    private static final int CHOOSE_SAVE_FOLDER_SAF_CODE = 0x2A;
    /**
     * Highest available-memory reading seen by bitmapTimerAction, in bytes. stopTestBitmapTimer
     * resets it to 0, so the first tick after a restart always becomes the new baseline.
     */
    private long startAvailMem = 0;
    private static final String TAG = "M2CameraAcitivity";
    /**
     * Recreated on every onStart and set to null in stopBackgroundThread; its looper backs
     * mBackgroundHandler.
     */
    private HandlerThread mBackgroundThread;
    private AlphaAnimation alphaAnimation;
    /**
     * Drives bitmapTimerAction every 20 seconds between onStart and onStop; a new timer always
     * replaces the old one.
     */
    private RxTimer testBitmapTimer;//内存泄露分析器
    private Bitmap testBitmap;
    /**
     * Swapped only while holding the M2CameraAcitivity.class lock, which is the same lock used
     * when it is published to or withdrawn from M2Camera2.
     */
    private BackGroundHandler mBackgroundHandler;
    /**
     * Filled in place on each timer tick by ActivityManager.getMemoryInfo. Both this and
     * activityManager are created in initData, and the timer only calls gc while either is null.
     */
    private ActivityManager.MemoryInfo activityMemoryInfo;
    private ActivityManager activityManager;
    private View screenView;
    private View whole_sd_view;
    private OpendFileDialog opendFileDialog;
    private View middle_fragment;
    private YunTaiReplyReceiver mYunTaiReplyReceiver;
    /**
     * True from a zoom-key press until its release. While true, onTouchUpGLView does not schedule
     * hiding the zoom bar, so the bar stays up while the key is held.
     */
    private boolean isDoingZoomKey;
    /**
     * Most recent leftover-file cleanup task; checkAbnormalDestroyPath cancels it before starting
     * a new one.
     */
    private CheckAbnormalFieldAsyncTask checkAbnormalFieldAsyncTask;
    private ControlView.ChangeScrollPickerView myChangeScrollPickerView = new ControlView.ChangeScrollPickerView() {
        // Turns a horizontal swipe on the picker into message 9 on mHandler, carrying the
        // direction in the "left" extra. It is ignored unless the recorder is at its init status
        // and no picture is being taken, so a swipe cannot change mode mid-capture.
        @Override
        public void onScrollPickerViewTouch(boolean flag) {
            int currentRecorder = BottomMenuVideoUtils.getInstance().currentRecorderStatue;
            if (currentRecorder != BottomMenuVideoUtils.is_Init_Recorder_Statu) {
                return;
            }
            if (BottomMenuPictureUtils.getInstance().isTakingPicture) {
                return;
            }
            Message message = new Message();
            message.what = 9;
            Bundle bundle = new Bundle();
            bundle.putBoolean("left", flag);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }

        // Hands the raw scroll event to the current fragment together with the live Bluetooth
        // state. It uses the same idle-only guards as the picker swipe and also returns when no
        // fragment is attached.
        @Override
        public void onScrollViewEvent(MotionEvent event) {
            if (currentFragment == null) {
                return;
            }
            int currentRecorder = BottomMenuVideoUtils.getInstance().currentRecorderStatue;
            if (currentRecorder != BottomMenuVideoUtils.is_Init_Recorder_Statu) {
                return;
            }
            if (BottomMenuPictureUtils.getInstance().isTakingPicture) {
                return;
            }
            currentFragment.setMyScrollerViewTouchEvent(event, M2YunTaiHelper.getInstance().isBtRealConnect());
        }

        // Runs on any touch of the preview. It hides the scroll menu, tells the fragment, then
        // cancels the pending hide and shows the zoom bar when zoom is supported. During
        // slow-motion recording the bar appears only in zoom-key mode. While a picture is being
        // taken it stays hidden for light field, light painting and night exposure. In every other
        // case it is shown.
        @Override
        public void onTouchDownGLView() {
            fragmentSetScrollerGone();
            if (currentFragment != null) {
                currentFragment.touchScreen();
            }
            boolean canoperID = isSupporAjustZoom();
            if (canoperID == false) return;
            mHandler.removeMessages(MSG_AJUST_ZOOM_VIEW_INVISIBLE);
            if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion && BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu) {
                if (AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
                    ajust_zoom.setVisibility(View.VISIBLE);
                }
            } else if (BottomMenuPictureUtils.getInstance().isTakingPicture) {
                int curentid = AppControlModel.getInstance().currentModelID;
                if (curentid != R.string.m2_light_field && curentid != R.string.m2_light_painting && curentid != R.string.m2_night_exposure) {
                    ajust_zoom.setVisibility(View.VISIBLE);
                }
            } else {
                ajust_zoom.setVisibility(View.VISIBLE);
            }

            // The manual-mode window only gets the screen tap while it is visible.
            if (manual_mode_floating_window.getVisibility() == View.VISIBLE) {
                manual_mode_floating_window.clickScreenListener();
            }
        }

        // Re-arms the hide of the zoom bar 3000 ms after the finger lifts. While a zoom key is
        // held the re-arm is left to clickZoomKeyStop instead.
        @Override
        public void onTouchUpGLView() {
            mHandler.removeMessages(MSG_AJUST_ZOOM_VIEW_INVISIBLE);
            if (isDoingZoomKey == false) {
                mHandler.sendEmptyMessageDelayed(MSG_AJUST_ZOOM_VIEW_INVISIBLE, 3000);
            }
        }
    };

    /**
     * Storage callbacks from the recording top bar. warning shows the low-space popup only if it
     * is not already showing. noMemory always shows it and then stops the capture.
     */
    private RecoderTopMenu.MemoryListener mMemoryListener = new RecoderTopMenu.MemoryListener() {
        @Override
        public void warning() {
            if (customPopupWindow == null) {
                customPopupWindow = new CustomPopupWindow(M2CameraAcitivity.this);
            }
            if (customPopupWindow.isShowing())
                return;
            customPopupWindow.showPopupWindow(getString(R.string.m2_Insufficient_storage_space), degress);
        }

        @Override
        public void noMemory() {
            if (customPopupWindow == null) {
                customPopupWindow = new CustomPopupWindow(M2CameraAcitivity.this);
            }
            customPopupWindow.showPopupWindow(getString(R.string.m2_Insufficient_storage_space), degress);
            // Passing false skips the 1000 ms debounce in clickStartRecoderBt, so the forced stop
            // still runs right after a user click. With the recorder active in video mode, that
            // path ends in startRecoderVideo(false).
            clickStartRecoderBt(false);
        }
    };
    /**
     * Time of the last click accepted by clickStartRecoderBt, in epoch milliseconds. The initial
     * -1 makes the first click always pass the debounce.
     */
    private long ON_CLICK_LAST = -1;
    /**
     * Tracking callbacks from the video recorder. Both tracking callbacks return unless the status
     * is exactly recording, so a paused recording gets no offsets.
     */
    private BottomMenuVideoUtils.onMenuVideoListener menuVideoListener = new BottomMenuVideoUtils.onMenuVideoListener() {
        @Override
        public void faceTrack(Rect rect) {
            if (BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Recordering_Statu)
                return;
            // Each new face rect cancels the pending MSG_SUPPLEMENT_NULL_FACE, so it fires once, 50 ms after the
            // last rect. Object tracking applies its offset without this delay.
            mHandler.removeMessages(MSG_SUPPLEMENT_NULL_FACE);
            getOffset(rect);
            mHandler.sendEmptyMessageDelayed(MSG_SUPPLEMENT_NULL_FACE, 50);
        }

        @Override
        public void objectTrack(Rect trackingRect) {
            if (BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Recordering_Statu)
                return;
            getOffset(trackingRect);
        }

        @Override
        public void onRecorderFail() {
            // MSG_CLOSE_RECORDER_VIEW follows a recorder failure after 1000 ms.
            mHandler.sendEmptyMessageDelayed(MSG_CLOSE_RECORDER_VIEW, 1000);
        }
    };

    /**
     * Listener for the vertical zoom bar. Depending on zoom-key mode and checkCanAjustFocalLength,
     * a drag either sets digital zoom or drives the focal-length display.
     */
    protected VerticalSeekBarText.OnVerticalSeekBarChangeListener mZoomSeekBacChangeListener = new VerticalSeekBarText.OnVerticalSeekBarChangeListener() {
        // Cancels the pending hide so the bar stays visible while it is dragged. The display mode
        // is chosen with the same rule as the enlarge and shrink taps: zoom-key mode, or no
        // adjustable focal length, uses the zoom display.
        public void onStartTrackingTouch() {
            mHandler.removeMessages(MSG_AJUST_ZOOM_VIEW_INVISIBLE);
            if (AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
                imageDisplayZoom(true, false, true);
            } else {
                if (checkCanAjustFocalLength(true)) {
                    imageDisplayFocalLength(true, false, false, 0, true);
                } else {
                    imageDisplayZoom(true, false, true);
                }
            }
        }

        // Maps the bar position to a camera zoom value as (progress / 10) * maxzoom, truncated to
        // int. For example, progress 5 with a maximum zoom of 60 gives 30, and progress 2.5 with a
        // maximum of 10 gives 2.
        public void OnMoveListener(float progress) {
            int maxzoom;
            // The maximum zoom comes from the Camera2 parameters or the legacy parameters,
            // matching whichever camera API CameraUtils is using.
            if (CameraUtils.getInstance().isUseCamera2()) {
                maxzoom = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_cameraZoom();
            } else {
                maxzoom = AtomAcount.getInstance().userInfo.LcameraParameters.getMaxCameraZoom();
            }
            if (AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
                CameraUtils.getInstance().setCameraZoom((int) ((progress / 10) * maxzoom));
            } else {
                // When focal length is adjustable, the raw progress value goes to
                // imageDisplayFocalLength instead of being scaled into a zoom step.
                if (checkCanAjustFocalLength(true)) {
                    imageDisplayFocalLength(true, false, true, progress, false);
                } else {
                    CameraUtils.getInstance().setCameraZoom((int) ((progress / 10) * maxzoom));
                }
            }
        }

        // MSG_AJUST_ZOOM_VIEW_INVISIBLE is rescheduled 3000 ms after the finger lifts. Removing it first keeps only
        // one message pending.
        public void onStopTrackingTouch(float progress) {
            mHandler.removeMessages(MSG_AJUST_ZOOM_VIEW_INVISIBLE);
            mHandler.sendEmptyMessageDelayed(MSG_AJUST_ZOOM_VIEW_INVISIBLE, 3000);

        }
    };

    /**
     * Startup order matters here. initView binds the views that initData, the receiver and later
     * lifecycle calls use, and the storage path is settled before any recorder setup. The destroy
     * flag in M2YunTaiHelper is cleared before super.onCreate so the helper sees this activity as
     * alive from the start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        M2YunTaiHelper.getInstance().setM2ActivityDestroy(false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mainactivity);
        textSizeChange();//针对字体大小业务设置
        initStoragePath();
        // Prepares the slow-motion video configuration before the views and recorder state are
        // initialised in initView and initData.
        BottomMenuVideoUtils.getInstance().initSlowMotionVideoConfiguration(false, true);
        initView();//初始化控件
        initData();
        mYunTaiReplyReceiver = new YunTaiReplyReceiver();
        // RECEIVER_NOT_EXPORTED: only broadcasts from this app reach the receiver. (The framework
        // call: the androidx.core served here predates ContextCompat.registerReceiver.)
        // The flag exists from API 33; older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mYunTaiReplyReceiver, utilstool.makeYunTaiReplyIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mYunTaiReplyReceiver, utilstool.makeYunTaiReplyIntentFilter());
        }
        // Sustained performance mode exists from API 24. It asks the system to keep performance
        // steady over long capture sessions instead of bursting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            getWindow().setSustainedPerformanceMode(true);
        AppControlModel.getInstance().release();
    }

    /**
     * Each start creates a new memory timer and a new background thread, and installs the location
     * listener, asking for permission if setup fails. When the device is connected it polls its
     * battery unless an update is running. Otherwise it tries the first automatic connect.
     */
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart: ");
        super.onStart();
        startTestBitmapTimer();//内存泄露测试定时器
        startBackgroundThread();
        if (!LocationSupplier.getInstance().setupLocationListener()) {
            Log.d(TAG, "onStart: location not permission");
            requestLocationPermission();
        }
        if (M2YunTaiHelper.getInstance().isBtRealConnect()) {
            if (AppControlModel.getInstance().updating == false) {
                M2YunTaiHelper.getInstance().startElectricQuery();//定时查询电量，直到返回数据
            }
            setConnetBtUI(true);
        } else {
            M2YunTaiHelper.getInstance().firstInAutoConnect();
            setConnetBtUI(false);
        }
        sendMessageToBtNeedResponse(true);
        // Without a PowerManager the method returns here, which also skips the preview restart and
        // leaves isStop unchanged.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) return;
        boolean screenOn = powerManager.isScreenOn();
        if (myglsurface != null && screenOn) {
            // isNeedToResume is set by onStop. The preview restarts only when the screen is on and
            // the camera was torn down earlier, which avoids a second start on a plain resume.
            if (isNeedToResume) {
                myglsurface.getCameraRender().sendStartCamera(true);//监听屏幕OK再开启预览界面
                isNeedToResume = false;
            }
            isStop = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        textSizeChange();
    }

    /**
     * Reads the system font scale through reflection on
     * android.app.ActivityManagerNative.getDefault().getConfiguration() and stores it in
     * AppControlModel.fontScale. If the class or method cannot be reached, the exception is
     * printed and fontScale keeps its previous value.
     */
    private void textSizeChange() {
        try {
            Configuration configuration = new Configuration();
            Class activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
            Object object_IActivityManager = activityManagerNativeClass.getMethod("getDefault")
                    .invoke(activityManagerNativeClass);
            configuration.updateFrom((Configuration) object_IActivityManager.getClass().getMethod(
                    "getConfiguration").invoke(object_IActivityManager));
            AppControlModel.getInstance().fontScale = configuration.fontScale;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reattaches the preview renderer to the control view and hides the system navigation bar. It
     * also finishes any interrupted media-scan or light-field cleanup, then refreshes both album
     * thumbnails from the last saved media path.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        if (myControlView != null) {
            if (myglsurface != null)
                myControlView.setCameraRender(myglsurface.getCameraRender());
        }
        hideBottomUIMenu();
        checkAbnormalDestroyPath();
        bottom_menu.setPhoto_album(utilstool.getLast_Media_Path(this));
        top_menu.setPhoto_album(utilstool.getLast_Media_Path(this));
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
        remainphoto.setVisibility(View.GONE);
    }

    /**
     * Shutdown order: stop the memory timer and location updates, reset focus, stop any active
     * capture, mark the preview for restart, stop battery polling and destroy the camera. Only
     * after that is the background thread ended. isStop then makes the broadcast key handlers
     * ignore hardware keys until onStart clears it.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop: ");
        super.onStop();
        stopTestBitmapTimer();
        LocationSupplier.getInstance().freeLocationListeners();
        myControlView.setStart_focus_time(0, false);
        myControlView.removeHandler();
        synchronized (new Object()) {
            if (BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu) {
                // Dynamic time-lapse is stopped through the "stop_timelapse_recoder" broadcast,
                // while every other mode stops via startRecoderVideo(false).
                if (AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay) {
                    sendBroadcast(new Intent("stop_timelapse_recoder"));
                } else {
                    startRecoderVideo(false);
                }
            }
            if (BottomMenuPictureUtils.getInstance().isTakingPicture)
                startRecoderPicture(false);
            // Tells the next onStart that the camera was destroyed and the preview must be started
            // again.
            isNeedToResume = true;
            M2YunTaiHelper.getInstance().stopElectricQuery();//停止电量查询
            CameraUtils.getInstance().destroy(myControlView);//销毁摄像头实例变量
        }
        // The background handler stays installed in M2Camera2 until after CameraUtils.destroy has
        // run above.
        stopBackgroundThread();
        lock_YunTai(false);
        isStop = true;
    }

    /**
     * hasdest is set before anything else, so showActivateDialog no longer opens a dialog.
     * Removing every mHandler message stops the delayed hide and dismiss messages from touching
     * views after destroy. The receiver registered in onCreate is unregistered here, and the
     * firmware, customer-code and activation fields cached in M2YunTaiHelper are cleared.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        hasdest = true;
        M2YunTaiHelper.getInstance().setM2ActivityDestroy(true);
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mYunTaiReplyReceiver);
        CameraUtils.getInstance().destroy(myControlView);//销毁摄像头实例变量
        CameraBasicActivityUtils.onDestroyResetData();
        myglsurface.getCameraRender().closeSurfaceTexture();
        myControlView.unregestOrientationLister();
        M2YunTaiHelper.getInstance().yuntaifirmWareVersionInfo = null;
        M2YunTaiHelper.getInstance().latestFirmWareVersionInfo = null;
        M2YunTaiHelper.getInstance().customer_code = null;
        M2YunTaiHelper.getInstance().activateSNInfoString=null;
        M2YunTaiHelper.getInstance().activateDATAInfoString=null;
    }

    /**
     * Starts a fresh "CameraBackground" thread. It then builds the handler on that thread's looper
     * and publishes both to M2Camera2 under the class lock, so M2Camera2 never sees a handler
     * without its thread.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        synchronized (M2CameraAcitivity.class) {
            mBackgroundHandler = new BackGroundHandler(mBackgroundThread.getLooper());
            M2Camera2.getInstance().setHandler(mBackgroundThread, mBackgroundHandler);
        }
    }

    /**
     * quitSafely lets messages already due, such as a pending recorder stop, finish first, and
     * join waits for them. By the time setHandler runs, mBackgroundThread is already null, so
     * M2Camera2 receives two nulls. If join is interrupted, the fields stay set.
     */
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            synchronized (M2CameraAcitivity.class) {
                mBackgroundHandler.removeCallbacksAndMessages(null);
                mBackgroundHandler = null;
                M2Camera2.getInstance().setHandler(mBackgroundThread, mBackgroundHandler);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the "CameraBackground" looper. Only message 0 is handled: its obj is an
     * M2Camera2.StopRecorder whose flags and path are passed to continueStopRecorder, so finishing
     * a recording happens off the UI thread.
     */
    private class BackGroundHandler extends Handler {
        BackGroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Any exception from the cast or from continueStopRecorder is printed and
                    // swallowed, so one failed stop does not end the background thread.
                    try {
                        M2Camera2.StopRecorder stopRecorder = (M2Camera2.StopRecorder) msg.obj;
                        if (stopRecorder != null) {
                            M2Camera2.getInstance().continueStopRecorder(stopRecorder.isCaptureFailed(), stopRecorder.isSave(),
                                    stopRecorder.getErrorTag(), stopRecorder.getVideoPath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Any existing timer is cancelled first, so repeated onStart calls never leave two 20000 ms
     * timers running.
     */
    private void startTestBitmapTimer() {
        if (testBitmapTimer != null) {
            testBitmapTimer.cancel();
            testBitmapTimer = null;
        }
        testBitmapTimer = new RxTimer();
        testBitmapTimer.interval(20000, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                bitmapTimerAction();
            }
        }, "startTestBitmapTimer");
    }

    /**
     * Resetting the baseline to 0 means the first reading after the next start always counts as
     * the new maximum.
     */
    private void stopTestBitmapTimer() {
        if (testBitmapTimer != null) {
            testBitmapTimer.cancel();
            testBitmapTimer = null;
        }
        startAvailMem = 0;
    }

    /**
     * Compares available memory with the best reading seen since the timer started. If memory has
     * not dropped, it raises the baseline and calls gc. Otherwise it works out the drop as a
     * percentage of the baseline. Above 40 %, or when memory is at or below the system low-memory
     * threshold, it allocates and recycles a 3840×2160 ARGB_8888 bitmap, which is 33,177,600
     * bytes.
     */
    private void bitmapTimerAction() {
        try {
            if (activityManager == null || activityMemoryInfo == null) {
                System.gc();
                return;
            }
            activityManager.getMemoryInfo(activityMemoryInfo);
            Log.e(TAG, "bitmapTimerAction: " + activityMemoryInfo.availMem / (1024 * 1024)
                    + " , " + startAvailMem / (1024 * 1024));
            if (activityMemoryInfo.availMem >= startAvailMem) {
                startAvailMem = activityMemoryInfo.availMem;
                System.gc();
                return;
            }
            // Both values are truncated to whole megabytes. A drop of less than 1 MB gives
            // diliverNum 0 and falls into the gc-only branch.
            long diliverNum = (startAvailMem - activityMemoryInfo.availMem) / (1024 * 1024);
            long queryMailNum = startAvailMem / (1024 * 1024);
            if (diliverNum > 0
                    && queryMailNum > 0) {
                // Example: a baseline of 2000 MB and a reading of 1100 MB give a drop of 900. 900
                // / 2000 = 0.45, stored as 45.0 after rounding half-up to two decimals. That is
                // above 40, so the bitmap path runs.
                float percent = (float) diliverNum / (float) queryMailNum;
                double result = new BigDecimal(percent * 100).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                Log.e(TAG, "bitmapTimerAction: diliverNum = " + diliverNum + "MB , "
                        + "queryMailNum = " + queryMailNum + "MB , result = " + result + "%");
                if (result > 40 || activityMemoryInfo.availMem <= activityMemoryInfo.threshold) {
                    Log.e(TAG, "bitmapTimerAction: startTestBitmapTimer testBitmap.recycle()");
                    testBitmap = Bitmap.createBitmap(3840, 2160, Bitmap.Config.ARGB_8888);
                    testBitmap.recycle();
                    testBitmap = null;
                }
            } else {
                Log.e(TAG, "bitmapTimerAction: diliverNum = " + diliverNum + " , queryMailNum = " + queryMailNum);
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enlarge and shrink taps restart the 3000 ms hide timer and step zoom in or out, using the
     * focal-length display when it applies. The Bluetooth icon, the connect hint and the device
     * battery open the connect dialog, but only when nothing is being captured. The picture-format
     * icon cycles the format and restarts the preview.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.enlargement_icom_view:
            case R.id.enlargement_icom:
                fragmentSetScrollerGone();
                mHandler.removeMessages(MSG_AJUST_ZOOM_VIEW_INVISIBLE);
                mHandler.sendEmptyMessageDelayed(MSG_AJUST_ZOOM_VIEW_INVISIBLE, 3000);
                if (AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
                    imageDisplayZoom(true, true, false);
                } else {
                    if (checkCanAjustFocalLength(true)) {
                        imageDisplayFocalLength(true, true, false, 0, false);
                    } else {
                        imageDisplayZoom(true, true, false);
                    }
                }
                break;
            case R.id.shrink_icom_view:
            case R.id.shrink_icom:
                fragmentSetScrollerGone();
                mHandler.removeMessages(MSG_AJUST_ZOOM_VIEW_INVISIBLE);
                mHandler.sendEmptyMessageDelayed(MSG_AJUST_ZOOM_VIEW_INVISIBLE, 3000);
                if (AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
                    imageDisplayZoom(false, true, false);
                } else {
                    if (checkCanAjustFocalLength(true)) {
                        imageDisplayFocalLength(false, true, false, 0, false);
                    } else {
                        imageDisplayZoom(false, true, false);
                    }
                }
                break;
            case R.id.iv_main_bluetooth_signal:
            case R.id.connect_hint_click:
                fragmentSetScrollerGone();
                if (BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu
                        || BottomMenuPictureUtils.getInstance().isTakingPicture)
                    return;
                Intent intent2 = new Intent(this, M2bluetoothConnectDialogActivity.class);
                startActivity(intent2);
                // Opening the connect dialog also dismisses the first-run connect hint if it is
                // still showing.
                if (connect_hint.getVisibility() == View.VISIBLE) {
                    connect_hint.setVisibility(View.GONE);
                }
                break;
            case R.id.current_recoder_model_image:
                showMenuDilog();
                break;
            case R.id.content_model_img:
                currentContentModel = CameraBasicActivityUtils.switchCurrentContentModel(currentContentModel);
                break;
            case R.id.buebattery:
                fragmentSetScrollerGone();
                if (BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu
                        || BottomMenuPictureUtils.getInstance().isTakingPicture) {
                    return;
                }
                Intent intent = new Intent(this, M2bluetoothConnectDialogActivity.class);
                startActivity(intent);
                break;
            case R.id.picture_format_icom_conect:
            case R.id.picture_format_icom:
                // The format index cycles 0 → 1 → 2 → 0. setPictureFormatImage maps these to the
                // jpg, dng and jd icons.
                AtomAcount.getInstance().userInfo.HcameraParameter.picture_format_position++;
                if (AtomAcount.getInstance().userInfo.HcameraParameter.picture_format_position > 2) {
                    AtomAcount.getInstance().userInfo.HcameraParameter.picture_format_position = 0;
                }
                setPictureFormatImage(M2YunTaiHelper.getInstance().isBtRealConnect());
                // The preview is restarted for the current mode so the new format setting is taken
                // up by the capture session.
                resetStartPreview(AppControlModel.getInstance().currentModelID);
                break;
        }
    }

    /**
     * Stores the new rotation in AppControlModel, passes it to the preview thread, and rotates
     * every overlay and dialog view through PhoneOrientationChangeUtils. The top menu and
     * manual-mode window use different helpers when connected and when not. The base class is
     * called last, after the views are updated.
     */
    @Override
    public void changOrientation(int degress) {
        Log.d(TAG, "changOrientation: degress =" + degress);
        AppControlModel.getInstance().degrees = degress;
        boolean btRealConnect = M2YunTaiHelper.getInstance().isBtRealConnect();
        PreviewThread.getInstance().changeDegrees(degress);
        PhoneOrientationChangeUtils.middleFragmentChangeView(this, degress, middle_fragment, btRealConnect);
        PhoneOrientationChangeUtils.normalChangeView(degress, contenthintview);
        bottom_menu.onDirectionChange(this, degress);
        PhoneOrientationChangeUtils.rotaRemainPictureView(degress, remainphoto, this, btRealConnect);
        PhoneOrientationChangeUtils.updateRecoderTopMenuToOrientationChange(degress, recodertopmenu, this, btRealConnect);
        PhoneOrientationChangeUtils.updateUiToOrientationChangeDialogView(degress, compoundBitmapDialogWholeview);
        PhoneOrientationChangeUtils.updateUiToOrientationChangeDialogView(degress, activatedialogwholeview);
        PhoneOrientationChangeUtils.takePictureHintChangeDirection(takepicture_hint_view, degress, this);
        PhoneOrientationChangeUtils.normalChangeView(degress, menudialog_view);
        PhoneOrientationChangeUtils.bottomScrollViewChangeDirection(bottomScrollViewMenu, degress, this, M2YunTaiHelper.getInstance().isBtRealConnect());
        PhoneOrientationChangeUtils.left_two_view_change(this, degress, left_two_view);

        PhoneOrientationChangeUtils.buebatterychange(this, btRealConnect, degress, buebattery);
        PhoneOrientationChangeUtils.phonebatterybatterychange(this, btRealConnect, degress, phonebattery);
        PhoneOrientationChangeUtils.picture_format_icom_change(this, btRealConnect, degress, picture_format_icom);
        PhoneOrientationChangeUtils.microphone_icom_change(this, btRealConnect, degress, microphone_icom
                , AppControlModel.getInstance().currentModelID == R.string.m2_ordinary_photo);
        PhoneOrientationChangeUtils.normalChangeView(degress, iv_main_bluetooth_signal);
        PhoneOrientationChangeUtils.normalChangeView(degress, whole_sd_view);
        PhoneOrientationChangeUtils.ajust_zoomchangeDirection(degress, ajust_zoom, zoom_seekbar, shrink_icom, enlargement_icom, btRealConnect, this);
        PhoneOrientationChangeUtils.clickup_hint_little_changeDirection(degress, clickup_hint_little, this, btRealConnect);

        // When connected, the top menu is laid out by the helper using the side spacer views. When
        // not connected, it rotates itself, and the manual-mode window is also told whether a
        // capture is running.
        if (btRealConnect) {
            PhoneOrientationChangeUtils.top_menu_changeDirection(this, degress, top_menu, left_nullview, right_nullview);
            PhoneOrientationChangeUtils.manual_mode_connect_changeDirection(degress, manual_mode_floating_window, this);
        } else {
            top_menu.onDirectionChange(this, degress);
            // true while recording or taking a picture
            boolean isRecording = BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu;
            if (BottomMenuPictureUtils.getInstance().isTakingPicture)
                isRecording = true;
            PhoneOrientationChangeUtils.manual_mode_noconnect_changeDirection(degress, manual_mode_floating_window, this, isRecording);
        }


        super.changOrientation(degress);
    }

    /**
     * Reacts to the connect result broadcast. On connect it asks the device for version,
     * activation, customer code, content model, battery, custom key and rocker settings, starts
     * battery polling, and sends the need-response flag depending on whether this activity is in
     * the foreground. On disconnect it clears the scroll-menu flag and stops polling. Both paths
     * then update the control view and the layout.
     */
    private void BtConnectStatuChange(boolean btConneted) {
        if (btConneted) {
            requestYunTaiVersion();//请求云台版本号信息
            requestActivateInfo();//云台激活信息
            requestCodeInfo();//请求云台code码
            requestYuntaiContentModel();//请求内容感知模式
            M2YunTaiHelper.getInstance().requestYunTaiElectric_Quantity();//请求云台电量信息
            requestCustom_Key_Model();
            requestrRockerDirection();//重力感应开关请求
            M2YunTaiHelper.getInstance().startElectricQuery();//定时查询电量，直到返回数据
            if (isForeground(this)) {
                sendMessageToBtNeedResponse(true);
            } else {
                sendMessageToBtNeedResponse(false);
            }
        } else {
            AppControlModel.getInstance().bottomScrollVisible = false;
            M2YunTaiHelper.getInstance().stopElectricQuery();
        }
        myControlView.setHasconnect(btConneted);
        setConnetBtUI(btConneted);
    }

    /**
     * Switches every overlay between the two layouts. Both format icons are hidden first and come
     * back only in ordinary-photo mode. Connected: side arrows shown, bottom menus hidden, album
     * moved to the top menu, blinking Bluetooth icon removed. Unconnected: the signal value
     * becomes -1, the icon blinks again, the zoom bar follows the touch rules and hides after 3000
     * ms, and the bottom menus return.
     */
    private void setConnetBtUI(boolean isConnect) {
        if (currentFragment != null) {
            currentFragment.setConnectChangeUI(isConnect);
        }

        PhoneOrientationChangeUtils.middleFragmentChangeView(this, degress, middle_fragment, isConnect);
        setPictureFormatImage(isConnect);
        picture_format_icom.setVisibility(View.GONE);
        picture_format_icom_conect.setVisibility(View.GONE);
        if (AppControlModel.getInstance().currentModelID == R.string.m2_ordinary_photo) {
            setPicture_Format_Icom_Visible(isConnect);
        }
        PhoneOrientationChangeUtils.clickup_hint_little_changeDirection(degress, clickup_hint_little, this, isConnect);
        PhoneOrientationChangeUtils.ajust_zoomchangeDirection(degress, ajust_zoom, zoom_seekbar, shrink_icom, enlargement_icom, isConnect, this);
        PhoneOrientationChangeUtils.buebatterychange(this, isConnect, degress, buebattery);
        PhoneOrientationChangeUtils.phonebatterybatterychange(this, isConnect, degress, phonebattery);
        PhoneOrientationChangeUtils.picture_format_icom_change(this, isConnect, degress, picture_format_icom);
        PhoneOrientationChangeUtils.microphone_icom_change(this, isConnect, degress, microphone_icom
                , AppControlModel.getInstance().currentModelID == R.string.m2_ordinary_photo);
        manual_mode_floating_window.setConnectUI(isConnect);
        PhoneOrientationChangeUtils.bottomScrollViewChangeDirection(bottomScrollViewMenu, degress, this, isConnect);
        if (isConnect) {
            left_two_view.setVisibility(View.VISIBLE);//左侧上下箭头布局控制
            bottom_menu.setVisibility(View.GONE);
            bottomScrollViewMenu.setVisibility(View.GONE);
            top_menu.setPhoto_albumVisible(true);
            // When connected, the zoom bar is hidden unless the manual-mode window is visible.
            if (manual_mode_floating_window.getVisibility() != View.VISIBLE) {
                ajust_zoom.setVisibility(View.INVISIBLE);
            }

            if (alphaAnimation != null) {
                alphaAnimation.cancel();
            }
            iv_main_bluetooth_signal.clearAnimation();
            iv_main_bluetooth_signal.setVisibility(View.GONE);
            // The connected branch keeps the top menu's own direction at 0 and lets
            // top_menu_changeDirection apply the real angle. The unconnected branch swaps the two.
            top_menu.onDirectionChange(this, 0);
            PhoneOrientationChangeUtils.top_menu_changeDirection(this, degress, top_menu, left_nullview, right_nullview);
            PhoneOrientationChangeUtils.manual_mode_connect_changeDirection(degress, manual_mode_floating_window, this);
        } else {
            currentBluetoothRssi = -1;
            iv_main_bluetooth_signal.setVisibility(View.VISIBLE);
            left_two_view.setVisibility(View.GONE);
            if (isSupporAjustZoom()) {
                if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion && BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu) {
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
                        ajust_zoom.setVisibility(View.VISIBLE);
                    }
                } else {
                    ajust_zoom.setVisibility(View.VISIBLE);
                }
            }
            mHandler.sendEmptyMessageDelayed(MSG_AJUST_ZOOM_VIEW_INVISIBLE, 3000);
            bottom_menu.setVisibility(View.VISIBLE);
            bottomScrollViewMenu.setVisibility(View.VISIBLE);
            // The bottom menu is reset to its idle look only when nothing is being captured in the
            // current video or photo mode, so an ongoing capture keeps its UI.
            if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
                if (BottomMenuVideoUtils.getInstance().currentRecorderStatue == BottomMenuVideoUtils.is_Init_Recorder_Statu)
                    bottom_menu.changeUI(true, false);
            } else {
                if (BottomMenuPictureUtils.getInstance().isTakingPicture == false) {
                    bottom_menu.changeUI(true, false);
                }
            }

            top_menu.setPhoto_albumVisible(false);
            top_menu.onDirectionChange(this, degress);
            PhoneOrientationChangeUtils.top_menu_changeDirection(this, 0, top_menu, left_nullview, right_nullview);
            // true while recording or taking a picture
            boolean isRecording = BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu;
            if (BottomMenuPictureUtils.getInstance().isTakingPicture)
                isRecording = true;
            PhoneOrientationChangeUtils.manual_mode_noconnect_changeDirection(degress, manual_mode_floating_window, this, isRecording);
            iv_main_bluetooth_signal.setAnimation(getAlphaAnimotion());
        }
    }

    /**
     * 获取蓝牙连接的闪烁动画对象
     */
    public AlphaAnimation getAlphaAnimotion() {
        // A single instance is reused, so setConnetBtUI can cancel it on connect, and each call
        // re-arms it. Sixteen repeats plus the first run give 17 passes of 300 ms, about 5.1 s of
        // blinking between 0.2 and full opacity after the 100 ms offset.
        if (alphaAnimation == null) {
            alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
        }
        alphaAnimation.setDuration(300);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        // 设置循环次数
        alphaAnimation.setRepeatCount(16);
        // 设置循环模式，按REVERSE循环
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        // 推迟100ms后开始
        alphaAnimation.setStartOffset(100);
        alphaAnimation.setStartTime(100);
        alphaAnimation.start();
        return alphaAnimation;
    }

    /**
     * On API 26 and later, when the measured root view is taller than the stored view height, the
     * new height becomes both camera-view and layout height. The notch is the screen height minus
     * that view height, floored at 0. For example, 2400 − 2340 gives 60. Because the check needs a
     * larger height, the stored values only ever grow, and each growth lays the overlays out
     * again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        int myheight = screenView.getHeight();
        if (myheight > CameraParametersUtils.getIntance().getBrilevexViewHeight() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CameraParametersUtils.getIntance().setM2CameraViewHeight(myheight);
            CameraParametersUtils.getIntance().setBrilevexViewHeight(myheight);
            int notchHeight = CameraParametersUtils.getIntance().getScreenSize().height-myheight;
            if(notchHeight<0)notchHeight = 0;
            CameraParametersUtils.getIntance().setNotchHeight(notchHeight);
            changOrientation(degress);
            Log.e(TAG, "onWindowFocusChanged: initScreenParamer notchHeight =" + notchHeight);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Binds every view, wires click, touch and seekbar listeners to this activity, and registers
     * the orientation and picker callbacks on the control view. The connect hint animates in only
     * on the first launch, and the saved flag is then cleared so it never shows again.
     */
    private void initView() {
        screenView = findViewById(R.id.screenview);
        contenthintview = findViewById(R.id.contenthintview);
        contenthintimage = findViewById(R.id.contenthintimage);
        contenthinttext = findViewById(R.id.contenthinttext);
        middle_fragment = findViewById(R.id.middle_fragment);
        picture_format_icom = findViewById(R.id.picture_format_icom);
        picture_format_icom_conect = findViewById(R.id.picture_format_icom_conect);
        microphone_icom = findViewById(R.id.microphone_icom);
        picture_format_icom.setOnClickListener(this);
        picture_format_icom_conect.setOnClickListener(this);
        microphone_icom.setOnClickListener(this);

        buebattery = findViewById(R.id.buebattery);
        buebattery.setOnClickListener(this);
        phonebattery = findViewById(R.id.phonebattery);
        left_two_view = findViewById(R.id.left_two_view);
        buebattery.setBackgroudID(R.mipmap.icon_blue_electric);
        phonebattery.setBackgroudID(R.mipmap.icon_phone_electric);
        // A popup is created up front, yet several callers still create one lazily when the field
        // is null.
        customPopupWindow = new CustomPopupWindow(this);
        remainphoto = findViewById(R.id.remainphoto);
        ajust_zoom = findViewById(R.id.ajust_zoom);

        takepicture_hint_tv = findViewById(R.id.takepicture_hint_tv);
        takepicture_hint_view = findViewById(R.id.takepicture_hint_view);

        enlargement_icom = findViewById(R.id.enlargement_icom);
        shrink_icom = findViewById(R.id.shrink_icom);
        enlargement_icom_view = findViewById(R.id.enlargement_icom_view);
        shrink_icom_view = findViewById(R.id.shrink_icom_view);
        iv_main_bluetooth_signal = findViewById(R.id.iv_main_bluetooth_signal);
        content_model_img = findViewById(R.id.content_model_img);
        current_recoder_model_image = findViewById(R.id.current_recoder_model_image);
        zoom_seekbar = findViewById(R.id.zoom_seekbar);
        top_menu = findViewById(R.id.top_menu);
        recodertopmenu = findViewById(R.id.recodertopmenu);
        recodertopmenu.setMemoryListener(mMemoryListener);
        bottom_menu = findViewById(R.id.bottom_menu);
        bottomScrollViewMenu = findViewById(R.id.bottomscrollviewmenu);
        myglsurface = findViewById(R.id.myglsurface);
        myControlView = findViewById(R.id.my_control_view);
        left_nullview = findViewById(R.id.left_nullview);
        right_nullview = findViewById(R.id.right_nullview);
        manual_mode_floating_window = findViewById(R.id.manual_mode_floating_window);
        // After a manual-mode focal change, the zoom bar's maximum and position are synced to the
        // Camera2 focal length. This happens only outside zoom-key mode and when focal length is
        // adjustable.
        manual_mode_floating_window.setChangeFouchLengthListener(new ManualModeMenu.ChangeFouchLengthListener() {
            @Override
            public void changeFouch() {
                if (!AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
                    if (checkCanAjustFocalLength(false)) {
                        float value = AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_length();
                        float max = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_focal_length();
                        zoom_seekbar.setMaxProgress(max);
                        zoom_seekbar.setProgress(value, false);
                    }
                }
            }
        });
        connect_hint = findViewById(R.id.connect_hint);
        connect_hint_click = findViewById(R.id.connect_hint_click);
        clickup_hint = findViewById(R.id.clickup_hint);
        clickup_hint_little = findViewById(R.id.clickup_hint_little);
        connect_hint_click.setOnClickListener(this);
        connect_hint.setOnTouchListener(this);
        clickup_hint.setOnTouchListener(this);
        // firstShowConnetHint is read before this point. Saving false here keeps the hint from
        // reappearing on later launches.
        if (firstShowConnetHint) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.connecthintshow);
            connect_hint.startAnimation(animation);
            connect_hint.setVisibility(View.VISIBLE);
            utilstool.saveFirstShowConnetHint(this, false);
        }
        bottom_menu.setActivity(this);
        top_menu.setOnClickListener(M2CameraAcitivity.this);
        bottom_menu.setOnClickListener(M2CameraAcitivity.this);
        enlargement_icom.setOnClickListener(this);
        shrink_icom.setOnClickListener(this);
        enlargement_icom_view.setOnClickListener(this);
        shrink_icom_view.setOnClickListener(this);
        iv_main_bluetooth_signal.setOnClickListener(this);
        content_model_img.setOnClickListener(this);
        current_recoder_model_image.setOnClickListener(this);
        zoom_seekbar.setVerticalSeekBarChangeListener(mZoomSeekBacChangeListener);
        setBottomMenuControlInterface();
        bottomScrollViewInterface();
        myControlView.setOrientationListener(M2CameraAcitivity.this);
        myControlView.setChangeScrollPickerView(myChangeScrollPickerView);

    }

    /**
     * Routes the bottom-menu buttons: album opens PhotoAlbumActivity, pause toggles the recording,
     * start goes through the debounced clickStartRecoderBt(true), and the slide switches between
     * video and photo.
     */
    private void setBottomMenuControlInterface() {
        bottom_menu.setBottomMenuControlInterface(new BottomMenu.BottomMenuControlInterface() {
            @Override
            public void clickPhoto_Album() {
                Intent intent = new Intent(M2CameraAcitivity.this, PhotoAlbumActivity.class);
                startActivity(intent);
            }

            @Override
            public void clickPause() {
                pauseRecoderBt();
            }

            @Override
            public void clickStart() {
                clickStartRecoderBt(true);
            }

            @Override
            public void SlideButton(boolean isVideo) {
                intiVideoModel(isVideo);
            }
        });
    }

    /**
     * A touch on the scroll menu cancels its pending hide, and lifting schedules a hide 30000 ms
     * later. A selection switches the shooting function.
     */
    private void bottomScrollViewInterface() {
        bottomScrollViewMenu.setOnSelectedPositionListener(new BottomScrollViewMenu.OnSelectedPositionListener() {
            @Override
            public void touchDown() {
                mHandler.removeMessages(MSG_BOTTOMSCROLLMENUVIEW_INVISIBLE);
            }

            @Override
            public void touchUp() {
                mHandler.sendEmptyMessageDelayed(MSG_BOTTOMSCROLLMENUVIEW_INVISIBLE, 30000);
            }

            @Override
            public void switchFunction(int model) {
                functionSwitch(model);
            }
        });
    }

    /**
     * Works only in video mode and never in slow motion. Pause and resume keep the top timer, the
     * recorder and the pause button in step. A paused recorder resumes, and any other status is
     * paused.
     */
    private void pauseRecoderBt() {
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
            int currentid = AppControlModel.getInstance().currentModelID;
            if (currentid == R.string.m2_slow_motion)//慢动作视频不支持暂停
                return;
            int currentrecorderStatu = BottomMenuVideoUtils.getInstance().currentRecorderStatue;
            if (currentrecorderStatu == BottomMenuVideoUtils.is_Pause_Recorder_Statu) {
                recodertopmenu.resumeRecoder();
                BottomMenuVideoUtils.getInstance().resume(myControlView);
                bottom_menu.changePauseBtUi(false);
            } else {
                recodertopmenu.pauseRecoder();
                BottomMenuVideoUtils.getInstance().pause(myControlView);
                bottom_menu.changePauseBtUi(true);
            }
        }
    }

    /**
     * Single entry point for start and stop. With printLog true, a click within 1000 ms of the
     * last accepted one is ignored. The timestamp is taken before the camera-configured check, so
     * a click while the camera is still configuring also starts a new 1000 ms window. Starting
     * always needs free storage, while stopping does not.
     */
    private void clickStartRecoderBt(boolean printLog) {
        // Example: clicks at 0 ms and 600 ms drop the second; a third at 1200 ms is accepted
        // because 1200 − 0 ≥ 1000.
        if (System.currentTimeMillis() - ON_CLICK_LAST < 1000 && printLog)
            return;
        myControlView.setStart_focus_time(0, false);
        myControlView.clearFocusRect();
        ON_CLICK_LAST = System.currentTimeMillis();
        if (CameraUtils.getInstance().isUseCamera2()) {
            if (!M2Camera2.getInstance().isCameraConfig()) {
                return;
            }
        } else {
            if (!M2Camera.getInstance().isCameraConfig())
                return;
        }
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
            int model = AppControlModel.getInstance().currentModelID;
            int s = AtomAcount.getInstance().userInfo.camera2Parameters.getBitrateMode();
            // Bitrate mode −1 with either time-lapse mode or the beauty filter is rejected with
            // the not-supported toast before any capture starts.
            if (s == -1 && (model == R.string.m2_static_time_delay || model == R.string.m2_dynamic_time_delay || CameraUtils.getInstance().isBeautyFilter())) {
                CameraUtils.getInstance().showToast(this, R.string.m2_device_nonsupport);
                return;
            }
            // Dynamic time-lapse starts and stops through broadcasts from
            // notificationStartTimeLapse. The memory check applies only when starting from idle.
            if (model == R.string.m2_dynamic_time_delay) {
                if (BottomMenuVideoUtils.getInstance().currentRecorderStatue == BottomMenuVideoUtils.is_Init_Recorder_Statu) {
                    boolean visible = utilstool.checkMemory();
                    if (visible)
                        notificationStartTimeLapse();
                    else {
                        if (customPopupWindow == null) {
                            customPopupWindow = new CustomPopupWindow(this);
                        }
                        customPopupWindow.showPopupWindow(getString(R.string.m2_Insufficient_storage_space), degress);
                    }
                } else {
                    notificationStartTimeLapse();
                }
            } else if (BottomMenuVideoUtils.getInstance().currentRecorderStatue == BottomMenuVideoUtils.is_Init_Recorder_Statu) {
                boolean visible = utilstool.checkMemory();
                if (visible)
                    startRecoderVideo(true);
                else {
                    if (customPopupWindow == null) {
                        customPopupWindow = new CustomPopupWindow(this);
                    }
                    customPopupWindow.showPopupWindow(getString(R.string.m2_Insufficient_storage_space), degress);
                }
            } else {
                startRecoderVideo(false);
            }
        } else {

            // A second press while a picture is being taken goes straight to
            // startRecoderPicture(true) without the storage check.
            if (BottomMenuPictureUtils.getInstance().isTakingPicture)
                startRecoderPicture(true);
            else {
                boolean visible = utilstool.checkMemory();
                if (visible)
                    startRecoderPicture(true);
                else {
                    if (customPopupWindow == null) {
                        customPopupWindow = new CustomPopupWindow(this);
                    }
                    customPopupWindow.showPopupWindow(getString(R.string.m2_Insufficient_storage_space), degress);
                }
            }
        }
    }

    /**
     * The SD card is used only when the setting is on, a card is present and a tree URI was saved
     * earlier from the picker. In every other case media goes to internal storage.
     */
    private void initStoragePath() {
        boolean sdcard_mode = AtomAcount.getInstance().userInfo.HcameraParameter.sdcard_mode;
        if (sdcard_mode && SaveMediaUtils.isHasSDcard()) {
            String sd_uri = utilstool.getUseSDCardUri(this);
            if (sd_uri == null) {
                SaveMediaUtils.setUseSDcard(false);
            } else {
                SaveMediaUtils.setUseSDcard(true);
            }
        } else {
            SaveMediaUtils.setUseSDcard(false);
        }
    }

    /**
     * Creates the memory objects for the timer, resets the capture flags to idle and registers the
     * tracking listener. It then settles zoom mode, mode images, the battery level, the manual
     * window, the starting function, the content model, the beauty button and the format icon.
     * functionSwitch must run after the recorder status is reset.
     */
    private void initData() {

        activityManager = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);

        activityMemoryInfo = new ActivityManager.MemoryInfo();
        myControlView.setCameraRender(myglsurface.getCameraRender());
        CameraUtils.getInstance().initHandler();
        BottomMenuPictureUtils.getInstance().isTakingPicture = false;
        BottomMenuVideoUtils.resetBottomMenuVideoUtils();
        BottomMenuVideoUtils.getInstance().setOnTrackListener(menuVideoListener);
        BottomMenuVideoUtils.getInstance().currentRecorderStatue = BottomMenuVideoUtils.is_Init_Recorder_Statu;
        LocationSupplier.getInstance().initLocationSupplier(this);

        Float max_focal_length = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_focal_length();

        // Written as !(x > 0), so a null, zero, negative or NaN maximum focal length all force
        // zoom-key mode.
        if (max_focal_length == null || !(max_focal_length > 0)) {
            AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key = true;
        }
        initZoomKeyUI();

        AppControlModel.getInstance().needReturnPreviewView = false;
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
            changeRecodeModelIamge(R.string.m2_ordinary_film);
        } else {
            changeRecodeModelIamge(R.string.m2_ordinary_photo);
        }

        // First auto-hide of the zoom bar, 3000 ms after startup.
        mHandler.sendEmptyMessageDelayed(MSG_AJUST_ZOOM_VIEW_INVISIBLE, 3000);
        electricityFilter();
        if (open_manual_mode) {
            manual_mode_floating_window.setVisibility(View.VISIBLE);
            boolean canoperID = isSupporAjustZoom();
            if (canoperID) {
                if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion && BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu) {
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
                        ajust_zoom.setVisibility(View.VISIBLE);
                    }
                } else {
                    ajust_zoom.setVisibility(View.VISIBLE);
                }
            }

            mHandler.removeMessages(MSG_AJUST_ZOOM_VIEW_INVISIBLE);
            mHandler.sendEmptyMessageDelayed(MSG_AJUST_ZOOM_VIEW_INVISIBLE, 3000);
        } else {
            manual_mode_floating_window.setVisibility(View.INVISIBLE);
        }
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
            functionSwitch(R.string.m2_ordinary_film);
        } else {
            functionSwitch(R.string.m2_ordinary_photo);
        }
        // Passing true stores and draws the content model without showing the hint overlay.
        change_conten_model_img(AtomAcount.getInstance().userInfo.HcameraParameter.contextualModelIndex, true);
        setBeautyButtonFromFPS();
        setPictureFormatImage(M2YunTaiHelper.getInstance().isBtRealConnect());
    }

    /**
     * Picks the icon for format index 0, 1 or 2, using the "_con" variants while connected. Any
     * other index leaves both icons unchanged.
     */
    private void setPictureFormatImage(boolean btConnet) {
        switch (AtomAcount.getInstance().userInfo.HcameraParameter.picture_format_position) {
            case 0:
                if (btConnet) {
                    picture_format_icom.setImageResource(R.mipmap.icon_jpg_con);
                    picture_format_icom_conect.setImageResource(R.mipmap.icon_jpg_con);
                } else {
                    picture_format_icom.setImageResource(R.mipmap.icon_jpg);
                    picture_format_icom_conect.setImageResource(R.mipmap.icon_jpg);
                }
                break;
            case 1:
                if (btConnet) {
                    picture_format_icom.setImageResource(R.mipmap.icon_dng_con);
                    picture_format_icom_conect.setImageResource(R.mipmap.icon_dng_con);
                } else {
                    picture_format_icom.setImageResource(R.mipmap.icon_dng);
                    picture_format_icom_conect.setImageResource(R.mipmap.icon_dng);
                }
                break;
            case 2:
                if (btConnet) {
                    picture_format_icom.setImageResource(R.mipmap.icon_jd_con);
                    picture_format_icom_conect.setImageResource(R.mipmap.icon_jd_con);
                } else {
                    picture_format_icom.setImageResource(R.mipmap.icon_jd);
                    picture_format_icom_conect.setImageResource(R.mipmap.icon_jd);
                }
                break;
        }
    }

    /**
     * Sets the initial phone battery level from the current capacity percentage. Later levels,
     * including the charging markers, arrive through ACTION_BATTERY_CHANGED in the receiver.
     */
    private void electricityFilter() {
        BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
        if (batteryManager != null) {
            int percent = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            phonebattery.setCurentProgress(percent);
            // 0--100
        }
    }

    /**
     * Any touch on either hint hides it. Returning false lets the event carry on to other
     * handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.connect_hint) {
            connect_hint.setVisibility(View.GONE);
        } else if (v.getId() == R.id.clickup_hint) {
            clickup_hint.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * At most one activation dialog is shown, and none after onDestroy has set hasdest. Its button
     * requests the server time only when the network is connected; otherwise it shows the
     * needs-network popup.
     */
    private void showActivateDialog() {
        if (showActivateDialog != null && showActivateDialog.isShowing())
            return;
        if (hasdest) {
            return;
        }
        showActivateDialog = new Dialog(this, R.style.NoDialogTitlAndTransparent);
        showActivateDialog.setCanceledOnTouchOutside(true);
        showActivateDialog.setCancelable(true);
        showActivateDialog.setContentView(R.layout.activateyuntaidialog);
        activatedialogwholeview = showActivateDialog.findViewById(R.id.activatedialogwholeview);
        utilstool.dialogSetHideBottomUIMenu(showActivateDialog);
        TextView activatebt = showActivateDialog.findViewById(R.id.activatebt);
        activatebt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean haveNetwork = M2YunTaiHelper.getInstance().isNetworkConnected(M2CameraAcitivity.this);
                if (haveNetwork) {
                    requestCurrentTime();
                } else {
                    if (customPopupWindow == null) {
                        customPopupWindow = new CustomPopupWindow(M2CameraAcitivity.this);
                    }
                    customPopupWindow.showPopupWindow(getString(R.string.m2_activate_need_network), degress);
                }
            }
        });
        showActivateDialog.show();
        //激活dialog由于显示方法的变化而在调用的地方进行的手机方向旋转后的视图更新
        PhoneOrientationChangeUtils.updateUiToOrientationChangeDialogView(degress, activatedialogwholeview);
    }

    /**
     * 获实时时间，服务器时间
     */
    private void requestCurrentTime() {
        String time_strap = null;
        try {
            time_strap = AppUtils.getTimeStampNew();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> paramsmap = new HashMap<>();
        // The signature is the MD5 of the secret prefix joined with the same timestamp sent in
        // auth-timestamp, so both must come from this one call.
        String authSecret_format = "AUTH_SECRET_PLACEHOLDER" + time_strap;//授权密钥
        String singnString = AppUtils.getMD5Str(authSecret_format);
        String deviceID = "APP_DEVICE_ID_PLACEHOLDER";//设备标识
        paramsmap.put("auth-deviceid", deviceID);
        paramsmap.put("auth-timestamp", time_strap);
        paramsmap.put("auth-signature", singnString);
        final String path = "https://service.vendor.example/app/user/auth.do?cmd=querytime";
        OkHttpUtils.post(path, paramsmap, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e(TAG, "网络连接失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.length() >= 1) {
                        String time_String;
                        if (jsonObject.has("now")) {
                            time_String = jsonObject.getString("now");
                        } else {
                            time_String = "";
                        }
                        if (time_String != null && !"".equals(time_String)) {
                            // Takes fixed character ranges 2–3, 5–6 and 8–9 of "now", which
                            // assumes a four-digit year followed by separated month and day. A
                            // shorter string throws StringIndexOutOfBoundsException, and the
                            // generic catch then falls back to the local calendar.
                            String YEAR = time_String.substring(2, 4);
                            String MONTH = time_String.substring(5, 7);
                            String DAY = time_String.substring(8, 10);
                            M2YunTaiHelper.year = (byte) Integer.parseInt(YEAR);
                            M2YunTaiHelper.month = (byte) Integer.parseInt(MONTH);
                            M2YunTaiHelper.day = (byte) Integer.parseInt(DAY);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Calendar calendar = Calendar.getInstance();
                    int YEAR = calendar.get(Calendar.YEAR);
                    int MONTH = calendar.get(Calendar.MONTH) + 1;
                    int DAY = calendar.get(Calendar.DAY_OF_MONTH);
                    // The fallback uses the phone clock. YEAR % 100 gives the two-digit year, and
                    // Calendar.MONTH is zero-based, hence the + 1. All three values fit in a byte.
                    M2YunTaiHelper.year = (byte) (YEAR % 100);
                    M2YunTaiHelper.month = (byte) MONTH;
                    M2YunTaiHelper.day = (byte) DAY;
                } catch (Exception e) {
                    e.printStackTrace();
                    Calendar calendar = Calendar.getInstance();
                    int YEAR = calendar.get(Calendar.YEAR);
                    int MONTH = calendar.get(Calendar.MONTH) + 1;
                    int DAY = calendar.get(Calendar.DAY_OF_MONTH);
                    M2YunTaiHelper.year = (byte) (YEAR % 100);
                    M2YunTaiHelper.month = (byte) MONTH;
                    M2YunTaiHelper.day = (byte) DAY;
                } finally {
                    mHandler.sendEmptyMessage(20);
                }

            }
        });
    }


    /**
     * Redraws the zoom controls after zoom-key mode, focus mode or the camera changes, resetting
     * the display without stepping zoom.
     */
    private void initCUSTOM_ZOOM_KEY() {
        initZoomKeyUI();
        if (AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
            imageDisplayZoom(false, false, true);
        } else {
            if (checkCanAjustFocalLength(true)) {
                imageDisplayFocalLength(false, false, false, 0, true);
            } else {
                imageDisplayZoom(false, false, true);
            }
        }
    }

    /**
     * Hardware zoom-key press. It is ignored while the activity is in the background, and for
     * long-exposure picture modes while a shot runs. isDoingZoomKey is set before the zoom-support
     * check, so it stays true until the key-release handler runs even when zoom is unsupported.
     * toWarp is true for enlarge and false for shrink.
     */
    private void clickZoomKeyStart(boolean toWarp) {
        if (activityIsBackground(this, M2CameraAcitivity.class.getName()))
            return;
        if (BottomMenuPictureUtils.getInstance().isTakingPicture) {
            int curentid = AppControlModel.getInstance().currentModelID;
            if (curentid == R.string.m2_light_field || curentid == R.string.m2_light_painting || curentid == R.string.m2_night_exposure) {
                if (ajust_zoom.getVisibility() != View.INVISIBLE) {
                    ajust_zoom.setVisibility(View.INVISIBLE);
                }
                return;
            }
        }
        isDoingZoomKey = true;
        boolean canoperID = isSupporAjustZoom();
        if (canoperID == false) return;
        mHandler.removeMessages(MSG_AJUST_ZOOM_VIEW_INVISIBLE);
        if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion && BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu) {
            if (AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
                ajust_zoom.setVisibility(View.VISIBLE);
            }
        } else {
            ajust_zoom.setVisibility(View.VISIBLE);
        }
        if (AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
            startImageDisplayZoom(true, toWarp);
        } else {
            if (checkCanAjustFocalLength(true)) {
                startimageDisplayFocalLength(true, toWarp);
            } else {
                startImageDisplayZoom(true, toWarp);
            }
        }

    }

    /**
     * Key release. It clears isDoingZoomKey, re-arms the 3000 ms hide and ends the continuous
     * zoom. In the long-exposure modes during a shot it returns early, leaving the flag unchanged.
     */
    private void clickZoomKeyStop() {
        if (BottomMenuPictureUtils.getInstance().isTakingPicture) {
            int curentid = AppControlModel.getInstance().currentModelID;
            if (curentid == R.string.m2_light_field || curentid == R.string.m2_light_painting || curentid == R.string.m2_night_exposure) {
                if (ajust_zoom.getVisibility() != View.INVISIBLE) {
                    ajust_zoom.setVisibility(View.INVISIBLE);
                }
                return;
            }
        }
        isDoingZoomKey = false;
        mHandler.removeMessages(MSG_AJUST_ZOOM_VIEW_INVISIBLE);
        mHandler.sendEmptyMessageDelayed(MSG_AJUST_ZOOM_VIEW_INVISIBLE, 3000);
        endZoomKey();
    }


    /**
     * A manual-mode key press reaches the floating window only when the menu dialog is closed and
     * manual mode is open and visible.
     */
    private void changeManualModeConnetYuntaiUI() {
        if (menuViewDialog != null && menuViewDialog.isShowing()) {
            return;
        }
        if (open_manual_mode && manual_mode_floating_window.getVisibility() == View.VISIBLE) {
            manual_mode_floating_window.ReceiverModleKey();
        }
    }

    /**
     * Finishing is posted 100 ms later on mHandler. If the activity is destroyed first, onDestroy
     * removes the post.
     */
    private void exitApp() {
        mHandler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     finish();
                                 }
                             }
                , 100);
    }

    /**
     * Applies the manual-mode setting. Showing the window also shows the zoom bar under the usual
     * slow-motion rule, and hiding it re-arms the 3000 ms bar hide. The window is refreshed in
     * both cases.
     */
    private void changeManualModelUI(boolean manual) {
        open_manual_mode = manual;
        if (open_manual_mode) {
            manual_mode_floating_window.setVisibility(View.VISIBLE);
            boolean canoperID = isSupporAjustZoom();
            if (canoperID) {
                if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion && BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu) {
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
                        ajust_zoom.setVisibility(View.VISIBLE);
                    }
                } else {
                    ajust_zoom.setVisibility(View.VISIBLE);
                }
            }
        } else {
            manual_mode_floating_window.setVisibility(View.INVISIBLE);
            mHandler.removeMessages(MSG_AJUST_ZOOM_VIEW_INVISIBLE);
            mHandler.sendEmptyMessageDelayed(MSG_AJUST_ZOOM_VIEW_INVISIBLE, 3000);
        }
        manual_mode_floating_window.change();
    }

    /**
     * Turning SD storage on with a card present but no saved tree URI opens the picker dialog and
     * returns before clearInitRecorderVector. Every other path sets the storage flag and then
     * calls clearInitRecorderVector.
     */
    private void storage_switch(boolean open) {
        if (open) {
            if (SaveMediaUtils.isHasSDcard()) {
                String sd_uri = utilstool.getUseSDCardUri(this);
                if (sd_uri == null) {
                    showSDCardDialog();
                    return;
                } else {
                    SaveMediaUtils.setUseSDcard(true);
                }
            } else {
                SaveMediaUtils.setUseSDcard(false);
            }
        } else {
            SaveMediaUtils.setUseSDcard(false);
        }
        BottomMenuVideoUtils.getInstance().clearInitRecorderVector();
    }

    /**
     * Closes the settings screen by broadcast, then shows a single non-cancellable dialog with the
     * free space of both volumes. Cancel keeps internal storage, and confirm launches the folder
     * picker. The SD flag stays false until onActivityResult accepts a folder.
     */
    private void showSDCardDialog() {
        sendBroadcast(new Intent("settingsactivity_finish"));
        if (opendFileDialog != null && opendFileDialog.isShowing())
            return;
        opendFileDialog = null;
        opendFileDialog = new OpendFileDialog(this, R.style.NoDialogTitlAndTransparent);
        utilstool.dialogSetHideBottomUIMenu(opendFileDialog);
        opendFileDialog.show();
        opendFileDialog.setCanceledOnTouchOutside(false);
        opendFileDialog.setCancelable(false);
        View view = opendFileDialog.getDialogView();
        whole_sd_view = view.findViewById(R.id.whole_sd_view);
        TextView cancle_open = view.findViewById(R.id.cancle_open);
        TextView sure_open = view.findViewById(R.id.sure_open);
        TextView external_free = view.findViewById(R.id.external_free);
        TextView internal_free = view.findViewById(R.id.internal_free);
        TextView hint_text = view.findViewById(R.id.hint_text);
        hint_text.setMovementMethod(ScrollingMovementMethod.getInstance());
        String e_memory = CameraUtils.getInstance().formatFileSize(Device.getSDAvailableSize(true));
        String i_memory = CameraUtils.getInstance().formatFileSize(Device.getSDAvailableSize(false));
        external_free.setText(e_memory + " " + getString(R.string.m2_free_memory));
        internal_free.setText(i_memory + " " + getString(R.string.m2_free_memory));
        hint_text.setText(getString(R.string.m2_write_permission_descric_a)
                + SaveMediaUtils.External_SD_Card_Root + "/ "
                + getString(R.string.m2_write_permission_descric_b));
        cancle_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opendFileDialog.dismiss();
                SaveMediaUtils.setUseSDcard(false);
            }
        });
        sure_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openDocumentTreeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(openDocumentTreeIntent, CHOOSE_SAVE_FOLDER_SAF_CODE);//带权限的
                SaveMediaUtils.setUseSDcard(false);
                opendFileDialog.dismiss();
            }
        });
        PhoneOrientationChangeUtils.normalChangeView(degress, whole_sd_view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CHOOSE_SAVE_FOLDER_SAF_CODE:
                // A cancelled picker or a missing Intent changes nothing
                // here.
                if (resultCode == RESULT_OK && data != null) {
                    // A tree path containing "primary" is treated as internal storage, so the
                    // choice is rejected and internal storage stays in use.
                    Uri treeUri = data.getData();
                    String uri_path = treeUri.getPath();
                    if (uri_path.contains("primary")) {
                        SaveMediaUtils.setUseSDcard(false);
                        if (customPopupWindow == null) {
                            customPopupWindow = new CustomPopupWindow(this);
                        }
                        customPopupWindow.showPopupWindow("Please select External storage", degress);
                        break;
                    }
                    SaveMediaUtils.getSD(this);
                    Log.e(TAG, "onActivityResult: treeUri  =" + treeUri.toString());
                    // Only the read and write grant bits from the result are kept, because
                    // takePersistableUriPermission accepts just those flags. Persisting them keeps
                    // access to the folder after a restart.
                    int container_flag = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        String str = DocumentsContract.getTreeDocumentId(treeUri);//注意此处是获取treeURI
                        // Example: a tree document id "1234-5678:DCIM" saves "/DCIM". A volume
                        // root "1234-5678:" splits to one element because trailing empty strings
                        // are dropped, so no extra path is saved.
                        String[] split = str.split(":");//在这里进行了转换
                        if (split.length > 1) {
                            utilstool.saveUseSDCardExtraPath(this, "/" + split[1]);
                        }
                        SaveMediaUtils.setUseSDcard(true);
                        utilstool.saveUseSDCardRootPath(this, SaveMediaUtils.External_SD_Card_Root);
                        getContentResolver().takePersistableUriPermission(treeUri, container_flag);
                        utilstool.saveUseSDCardUri(this, treeUri.toString());
                        BottomMenuVideoUtils.getInstance().clearInitRecorderVector();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        SaveMediaUtils.setUseSDcard(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SaveMediaUtils.setUseSDcard(false);
                    }
                }
        }
    }

    /**
     * Lets a fragment hide both menus or bring them back. The bottom menu returns only when not
     * connected, since the connected layout never shows it.
     */
    private void fragmentNoteResetMainView(boolean flag) {
        if (flag) {
            top_menu.setVisibility(View.VISIBLE);
            if (!M2YunTaiHelper.getInstance().isBtRealConnect()) {
                bottom_menu.setVisibility(View.VISIBLE);
            }
        } else {
            top_menu.setVisibility(View.GONE);
            bottom_menu.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the UI back into idle after a recorder failure: timer stopped and hidden, menus
     * restored, fragment told to stop, and manual controls re-shown with a fresh 3000 ms hide.
     * When connected in static time-delay mode, it also releases the lock taken for that capture.
     */
    private void recoderErrorToMakeViewReset() {
        Log.e(TAG, "recoderErrorToMakeViewReset: ");
        int currentmodal = AppControlModel.getInstance().currentModelID;
        recodertopmenu.stopRecoder();
        recodertopmenu.setVisibility(View.GONE);
        remainphoto.setVisibility(View.GONE);
        top_menu.setVisibility(View.VISIBLE);
        bottom_menu.changeUI(false, false);
        if (currentFragment != null) {
            currentFragment.stopRecoder();
        }
        if (open_manual_mode) {
            manual_mode_floating_window.setVisibility(View.VISIBLE);
            boolean canoperID = isSupporAjustZoom();
            if (canoperID) {
                ajust_zoom.setVisibility(View.VISIBLE);
            }
            mHandler.removeMessages(MSG_AJUST_ZOOM_VIEW_INVISIBLE);
            mHandler.sendEmptyMessageDelayed(MSG_AJUST_ZOOM_VIEW_INVISIBLE, 3000);
        }
        bottomScrollViewMenu.recoderChangeUI(false);
        if (M2YunTaiHelper.getInstance().isBtRealConnect()) {
            PhoneOrientationChangeUtils.top_menu_changeDirection(this, degress, top_menu, left_nullview, right_nullview);
            if (currentmodal == R.string.m2_static_time_delay) {
                lock_YunTai(false);
            }
        } else {
            PhoneOrientationChangeUtils.manual_mode_noconnect_changeDirection(degress, manual_mode_floating_window, this, false);
            PhoneOrientationChangeUtils.top_menu_changeDirection(this, 0, top_menu, left_nullview, right_nullview);
        }
    }

    /**
     * After a shot, the menus return (the bottom menu only when not connected) and the picture UI
     * is reset, passing on whether the capture was destroyed.
     */
    private void takePictureComplete(boolean isdestroy) {
        top_menu.setVisibility(View.VISIBLE);
        if (!M2YunTaiHelper.getInstance().isBtRealConnect())
            bottom_menu.setVisibility(View.VISIBLE);
        changeStartTakePicutureUI(false, isdestroy);
    }

    /**
     * Pause/quit hardware key. photoMode holds video_picture_mode, which elsewhere selects video
     * capture. While recording it pauses, except in slow motion and both time-lapse modes, and
     * shows not-supported if the pause fails. While paused it resumes. Otherwise it opens the menu
     * if none exists, or releases it if it is showing; a created but hidden menu is left alone.
     */
    private void clickYuntaiPuaseKey() {
        if (activityIsBackground(this, M2CameraAcitivity.class.getName()))
            return;
        boolean photoMode = AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode;
        int currentRecoderStatus = BottomMenuVideoUtils.getInstance().currentRecorderStatue;
        int currentid = AppControlModel.getInstance().currentModelID;
        if (photoMode) {
            if (currentRecoderStatus == BottomMenuVideoUtils.is_Recordering_Statu) {
                if (currentid != R.string.m2_slow_motion && currentid != R.string.m2_static_time_delay && currentid != R.string.m2_dynamic_time_delay) {
                    boolean success = BottomMenuVideoUtils.getInstance().pause(myControlView);
                    if (success) {
                        recodertopmenu.pauseRecoder();
                    } else {
                        customPopupWindow.showPopupWindow(getString(R.string.m2_device_nonsupport), degress);
                    }
                    return;
                } else {
                    return;
                }
            } else if (currentRecoderStatus == BottomMenuVideoUtils.is_Pause_Recorder_Statu) {
                recodertopmenu.resumeRecoder();
                BottomMenuVideoUtils.getInstance().resume(myControlView);
                return;
            }
        }
        if (menuViewDialog == null) {
            showMenuDilog();
        } else if (menuViewDialog.isShowing()) {
            releaseMenuDialog();
        }
    }

    /**
     * Record hardware key. It is ignored while the preview must be returned to, while in the
     * background, or while compositing. An open menu is closed instead of starting a capture.
     * Otherwise it follows the same debounced path as the on-screen button.
     */
    private void clickYuntaiStartKey() {
        boolean canShare = AppControlModel.getInstance().needReturnPreviewView;
        if (canShare) return;
        if (activityIsBackground(this, M2CameraAcitivity.class.getName())) return;
        if (AppControlModel.getInstance().compounding) return;
        if (menuViewDialog != null && menuViewDialog.isShowing()) {
            releaseMenuDialog();
            return;
        }
        clickStartRecoderBt(true);

    }

    /**
     * Always records the requested flag, but changes views only when connected and idle. True sets
     * the scroll menu INVISIBLE and hides the manual window. False shows the manual window again
     * with the zoom bar and re-arms its 3000 ms hide.
     */
    private void changeBottomScrollerView(boolean visiable) {
        bottomScrollViewVisible = visiable;
        if (M2YunTaiHelper.getInstance().isBtRealConnect() == false) return;
        if (!BottomMenuPictureUtils.getInstance().isTakingPicture && BottomMenuVideoUtils.getInstance().currentRecorderStatue == BottomMenuVideoUtils.is_Init_Recorder_Statu) {
            if (visiable) {
                bottomScrollViewMenu.setVisibility(View.INVISIBLE);
            }
            if (open_manual_mode) {
                if (visiable) {
                    manual_mode_floating_window.setVisibility(View.INVISIBLE);
                } else {
                    manual_mode_floating_window.setVisibility(View.VISIBLE);
                    boolean canoperID = isSupporAjustZoom();
                    if (canoperID) {
                        if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion && BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu) {
                            if (AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
                                ajust_zoom.setVisibility(View.VISIBLE);
                            }
                        } else {
                            ajust_zoom.setVisibility(View.VISIBLE);
                        }
                    }
                    mHandler.removeMessages(MSG_AJUST_ZOOM_VIEW_INVISIBLE);
                    mHandler.sendEmptyMessageDelayed(MSG_AJUST_ZOOM_VIEW_INVISIBLE, 3000);
                }
            }
        }
    }

    /**
     * Model values 1–3 pick ContentModel[model − 1] with a matching hint image and text. Any other
     * value still becomes currentContentModel but leaves the images unchanged.
     */
    private void change_conten_model_img(int model, boolean requesty) {
        Log.e(TAG, "change_conten_model_img: init=" + requesty);
        currentContentModel = model;
        switch (currentContentModel) {
            case 1:
                content_model_img.setImageResource(CameraBasicActivityUtils.ContentModel[0]);
                contenthintimage.setImageResource(R.mipmap.tips_mode_run);
                contenthinttext.setText(R.string.m2_runing_model);
                break;
            case 2:
                content_model_img.setImageResource(CameraBasicActivityUtils.ContentModel[1]);
                contenthintimage.setImageResource(R.mipmap.tips_mode_walk);
                contenthinttext.setText(R.string.m2_walk_model);
                break;
            case 3:
                content_model_img.setImageResource(CameraBasicActivityUtils.ContentModel[2]);
                contenthintimage.setImageResource(R.mipmap.tips_mode_customize);
                contenthinttext.setText(R.string.m2_custom);
                break;
        }

        // requesty false shows the hint. MSG_CONTENT_MODEL_GONE fires after 1000 ms and replaces any pending
        // one.
        if (requesty == false) {
            contenthintview.setVisibility(View.VISIBLE);
            mHandler.removeMessages(MSG_CONTENT_MODEL_GONE);
            mHandler.sendEmptyMessageDelayed(MSG_CONTENT_MODEL_GONE, 1000);
        }
    }

    /**
     * Device battery value from the receiver. 0 hides the icon and asks for the level again. 120
     * and 110 select the charging and charged icons, matching the markers the phone path writes,
     * and any other value uses the plain level icon. The raw value is passed to the progress bar
     * in every non-zero case.
     */
    private void changeBluetoothRssi(int index) {
        Log.d(TAG, "changeBluetoothRssi: value =" + index);
        if (index == 0) {
            M2YunTaiHelper.getInstance().requestYunTaiElectric_Quantity();
            if (buebattery.getVisibility() == View.VISIBLE) {
                buebattery.setVisibility(View.GONE);
            }
        } else {
            if (buebattery.getVisibility() == View.GONE) {
                buebattery.setVisibility(View.VISIBLE);
            }
            if (index == 120) {
                buebattery.setBackgroudID(R.mipmap.icon_blue_charging);
            } else if (index == 110) {
                buebattery.setBackgroudID(R.mipmap.icon_blue_charge);
            } else {
                buebattery.setBackgroudID(R.mipmap.icon_blue_electric);
            }
            buebattery.setCurentProgress(index);
        }

    }

    /**
     * Applies a top-menu action by tag: settings opens the settings screen, focus changes focus
     * mode and redraws zoom, and flash sets the flash mode. camera_direction switches camera and
     * rebuilds the preview and pickers. beauty_filter resizes video or picture output. The mode
     * argument is not read.
     */
    private void clickTopMenu(String tag, String flashMode, int mode) {
        myControlView.setStart_focus_time(0, false);
        myControlView.clearFocusRect();
        if ("settings".equals(tag)) {
            fragmentSetScrollerGone();
            Intent intent = new Intent(this, M2SettingsActivity.class);
            startActivity(intent);

        } else if ("focus".equals(tag)) {
            changeFocusMode();
            CameraUtils.getInstance().setFocusMode();
            initCUSTOM_ZOOM_KEY();

        } else if ("flash".equals(tag)) {
            CameraUtils.getInstance().setFlash(flashMode);

        } else if ("camera_direction".equals(tag)) {
            beFirst = true;
            CameraUtils.getInstance().setCamera(myglsurface);
            initExposureTime();
            if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
                int currentId = AppControlModel.getInstance().currentModelID;
                // Both time-lapse modes size the preview from the picture size even in video mode,
                // so the preview matches the frames they capture.
                if (currentId != R.string.m2_static_time_delay && currentId != R.string.m2_dynamic_time_delay) {
                    CameraBasicActivityUtils.changePreviewSize(this, myglsurface, myControlView);
                } else {
                    CameraBasicActivityUtils.changePreviewSizefromPicture(this, myglsurface, myControlView);
                }
            } else {
                CameraBasicActivityUtils.changePreviewSizefromPicture(this, myglsurface, myControlView);
            }
            myglsurface.getCameraRender().sendStartCamera(true);
            myControlView.setface(null, 0);
            boolean videomore = AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode;
            bottomScrollViewMenu.initPickList(videomore, true);//硬更改跟新界面
            manual_mode_floating_window.change();
            if (AppControlModel.getInstance().currentModelID == R.string.m2_ordinary_photo) {
                boolean isConnect = M2YunTaiHelper.getInstance().isBtRealConnect();
                setPicture_Format_Icom_Visible(isConnect);
            }
            initCUSTOM_ZOOM_KEY();
        } else if ("beauty_filter".equals(tag)) {
            boolean beautyfilter = AtomAcount.getInstance().userInfo.HcameraParameter.beauty_mode;
            CameraUtils.getInstance().setBeautyFilter(myglsurface, beautyfilter);
            if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
                int index;
                index = BottomMenuVideoUtils.getInstance().get1080pVideoSizeIndex();
                Log.d(TAG, "clickTopMenu: beautyFilter = " + beautyfilter);
                CameraSize systemVideoSize;
                if (CameraUtils.getInstance().isUseCamera2()) {
                    systemVideoSize = AtomAcount.getInstance().userInfo.camera2Parameters.getOrdinaryVideoSize();
                } else {
                    systemVideoSize = AtomAcount.getInstance().userInfo.LcameraParameters.getPreVideoSize();
                }
                // The beauty toggle returns early without touching the preview when the video size
                // already equals the camera default and the 1080p index is 0.
                if (BottomMenuVideoUtils.getInstance().getVideoSize().equals(systemVideoSize) && index == 0) {
                    return;
                }
                // Turning beauty on with a non-zero 1080p index closes the Camera2 session first
                // and switches to that size. Turning it off restores the saved size instead.
                if (beautyfilter && index != 0) {
                    if (CameraUtils.getInstance().isUseCamera2()) {
                        M2Camera2.getInstance().closePreviewSession();
                    }
                    BottomMenuVideoUtils.getInstance().set1080pVideoSize(index, false);
                } else if (beautyfilter == false) {
                    restoreSize(true, -2, true, true);
                }
                prepare_changePreviewSize("M2CameraActivity_clickTopMenu_beauty");
            } else {
                CameraSize curMaxAspectRatio = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSize();
                if (beautyfilter) {
                    ArrayList<CameraSize> lists = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSizes();
                    double sied = curMaxAspectRatio.getWidth() * curMaxAspectRatio.getHeight();
                    // Beauty needs a picture of at most 3840 × 2160 = 8,294,400 pixels. Example:
                    // 4000 × 3000 = 12,000,000 is too large, so the first listed size within the
                    // limit is chosen, or 1280 × 720 if none qualifies. Only then is the preview
                    // rebuilt.
                    if (sied > 3840 * 2160) {
                        M2Camera2.getInstance().closePreviewSession();
                        int index = -1;
                        for (int i = 0; i < lists.size(); i++) {
                            sied = lists.get(i).getWidth() * lists.get(i).getHeight();
                            if (sied <= 3840 * 2160) {
                                index = i;
                                break;
                            }
                        }
                        Log.d(TAG, "clickTopMenu: beauty_filter --- index = " + index);
                        if (index != -1) {
                            AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(lists.get(index));//软更改
                        } else {
                            AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(new CameraSize(1280, 720, null));//软更改
                        }
                        prepare_changePreviewSize("M2CameraActivity_clickTopMenu_beauty");//硬更改
                    }
                } else {
                    CameraSize system_size = AtomAcount.getInstance().userInfo.camera2Parameters.getOrdinaryPictureSize(true);
                    int curentid = AppControlModel.getInstance().currentModelID;
                    // Panorama and grid modes keep their own picture size when beauty is turned
                    // off. Other modes restore the default size only when it differs from the
                    // current one.
                    if (curentid != R.string.m2_analog_panoramic && curentid != R.string.m2_sudoku) {
                        if (!curMaxAspectRatio.equals(system_size))//硬更改跟新界面
                        {
                            restoreSize(false, -2, true, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * 录制中则通知停止延时摄影，否则在相机配置完成时通知开始
     */
    private void notificationStartTimeLapse() {
        int currentstate = BottomMenuVideoUtils.getInstance().currentRecorderStatue;
        if (currentstate != BottomMenuVideoUtils.is_Init_Recorder_Statu) {
            sendBroadcast(new Intent("stop_timelapse_recoder"));
        } else {
            boolean success = false;
            if (CameraUtils.getInstance().isUseCamera2()) {
                success = M2Camera2.getInstance().isCameraConfig();
            } else {
                success = M2Camera.getInstance().isCameraConfig();
            }
            // Neither broadcast is sent when idle and the active camera API is not yet configured.
            if (success)
                sendBroadcast(new Intent("start_timelapse_recoder"));
        }
    }

    /**
     * Returns true only when the fragment's scroll picker was open and has just been closed.
     * onBackPressed uses that result to consume the back press.
     */
    private boolean fragmentSetScrollerGone() {
        if (bottomScrollViewVisible) {
            bottomScrollViewVisible = false;
            if (currentFragment != null) {
                currentFragment.fragmentSetScrollerGone(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Deletes light-field frames left behind by an interrupted capture, then clears
     * abnormalfieldPath. For each index i below lightFieldCount it removes path + i + "_0.jpg" and
     * path + i + "_" + i + ".jpg". With a count of 3 that covers 0_0, 1_0, 1_1, 2_0 and 2_2, with
     * 0_0 checked twice.
     */
    private class CheckAbnormalFieldAsyncTask extends AsyncTask {

        String path_file;

        public CheckAbnormalFieldAsyncTask(String path_file) {
            this.path_file = path_file;

        }

        @Override
        protected Object doInBackground(Object[] params) {
            int fieldcount = AtomAcount.getInstance().userInfo.HcameraParameter.lightFieldCount;
            Log.d(TAG, "checkAbnormalDestroyPath : fieldCount = " + fieldcount);
            for (int i = 0; i < fieldcount; i++) {
                String path_0 = path_file + i + "_" + 0 + ".jpg";
                File file_key = new File(path_0);
                Log.d(TAG, "checkAbnormalDestroyPath: " + path_0);
                if (file_key.exists()) {
                    Log.d(TAG, "checkAbnormalDestroyPath--------: " + path_0);
                    boolean delete = file_key.delete();
                    if (delete) {
                        Log.d(TAG, "checkAbnormalDestroyPath: delete  " + path_0);
                    }
                }
                String degrees_0 = path_file + i + "_" + i + ".jpg";
                File file_key_1 = new File(degrees_0);
                if (file_key_1.exists()) {
                    boolean delete = file_key_1.delete();
                    if (delete) {
                        Log.d(TAG, "checkAbnormalDestroyPath: delete  " + degrees_0);
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread once the deletions finish. A cancelled task never reaches this
         * method, so its path stays set until a later run.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            AtomAcount.getInstance().userInfo.HcameraParameter.abnormalfieldPath = null;
        }
    }

    /**
     * First re-scans any media left pending by the last session, then starts a cleanup task if a
     * light-field path was saved. An earlier task is cancelled before the new one starts.
     */
    private void checkAbnormalDestroyPath() {
        String copy_medeia_filepath = AtomAcount.getInstance().userInfo.HcameraParameter.MediaScannerPath;
        if (copy_medeia_filepath != null) {
            CameraUtils.getInstance().saveMedia(copy_medeia_filepath, true);
            AtomAcount.getInstance().userInfo.HcameraParameter.MediaScannerPath = null;
        }
        String path_file = AtomAcount.getInstance().userInfo.HcameraParameter.abnormalfieldPath;
        Log.d(TAG, "checkAbnormalDestroyPath: path_file = " + path_file);
        if (path_file == null) return;


        if (checkAbnormalFieldAsyncTask != null) {
            checkAbnormalFieldAsyncTask.cancel(true);
            checkAbnormalFieldAsyncTask = null;
        }
        checkAbnormalFieldAsyncTask = new CheckAbnormalFieldAsyncTask(path_file);
        checkAbnormalFieldAsyncTask.execute();

    }


    /**
     * The first back press only closes an open scroll picker. A later one closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (fragmentSetScrollerGone())
            return;
        super.onBackPressed();
    }

    /**
     * Requests fine and coarse location under code 11. This happens only on Android 6.0 or later
     * and only when no rationale is due for either permission.
     */
    private void requestLocationPermission() {
        Log.d(TAG, "requestLocationPermission");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "shouldn't be requesting permissions for pre-Android M!");
            return;
        }
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_COARSE_LOCATION")) {
            Log.d(TAG, "requesting loacation permissions...");
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                    11);
        }
    }


    /**
     * Central dispatcher for every broadcast action. systemBtStatuChange sees each intent first,
     * then the action picks one branch. Hardware-key branches check isStop so keys are ignored
     * between onStop and onStart.
     */
    public class YunTaiReplyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            YunTaiReplyAction = intent.getAction();
            CameraBasicActivityUtils.systemBtStatuChange(intent);
            if (YunTaiReplyAction.equals("activate_yuntai_broad")) {
                showActivateDialog();
            } else if (YunTaiReplyAction.equals("customer_code_return")) {
                boolean canlink = utilstool.isNetworkConnected(M2CameraAcitivity.this);
                if (canlink) {
                    utilstool.querymessage(M2CameraAcitivity.this, M2YunTaiHelper.getInstance().customer_code, true);
                }
            } else if (YunTaiReplyAction.equals(Intent.ACTION_HEADSET_PLUG)) { //监听耳机
                // The microphone icon is shown only when a headset is plugged in and reports a
                // microphone. Unplugging, or a headset without one, makes it INVISIBLE.
                int microphone_0 = intent.getIntExtra("microphone", 0);//0耳机没有咪,1耳机有咪
                int state_0 = intent.getIntExtra("state", 0);//0为拔出,1已插入
                Log.e(TAG, "onReceive: microphone_0 =" + microphone_0 + ",state =" + state_0);
                if (state_0 == 1) // 监听耳机是否插入，没有做蓝牙耳机连接的监听
                {
                    if (microphone_0 == 1) {
                        microphone_icom.setVisibility(View.VISIBLE);
                    } else
                        microphone_icom.setVisibility(View.INVISIBLE);
                } else {
                    microphone_icom.setVisibility(View.INVISIBLE);
                }
            } else if (YunTaiReplyAction.equals("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS")) {
                boolean isconnect = intent.getBooleanExtra("hasConnect", false);
                BtConnectStatuChange(isconnect);
            } else if (YunTaiReplyAction.equals("yuntai_contextual_model")) {
                int index = intent.getIntExtra("model", 1);
                boolean request = intent.getBooleanExtra("request", true);
                change_conten_model_img(index, request);
            } else if (YunTaiReplyAction.equals("yuntai_battery_message")) {
                int value = intent.getIntExtra("battery_key", 50);
                changeBluetoothRssi(value);

            } else if (Intent.ACTION_BATTERY_CHANGED.equals(YunTaiReplyAction)) { //监听手机电量变化
                int level = intent.getIntExtra("level", 0);//目前电量
                int statu = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);//获取手机电池充电状态
                // Charging and full replace the level with the markers 120 and 110, which the
                // battery view treats like the device path. Unknown and not-charging keep the
                // previous icon and show the raw level.
                switch (statu) {
                    case BatteryManager.BATTERY_STATUS_UNKNOWN://电池状态未知（1）
                        break;
                    case BatteryManager.BATTERY_STATUS_CHARGING://电池正在充电（2）
                        level = 120;
                        phonebattery.setBackgroudID(R.mipmap.icon_phone_charging);
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING://电池放电中（3）
                        phonebattery.setBackgroudID(R.mipmap.icon_phone_electric);
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING://电池充电停止（4）
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL://电池已经充满（5）
                        level = 110;
                        phonebattery.setBackgroudID(R.mipmap.icon_phone_charge);
                        break;
                }
                phonebattery.setCurentProgress(level);
            } else if (YunTaiReplyAction.equals("yuntai_apply_firmware_version_return")) {
                utilstool.requestFirmwareInfo(M2CameraAcitivity.this);
            } else if (YunTaiReplyAction.equals("query_server_firmaware_return")) {
                CameraBasicActivityUtils.checkVersionUpdate(M2CameraAcitivity.this);
            } else if (YunTaiReplyAction.equals("change_video_size")) {
                CameraBasicActivityUtils.changePreviewSize(M2CameraAcitivity.this, myglsurface, myControlView);
                setBeautyButtonFromFPS();
            } else if (YunTaiReplyAction.equals("change_picture_quality")) {
                CameraBasicActivityUtils.changePreviewSizefromPicture(M2CameraAcitivity.this, myglsurface, myControlView);
            } else if (YunTaiReplyAction.equals("change_grid_line")) {
                int pos = intent.getIntExtra("position", 1);
                myControlView.setLines(pos);
            } else if (YunTaiReplyAction.equals("change_manual_mode")) {
                boolean manual = intent.getBooleanExtra("open_manual_mode", false);
                changeManualModelUI(manual);
            } else if (YunTaiReplyAction.equals("storage_switch")) {
                boolean isopen = intent.getBooleanExtra("open", false);
                storage_switch(isopen);
            } else if (YunTaiReplyAction.equals("change_specular_mode")) {
                open_specular_mode = intent.getBooleanExtra("open_specular_mode", false);
                CameraUtils.getInstance().setEdgeDetectionFilter(myglsurface, open_specular_mode);
            } else if (YunTaiReplyAction.equals("anamorphic_lens_mode")) {
                changOrientation(AppControlModel.getInstance().degrees);
            } else if (YunTaiReplyAction.equals("click_top_menu_button")) {
                String tag = intent.getStringExtra("flag");
                String flashMode = intent.getStringExtra("flashMode");
                int mode = intent.getIntExtra("focusing_status", 0);
                clickTopMenu(tag, flashMode, mode);
            } else if (YunTaiReplyAction.equals("timelapse_start_recoder")) {
                startRecoderVideo(true);
            } else if (YunTaiReplyAction.equals("bottomscrollerviewvisible")) {
                boolean state = intent.getBooleanExtra("visible", false);
                changeBottomScrollerView(state);
            } else if (YunTaiReplyAction.equals("light_painting_strength")) {
                float strenght = intent.getFloatExtra("strenght", 1.0f);
                resetLightPaintingFilter(strenght, -1);
            } else if (YunTaiReplyAction.equals("light_painting_exposure")) {
                manual_mode_floating_window.change();
            } else if (YunTaiReplyAction.equals("preview_thread_status")) {
                boolean thread_status = intent.getBooleanExtra("preview_status", false);
                CameraBasicActivityUtils.controlPreviewThread(thread_status, myglsurface);
            } else if (YunTaiReplyAction.equals("record_key")) {//开始录制键
                if (isStop == false)
                    clickYuntaiStartKey();
            } else if (YunTaiReplyAction.equals("pause_or_quit_key")) {//退出键、暂停键
                if (isStop == false)
                    clickYuntaiPuaseKey();
            } else if (YunTaiReplyAction.equals("enlargement_key_start")) {
                if (isStop == false)
                    clickZoomKeyStart(true);
            } else if (YunTaiReplyAction.equals("shrink_key_start")) {
                if (isStop == false)
                    clickZoomKeyStart(false);
            } else if (YunTaiReplyAction.equals("enlargement_key_end")) {
                if (isStop == false)
                    clickZoomKeyStop();
            } else if (YunTaiReplyAction.equals("shrink_key_end")) {
                if (isStop == false)
                    clickZoomKeyStop();
            } else if (YunTaiReplyAction.equals("direction_broadcast")) {
                if (isStop == false) {
                    // Rocker input steers the menu while the menu dialog is open, and otherwise
                    // goes to the manual-mode window. It is dropped entirely while the activity is
                    // in the background.
                    if (activityIsBackground(M2CameraAcitivity.this, M2CameraAcitivity.class.getName()))
                        return;
                    if (menuViewDialog != null && menuViewDialog.isShowing())
                        clickDirection(intent.getIntExtra("direction", 1));
                    else
                        manual_mode_floating_window.rockerDirection(intent.getIntExtra("direction", 1));
                }
            } else if (YunTaiReplyAction.equals("timelapse_reset_mainview")) {
                fragmentNoteResetMainView(intent.getBooleanExtra("visible", false));
            } else if (YunTaiReplyAction.equals("lapse_stop_recoder")) {
                // A tag from M2Camera2 selects a toast for unsupported device, maximum file size
                // or maximum duration. The recording is stopped in every case, tagged or not.
                String tag_str = intent.getStringExtra("M2Camera2");
                if (tag_str == null) {
                    startRecoderVideo(false);
                } else {
                    if ("m2_device_nonsupport".equals(tag_str)) {
                        CameraUtils.getInstance().showToast(context,R.string.m2_device_nonsupport );
                    }else  if("m2_video_max_filesize".equals(tag_str)){
                        CameraUtils.getInstance().showToast(context,R.string.m2_video_max_filesize );
                    }else if("m2_video_max_duration".equals(tag_str)){
                        CameraUtils.getInstance().showToast(context,R.string.m2_video_max_duration );
                    }
                    startRecoderVideo(false);
                }
            } else if (YunTaiReplyAction.equals("exit_app")) {
                exitApp();
            } else if (YunTaiReplyAction.equals("custom_zoom_key")) {
                if (isStop == false)
                    initCUSTOM_ZOOM_KEY();
            } else if (YunTaiReplyAction.equals("custom_key_short_press")) {
                if (isStop == false) {
                    if (activityIsBackground(M2CameraAcitivity.this, M2CameraAcitivity.class.getName()))
                        return;
                    // Custom key codes 4, 5 and 6 switch camera, drive the manual-mode key and
                    // cycle the content model. Any other code does nothing. The next three
                    // branches apply the same mapping to the other key settings.
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.key1_s == 4) {
                        if (CameraBasicActivityUtils.checkChangeCameraDirection(menuViewDialog))
                            top_menu.clickTopMenuButton("camera_direction", "null");
                    }
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.key1_s == 5) {
                        changeManualModeConnetYuntaiUI();
                    }
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.key1_s == 6) {
                        currentContentModel = CameraBasicActivityUtils.switchCurrentContentModel(currentContentModel);
                    }
                }
            } else if (YunTaiReplyAction.equals("custom_key_long_press")) {
                if (isStop == false) {
                    if (activityIsBackground(M2CameraAcitivity.this, M2CameraAcitivity.class.getName()))
                        return;
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.key1_l == 4) {
                        if (CameraBasicActivityUtils.checkChangeCameraDirection(menuViewDialog))
                            top_menu.clickTopMenuButton("camera_direction", "null");
                    }
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.key1_l == 5) {
                        changeManualModeConnetYuntaiUI();
                    }
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.key1_l == 6) {
                        currentContentModel = CameraBasicActivityUtils.switchCurrentContentModel(currentContentModel);
                    }
                }
            } else if (YunTaiReplyAction.equals("custom_key_short_press_2")) {
                if (isStop == false) {
                    if (activityIsBackground(M2CameraAcitivity.this, M2CameraAcitivity.class.getName()))
                        return;
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.key2_s == 4) {
                        if (CameraBasicActivityUtils.checkChangeCameraDirection(menuViewDialog))
                            top_menu.clickTopMenuButton("camera_direction", "null");
                    }
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.key2_s == 5) {
                        changeManualModeConnetYuntaiUI();
                    }
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.key2_s == 6) {
                        currentContentModel = CameraBasicActivityUtils.switchCurrentContentModel(currentContentModel);
                    }
                }
            } else if (YunTaiReplyAction.equals("custom_key_long_press_2")) {
                if (isStop == false) {
                    if (activityIsBackground(M2CameraAcitivity.this, M2CameraAcitivity.class.getName()))
                        return;
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.key2_l == 4) {
                        if (CameraBasicActivityUtils.checkChangeCameraDirection(menuViewDialog))
                            top_menu.clickTopMenuButton("camera_direction", "null");
                    }
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.key2_l == 5) {
                        changeManualModeConnetYuntaiUI();
                    }
                    if (AtomAcount.getInstance().userInfo.HcameraParameter.key2_l == 6) {
                        currentContentModel = CameraBasicActivityUtils.switchCurrentContentModel(currentContentModel);
                    }
                }
            } else if (YunTaiReplyAction.equals("take_picture_complete")) {
                takePictureComplete(intent.getBooleanExtra("isdestroy", false));
            } else if (YunTaiReplyAction.equals("timelapse_cureent_picture")) {
                int remain_index = intent.getIntExtra("remainindex", 0);
                remainphoto.setText(getString(R.string.remainphoto) + ": " + remain_index);
            } else if (YunTaiReplyAction.equals("timelapse_remain_view_visible")) {
                boolean visible = intent.getBooleanExtra("visible", false);
                if (visible) {
                    remainphoto.setVisibility(View.VISIBLE);
                } else {
                    remainphoto.setVisibility(View.GONE);
                }
            } else if (YunTaiReplyAction.equals("update_photo_album_icom")) {
                String mUri = intent.getStringExtra("path");
                Log.d(TAG, "onReceive_UPDATE_PHOTO_ALBUM_ICOM: " + mUri);
                if (mUri == null)
                    mUri = utilstool.getLast_Media_Path(context);
                bottom_menu.setPhoto_album(mUri);
                top_menu.setPhoto_album(mUri);
            } else if (YunTaiReplyAction.equals("recoder_error_to_make_view_reset")) {
                if (recodertopmenu != null) {
                    recodertopmenu.clearCurrentTimes();
                }
                String tag = intent.getStringExtra("M2Camera2");
                // HEVC failure shows a toast and starts the recorder again. Frame-rate failure
                // resets the UI, destroys the camera and restarts the preview. Any other tag
                // resets the UI only.
                if (tag != null && "m2_recorder_fail_hevc".equals(tag)) {
                    CameraUtils.getInstance().showToast(context, R.string.m2_recorder_fail_hevc);
                    BottomMenuVideoUtils.getInstance().start(myControlView, M2CameraAcitivity.this);
                } else if ("m2_recorder_fail_frame".equals(tag)) {//帧率不兼容，重新开启预览
                    CameraUtils.getInstance().showToast(M2CameraAcitivity.this, R.string.m2_device_nonsupport);
                    recoderErrorToMakeViewReset();
                    CameraUtils.getInstance().destroy(myControlView);//销毁摄像头实例变量
                    myControlView.setface(null, 0);
                    manual_mode_floating_window.change();
                    myglsurface.getCameraRender().sendStartCamera(true);
                } else {
                    CameraUtils.getInstance().showToast(M2CameraAcitivity.this, R.string.m2_device_nonsupport);
                    recoderErrorToMakeViewReset();
                }

            } else if (YunTaiReplyAction.equals("dowload_m2_firmware_complete")) {
                // Continues only when activityIsBackground reports true for the settings screen,
                // and only once the latest firmware info has arrived, because the dialog needs its
                // version string.
                if (!activityIsBackground(M2CameraAcitivity.this, M2SettingsActivity.class.getName()))
                    return;
                if (M2YunTaiHelper.getInstance().latestFirmWareVersionInfo == null)
                    return;
                boolean forcesUpdate = intent.getBooleanExtra("forcesUpdate", false);
                String newVersion = M2YunTaiHelper.getInstance().latestFirmWareVersionInfo.latestVersion;
                UpdateVersionUtil.showFirmwareUpdateDialog(context, newVersion, forcesUpdate);
            } else if (YunTaiReplyAction.equals("start_copy_medeia_to_sdcard")) {
                showCompoundBitmapDialog();
            } else if (YunTaiReplyAction.equals("end_copy_medeia_to_sdcard")) {
                if (compoundBitmapDialog != null && compoundBitmapDialog.isShowing()) {
                    compoundBitmapDialog.dismiss();
                }
                String path = intent.getStringExtra("path");
                if (path != null) {
                    // The copied source file is deleted on a new thread, so the file operation
                    // does not run on the receiver's thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(path);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }).start();
                }
            } else if (YunTaiReplyAction.equals("bluetooth_information_changed")) {
                Log.e(TAG, "onReceive: BLUETOOTH_INFORMATION_CHANGED");
            } else if (YunTaiReplyAction.equals("timelapse_start_recoder_timer")) {
                recodertopmenu.startDynamicTimer();
            } else if (YunTaiReplyAction.equals("format_flash_status")) {
                top_menu.setImageView_flash(false);
            }
        }
    }
}
