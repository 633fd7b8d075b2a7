package com.brilevex.snoppaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.snoppaeditor.activity.M2CameraAcitivity;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.mylayout.ManualModeMenu;
import com.brilevex.snoppaeditor.myview.NewBitmapScrollPicker;
import com.brilevex.snoppaeditor.myview.StringScrollPicker;
import com.brilevex.stubs.M2Gimbal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Manual ISO, shutter, focus and white balance reach the camera; zoom follows the gimbal's keys. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest extends M2TestBase {

    private static CaptureRequest.Builder request() {
        return M2Camera2.getInstance().getmPreviewBuilder();
    }

    private void pick(ManualModeMenu menu, int item) throws InterruptedException {
        Thread.sleep(350); // the menu takes one click per 300 ms
        menu.findViewById(item).performClick();
        idle(100);
    }

    @Test
    public void manualIsoShutterFocusAndWhiteBalanceReachTheCamera() throws Exception {
        AtomAcount.getInstance().userInfo.HcameraParameter.manual_mode = true;
        M2CameraAcitivity activity = startCameraScreen().get();
        ManualModeMenu menu = activity.findViewById(R.id.manual_mode_floating_window);
        StringScrollPicker values = menu.findViewById(R.id.ssp_mancalmode);

        pick(menu, R.id.ll_mancalmode_iso);
        values.selectNext(false);
        idle(200);
        String iso = ((TextView) menu.findViewById(R.id.tv_mancalmode_iso_value)).getText().toString();
        assertEquals(Integer.valueOf(iso), request().get(CaptureRequest.SENSOR_SENSITIVITY));

        pick(menu, R.id.ll_mancalmode_shuuter);
        values.selectNext(false);
        idle(200);
        assertNotNull(request().get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(AtomAcount.getInstance().userInfo.camera2Parameters.getExposure_time(),
                (long) request().get(CaptureRequest.SENSOR_EXPOSURE_TIME));

        pick(menu, R.id.ll_mancalmode_f);
        values.selectNext(false);
        idle(200);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) request().get(CaptureRequest.CONTROL_AF_MODE));
        assertNotNull(request().get(CaptureRequest.LENS_FOCUS_DISTANCE));

        pick(menu, R.id.ll_mancalmode_wb);
        NewBitmapScrollPicker balances = menu.findViewById(R.id.ssp_mancalmode1);
        balances.selectNext(false);
        idle(200);
        assertEquals(AtomAcount.getInstance().userInfo.camera2Parameters.getWhiteBalance(),
                (int) request().get(CaptureRequest.CONTROL_AWB_MODE));
    }

    @Test
    public void zoomFollowsTheGimbalsZoomKeys() {
        AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key = true;
        startCameraScreen();
        M2YunTaiHelper.getInstance().setConnect(gimbal.getDevice());
        waitFor(() -> M2YunTaiHelper.getInstance().isBtRealConnect(), 3000);

        gimbal.pressKey(0x11, M2Gimbal.KEY_ZOOM_IN);
        assertTrue(waitFor(() -> AtomAcount.getInstance().userInfo.camera2Parameters.getCameraZoom() >= 3, 3000));
        gimbal.pressKey(0x12, M2Gimbal.KEY_ZOOM_IN);
        idle(300);
        int held = AtomAcount.getInstance().userInfo.camera2Parameters.getCameraZoom();
        idle(1000);
        assertEquals(held, AtomAcount.getInstance().userInfo.camera2Parameters.getCameraZoom());
        Rect crop = request().get(CaptureRequest.SCALER_CROP_REGION);
        assertNotNull(crop);

        gimbal.pressKey(0x11, M2Gimbal.KEY_ZOOM_OUT);
        assertTrue(waitFor(() -> AtomAcount.getInstance().userInfo.camera2Parameters.getCameraZoom() < held, 3000));
        gimbal.pressKey(0x12, M2Gimbal.KEY_ZOOM_OUT);
    }

    @Test
    public void focusFollowsTheGimbalsRockerInManualMode() throws Exception {
        AtomAcount.getInstance().userInfo.HcameraParameter.manual_mode = true;
        gimbal.keys = new byte[]{6, 1, 1, 1}; // custom key: adjust the manual parameters
        startCameraScreen();
        M2YunTaiHelper.getInstance().setConnect(gimbal.getDevice());
        assertTrue(waitFor(() -> AtomAcount.getInstance().userInfo.HcameraParameter.key1_s == 5, 5000));

        for (int press = 0; press < 3; press++) { // ISO, shutter, then focus
            Thread.sleep(250);
            gimbal.pressKey(0x12, M2Gimbal.KEY_CUSTOM_2);
            idle(200);
        }
        Float before = request().get(CaptureRequest.LENS_FOCUS_DISTANCE);
        gimbal.moveRocker(-100, 0);
        assertTrue(waitFor(() -> request().get(CaptureRequest.LENS_FOCUS_DISTANCE) != null
                && !request().get(CaptureRequest.LENS_FOCUS_DISTANCE).equals(before), 3000));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) request().get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void draggingTheVideoPhotoSwitchFurtherToItsSideKeepsVideo() {
        M2CameraAcitivity activity = startCameraScreen().get();
        assertTrue(AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode);
        waitFor(() -> false, 1100); // the switch takes one change a second
        View change = activity.findViewById(R.id.video_picture_change);
        float y = change.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        change.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, change.getWidth() - 1, y, 0));
        change.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, -change.getWidth(), y, 0));
        change.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, -change.getWidth(), y, 0));
        idle(1000);
        assertTrue(AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode);
        assertEquals(R.string.m2_ordinary_film, AppControlModel.getInstance().currentModelID);
    }
}
