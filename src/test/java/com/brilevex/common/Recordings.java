package com.brilevex.common;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** What the app wrote, read back for the tests: its frames to a gimbal stand-in, the video samples of its files. */
public final class Recordings {
    private Recordings() {
    }

    /** The app's frames of one command (A5, length, AB/AC, command, data, sum, 5A), each as its data. */
    public static List<String> sent(List<byte[]> frames, int cmd) {
        List<String> data = new ArrayList<>();
        for (byte[] frame : frames) {
            if ((frame[3] & 0xff) == cmd) {
                StringBuilder s = new StringBuilder();
                for (int i = 4; i < frame.length - 2; i++) {
                    s.append(s.length() > 0 ? " " : "").append(frame[i]);
                }
                data.add(s.toString());
            }
        }
        return data;
    }

    /** The video samples the file holds, as MediaExtractor reads them; -1 while it is no whole media file. */
    public static int videoSamples(File video) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(video.getPath());
        } catch (java.io.IOException e) {
            return -1;
        }
        int samples = 0;
        for (int t = 0; t < extractor.getTrackCount(); t++) {
            if (extractor.getTrackFormat(t).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                extractor.selectTrack(t);
                while (extractor.getSampleTime() >= 0) {
                    samples++;
                    extractor.advance();
                }
            }
        }
        extractor.release();
        return samples;
    }
}
