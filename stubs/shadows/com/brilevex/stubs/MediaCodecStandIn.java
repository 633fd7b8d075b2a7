/*
 * Stand-in for the phone's hardware codecs (Robolectric has none): gives Robolectric's
 * ShadowMediaCodec an encoder and a decoder for video/avc and audio/mp4a-latm. The encoders
 * compress each input buffer with Deflater, the decoders inflate it back (and pass data that is
 * not deflated through unchanged), so a file encoded here decodes here, and blank frames come out
 * small. Frames drawn into an encoder's input surface reach it through ShadowSurfaceCodec. The
 * microphone (Robolectric's ShadowAudioRecord) gives silence at the pace a 44.1 kHz stereo 16-bit
 * recording fills its buffers.
 */
package com.brilevex.stubs;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class MediaCodecStandIn {
    /** Largest raw video frame: 1920x1088 YUV 4:2:0. */
    public static final int VIDEO_FRAME_MAX = 1920 * 1088 * 3 / 2;
    private static final int AUDIO_FRAME_MAX = 64 * 1024;
    private static final int DEFLATE_SLACK = 1024;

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

    private static int silence(int bytes) {
        try {
            Thread.sleep(bytes * 1000L / (44100 * 4));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return bytes;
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
