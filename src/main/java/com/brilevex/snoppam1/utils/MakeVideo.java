package com.brilevex.snoppam1.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.Handler;

import com.brilevex.common.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Joins the sound AudioUtils recorded (pano_tmp/mp3.mp3) to a silent video: the video's track and
 * the sound's track are muxed into a new file that then replaces the video. The handler gets the
 * video's path when it is done.
 */
public class MakeVideo {
    private static final String TAG = "MakeVideo";

    public static void startMake(final String cacheVideoFilePath, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File audio = new File(Environment.getExternalStorageDirectory() + "/Brilevex/pano_tmp/mp3.mp3");
                File video = new File(cacheVideoFilePath);
                File joined = new File(cacheVideoFilePath + ".tmp");
                try {
                    mux(video, audio, joined);
                    if (video.delete() && joined.renameTo(video)) {
                        handler.obtainMessage(0, cacheVideoFilePath).sendToTarget();
                    }
                } catch (IOException | RuntimeException e) {
                    Logger.e(TAG, "startMake: " + e);
                    joined.delete();
                }
            }
        }).start();
    }

    private static void mux(File video, File audio, File out) throws IOException {
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaExtractor videoExtractor = null;
        MediaExtractor audioExtractor = null;
        try {
            videoExtractor = open(video, "video/");
            audioExtractor = open(audio, "audio/");
            int videoTrack = muxer.addTrack(videoExtractor.getTrackFormat(videoExtractor.getSampleTrackIndex()));
            int audioTrack = muxer.addTrack(audioExtractor.getTrackFormat(audioExtractor.getSampleTrackIndex()));
            muxer.start();
            copy(videoExtractor, muxer, videoTrack);
            copy(audioExtractor, muxer, audioTrack);
            muxer.stop();
        } finally {
            if (videoExtractor != null) {
                videoExtractor.release();
            }
            if (audioExtractor != null) {
                audioExtractor.release();
            }
            muxer.release();
        }
    }

    private static MediaExtractor open(File file, String mimePrefix) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(file.getPath());
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return extractor;
            }
        }
        extractor.release();
        throw new IOException("no " + mimePrefix + " track in " + file);
    }

    private static void copy(MediaExtractor extractor, MediaMuxer muxer, int track) {
        ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            info.size = extractor.readSampleData(buffer, 0);
            if (info.size < 0) {
                break;
            }
            info.offset = 0;
            info.presentationTimeUs = extractor.getSampleTime();
            info.flags = extractor.getSampleFlags();
            muxer.writeSampleData(track, buffer, info);
            extractor.advance();
        }
    }
}
