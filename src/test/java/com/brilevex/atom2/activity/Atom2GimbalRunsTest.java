package com.brilevex.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.brilevex.common.Recordings.sent;

import com.brilevex.atom2.Atom2TestBase;
import com.brilevex.atom2.R;
import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.customview.scrollerview.BitmapScrollPicker;
import com.brilevex.atom2.presenter.MainPresenter;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.atom2.utils.DataLoadsUtils;
import com.brilevex.atom2.utils.SharedPreferencesUtils;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.stubs.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** The camera screen's runs that the gimbal drives: panorama (mode 1) and track delay (mode 6), from the record button to their file. */
@RunWith(RobolectricTestRunner.class)
public class Atom2GimbalRunsTest extends Atom2TestBase {

    private Atom2Activity openConnected(int mode) throws InterruptedException {
        SharedPreferencesUtils.saveNeverHintRocker(app);
        Atom2Activity activity = startCameraScreen().get();
        connectGimbal();
        waitUntil(() -> Communication.getInstance().isBtRealConnect(), 5000);
        assertTrue(Communication.getInstance().isBtRealConnect());
        ((BitmapScrollPicker) activity.findViewById(R.id.secondShootingbitmapScrollPicker)).setSelectedPosition(mode);
        idle(2300);
        waitUntil(() -> M2Camera2.getInstance().isCameraConfig() && M2Camera2.getInstance().getmPreviewSession() != null, 20000);
        return activity;
    }

    /** 90 degrees: the gimbal turns to each of the 4 positions, each is shot once, and after the last the stitch is saved. */
    @Test
    public void panoramaShootsEachPositionOnceThenSavesTheStitch() throws Exception {
        Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle = 0;
        Atom2Activity activity = openConnected(1);
        activity.findViewById(R.id.recorder_start_stop).performClick();
        File album = new File(CameraUtils.BASE_PATH + "analogPanoramic/");
        waitUntil(() -> !gimbal.panoramaRunning && album.list() != null && album.list().length > 0
                && !new File(CameraUtils.BASE_PATH + "temporary/").exists(), 60000);
        assertEquals(List.of("1 90 0 0 0", "3 1", "3 2", "3 3", "2"), sent(gimbal.frames, 0x42));
        assertNotNull(android.graphics.BitmapFactory.decodeFile(album.listFiles()[0].getPath()));
    }

    /** Track delay of a minute at this photo interval: the record button sends the path; the gimbal turns to its start, the app records. */
    private MainPresenter startTrackDelay(int intervalMs) throws InterruptedException {
        Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayStartAngle = 0;
        Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayEndAngle = 2;
        Atom2Account.getInstance().userInfo.shootingModelParameter.shootingTrackDelayDurationg = 0; // 1 min
        Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval =
                DataLoadsUtils.getInstance().getDelayIntervalListInteger().indexOf(intervalMs);
        Atom2Activity activity = openConnected(6);
        MainPresenter presenter = ReflectionHelpers.getField(activity, "mainPresenter");
        activity.findViewById(R.id.recorder_start_stop).performClick();
        waitUntil(() -> sent(gimbal.frames, 0x43).size() > 1, 5000); // the camera's frames run on: the first photo may already be taken
        assertEquals("2", sent(gimbal.frames, 0x43).get(1)); // the gimbal's "at start" acknowledged (the tests check it is not answered)
        return presenter;
    }

    /** The mode's recorder (mode 6 records with the YUV delay helper). */
    private static Object delayHelper(MainPresenter presenter) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(presenter, "cameraHelper"), "yuvDelayHelper");
    }

    /** The one photo of a minute at 60 s ends the video, and the app cancels the gimbal's run. */
    @Test
    public void trackDelayRecordsFromTheStartPositionToItsVideo() throws Exception {
        MainPresenter presenter = startTrackDelay(60000);
        File video = new File(ReflectionHelpers.<String>getField(delayHelper(presenter), "currentPath"));
        waitUntil(() -> {
            CameraStandIn.runFrames(1);
            return !presenter.isRecorder() && !gimbal.trackDelayRunning && video.length() > 0;
        }, 20000);
        assertTrue(video.getPath(), video.length() > 0);
        assertFalse(gimbal.trackDelayRunning);
        assertEquals(List.of("2", "4"), sent(gimbal.frames, 0x43).subList(1, sent(gimbal.frames, 0x43).size()));
    }

    /** At 30 s the gimbal asks the app's progress once, then reaches the path's end: the app stops and saves the video, and acknowledges. */
    @Test
    public void trackDelayEndsWhereTheGimbalEndsItsPath() throws Exception {
        MainPresenter presenter = startTrackDelay(30000);
        Object delayHelper = delayHelper(presenter);
        waitUntil(() -> { // the first photo
            CameraStandIn.runFrames(1);
            return ReflectionHelpers.<Integer>getField(delayHelper, "staticDelayVideoCount") == 1;
        }, 5000);
        idle(30000);
        idle(30000);
        File video = new File(ReflectionHelpers.<String>getField(delayHelper, "currentPath"));
        waitUntil(() -> !presenter.isRecorder() && video.length() > 0, 20000);
        assertTrue(video.getPath(), video.length() > 0);
        assertEquals(List.of("2", "3 1 0", "6"), sent(gimbal.frames, 0x43).subList(1, sent(gimbal.frames, 0x43).size()));
    }
}
