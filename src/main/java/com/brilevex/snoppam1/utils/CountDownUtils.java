/*
 * Process-wide one-shot timer that calls the set listener after a delay on the handler last passed
 * to instance(). afterTimerExccute ignores calls while the flag is set. The flag is cleared only
 * by removeTimer, even after the callback has run, so callers must call removeTimer before
 * scheduling again.
 */
package com.brilevex.snoppam1.utils;

import android.os.Handler;

import com.brilevex.snoppam1.control.OnTimeOverListener;

public class CountDownUtils {
    private static Handler mHandler;
    private OnTimeOverListener onTimeOverListener;
    private static CountDownUtils mCountDownUtils;
    private static boolean isStartTimer;

    Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeOverListener.onTimeOverListener();
        }
    };

    private CountDownUtils() {}

    /**
     * Every call replaces the static handler used by later schedule and remove calls, even when
     * the instance already exists.
     */
    public static CountDownUtils instance(Handler mHandler) {
        CountDownUtils.mHandler = mHandler;
        if (mCountDownUtils == null) {
            mCountDownUtils = new CountDownUtils();
        }
        return mCountDownUtils;
    }

    public void setOnTimeOverListener(OnTimeOverListener onTimeOverListener) {
        this.onTimeOverListener = onTimeOverListener;
    }

    public void afterTimerExccute(int delayMillis) {
        if(!isStartTimer) {
            isStartTimer = true;
            mHandler.postDelayed(timeRunnable, delayMillis);
        }
    }

    public void removeTimer() {
        mHandler.removeCallbacks(timeRunnable);
        isStartTimer = false;
    }
}
