package com.brilevex.atom2.encoder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;

import com.brilevex.atom2.helper.OnHelperListener;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.Common;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.stubs.CameraStandIn;
import com.brilevex.stubs.MediaCodecStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TextureEncoderTest {
    private volatile String completedPath;

    /** ATOM2 video recording as VideoHelper runs it: the preview's frames drawn into the encoder, then stop. */
    @Test
    public void previewFramesAndMicrophoneFinishAVideoFile() throws Exception {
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

        File out = new File(CameraUtils.BASE_PATH, "brilevex-video-test.mp4");
        out.getParentFile().mkdirs();
        TextureEncoder.initialize();
        TextureEncoder encoder = TextureEncoder.getInstance();
        encoder.startRecording(new EncodeConfig(out, 320, 240, 320 * 240 * 5, 30, 1, 1, 44100, null), null);
        encoder.setRotation(0);
        encoder.setTextureId(1);
        long t = System.nanoTime();
        for (int i = 0; i < 15; i++) {
            encoder.frameAvailable(t + i * 33333333L);
            Thread.sleep(33);
        }
        encoder.stopRecording(true, new OnHelperListener() {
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
        long end = System.currentTimeMillis() + 15000;
        while (completedPath == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(completedPath);
        assertTrue(new File(completedPath).length() > 0);
    }
}
