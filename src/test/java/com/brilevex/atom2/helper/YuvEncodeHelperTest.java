package com.brilevex.atom2.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;

import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.Common;
import com.brilevex.common.Recordings;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.stubs.CameraStandIn;
import com.brilevex.stubs.MediaCodecStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class YuvEncodeHelperTest {
    private volatile String completedPath;

    private YuvEncodeHelper helper;
    private OnYuvEncodeListener camera;

    /** The camera's YUV frames, as M2Camera2's image reader hands them on, come out as a video file. */
    @Test
    public void cameraYuvFramesComeOutAsAVideoFile() throws Exception {
        start();
        feed(10);
        helper.stopEncode();

        awaitCompleted();
        assertNotNull(completedPath);
        assertTrue(new File(completedPath).length() > 0);
    }

    /** Below Android 8 the frames reach the encoder as byte arrays: each one comes out in the file. */
    @Test
    public void byteArrayFramesAllComeOut() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            start();
            feed(10);
            helper.stopEncode();
            awaitCompleted();
            assertEquals(10, Recordings.videoSamples(new File(completedPath)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Paused and resumed (setPause, then startEncode again), the recording goes on into its file. */
    @Test
    public void aResumedRecordingKeepsRecording() throws Exception {
        start();
        feed(5);
        helper.setPause(true);
        helper.setPause(false);
        helper.startEncode();
        feed(5);
        helper.stopEncode();
        awaitCompleted();
        assertTrue(Recordings.videoSamples(new File(completedPath)) > 5);
    }

    private void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a fresh app start: the accounts database of this run, not one an earlier test left open
        if (Common.mLiteOrm != null) {
            Common.mLiteOrm.close();
            Common.getInstance().release();
        }
        Common.initialize(context);
        CameraStandIn.install(context);
        MediaCodecStandIn.install();
        Atom2Account.createAccount(context);

        new File(CameraUtils.BASE_PATH).mkdirs();
        helper = new YuvEncodeHelper(null, context);
        helper.setOnHelperListener(new OnHelperListener() {
            @Override
            public void onPhotoPicture(boolean isSucces, boolean isShow) {
            }

            @Override
            public void onFailed(String code) {
            }

            @Override
            public void onCompletedPath(String path) {
                completedPath = path;
            }

            @Override
            public void onObjectTrack(Rect rect) {
            }

            @Override
            public void onObjectTrackFailed() {
            }

            @Override
            public void onDelayFrame(int outTime, boolean isOpen) {
            }

            @Override
            public void onLoseHand() {
            }

            @Override
            public void onGestureListener(boolean isGestureFail, int labelIndex) {
            }
        });
        // what M2Camera2 calls when its YUV image reader starts and delivers frames
        camera = ReflectionHelpers.getField(M2Camera2.getInstance(), "onYuvEncodeListener");
        camera.onYuvInit(new CameraSize(320, 240, null));
        helper.prepareEncode();
        helper.startEncode();
    }

    private void feed(int frames) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            camera.onImageAvailable(new byte[320 * 240 * 3 / 2]);
            Thread.sleep(35);
        }
    }

    private void awaitCompleted() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (completedPath == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
