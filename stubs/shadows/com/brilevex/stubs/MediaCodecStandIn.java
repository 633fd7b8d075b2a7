/*
 * Stand-in for the phone's hardware codecs (Robolectric has none): gives Robolectric's
 * ShadowMediaCodec an encoder and a decoder for video/avc and audio/mp4a-latm, listed in
 * MediaCodecList with their capabilities (AVC High profile up to level 4.1, surface and
 * semi-planar YUV input; AAC-LC stereo 44.1/48 kHz), as the code reads them. The encoders
 * compress each input buffer with Deflater, the decoders inflate it back (and pass data that is
 * not deflated through unchanged), so a file encoded here decodes here, and blank frames come out
 * small. Frames drawn into an encoder's input surface reach it through ShadowSurfaceCodec. The
 * microphone (Robolectric's ShadowAudioRecord) gives silence at the pace a 44.1 kHz stereo 16-bit
 * recording fills its buffers. writeClip records a short clip (noise frames and silence at 30 fps)
 * encoded the way these codecs encode, as a phone's album holds one.
 */
package com.brilevex.stubs;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class MediaCodecStandIn {
    /** Largest raw video frame: 1920x1088 YUV 4:2:0. */
    public static final int VIDEO_FRAME_MAX = 1920 * 1088 * 3 / 2;
    private static final int AUDIO_FRAME_MAX = 64 * 1024;
    static final int DEFLATE_SLACK = 1024;

    private MediaCodecStandIn() {
    }

    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(VIDEO_FRAME_MAX, VIDEO_FRAME_MAX + DEFLATE_SLACK, MediaCodecStandIn::deflate));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(VIDEO_FRAME_MAX + DEFLATE_SLACK, VIDEO_FRAME_MAX, MediaCodecStandIn::inflate));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(AUDIO_FRAME_MAX, AUDIO_FRAME_MAX + DEFLATE_SLACK, MediaCodecStandIn::deflate));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(AUDIO_FRAME_MAX + DEFLATE_SLACK, AUDIO_FRAME_MAX, MediaCodecStandIn::inflate));
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
        MediaCodecInfo.CodecProfileLevel avc = new MediaCodecInfo.CodecProfileLevel();
        avc.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        avc.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        MediaCodecInfo.CodecProfileLevel aac = new MediaCodecInfo.CodecProfileLevel();
        aac.profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        int[] colorFormats = {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar};
        ShadowMediaCodecList.addCodec(codecInfo("stand-in.avc.encoder", true, video, avc, colorFormats));
        ShadowMediaCodecList.addCodec(codecInfo("stand-in.avc.decoder", false, video, avc, colorFormats));
        ShadowMediaCodecList.addCodec(codecInfo("stand-in.aac.encoder", true, audio, aac, new int[0]));
        ShadowMediaCodecList.addCodec(codecInfo("stand-in.aac.decoder", false, audio, aac, new int[0]));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return silence(sizeInBytes);
            }

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return silence(sizeInShorts * 2) / 2;
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                return silence(sizeInBytes);
            }
        });
    }

    private static MediaCodecInfo codecInfo(String name, boolean encoder, MediaFormat format,
                                            MediaCodecInfo.CodecProfileLevel profileLevel, int[] colorFormats) {
        return MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(encoder)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{profileLevel})
                        .setColorFormats(colorFormats)
                        .build())
                .build();
    }

    private static int silence(int bytes) {
        try {
            Thread.sleep(bytes * 1000L / (44100 * 4));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return bytes;
    }

    /**
     * Writes a clip of the given size and frame count through MediaMuxer: a video/avc track and an
     * audio/mp4a-latm track, one sample of each per frame.
     */
    public static void writeClip(java.io.File file, int width, int height, int frames) throws java.io.IOException {
        android.media.MediaMuxer muxer = new android.media.MediaMuxer(file.getPath(),
                android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        long durationUs = frames * 1000000L / 30;
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        video.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);
        video.setInteger(MediaFormat.KEY_ROTATION, 0);
        video.setLong(MediaFormat.KEY_DURATION, durationUs);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        audio.setLong(MediaFormat.KEY_DURATION, durationUs);
        audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
        int videoTrack = muxer.addTrack(video);
        int audioTrack = muxer.addTrack(audio);
        muxer.start();
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < frames; i++) {
            byte[] frame = new byte[width * height * 3 / 2];
            random.nextBytes(frame);
            long timeUs = i * 1000000L / 30;
            writeSample(muxer, videoTrack, frame, timeUs);
            writeSample(muxer, audioTrack, new byte[4096], timeUs);
        }
        muxer.stop();
        muxer.release();
    }

    private static void writeSample(android.media.MediaMuxer muxer, int track, byte[] raw, long timeUs) {
        ByteBuffer out = ByteBuffer.allocate(raw.length + DEFLATE_SLACK);
        deflate(ByteBuffer.wrap(raw), out);
        out.flip();
        android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
        info.set(0, out.remaining(), timeUs, android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME);
        muxer.writeSampleData(track, out, info);
    }

    static void deflate(ByteBuffer in, ByteBuffer out) {
        byte[] src = new byte[in.remaining()];
        in.get(src);
        if (src.length == 0) {
            return;
        }
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(src);
        deflater.finish();
        byte[] buf = new byte[src.length + DEFLATE_SLACK];
        int n = deflater.deflate(buf);
        deflater.end();
        out.put(buf, 0, n);
    }

    static void inflate(ByteBuffer in, ByteBuffer out) {
        byte[] src = new byte[in.remaining()];
        in.get(src);
        if (src.length == 0) {
            return;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(src);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated");
                }
                result.write(buf, 0, n);
            }
            byte[] raw = result.toByteArray();
            out.put(raw, 0, Math.min(raw.length, out.remaining()));
        } catch (DataFormatException e) {
            out.put(src, 0, Math.min(src.length, out.remaining()));
        } finally {
            inflater.end();
        }
    }
}
