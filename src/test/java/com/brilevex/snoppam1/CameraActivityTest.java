package com.brilevex.snoppam1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.brilevex.common.Common;
import com.brilevex.common.helper.m1.FunctionCamera;
import com.brilevex.common.m1.M1Account;
import com.brilevex.snoppam1.activity.CameraActivity;
import com.brilevex.snoppam1.service.CameraService;
import com.brilevex.stubs.CameraStandIn;
import com.brilevex.stubs.M1Gimbal;
import com.brilevex.stubs.VendorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private final VendorService vendor = new VendorService();
    private M1Gimbal gimbal;
    private CameraActivity activity;

    @Before
    public void setUp() throws Exception {
        vendor.start();
        gimbal = M1Setup.start();
        M1Setup.connect(gimbal);
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        M1Setup.idle();
    }

    @After
    public void tearDown() {
        M1Setup.resetHelper();
        vendor.stop();
    }

    /** Footer buttons take one tap per 300 ms. */
    private void tap(int id) throws InterruptedException {
        Thread.sleep(310);
        activity.findViewById(id).performClick();
        M1Setup.idle();
    }

    @Test
    public void previewRunsModesAndFollowModesReachTheGimbalAndTheParameterPanelChangesTheCamera() throws Exception {
        Camera camera = FunctionCamera.getInstance().camera;
        assertTrue(shadowOf(camera).isPreviewing());

        tap(R.id.view_camera_footer_menu_btn_shootmode);
        tap(R.id.view_footer_shootmode_delayed_image);
        assertEquals(8, gimbal.shootMode);
        assertEquals(8, M1Account.getInstance().userInfo.yunTaiModel.shootOrder.data1);
        tap(R.id.view_camera_footer_menu_btn_shootmode);
        tap(R.id.view_footer_shootmode_panorama_image);
        assertEquals(7, gimbal.shootMode);
        tap(R.id.view_camera_footer_menu_btn_shootmode);
        tap(R.id.view_footer_shootmode_shoot_image);
        assertEquals(9, gimbal.shootMode);

        tap(R.id.view_camera_footer_menu_btn_omnitrack);
        tap(R.id.view_footer_trackmode_headlock_image);
        assertEquals(3, gimbal.trackMode);

        tap(R.id.view_camera_footer_menu_btn_tunning);
        tap(R.id.view_footer_parammode_shutter_image);
        SeekBar exposure = activity.findViewById(R.id.view_footer_parammode_seekbar);
        shadowOf(exposure).getOnSeekBarChangeListener().onProgressChanged(exposure, exposure.getMax(), true);
        String[] exposures = FunctionCamera.getInstance().cameraModel.getExPosureData();
        assertEquals(exposures[exposures.length - 1], FunctionCamera.getInstance().cameraModel.parameters.get("exposure-compensation"));
        tap(R.id.view_footer_parammode_flash_image);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }

    /** A saved ISO reaches the camera as the ISO setter opens, as its label and thumb show it. */
    @Test
    public void theIsoSetterSendsTheSavedIsoToTheCamera() throws Exception {
        M1Account.getInstance().userInfo.cameraProfile.iso = 3;
        tap(R.id.view_camera_footer_menu_btn_tunning);
        tap(R.id.view_footer_parammode_iso_image);

        assertEquals("400", FunctionCamera.getInstance().cameraModel.parameters.get("iso"));
    }

    /**
     * Panorama: the record button starts the gimbal, which reports its first position; each of the 14
     * positions is shot once and reported taken (the gimbal turns on and reports it), and after the last
     * the run ends and the stitch is saved.
     */
    @Test
    public void panoramaShootsEachPositionOnceThenSavesTheStitch() throws Exception {
        tap(R.id.view_camera_footer_menu_btn_shootmode);
        tap(R.id.view_footer_shootmode_panorama_image);
        tap(R.id.view_camera_footer_menu_record_start_layout);
        File album = new File(Environment.getExternalStorageDirectory(), "Brilevex");
        FileFilter saved = f -> f.isFile() && f.getName().endsWith(".jpg") && f.length() > 0;
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && (album.listFiles(saved) == null || album.listFiles(saved).length == 0); ) {
            CameraStandIn.feedPreviewFrames(FunctionCamera.getInstance().camera, 1); // a shot takes the next frame
            M1Setup.idleFor(200);
            Thread.sleep(50);
        }
        List<String> steps = new ArrayList<>();
        for (byte[] frame : gimbal.frames) {
            if ((frame[2] & 0xff) == 0x84) {
                steps.add(frame.length > 6 ? String.valueOf(frame[4]) : "end");
            }
        }
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "end"), steps);
        assertEquals(1, album.listFiles(saved).length);
    }

    /** Turning the phone: the screen follows through the camera service it binds (CameraService's accelerometer). */
    @Test
    public void turningThePhoneTurnsTheCameraScreen() {
        tilt(9.81f); // held on its left side: gravity along x
        assertEquals(CameraService.SP_LEFT_ORIENTATION_LANDSCAPE, Common.Config.ORIENTATION);
        tilt(-9.81f);
        assertEquals(CameraService.SP_RIGHT_ORIENTATION_LANDSCAPE, Common.Config.ORIENTATION);
    }

    /** The accelerometer's readings while a hand holds the phone at its new angle (a degree either way). */
    private void tilt(float gravityX) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 10; i++) {
            float shake = i % 2 == 0 ? 0.2f : -0.2f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{gravityX, shake, 0}).build());
        }
        M1Setup.idle();
    }

    /** The record button checks the phone's free storage (StatFs) before the gimbal and camera record. */
    @Test
    public void theRecordButtonStartsRecordingWhenTheStorageHasRoom() throws Exception {
        tap(R.id.view_camera_footer_menu_btn_shootmode);
        tap(R.id.view_footer_shootmode_shoot_image);
        tap(R.id.view_camera_footer_menu_record_start_layout);

        assertNotEquals(activity.getString(R.string.storage_is_almost_full), ShadowToast.getTextOfLatestToast());
        assertTrue(gimbal.recording);
        FunctionCamera.getInstance().stopRecording();
    }

    /** A panorama shot: the next preview frame is saved as a JPEG (YuvImage) of the preview's size. */
    @Test
    public void aPanoramaShotSavesThePreviewFrameAsAJpeg() {
        FunctionCamera camera = FunctionCamera.getInstance();
        File folder = new File(Common.Config.M1_PATH_PANORAMA_TAMP);
        camera.onCapture();
        camera.startCapture();
        CameraStandIn.feedPreviewFrames(camera.camera, 1);

        File[] shots = folder.listFiles((d, name) -> name.endsWith(".jpg"));
        assertEquals(1, shots.length);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shots[0].getPath(), bounds);
        assertEquals(M1Account.getInstance().userInfo.cameraProfile.width, bounds.outWidth);
        assertEquals(M1Account.getInstance().userInfo.cameraProfile.height, bounds.outHeight);
    }

    @Test
    public void aGimbalNotYetActivatedIsActivatedFromTheCameraScreen() {
        gimbal.activated = false;
        M1Setup.connect(gimbal);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        M1Setup.idle();

        assertTrue(gimbal.activated);
        assertEquals(activity.getString(R.string.activity_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBatteryIconReadsTheGimbalsStatus() {
        gimbal.setBattery(40);
        com.brilevex.snoppam1.utils.YunTaiHelper.getInstance().readCharacteristicFF7();
        M1Setup.idle();

        ImageView battery = activity.findViewById(R.id.view_camera_header_menu_btn_bluetooth);
        assertEquals(R.mipmap.bluetoothbattery40, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }
}
