package com.brilevex.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brilevex.common.Recordings.videoSamples;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilevex.atom2.Atom2TestBase;
import com.brilevex.atom2.R;
import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.customview.scrollerview.BitmapScrollPicker;
import com.brilevex.atom2.presenter.MainPresenter;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.model.atom2.Atom2Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The camera screen's pictures and videos in the start's graphics mode, on the registered camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Atom2CameraRecordingTest extends Atom2TestBase {

    private Atom2Activity cameraInMode(int mode) throws InterruptedException {
        Atom2Activity activity = startCameraScreen().get();
        BitmapScrollPicker picker = activity.findViewById(R.id.secondShootingbitmapScrollPicker);
        picker.setSelectedPosition(mode);
        idle(2300);
        waitUntil(() -> M2Camera2.getInstance().isCameraConfig() && M2Camera2.getInstance().getmPreviewSession() != null, 20000);
        return activity;
    }

    /** Records about a second and a half in the current mode; returns the video file. */
    private File record(Atom2Activity activity, java.util.function.Supplier<String> path) throws InterruptedException {
        MainPresenter presenter = ReflectionHelpers.getField(activity, "mainPresenter");
        activity.bottomControlLayoutClickRecoderButtom();
        waitUntil(presenter::isRecorder, 3000);
        assertTrue(presenter.isRecorder());
        File video = new File(path.get());
        waitUntil(() -> false, 1500);
        activity.bottomControlLayoutClickRecoderButtom();
        waitUntil(() -> !presenter.isRecorder() && videoSamples(video) >= 0, 10000); // the file is written out
        return video;
    }

    private static String recorderPath() {
        return M2Camera2.getInstance().getmCamera2_recorder().getOutputPath();
    }

    @Test
    public void nightSceneMergesRealPictures() throws Exception {
        Atom2Activity activity = cameraInMode(0);
        activity.bottomControlLayoutClickRecoderButtom();
        // the burst's temporary folder is deleted once the merged picture has been written whole
        waitUntil(() -> CameraUtils.getInstance().getCurrentPath().contains("night-scene")
                && new File(CameraUtils.getInstance().getCurrentPath()).length() > 0
                && !new File(CameraUtils.BASE_PATH + "temporary/").exists(), 30000);
        Bitmap merged = BitmapFactory.decodeFile(CameraUtils.getInstance().getCurrentPath());
        int centre = merged.getPixel(merged.getWidth() / 2, merged.getHeight() / 2);
        assertTrue(Integer.toHexString(centre), (centre & 0xffffff) != 0);
    }

    @Test
    public void backCameraVideoIsRecorded() throws Exception {
        Atom2Activity activity = cameraInMode(3);
        File video = record(activity, Atom2CameraRecordingTest::recorderPath);
        assertTrue(videoSamples(video) > 10);
    }

    @Test
    public void frontCameraVideoHasVideoFrames() throws Exception {
        Atom2Activity activity = cameraInMode(3);
        activity.findViewById(R.id.switchCamera).performClick();
        idle(1500);
        waitUntil(() -> M2Camera2.getInstance().getmPreviewSession() != null, 20000);
        assertEquals(1, Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId());
        Object videoHelper = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "mainPresenter"), "cameraHelper"), "videoHelper");
        File video = record(activity, () -> ReflectionHelpers.<com.brilevex.atom2.encoder.EncodeConfig>getField(
                videoHelper, "myEncodeConfig").mOutputFile.getPath());
        assertTrue(videoSamples(video) > 10);
    }

    @Test
    public void slowMotionStartsAndRecords() throws Exception {
        Atom2Activity activity = cameraInMode(7);
        assertTrue(M2Camera2.getInstance().isHighSpeedSession());
        File video = record(activity, Atom2CameraRecordingTest::recorderPath);
        assertTrue(videoSamples(video) > 10);
    }

    /** A camera with a single high-speed fps range: slow motion takes its upper bound as the capture rate. */
    @Test
    public void slowMotionUsesTheOnlyHighSpeedRange() throws Exception {
        Atom2Activity activity = cameraInMode(7);
        java.util.List<int[]> ranges = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsHighRanges();
        ranges.subList(1, ranges.size()).clear();
        com.brilevex.atom2.helper.CameraHelper cameraHelper = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "mainPresenter"), "cameraHelper");
        cameraHelper.initSlowMotionVideoConfiguration(true, false, 7);
        assertEquals(ranges.get(0)[1], Atom2Account.getInstance().userInfo.camera2Parameters.getCaptureRate());
    }
}
