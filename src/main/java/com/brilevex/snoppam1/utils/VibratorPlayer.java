package com.brilevex.snoppam1.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorPlayer {

    private Vibrator vibrator;

    public VibratorPlayer(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * @param on     震动开启时间间隔
     * @param off    震动暂停时间间隔
     * @param repeat 是否循环  true 无限循环   false 不循环
     */
    public void play(long on, long off, boolean repeat) {
        long[] patter = {0, on, off};
        vibrator.vibrate(patter, repeat ? 0 : -1);
    }

    public void stop() {
        vibrator.cancel();
    }
}
