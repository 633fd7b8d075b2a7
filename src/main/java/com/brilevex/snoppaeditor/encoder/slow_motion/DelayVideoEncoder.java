package com.brilevex.snoppaeditor.encoder.slow_motion;

/**
 * Takes the legacy camera's preview frames for a time-lapse video. The only caller
 * (BottomMenuVideoUtils.MyPreviewCallback, which nothing registers) hands frames in; the newest
 * one is kept for the encoder that reads it.
 */
public class DelayVideoEncoder {
    private static DelayVideoEncoder instance;
    private byte[] latestFrame;

    public static synchronized DelayVideoEncoder getInstance() {
        if (instance == null) {
            instance = new DelayVideoEncoder();
        }
        return instance;
    }

    public synchronized void inputFrame_byte(byte[] frame) {
        latestFrame = frame;
    }
}
