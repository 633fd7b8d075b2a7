package com.brilevex.snoppaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.snoppaeditor.activity.M2CameraAcitivity;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.mylayout.BottomScrollViewMenu;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.stubs.MediaCodecStandIn;
import com.brilevex.stubs.ShadowActivityManagerNativeConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 2: the record button starts and stops the video modes' capture on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityManagerNativeConfiguration.class)
public class CaptureTest extends M2TestBase {

    @Test
    public void recordButtonStartsAndStopsAVideo() throws Exception {
        MediaCodecStandIn.install();
        M2CameraAcitivity activity = startCameraScreen().get();
        assertTrue(AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode);
        assertEquals(R.string.m2_ordinary_film, AppControlModel.getInstance().currentModelID);
        assertTrue(M2Camera2.getInstance().isCameraConfig());

        activity.findViewById(R.id.starcamera).performClick();
        assertTrue(waitFor(() -> BottomMenuVideoUtils.getInstance().currentRecorderStatue
                != BottomMenuVideoUtils.is_Init_Recorder_Statu, 3000));
        Thread.sleep(1100); // one press a second
        activity.findViewById(R.id.starcamera).performClick();
        assertTrue(waitFor(() -> BottomMenuVideoUtils.getInstance().currentRecorderStatue
                == BottomMenuVideoUtils.is_Init_Recorder_Statu, 5000));
    }

    @Test
    public void videoModesStartAndStopTheirCapture() throws Exception {
        MediaCodecStandIn.install();
        M2CameraAcitivity activity = startCameraScreen().get();
        M2YunTaiHelper.getInstance().setConnect(gimbal.getDevice());
        assertTrue(waitFor(() -> M2YunTaiHelper.getInstance().isBtRealConnect(), 3000));
        BottomScrollViewMenu menu = activity.findViewById(R.id.bottomscrollviewmenu);
        menu.initPickList(true, false);
        StringBuilder failed = new StringBuilder();
        for (int mode : new int[]{R.string.m2_face_tracking, R.string.m2_object_tracking, R.string.m2_slow_motion}) {
            menu.onSelected(null, modes(menu).indexOf(mode));
            waitFor(() -> AppControlModel.getInstance().currentModelID == mode && M2Camera2.getInstance().isCameraConfig(), 8000);
            Thread.sleep(1100);
            activity.findViewById(R.id.starcamera).performClick();
            boolean started = waitFor(() -> BottomMenuVideoUtils.getInstance().currentRecorderStatue
                    != BottomMenuVideoUtils.is_Init_Recorder_Statu, 3000);
            Thread.sleep(1100);
            activity.findViewById(R.id.starcamera).performClick();
            boolean stopped = waitFor(() -> BottomMenuVideoUtils.getInstance().currentRecorderStatue
                    == BottomMenuVideoUtils.is_Init_Recorder_Statu, 5000);
            if (!started || !stopped) {
                failed.append(activity.getString(mode)).append(started ? " (no stop) " : " (no start) ");
            }
        }
        assertEquals("", failed.toString());
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<Integer> modes(BottomScrollViewMenu menu) throws Exception {
        java.lang.reflect.Field f = BottomScrollViewMenu.class.getDeclaredField("residList");
        f.setAccessible(true);
        return (java.util.List<Integer>) f.get(menu);
    }
}
