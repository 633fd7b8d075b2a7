package com.brilevex.common.helper.m1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.TextureView;

import com.brilevex.common.Common;
import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.m1.CameraSize;
import com.brilevex.stubs.CameraStandIn;
import com.brilevex.stubs.MediaCodecStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FunctionCameraRecordingTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // a fresh app start: the accounts database of this run, not one an earlier test left open
        if (Common.mLiteOrm != null) {
            Common.mLiteOrm.close();
            Common.getInstance().release();
        }
        Common.initialize(context);
        CameraStandIn.install(context);
        MediaCodecStandIn.install();
    }

    @Test
    public void previewFramesGivenInComeOutAsAVideoFile() {
        FunctionCamera camera = openCamera();

        File dir = new File(Common.Config.M1_PATH_VIDEO);
        File[] before = dir.listFiles();
        camera.startRecording(90);
        CameraStandIn.feedPreviewFrames(camera.camera, 5);
        camera.stopRecording();

        File[] after = dir.listFiles((d, name) -> name.endsWith(".mp4"));
        assertNotNull(after);
        assertEquals((before == null ? 0 : countMp4(before)) + 1, after.length);
        for (File f : after) {
            assertTrue(f.length() > 0);
        }
    }

    /** Time-lapse: the phone's recorder takes the camera's frames at the capture rate (5 a second). */
    @Test
    public void timelapseRecordsTheCamerasFrames() throws Exception {
        FunctionCamera camera = openCamera();
        File dir = new File(Common.Config.M1_PATH_VIDEO);
        camera.startTimelapse(0);
        Thread.sleep(1200);
        camera.stopTimelapse();

        File[] videos = dir.listFiles((d, name) -> name.endsWith(".mp4"));
        assertEquals(1, videos.length);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(videos[0].getPath());
        extractor.selectTrack(0);
        assertTrue(extractor.getTrackFormat(0).getString(MediaFormat.KEY_MIME).startsWith("video/"));
        int frames = 0;
        for (; extractor.getSampleTime() >= 0; extractor.advance()) frames++;
        assertTrue("frames " + frames, frames >= 5 && frames <= 7);
    }

    /** A phone whose video sizes are its preview sizes lists none of its own (null). */
    @Test
    public void videoSizesDefaultToThePreviewSizes() {
        FunctionCamera camera = openCamera();
        Camera.Parameters parameters = camera.camera.getParameters();
        parameters.remove("video-size-values");
        camera.cameraModel.parameters = parameters;
        camera.packCameraModel();
        assertFalse(camera.cameraModel.videoSizes.isEmpty());
    }

    private FunctionCamera openCamera() {
        FunctionCamera camera = FunctionCamera.createCamera(context);
        M1Account.createAccount(context);
        TextureView view = new TextureView(context);
        view.setSurfaceTexture(new SurfaceTexture(0));
        camera.setOnCameraListener(view, new FunctionCamera.OnCameraListener() {
            @Override
            public void onOpen(byte recordMode) {
                camera.startPreview();
                camera.setSufaceSize(new CameraSize(640, 480));
            }

            @Override
            public void onOpen(CameraSize cameraSize) {
            }

            @Override
            public void onCapture(String path) {
            }
        });
        camera.open(M1Account.getInstance().userInfo.cameraProfile);
        assertNotNull(camera.camera);
        return camera;
    }

    private static int countMp4(File[] files) {
        int n = 0;
        for (File f : files) {
            if (f.getName().endsWith(".mp4")) n++;
        }
        return n;
    }
}
