/*
 * Stand-in for the phone's MediaRecorder (Robolectric's ShadowMediaRecorder only keeps the settings):
 * records into the file the app names, in the MediaContainer layout that ShadowExtractorStandIn reads
 * back. With VideoSource.SURFACE each frame the camera stand-in puts on the recorder's surface while
 * it records is a video sample at the frame's time; with VideoSource.CAMERA (a legacy camera) the
 * camera's frames at the set frame rate for the time recorded. A capture rate (setCaptureRate) keeps
 * one frame per capture interval, played at the frame rate (time lapse, slow motion). Where the app
 * sets an audio source, silent AAC-sized frames cover the video's time. pause and resume leave their
 * gap out. The samples are compressed as MediaCodecStandIn's encoders compress.
 */
package com.brilevex.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

@Implements(MediaRecorder.class)
public class ShadowRecorderStandIn extends ShadowMediaRecorder {
    private static final Map<Surface, ShadowRecorderStandIn> SURFACES = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final int AAC_FRAME = 1024;

    private double captureRate;
    private int orientation;
    private boolean recording;
    private long startNs;
    private long pausedAtNs;
    private long pausedNs;
    private long lastKeptNs = -1;
    private byte[] frame;
    private final List<Long> frameTimesUs = new ArrayList<>();

    @Resetter
    public static void clearSurfaces() {
        SURFACES.clear();
    }

    /** The recorder whose input surface this is, or null. */
    static ShadowRecorderStandIn forSurface(Surface surface) {
        return SURFACES.get(surface);
    }

    @Override
    @Implementation
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        SURFACES.put(surface, this);
        return surface;
    }

    @Implementation
    protected void setCaptureRate(double fps) {
        captureRate = fps;
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        orientation = degrees;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        synchronized (this) {
            frameTimesUs.clear();
            lastKeptNs = -1;
            pausedNs = 0;
            startNs = System.nanoTime();
            recording = true;
        }
    }

    @Implementation
    protected synchronized void pause() {
        if (recording) {
            recording = false;
            pausedAtNs = System.nanoTime();
        }
    }

    @Implementation
    protected synchronized void resume() {
        if (!recording && pausedAtNs > 0) {
            pausedNs += System.nanoTime() - pausedAtNs;
            pausedAtNs = 0;
            recording = true;
        }
    }

    /** A frame the camera put on the recorder's surface at timeNs (System.nanoTime's clock). */
    synchronized void frame(long timeNs) {
        if (!recording || timeNs < startNs) {
            return;
        }
        keep(timeNs - startNs - pausedNs);
    }

    /** Keeps the frame at elapsedNs of recording unless the capture rate drops it. */
    private void keep(long elapsedNs) {
        int frameRate = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        if (captureRate > 0) {
            if (lastKeptNs >= 0 && elapsedNs - lastKeptNs < (long) (1e9 / captureRate) * 9 / 10) {
                return;
            }
            lastKeptNs = elapsedNs;
            frameTimesUs.add(frameTimesUs.size() * 1000000L / frameRate);
        } else {
            frameTimesUs.add(elapsedNs / 1000);
        }
    }

    @Override
    @Implementation
    protected void stop() {
        List<Long> times;
        synchronized (this) {
            if (recording && getVideoSource() == MediaRecorder.VideoSource.CAMERA) {
                double rate = captureRate > 0 ? captureRate : (getVideoFrameRate() > 0 ? getVideoFrameRate() : 30);
                long elapsed = System.nanoTime() - startNs - pausedNs;
                for (long t = 0; t < elapsed; t += (long) (1e9 / rate)) {
                    keep(t);
                }
            }
            recording = false;
            times = new ArrayList<>(frameTimesUs);
        }
        try {
            write(times);
        } catch (IOException e) {
            throw new IllegalStateException("stop failed", e);
        }
        super.stop();
    }

    @Override
    @Implementation
    protected void release() {
        SURFACES.values().removeIf(r -> r == this);
        super.release();
    }

    private void write(List<Long> times) throws IOException {
        MediaContainer c = new MediaContainer();
        int frameRate = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        long durationUs = times.isEmpty() ? 0 : times.get(times.size() - 1) + 1000000L / frameRate;
        int width = getVideoWidth() > 0 ? getVideoWidth() : 1280;
        int height = getVideoHeight() > 0 ? getVideoHeight() : 720;
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        video.setInteger(MediaFormat.KEY_ROTATION, orientation);
        video.setLong(MediaFormat.KEY_DURATION, durationUs);
        if (getVideoEncodingBitRate() > 0) video.setInteger(MediaFormat.KEY_BIT_RATE, getVideoEncodingBitRate());
        c.formats.add(video);
        if (frame == null) {
            byte[] raw = new byte[width * height * 3 / 2];
            java.util.Arrays.fill(raw, (byte) 128);
            frame = compress(raw);
        }
        for (long t : times) {
            c.samples.add(new MediaContainer.Sample(0, MediaCodec.BUFFER_FLAG_KEY_FRAME, t, frame));
        }
        if (getAudioSource() != MediaRecorder.AudioSource.DEFAULT || getAudioEncoder() != 0) {
            int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 44100;
            int channels = getAudioChannels() > 0 ? getAudioChannels() : 1;
            MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
            audio.setLong(MediaFormat.KEY_DURATION, durationUs);
            c.formats.add(audio);
            byte[] silence = compress(new byte[AAC_FRAME * 2 * channels]);
            for (long t = 0; t < durationUs; t += AAC_FRAME * 1000000L / rate) {
                c.samples.add(new MediaContainer.Sample(1, 0, t, silence));
            }
            c.samples.sort((a, b) -> Long.compare(a.timeUs, b.timeUs));
        }
        try (OutputStream out = getOutputPath() != null ? new FileOutputStream(getOutputPath())
                : new FileOutputStream(getOutputFileDescriptor())) {
            c.write(out);
        }
    }

    private static byte[] compress(byte[] raw) {
        ByteBuffer out = ByteBuffer.allocate(raw.length + MediaCodecStandIn.DEFLATE_SLACK);
        MediaCodecStandIn.deflate(ByteBuffer.wrap(raw), out);
        out.flip();
        byte[] bytes = new byte[out.remaining()];
        out.get(bytes);
        return bytes;
    }
}
