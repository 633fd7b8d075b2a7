package com.brilevex.atom2.squeeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Looper;

import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2AlbumItem;
import com.brilevex.stubs.CameraStandIn;
import com.brilevex.stubs.MediaCodecStandIn;
import com.brilevex.stubs.ShadowEGLExtStandIn;
import com.brilevex.stubs.ShadowEGLStandIn;
import com.brilevex.stubs.ShadowExtractorStandIn;
import com.brilevex.stubs.ShadowMuxerStandIn;
import com.brilevex.stubs.ShadowSurfaceCodec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.Deflater;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSurfaceCodec.class, ShadowEGLStandIn.class, ShadowEGLExtStandIn.class,
        ShadowMuxerStandIn.class, ShadowExtractorStandIn.class})
public class SqueezeUtilsTest {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final int FRAMES = 10;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Double> progress = new ArrayList<>();
    private volatile String completed;
    private volatile String error;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        CameraStandIn.install(context);
        MediaCodecStandIn.install();
        Atom2Account.createAccount(context);
    }

    @Test
    public void aShortVideoIsReEncodedIntoASmallerFileWithProgress() throws Exception {
        File source = writeSourceVideo(new File(folder.getRoot(), "VID-001.mp4"));
        Atom2AlbumItem item = new Atom2AlbumItem();
        item.setFilePath(source.getPath());
        item.setVideo(true);
        item.setVideoDuration(String.valueOf(FRAMES * 1000 / 30));

        SqueezeUtils squeezeUtils = new SqueezeUtils(new OnSqueezeListener() {
            @Override
            public void onSqueezeStart(String srcPath, int squeezeSize) {
            }

            @Override
            public void onSqueezeProgress(String srcPath, int squeezeSize, double p) {
                progress.add(p);
            }

            @Override
            public void onSqueezeCompleted(String dstPath, int squeezeSize) {
                completed = dstPath;
            }

            @Override
            public void onSqueezeError(String errorPath, String exception, int squeezeSize) {
                error = exception;
            }
        });
        squeezeUtils.init(item, false);
        squeezeUtils.start();

        long end = System.currentTimeMillis() + 20000;
        while (completed == null && error == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        assertNull(error);
        File output = new File(folder.getRoot(), "VID-squeeze-001.mp4");
        assertEquals(output.getPath(), completed);
        assertTrue(output.length() > 0);
        assertTrue(output.length() < source.length());
        assertTrue(!progress.isEmpty());
    }

    /**
     * A video of noise frames encoded as the codec stand-in encodes them, with a silent audio
     * track, written through MediaMuxer.
     */
    private static File writeSourceVideo(File file) throws Exception {
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        video.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
        video.setInteger(MediaFormat.KEY_ROTATION, 0);
        video.setLong(MediaFormat.KEY_DURATION, FRAMES * 1000000L / 30);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        audio.setLong(MediaFormat.KEY_DURATION, FRAMES * 1000000L / 30);
        audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
        int videoTrack = muxer.addTrack(video);
        int audioTrack = muxer.addTrack(audio);
        muxer.start();
        Random random = new Random(1);
        for (int i = 0; i < FRAMES; i++) {
            byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
            random.nextBytes(frame);
            write(muxer, videoTrack, deflate(frame), i * 1000000L / 30, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            write(muxer, audioTrack, deflate(new byte[4096]), i * 1000000L / 30, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }
        muxer.stop();
        muxer.release();
        return file;
    }

    private static void write(MediaMuxer muxer, int track, byte[] data, long timeUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, timeUs, flags);
        muxer.writeSampleData(track, ByteBuffer.wrap(data), info);
    }

    private static byte[] deflate(byte[] raw) {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 1024];
        int n = deflater.deflate(buf);
        deflater.end();
        byte[] out = new byte[n];
        System.arraycopy(buf, 0, out, 0, n);
        return out;
    }
}
