package com.brilevex.snoppaeditor.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.brilevex.common.Common;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.encoder.slow_motion.SlowVideoEncoder;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.stubs.CameraStandIn;
import com.brilevex.stubs.MediaCodecStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SlowVideoEncoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** As M2Camera2 drives it: prepare, the capture session starts, the camera fills the surface, stop. */
    @Test
    public void cameraFramesFinishASlowMotionFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a fresh app start: the accounts database of this run, not one an earlier test left open
        if (Common.mLiteOrm != null) {
            Common.mLiteOrm.close();
            Common.getInstance().release();
        }
        Common.initialize(context);
        CameraStandIn.install(context);
        MediaCodecStandIn.install();
        AtomAcount.createAccount(context);
        AppControlModel.getInstance().currentModelID = R.string.m2_slow_motion;

        CountDownLatch finished = new CountDownLatch(1);
        SlowVideoEncoder encoder = SlowVideoEncoder.getInstance();
        encoder.setDialogListener(new CameraRender.OnDelayRecorderDialogListener() {
            @Override
            public void onStartRecorder() {
            }

            @Override
            public void onStopRecorder() {
            }

            @Override
            public void onDialogDismiss() {
                finished.countDown();
            }

            @Override
            public void onDialogShow() {
            }
        });
        File out = new File(folder.getRoot(), "slow.mp4");
        encoder.prepare(out.getPath());
        Surface surface = encoder.getEncoderSurface();
        encoder.startEncoder();
        encoder.onCaptureCompleted();

        CameraStandIn.deliverFrames(surface, 24, 1000000 / 120);
        Thread.sleep(300);
        encoder.stopEncoder();

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(out.getPath());
        assertEquals(2, extractor.getTrackCount());
        int video = 0;
        for (int i = 0; i < 2; i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/")) video = i;
        }
        extractor.selectTrack(video);
        int frames = 0;
        while (extractor.getSampleTime() >= 0) {
            frames++;
            extractor.advance();
        }
        assertTrue(frames > 0);
    }
}
