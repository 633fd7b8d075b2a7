package com.brilevex.snoppaeditor.squeeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;

import com.brilevex.common.Common;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.atom.m2model.ImageTime;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;
import com.brilevex.stubs.CameraStandIn;
import com.brilevex.stubs.MediaCodecStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SqueezeUtilsTest {
    private final List<Double> progress = new ArrayList<>();
    private volatile String completed;
    private volatile String error;

    /** As PhotoAlbumActivity's "squeeze" on an album video, in the start's graphics mode (frames decoded onto a surface). */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aShortVideoIsReEncodedIntoASmallerFileWithProgress() throws Exception {
        File source = squeeze("VID-002.mp4");

        assertNull(error);
        File output = new File(source.getParentFile(), "VID-squeeze-002.mp4");
        assertEquals(output.getPath(), completed);
        assertTrue(output.length() > 0 && output.length() < source.length());
        assertFalse(progress.isEmpty());
    }

    /** The clip's last frame, still in the encoder when its end is signalled, reaches the output after the others. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void everyFrameOfASqueezedVideoIsWrittenInTimeOrder() throws Exception {
        squeeze("VID-003.mp4");

        assertNull(error);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(completed);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                extractor.selectTrack(i);
            }
        }
        List<Long> times = new ArrayList<>();
        do {
            times.add(extractor.getSampleTime());
        } while (extractor.advance());
        extractor.release();
        assertEquals(10, times.size());
        for (int i = 1; i < times.size(); i++) {
            assertTrue(times.toString(), times.get(i) > times.get(i - 1));
        }
    }

    /** Writes a 10-frame clip of that name to the album and squeezes it until it completes, fails or 20 s pass. */
    private File squeeze(String name) throws Exception {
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
        File dir = new File(SaveMediaUtils.Internal_SD_Card_Root, "Brilevex");
        dir.mkdirs();
        File source = new File(dir, name);
        MediaCodecStandIn.writeClip(source, 320, 240, 10);
        ImageTime imageTime = new ImageTime();
        imageTime.setFilePath(source.getPath());
        imageTime.setVideo(true);
        imageTime.setVideotime("333");

        SqueezeUtils squeezeUtils = new SqueezeUtils(new OnSqueezeListener() {
            @Override
            public void onSqueezeProgress(String srcPath, int remainingCount, double p) {
                progress.add(p);
            }

            @Override
            public void onSqueezeStart(String srcPath, int remainingCount) {
            }

            @Override
            public void onSqueezeError(String path, String message, int remainingCount) {
                error = message;
            }

            @Override
            public void onSqueezeCompleted(String path, int remainingCount) {
                completed = path;
            }
        });
        squeezeUtils.init(imageTime, false);
        squeezeUtils.start();
        long end = System.currentTimeMillis() + 20000;
        while (completed == null && error == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return source;
    }
}
