package com.brilevex.snoppam1.utils;

import android.os.Handler;

/**
 * A recorder of the sound that goes with a video: ready, start, then stop with the video it joins.
 */
public interface RecordImp {
    void ready();

    void start();

    void stop(String cacheVideoFilePath, Handler handler);
}
