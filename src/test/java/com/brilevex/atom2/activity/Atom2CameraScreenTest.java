package com.brilevex.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.widget.FrameLayout;

import com.brilevex.atom2.Atom2TestBase;
import com.brilevex.atom2.R;
import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.customview.scrollerview.BitmapScrollPicker;
import com.brilevex.atom2.layout.DelayVideoLayout;
import com.brilevex.atom2.layout.OrdinaryPhotoLayout;
import com.brilevex.atom2.layout.OrdinaryVideoLayout;
import com.brilevex.atom2.layout.PanoramaLayout;
import com.brilevex.atom2.layout.SlowMotionLayout;
import com.brilevex.atom2.layout.TrackDelayVideoLayout;
import com.brilevex.atom2.presenter.MainPresenter;
import com.brilevex.atom2.utils.SharedPreferencesUtils;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.stubs.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen's shooting modes and camera controls on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class Atom2CameraScreenTest extends Atom2TestBase {

    private static final Class<?>[] LAYOUTS = {null, PanoramaLayout.class, OrdinaryPhotoLayout.class,
            OrdinaryVideoLayout.class, DelayVideoLayout.class, DelayVideoLayout.class, TrackDelayVideoLayout.class,
            SlowMotionLayout.class};

    private void pickMode(Atom2Activity activity, int mode) {
        BitmapScrollPicker picker = activity.findViewById(R.id.secondShootingbitmapScrollPicker);
        picker.setSelectedPosition(mode);
        idle(800);
    }

    /**
     * Lets the mode's camera restarts finish: its capture session runs and stays while the delays
     * of the restarts still queued (200 and 1000 ms) pass.
     */
    private void cameraReady() throws InterruptedException {
        M2Camera2 camera = M2Camera2.getInstance();
        for (int i = 0; i < 10; i++) {
            waitUntil(() -> camera.isCameraConfig() && camera.getmPreviewSession() != null, 20000);
            CameraCaptureSession session = camera.getmPreviewSession();
            idle(1500);
            Thread.sleep(1000); // the camera threads run in real time, not on the main looper's clock
            if (camera.isCameraConfig() && camera.getmPreviewSession() == session) return;
        }
    }

    /** The current path is not {@code before} (so this test named it) and its file holds data. */
    private static boolean savedSince(String before) {
        String path = CameraUtils.getInstance().getCurrentPath();
        return path != null && !path.equals(before) && new java.io.File(path).length() > 0;
    }

    @Test
    public void eachShootingModeOpensItsLayout() {
        Atom2Activity activity = startCameraScreen().get();
        FrameLayout container = activity.findViewById(R.id.shootingModelContainer);
        for (int mode = 1; mode <= 7; mode++) {
            pickMode(activity, mode);
            assertEquals(mode, Atom2Account.getInstance().userInfo.currentShootingModel);
            assertEquals("mode " + mode, LAYOUTS[mode], container.getChildAt(0).getClass());
        }
    }

    @Test
    public void videoAndSlowMotionStartAndStop() throws Exception {
        Atom2Activity activity = startCameraScreen().get();
        MainPresenter presenter = ReflectionHelpers.getField(activity, "mainPresenter");
        for (int mode : new int[]{3, 7}) {
            pickMode(activity, mode);
            activity.bottomControlLayoutClickRecoderButtom();
            waitUntil(presenter::isRecorder, 2000);
            assertTrue("mode " + mode, presenter.isRecorder());
            activity.bottomControlLayoutClickRecoderButtom();
            waitUntil(() -> !presenter.isRecorder(), 2000);
            assertFalse("mode " + mode, presenter.isRecorder());
        }
    }

    @Test
    public void panoramaStartsOnTheGimbal() {
        SharedPreferencesUtils.saveNeverHintRocker(app);
        Atom2Activity activity = startCameraScreen().get();
        Communication.getInstance().setConnect(gimbal.getDevice());
        idle(1000);
        pickMode(activity, 1);
        activity.bottomControlLayoutClickRecoderButtom();
        idle(500);
        assertTrue(gimbal.panoramaRunning);
        assertNotNull(gimbal.lastFrame(0x42));
    }

    @Test
    public void manualSettingsReachTheCameraRequest() throws Exception {
        Atom2Activity activity = startCameraScreen().get();
        pickMode(activity, 2);
        cameraReady(); // the settings go to the photo mode's session, not one that a restart replaces
        // a shutter set while the ISO is on auto takes the ISO the camera measured, so the ISO comes after
        activity.professionalChangeShutter("1/60");
        activity.professionalChangeISO("400");
        activity.professionalChangeEV("1.0");
        activity.professionalChangeWB("3");
        activity.slideControlLayoutZoomParameterChange(5f, true);
        activity.slideControlLayoutFoucingParameterChange(0.5f, true);
        idle(500);
        CaptureRequest.Builder request = ReflectionHelpers.getField(M2Camera2.getInstance(), "mPreviewBuilder");
        assertEquals(400, (int) request.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) request.get(CaptureRequest.CONTROL_AE_MODE));
        assertNotNull(request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(1, (int) request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertTrue(request.get(CaptureRequest.CONTROL_AWB_MODE) != CaptureRequest.CONTROL_AWB_MODE_AUTO);
        assertTrue(request.get(CaptureRequest.SCALER_CROP_REGION).width() < 4000);
        assertEquals(0.5f, request.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0.001f);
        // once the camera has measured, a shutter speed reaches the request in nanoseconds
        activity.professionalChangeShutter("1/60");
        assertEquals(16_667_000L, (long) request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
    }

    @Test
    public void moreMenuSwitchesTakeEffect() {
        Atom2Activity activity = startCameraScreen().get();
        pickMode(activity, 2);
        ReflectionHelpers.callInstanceMethod(activity, "clickBottomMoreParameterView");
        idle(300);
        boolean grid = Atom2Account.getInstance().userInfo.settingsParameter.openGrid;
        boolean mirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;
        boolean lens = Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens;
        int flash = Atom2Account.getInstance().userInfo.cameraParameter.flash_mode;
        activity.findViewById(R.id.gridding).performClick();
        activity.findViewById(R.id.selfileMirror).performClick();
        activity.findViewById(R.id.anamorphicLens).performClick();
        activity.findViewById(R.id.flashlight).performClick();
        idle(300);
        assertEquals(!grid, Atom2Account.getInstance().userInfo.settingsParameter.openGrid);
        assertEquals(!mirror, Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror);
        assertEquals(!lens, Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens);
        assertTrue(flash != Atom2Account.getInstance().userInfo.cameraParameter.flash_mode);
    }

    @Test
    public void photoIsTakenAndSaved() throws Exception {
        Atom2Activity activity = startCameraScreen().get();
        pickMode(activity, 2);
        cameraReady();
        String before = CameraUtils.getInstance().getCurrentPath(); // the mode's preview may have named a video
        activity.bottomControlLayoutClickRecoderButtom();
        waitUntil(() -> savedSince(before), 20000);
        assertTrue(CameraUtils.getInstance().getCurrentPath(), savedSince(before));
        assertNotNull(android.graphics.BitmapFactory.decodeFile(CameraUtils.getInstance().getCurrentPath()));
    }

    @Test
    public void timeLapseModesRecordAVideo() throws Exception {
        Atom2Activity activity = startCameraScreen().get();
        MainPresenter presenter = ReflectionHelpers.getField(activity, "mainPresenter");
        Object delayHelper = ReflectionHelpers.getField(ReflectionHelpers.getField(presenter, "cameraHelper"), "yuvDelayHelper");
        for (int mode : new int[]{4, 5, 6}) {
            pickMode(activity, mode);
            cameraReady();
            activity.bottomControlLayoutClickRecoderButtom();
            assertTrue("mode " + mode, presenter.isRecorder());
            for (int i = 0; i < 5; i++) {
                waitUntil(() -> false, 300);
                CameraStandIn.runFrames(1);
            }
            activity.bottomControlLayoutClickRecoderButtom();
            waitUntil(() -> !presenter.isRecorder(), 2000);
            java.io.File video = new java.io.File((String) ReflectionHelpers.getField(delayHelper, "currentPath"));
            waitUntil(() -> video.length() > 0, 20000);
            assertTrue("mode " + mode + " " + video, video.length() > 0);
        }
    }

    @Test
    public void nightSceneIsTakenAndSaved() throws Exception {
        Atom2Activity activity = startCameraScreen().get();
        pickMode(activity, 0);
        cameraReady();
        String before = CameraUtils.getInstance().getCurrentPath();
        activity.bottomControlLayoutClickRecoderButtom();
        // five exposures, then their merge is saved under a new path
        waitUntil(() -> savedSince(before) && CameraUtils.getInstance().getCurrentPath().contains("night-scene"), 30000);
        String photo = CameraUtils.getInstance().getCurrentPath();
        assertTrue(photo, savedSince(before) && photo.contains("night-scene"));
        assertNotNull(android.graphics.BitmapFactory.decodeFile(photo));
    }

    @Test
    public void tappingTheZoomBarSetsTheZoom() {
        com.brilevex.atom2.customview.ZoomLevelSeekBar bar = new com.brilevex.atom2.customview.ZoomLevelSeekBar(app);
        bar.layout(0, 0, 550, 50);
        float[] zoom = {0};
        bar.setSeekBarLisener(new com.brilevex.atom2.customview.ZoomLevelSeekBar.SeekBarLisener() {
            public void onProgressChanged(float progress) { zoom[0] = progress; }
            public void actionDown() { }
            public void actionUp() { }
        });
        long t = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 275, 25, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 275, 25, 0));
        assertEquals(5.5f, zoom[0], 0.01f); // halfway along the track of 1..10
    }
}
