/*
 * Runs the camera preview screen, tying header, footer and record views to the FunctionCamera
 * singleton, the CameraService orientation feed and YunTai broadcast replies. onResume registers
 * the receiver and binds the service, and onPause undoes both, so the two must stay paired. The
 * surface listener opens the camera, and onCameraListener fills the header's grid and size lists.
 * In panorama mode (recordMode 7) each captured file is added to panoramaListData. The gimbal is
 * then told to move, and each step reply either triggers the next capture or stitches all the
 * frames. stepNum and panoramaListData are shared by the callbacks, the receiver and mHandler.
 */
package com.brilevex.snoppam1.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.common.Common;
import com.brilevex.common.helper.m1.CameraHelper;
import com.brilevex.common.helper.m1.FunctionCamera;
import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.m1.CameraSize;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.activity.SettingActivity;
import com.brilevex.snoppam1.activity.SettingBluetoothActivity;
import com.brilevex.snoppam1.activity.newactivity.FileListActivity;
import com.brilevex.snoppam1.service.CameraService;
import com.brilevex.atom2.task.LoopTask;
import com.brilevex.common.utils.Logger;
import com.brilevex.snoppam1.utils.YunTaiHelper;
import com.brilevex.snoppam1.utils.panoramic.CommonFunction;
import com.brilevex.snoppam1.utils.panoramic.PanoramicBackgroudShowUtil;
import com.brilevex.snoppam1.utils.panoramic.PanoramicPicture;
import com.brilevex.snoppam1.view.CameraFooterMenuView;
import com.brilevex.snoppam1.view.CameraFooterRecordView;
import com.brilevex.snoppam1.view.CameraHeaderMenuView;
import com.brilevex.snoppam1.view.CameraPhysicalTrackView;
import com.brilevex.snoppam1.view.dialog.TutorialsDialog;
import com.brilevex.snoppam1.widget.CameraLine;

import java.util.ArrayList;

public class CameraMainFragment extends Fragment {

    /**
     * Computed from the runtime class, so a subclass would log under its own simple name; every
     * Logger call in this class uses it.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Cached across onCreateView calls, so a second call reuses the same view tree but still
     * repeats every findViewById and listener setup below.
     */
    private View mView = null;


    private CameraLine cameraLine = null;
    private CameraFooterMenuView footerMenuView = null;
    private CameraHeaderMenuView headerMenuView = null;
    private CameraFooterRecordView footerRecordView = null;
    private CameraPhysicalTrackView physicalTrackView;
    private TextureView camearView = null;
    private ImageView autoFocusView = null;

    //ui
    private int direction = -1;

    /**
     * Last grid mode applied by onCameraGridLineChanged (0 hidden, 1 grid only, 2 grid with
     * diagonals); the -1 start means the first call with any tag is applied.
     */
    private int GRID_TYPE = -1;
    /**
     * Refreshed from the TextureView on every global layout pass by the listener registered in
     * onCreateView.
     */
    private int height = 0;
    private int width = 0;
    private boolean isGridEnable = false;

    private CheckBox alignmentBox;
    private RelativeLayout alignmentLayout;
    private RelativeLayout alignmentSureContainer;
    private RelativeLayout alignmentTipContainer;

    private boolean isRecord = false;
    /**
     * Last chosen Bluetooth icon; it persists between broadcasts, so a battery byte outside every
     * mapped range leaves the previous icon showing.
     */
    private int resourceBatteryImage = R.mipmap.bluetoothbattery0;

    //Manager
    private FunctionCamera functionCamera;

    /**
     * Paths of the panorama frames captured in this session, in capture order: appended in
     * onCapture, decoded in parsePanoramaStep and deleted from disk in initPanorama.
     */
    private ArrayList<String> panoramaListData;

    /**
     * Grid option labels handed to the header; they are the same strings onCreateView compares
     * against the saved tipGrid.
     */
    private ArrayList<String> topLineData;
    /**
     * Frame-size options for the header, rebuilt by packageFpsData whenever the camera opens or
     * the shooting mode changes.
     */
    private ArrayList<CameraSize> topFpsData;
    private RelativeLayout panoramic_rl;
    private LinearLayout panoramic_ll;
    private ProgressBar panoramic_rotote;
    private ImageView panoramic_hint_img;
    private TextView panoramic_save_tex;
    /**
     * Owns the panorama overlay views; every panorama phase change (capturing a step, stitching,
     * reset) goes through its setUI.
     */
    private PanoramicBackgroudShowUtil panoramicBackgroudShowUtil;
    /**
     * The clear and timeout codes are handled identically by mHandler, both ending in
     * initPanorama.
     */
    private final int MSG_CLEAR_PANORAMA_DATA = 101;
    private final int MSG_TIMEOUT_PANORAMA = 102;
    private final int MSG_YUNTAI_CAPTURE_NEXT = 103;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_camera_main, container, false);
        }


        // The flag is set on the host activity's window, so the whole activity keeps the display
        // awake, not just this fragment.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        physicalTrackView = (CameraPhysicalTrackView) mView.findViewById(R.id.fragment_camera_main_physicaltrack_view);
        cameraLine = (CameraLine) mView.findViewById(R.id.fragment_camera_main_camereline_view);
        footerMenuView = (CameraFooterMenuView) mView.findViewById(R.id.fragment_camera_main_footer_view);
        headerMenuView = (CameraHeaderMenuView) mView.findViewById(R.id.fragment_camera_main_header_view);
        footerRecordView = (CameraFooterRecordView) mView.findViewById(R.id.fragment_camera_main_record_view);
        camearView = (TextureView) mView.findViewById(R.id.fragment_camera_main_camera_view);
        alignmentLayout = (RelativeLayout) mView.findViewById(R.id.rl_alignment_line_container);
        alignmentTipContainer = (RelativeLayout) mView.findViewById(R.id.rl_alignment_tip_container);
        alignmentSureContainer = (RelativeLayout) mView.findViewById(R.id.rl_alignment_sure_container);
        alignmentBox = (CheckBox) mView.findViewById(R.id.cb_switch_hide_alignment);
        autoFocusView = (ImageView) mView.findViewById(R.id.fragment_camera_main_autofocus_image);

        //初始化数据相关
        initData();


        // The grid starts hidden; the saved tipGrid preference checked at the end of this method
        // may turn it back on.
        cameraLine.setShowGrideLine(false);

        headerMenuView.setOnHeaderMenuListener(onHeaderMenuListener);

        footerMenuView.setActivity(getActivity());
        footerMenuView.setOnFootMenuListener(onFootMenuListener);

        footerRecordView.setActivity(getActivity());
        footerRecordView.setOnFootRecordListener(onFootRecordListener);

        // On each layout pass, copies the focus indicator's size and position into the shared
        // cameraProfile; getX and getY are floats truncated to int.
        autoFocusView.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        M1Account.getInstance().userInfo.cameraProfile.autoFocusWidth = autoFocusView.getWidth();
                        M1Account.getInstance().userInfo.cameraProfile.autoFocusHeight = autoFocusView.getHeight();
                        M1Account.getInstance().userInfo.cameraProfile.autoFocusX = (int) autoFocusView.getX();
                        M1Account.getInstance().userInfo.cameraProfile.autoFocusY = (int) autoFocusView.getY();
                    }
                });
        // Keeps width and height in step with the preview view, since its size is only known after
        // layout.
        camearView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                height = camearView.getHeight();
                width = camearView.getWidth();
            }
        });

        panoramic_rl = (RelativeLayout) mView.findViewById(R.id.panoramic_rl);
        panoramic_ll = (LinearLayout) mView.findViewById(R.id.panoramic_ll);
        panoramic_rotote = (ProgressBar) mView.findViewById(R.id.panoramic_rotote);
        panoramic_hint_img = (ImageView) mView.findViewById(R.id.panoramic_hint_img);
        panoramic_save_tex = (TextView) mView.findViewById(R.id.panoramic_save_tex);
        // Must follow the findViewById calls above because the util is built from those overlay
        // views.
        panoramicBackgroudShowUtil = new PanoramicBackgroudShowUtil(panoramic_rl, panoramic_rotote, panoramic_hint_img, panoramic_save_tex, getActivity());
        // Chooses between the alignment screen and the normal menus from the saved appModel flag.
        decideIsShowAligmentLine();


        // Maps the saved label to a grid tag: "None" leaves the grid hidden and GRID_TYPE at -1;
        // "Grid Line" gives 1; any other value, including null, gives 2.
        String tipGrid = M1Account.getInstance().userInfo.cameraProfile.tipGrid;
        if (!"None".equals(tipGrid)) {
            int gridType;
            if ("Grid Line".equals(tipGrid)) {
                gridType = 1;
            } else {
                gridType = 2;
            }
            // Goes through the header listener so GRID_TYPE is recorded just as it would be for a
            // user choice.
            onHeaderMenuListener.onCameraGridLineChanged(gridType);
        }
        return mView;
    }


    /**
     * Hides all three control bars so only the alignment overlay sits over the preview.
     */
    public void showAligmentLine() {
        footerRecordView.setVisibility(View.GONE);
        headerMenuView.setVisibility(View.GONE);
        footerMenuView.setVisibility(View.GONE);
        alignmentLayout.setVisibility(View.VISIBLE);
    }


    private TutorialsDialog.Builder tutorialsBuilder;

    /**
     * Shows the tutorial only while the stored start count is zero or below. updataAppStartNum
     * then runs either way, so the count is updated even when no dialog appears.
     */
    private void decideIsShowTurorialsDialog() {
        if (M1Account.getInstance().userInfo.appModel.startNum <= 0) {
            tutorialsBuilder = TutorialsDialog.Builder.createBuilder(getActivity());
            tutorialsBuilder.createDialog();
        }
        M1Account.getInstance().updataAppStartNum();

    }

    /**
     * Picks the initial layout, then wires the alignment controls. The checkbox changes the flag
     * only in memory, and the confirm button persists it.
     */
    private void decideIsShowAligmentLine() {
        //矩形框
        if (M1Account.getInstance().userInfo.appModel.isAligmentLine) {
            showAligmentLine();
        } else {
            showMenuLayout();
        }
        // Confirming saves appModel, including whatever isAligmentLine the checkbox last set, and
        // switches to the menu layout.
        alignmentSureContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i(TAG, "对角线:" + M1Account.getInstance().userInfo.appModel.isAligmentLine);
                M1Account.getInstance().updataAppModel();
                showMenuLayout();
            }
        });

        alignmentBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Inverted: a checked box means the alignment screen should not appear, so
                // checking it stores false.
                M1Account.getInstance().userInfo.appModel.isAligmentLine = !isChecked;
            }
        });
        // A zero-duration animation applies the -90 degree rotation to the tip container at once
        // rather than animating it.
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator = ObjectAnimator.ofFloat(alignmentTipContainer, "rotation", 0f, -90f);
        animatorSet.play(animator);
        animatorSet.setDuration(0).start();
    }


    /**
     * Reuses the panorama list when it exists, clearing it instead of reallocating. It creates the
     * receiver that onResume registers later and defaults the camera to BACK when the profile has
     * none.
     */
    private void initData() {


        if (panoramaListData == null) {
            panoramaListData = new ArrayList<>();
        } else {
            panoramaListData.clear();
        }

        //相机
        functionCamera = FunctionCamera.getInstance();

        //广播
        mYunTaiReplyReceiver = new YunTaiReplyReceiver();

        //数据
        if (M1Account.getInstance().userInfo.cameraProfile.cameraID == null) {
            M1Account.getInstance().userInfo.cameraProfile.cameraID = CameraHelper.CameraID.BACK;
        }

    }


    /**
     * Always yields the same three labels in the same order; reusing the list keeps any reference
     * the header already holds valid.
     */
    private void packageLineData() {

        if (topLineData == null) {
            topLineData = new ArrayList<>();
        } else {
            topLineData.clear();
        }
        topLineData.add("None");
        topLineData.add("Grid Line");
        topLineData.add("Grid+Diagonals");
    }

    /**
     * Clears the list, has FunctionCamera rebuild its model, then for modes 7, 8 and 9 points
     * topFpsData at cameraModel.videoSizes itself. That is the same list object, not a copy. For
     * any other mode it stays the empty cleared list.
     */
    private void packageFpsData() {

        if (topFpsData == null) {
            topFpsData = new ArrayList<>();
        } else {
            topFpsData.clear();
        }
        FunctionCamera.getInstance().packCameraModel();
        switch (M1Account.getInstance().userInfo.cameraProfile.recordMode) {
            case 7:
                topFpsData = FunctionCamera.getInstance().cameraModel.videoSizes;
                break;

            case 8:
            case 9:
                topFpsData = FunctionCamera.getInstance().cameraModel.videoSizes;
                break;

        }


    }

    /**
     * Registration and binding here are mirrored by onPause. BIND_AUTO_CREATE starts CameraService
     * if needed, and its binder arrives later through cameraServiceConnection.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume");
        /**
         * 注册广播
         */
        getActivity().registerReceiver(mYunTaiReplyReceiver, makeYunTaiReplyIntentFilter());
        Intent intent = new Intent(getActivity(), CameraService.class);
        getActivity().bindService(intent, cameraServiceConnection, Context.BIND_AUTO_CREATE);


        //云台未初始化时记录日志
        if(YunTaiHelper.getInstance()==null)
        {
            Logger.i(TAG, "YunTaiHelper Null");
        }


        // A matched device first shows the empty-battery icon until an ACTION_DATA_FF7 broadcast
        // carries a real level.
        if (YunTaiHelper.getInstance().isBluetoothMatch()) {
            headerMenuView.updataBluetoothImageRes(R.mipmap.bluetoothbattery0);
        } else {
            headerMenuView.updataBluetoothImageRes(R.mipmap.bluetooth_disconnect);

        }

        // If the surface already exists, the listener installed earlier stays in place. Otherwise
        // the new listener opens the camera once the surface is ready.
        if (!camearView.isAvailable()) {
            camearView.setSurfaceTextureListener(new CameraSurfaceTextureListener());

        }




    }


    /**
     * Must mirror onResume, because unregistering a receiver that is not registered makes Android
     * throw IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.i(TAG, "onPause");
        getActivity().unbindService(cameraServiceConnection);
        getActivity().unregisterReceiver(mYunTaiReplyReceiver);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    /**
     * Returns to the normal shooting controls: alignment and record views hidden, header and
     * footer menus shown, with the tutorial check first.
     */
    private void showMenuLayout() {
        //决定是否可以打开教程界面对话框
        if (M1Account.getInstance().userInfo.appModel.startNum <= 0) {
            decideIsShowTurorialsDialog();
        }
        //矩形框
        alignmentLayout.setVisibility(View.GONE);
        footerRecordView.setVisibility(View.GONE);
        headerMenuView.setVisibility(View.VISIBLE);
        footerMenuView.setVisibility(View.VISIBLE);
    }


    /**
     * Replaces the menus with the record footer and tells it the current recordMode so it can show
     * the matching controls.
     */
    private void showRecordLayout() {
        //矩形框
        alignmentLayout.setVisibility(View.GONE);
        headerMenuView.setVisibility(View.GONE);
        footerMenuView.setVisibility(View.GONE);

        //Record Layout
        footerRecordView.setVisibility(View.VISIBLE);
        footerRecordView.showRecordView(M1Account.getInstance().userInfo.cameraProfile.recordMode);
    }

    /**
     * Ends a panorama session: zeroes the local and helper step counters, hides the overlay,
     * deletes every captured frame from disk and empties the list before showing the menus again.
     */
    private void initPanorama() {
        stepNum = 0;
        panoramicBackgroudShowUtil.setUI(false, 2, -1);
        YunTaiHelper.getInstance().panoramaControlStep = 0;

        if (panoramaListData != null) {
            for (int i = 0; i < panoramaListData.size(); i++) {
                FileUtil.deleteFile(panoramaListData.get(i));
            }
        }
        panoramaListData.clear();
        showMenuLayout();
    }

    /**
     * Constructed with no Looper, so it is bound to the thread that creates the fragment;
     * PanoramicPicture reports its stitching result to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case MSG_CLEAR_PANORAMA_DATA:
                case MSG_TIMEOUT_PANORAMA:
                    Logger.i(TAG, "全景超时");
                    initPanorama();
                    break;
                case 236://全景合成成功
                    // Cancels the pending three-minute timeout first so it cannot fire later and
                    // reset a newer panorama session.
                    mHandler.removeMessages(MSG_TIMEOUT_PANORAMA);
                    Logger.i(TAG, "全景合成成功");
                    initPanorama();

                    break;
                case 237://全景合成失败
                    mHandler.removeMessages(MSG_TIMEOUT_PANORAMA);
                    Logger.i(TAG, "全景合成失败");
                    initPanorama();

                    break;
            }
        }
    };

    //#################################### Camera 相关###############################
    private CameraHeaderMenuView.OnHeaderMenuListener onHeaderMenuListener = new CameraHeaderMenuView.OnHeaderMenuListener() {
        @Override
        public void onCameraGridLineChanged(int tag) {
            // Ignores a repeat of the current mode so the grid is not redrawn needlessly.
            if (GRID_TYPE == tag) {
                return;
            }
            GRID_TYPE = tag;
            switch (tag) {
                case 0:
                    cameraLine.setVisibility(View.GONE);
                    cameraLine.setShowGrideLine(false);
                    break;
                case 1:
                    cameraLine.setVisibility(View.VISIBLE);
                    cameraLine.onlyShowGrideLine(true);
                    break;

                case 2:
                    cameraLine.setVisibility(View.VISIBLE);
                    cameraLine.onlyShowGrideLine(false);
                    break;
            }
        }

        @Override
        public void onBluetoothClickListener() {
            getActivity().startActivity(new Intent(getActivity(), SettingBluetoothActivity.class));

        }

        @Override
        public void onSetClickListener() {
            getActivity().startActivity(new Intent(getActivity(), SettingActivity.class));
        }

        @Override
        public void onHzClickListener(CameraSize cameraSize) {
            // Reopens the camera at the chosen size; FunctionCamera then calls the
            // onOpen(CameraSize) overload, which restarts the preview.
            functionCamera.open(cameraSize);
        }

        @Override
        public void onMediolibClickListener() {
            // Started from the activity, so the result for request code 0 reaches the activity's
            // onActivityResult, not this fragment's.
            getActivity().startActivityForResult(new Intent(getActivity(), FileListActivity.class), 0);
        }

    };

    private CameraFooterMenuView.OnFootMenuListener onFootMenuListener = new CameraFooterMenuView.OnFootMenuListener() {
        @Override
        public void startRecord() {
            Logger.i(TAG, "startRecord");
            // The gimbal is notified before the camera starts. Mode 7 takes the first panorama
            // frame, mode 8 starts timelapse with the orientation last stored by the service
            // callback, and mode 9 records and starts tracking if enabled.
            YunTaiHelper.getInstance().startRecoding();
            switch (M1Account.getInstance().userInfo.cameraProfile.recordMode) {
                case 7:
                    Logger.i(TAG, "启动拍摄模式 全景");
                    FunctionCamera.getInstance().onCapture();
                    break;
                case 8:
                    Logger.i(TAG, "启动拍摄模式 延时");
                    FunctionCamera.getInstance().startTimelapse(Common.Config.ORIENTATION);

                    break;
                case 9:
                    Logger.i(TAG, "启动拍摄模式 普通");
                    FunctionCamera.getInstance().startRecording(90);
                    if (physicalTrackView.isEnable) {
                        physicalTrackView.startTrack();
                    }
                    break;

            }
            // The elapsed-time display is skipped for panorama, which is a series of stills driven
            // by the step replies.
            if (M1Account.getInstance().userInfo.cameraProfile.recordMode != 7) {
                startRecordTime();
            }
            showRecordLayout();
        }

        @Override
        public void onSwitchCamera() {
            // After switching cameras the header's size list is refreshed, since the other camera
            // may offer different sizes.
            functionCamera.toggle(M1Account.getInstance().userInfo.cameraProfile);
            headerMenuView.topFpsDataChangeNotify();

        }

        @Override
        public void onPhysicalTrac(boolean isEnable) {
            // Physical tracking works from the preview TextureView, so it needs camearView to be
            // on screen.
            if (isEnable) {
                physicalTrackView.open(camearView);
            } else {
                physicalTrackView.close();
            }

        }
    };

    CameraFooterRecordView.OnFootRecordListener onFootRecordListener = new CameraFooterRecordView.OnFootRecordListener() {
        @Override
        public void stopRecord() {
            // Stops the gimbal first, then the mode-specific camera work, then the timer, and
            // finally restores the menus.
            YunTaiHelper.getInstance().stopRecoding();
            switch (M1Account.getInstance().userInfo.cameraProfile.recordMode) {
                case 7:
                    Logger.i(TAG, "关闭拍摄模式 全景");
                    // Resetting before stopCapture deletes the frames captured so far, so an
                    // interrupted panorama leaves no partial files.
                    initPanorama();
                    FunctionCamera.getInstance().stopCapture();
                    break;
                case 8:
                    Logger.i(TAG, "关闭拍摄模式 延时");
                    FunctionCamera.getInstance().stopTimelapse();
                    break;
                case 9:
                    Logger.i(TAG, "关闭拍摄模式 普通");
                    FunctionCamera.getInstance().stopRecording();
                    if (physicalTrackView.isEnable) {
                        physicalTrackView.stopTrack();
                    }
                    break;

            }
            stopRecordTime();
            showMenuLayout();
        }

        @Override
        public void resumeRecord() {
            // Resume and pause go straight to FunctionCamera without changing layout or timer
            // state.
            FunctionCamera.getInstance().onResume();
        }

        @Override
        public void pauseRecord() {
            FunctionCamera.getInstance().onPause();
        }
    };


    //#################################### Sensor 相关###############################
    private CameraService cameraService;
    private CameraService.CameraBinder cameraBinder;

    /**
     * The cast to CameraBinder works only because CameraService runs in this process and returns
     * that binder type.
     */
    private ServiceConnection cameraServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.i(TAG, "cameraServiceConnection onServiceConnected");
            cameraBinder = (CameraService.CameraBinder) service;
            cameraService = cameraBinder.getService();
            cameraService.setOnOrientationChangeLisen(new CameraService.OnDirectionChangeListener() {
                @Override
                public void drientationChangeLisen(int orientation) {
                    Logger.d(TAG, "[orientation]orientationA = " + orientation);
                    // Repeated orientations are dropped. A new one is stored globally in
                    // Common.Config.ORIENTATION, which the timelapse start reads, and then the
                    // header and footer rotate.
                    if (direction == orientation) {
                        Logger.d(TAG, "方位相同");
                        return;
                    }
                    Common.Config.ORIENTATION = orientation;
                    headerMenuView.onDirectionChange(getActivity(), orientation);
                    footerMenuView.onDirectionChange(getActivity(), orientation);
                }
            });


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; cameraService and cameraBinder keep their last values.
            Logger.i(TAG, "onServiceDisconnected");
        }
    };


    /**
     * Opens the camera once a surface exists. Returning false from onSurfaceTextureDestroyed tells
     * TextureView the app will release the SurfaceTexture itself.
     */
    private class CameraSurfaceTextureListener implements TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Logger.i(TAG, "onSurfaceTextureAvailable");
            functionCamera.setOnCameraListener(camearView, onCameraListener);
            functionCamera.open(M1Account.getInstance().userInfo.cameraProfile);


        }

        @Override
        public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, int width, int height) {
        }


        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }


        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Runs on every new frame, but the flag limits the extra open to the first frame
            // delivered while isPreviewStart is false.
            if (!isPreviewStart) {
                functionCamera.open(M1Account.getInstance().userInfo.cameraProfile);
                isPreviewStart = true;
            }
        }
    }



    //#################################### 拍摄 相关###############################
    private int stepNum = 0;
    private boolean isPreviewStart = false;
    /**
     * The byte overload handles a full open and rebuilds both option lists for the header. The
     * CameraSize overload only restarts the preview at the new size.
     */
    private FunctionCamera.OnCameraListener onCameraListener = new FunctionCamera.OnCameraListener() {
        @Override
        public void onOpen(byte cameraID) {
            functionCamera.startPreview();
            packageLineData();
            packageFpsData();
            headerMenuView.setCameraData(topLineData, topFpsData);
            functionCamera.setSufaceSize();
        }

        @Override
        public void onOpen(CameraSize cameraSIze) {
            functionCamera.startPreview();
            functionCamera.setSufaceSize(cameraSIze);
        }

        @Override
        public void onCapture(String fileName) {
            Logger.i(TAG, "onCapture=" + fileName);
            panoramaListData.add(fileName);

            // The delay runs through mHandler, so the overlay update and the gimbal command run on
            // the handler's thread.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    panoramicBackgroudShowUtil.setUI(true, YunTaiHelper.getInstance().screenOrientation, stepNum);
                    YunTaiHelper.getInstance().sendPanoramaControl(stepNum);
                }
            },1000);


        }
    };

    private LoopTask recordTimeTask = null;

    /**
     * A new LoopTask is made per recording. onRun captures the start time once, and each onLoop
     * passes that same start time to the record view, then sleeps 500 ms to throttle updates.
     */
    public void startRecordTime() {
        recordTimeTask = new LoopTask(new LoopTask.Task() {
            long time;

            @Override
            public void onRun() {
                time = System.currentTimeMillis();

            }

            @Override
            public void onLoop() {
                footerRecordView.updataRecordTime(time);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
        recordTimeTask.onStart();
    }

    /**
     * The null check covers a stop before any recording has started the timer.
     */
    public void stopRecordTime() {
        if (null != recordTimeTask) {
            recordTimeTask.onStop();
        }
    }

    //#################################### yuntai 接受 相关###############################

    public class YunTaiReplyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action string. Several actions in the filter match no branch below
            // and are received without effect.
            final String action = intent.getAction();

            if (action.equals("com.brilevex.bluetooth.le.ACTION_DATA_FF7")) {
                byte[] b = intent.getByteArrayExtra("com.brilevex.bluetooth.le.EXTRA_DATA");
                // At least 8 bytes are required because byte index 7 carries the battery level.
                if (b == null || b.length < 8) {
                    Logger.d(TAG, "数据错误，数据长度小于八");
                    return;
                }
                //电量
                int battery = b[7] & 0xff;

                // The unsigned level picks an icon, for example 0x37 = 55 falls in 41..60 and
                // gives the 60 icon. Exactly 120 and exactly 150 have their own icons, and values
                // like 105 or 200 keep the previous one.
                if (battery <= 10) {
                    resourceBatteryImage = R.mipmap.bluetoothbattery0;
                } else if (battery > 10 && battery <= 20) {
                    resourceBatteryImage = R.mipmap.bluetoothbattery20;
                } else if (battery > 20 && battery <= 40) {
                    resourceBatteryImage = R.mipmap.bluetoothbattery40;
                } else if (battery > 40 && battery <= 60) {
                    resourceBatteryImage = R.mipmap.bluetoothbattery60;
                } else if (battery > 60 && battery <= 80) {
                    resourceBatteryImage = R.mipmap.bluetoothbattery80;
                } else if (battery > 80 && battery <= 100) {
                    resourceBatteryImage = R.mipmap.bluetoothbattery100;
                } else if (battery == 120) {
                    resourceBatteryImage = R.mipmap.bluetoothbatterying;
                } else if (battery == 150) {
                    resourceBatteryImage = R.mipmap.bluetoothbatteryed;
                }

                headerMenuView.updataBluetoothImageRes(resourceBatteryImage);

            } else if (action.equals("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS")) {
                // Match and connection changes reset the icon to empty battery or disconnected
                // until fresh battery data arrives.
                if (YunTaiHelper.getInstance().isBluetoothMatch()) {
                    resourceBatteryImage = R.mipmap.bluetoothbattery0;
                } else {
                    resourceBatteryImage = R.mipmap.bluetooth_disconnect;
                }

                headerMenuView.updataBluetoothImageRes(resourceBatteryImage);

            } else if (action.equals("com.brilevex.bluetooth.le.ACTION_CONNECT_STATE")) {
                if (YunTaiHelper.getInstance().isBluetoothMatch()) {
                    resourceBatteryImage = R.mipmap.bluetoothbattery0;
                } else {
                    resourceBatteryImage = R.mipmap.bluetooth_disconnect;
                }
                headerMenuView.updataBluetoothImageRes(resourceBatteryImage);
            } else if (action.equals("com.brilevex.bluetooth.le.ACTION_HEART_STATA")) {

            } else if (action.equals("yuntai_record_mode_voide") || action.equals("yuntai_record_mode_panorama")) {

                //模式切换返回
                if (intent.getBooleanExtra("com.brilevex.bluetooth.le.EXTRA_DATA", false))
                    switchVideoMode(intent);

            } else if (action.equals("yuntai_record_mode_panorama")) {


            } else if (action.equals("com.brilevex.yuntai.panorama_step")) {
                // The device-reported step replaces stepNum (-1 if the extra is missing) before
                // parsePanoramaStep decides whether to advance it.
                int step = intent.getIntExtra("com.brilevex.yuntai.panorama_step", -1);
                boolean result = intent.getBooleanExtra("com.brilevex.bluetooth.le.EXTRA_DATA", false);
                stepNum = step;
                parsePanoramaStep(result);

            } else if (action.equals("yuntai_record_START")) {
                boolean result = intent.getBooleanExtra("com.brilevex.bluetooth.le.EXTRA_DATA", false);
                if (!result) {
                    return;
                }


            }
        }

    }

    /**
     * Applies a mode-switch reply: the track byte (default 0) selects a lock, horizontal, full or
     * physical UI. 16 also opens physical tracking, and other values change nothing.
     */
    private void switchVideoMode(Intent intent) {
        boolean isResult = intent.getBooleanExtra("com.brilevex.bluetooth.le.EXTRA_DATA", false);
        Logger.i(TAG, "switchVideoMode:isResult=" + isResult);
        if (!isResult) {
            return;
        }
        byte trackData = intent.getByteExtra("YUNTAI_EXTRA_TRACK", (byte) 0);
        byte shootData = footerMenuView.MODE_VIDEO;
        Logger.i(TAG, "switchVideoMode:trackData=" + trackData);

        //云台锁定模式
        switch (trackData) {
            case 3:
                footerMenuView.showTrackLockUi();
                break;
            case 4:
                footerMenuView.showTrackHorizontalUi();
                break;
            case 6:
                footerMenuView.showTrackAllUi();
                break;
            case 16:
                footerMenuView.showTrackPhysicalUi();
                onFootMenuListener.onPhysicalTrac(true);
                break;

        }

        //视频拍摄模式

        Logger.i(TAG, "switchVideoMode:shootData=" + shootData);
        // shootData comes from the footer's MODE_VIDEO constant and is matched against 9, 8 and 7,
        // the same numbers used for recordMode.
        switch (shootData) {
            case 9:
                footerMenuView.showVideoModeUi();
                break;

            case 8:
                footerMenuView.showDelayModeUi();
                break;
            case 7:
                footerMenuView.showPanoramaModeUi();
                break;
        }

        footerMenuView.closeMenuView();

        // Returns early when the stored shootOrder already equals the mode; that return also skips
        // storing trackData and refreshing the size list.
        switch (shootData) {
            case 9:
                if (9 == M1Account.getInstance().userInfo.yunTaiModel.shootOrder.data1) {
                    Logger.i(TAG, "Hander 已经是onRecordPerview");
                    return;
                } else {
                    Logger.i(TAG, "Hander onRecordPerview");
                }

                break;
            case 8:
                if (8 == M1Account.getInstance().userInfo.yunTaiModel.shootOrder.data1) {
                    Logger.i(TAG, "Hander 已经是onTimelapsePerview");
                    return;
                } else {
                    Logger.i(TAG, "Hander onTimelapsePerview");
                }

                break;
            case 7:
                if (7 == M1Account.getInstance().userInfo.yunTaiModel.shootOrder.data1) {
                    Logger.i(TAG, "Hander 已经是onCapturePreview");
                    return;
                } else {
                    Logger.i(TAG, "Hander onCapturePreview");
                }

                break;
        }


        // Persists the new shooting and track modes, then rebuilds the size list because
        // packageFpsData depends on recordMode.
        M1Account.getInstance().updataYunTaiVideo(shootData);
        M1Account.getInstance().updataYunTaiTarck(trackData);

        packageFpsData();
        headerMenuView.setCameraData(topLineData, topFpsData);


    }


    /**
     * A successful step advances stepNum, e.g. reported step 2 with success becomes 3, and
     * isPanoramaStepEnd then decides. At the end every frame is decoded and stitched, with a 3 *
     * 60 * 1000 = 180000 ms timeout armed. Otherwise the next frame is captured after one second.
     */
    private void parsePanoramaStep(boolean result) {
        Logger.i(TAG, "parsePanoramaStep:step=" + stepNum + ",result=" + result + ",panoramaAngle=" + (int) YunTaiHelper.getInstance().panoramaAngle);
        if (result) {
            stepNum++;
        }
        if (YunTaiHelper.getInstance().isPanoramaStepEnd(stepNum)) {
            panoramicBackgroudShowUtil.setUI(true, 2, -1);
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            for (int i = 0; i < panoramaListData.size(); i++) {
                // Decoding happens in onReceive, so for a receiver registered without a Handler it
                // runs on the main thread; a file that fails to decode adds a null entry.
                bitmaps.add(BitmapFactory.decodeFile(panoramaListData.get(i), CommonFunction.getBitmapOption(1)));
            }
            new PanoramicPicture(mHandler, bitmaps).startwork();
            mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT_PANORAMA, 3 * 60 * 1000);
            YunTaiHelper.getInstance().sendPanoramaControlEnd();
        } else {
            // A separate thread waits one second so the gimbal can settle; the capture result
            // comes back through onCameraListener.onCapture.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    functionCamera.startCapture();
                }
            }).start();
        }
    }

    private YunTaiReplyReceiver mYunTaiReplyReceiver;

    /**
     * Declares every action the receiver hears; only those with a branch in onReceive have any
     * effect.
     */
    private IntentFilter makeYunTaiReplyIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("yuntai_record_mode_voide");
        intentFilter.addAction("yuntai_record_mode_panorama");

        intentFilter.addAction("yuntai_setting_horizontal_follow_return");
        intentFilter.addAction("yuntai_record_horizontal_follow_return");
        intentFilter.addAction("yuntai_setting_head_lock_return");
        intentFilter.addAction("yuntai_record_head_lock_return");
        intentFilter.addAction("yuntai_setting_all_follow_return");
        intentFilter.addAction("yuntai_record_all_follow_return");
        intentFilter.addAction("yuntai_setting_stop_recording_return");

        intentFilter.addAction("yuntai_shooting_mode_time_lapse_start_return");
        intentFilter.addAction("yuntai_shooting_mode_time_lapse_check_return");
        intentFilter.addAction("yuntai_shooting_mode_time_lapse_switch_return");

        intentFilter.addAction("yuntai_shooting_mode_panorama_init_return");
        intentFilter.addAction("yuntai_shooting_mode_panorama_start_return");
        intentFilter.addAction("yuntai_shooting_mode_panorama_check_return");
        intentFilter.addAction("yuntai_shooting_end_return");
        intentFilter.addAction("yuntai_shooting_mode_panorama_switch_return");


        intentFilter.addAction("yuntai_shooting_mode_common_return");
        intentFilter.addAction("yuntai_active_order");
        intentFilter.addAction("yuntai_active_fault_prompt");

        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_DATA_FF7");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_HEART_STATA");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_CONNECT_STATE");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS");
        intentFilter.addAction("yuntai_apply_firmware_version_return");

        intentFilter.addAction("com.brilevex.yuntai.panorama_step");


        intentFilter.addAction("yuntai_record_START");

        return intentFilter;

    }
}
