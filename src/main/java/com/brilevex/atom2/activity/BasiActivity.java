/*
 * Base activity that keeps the window full screen with the navigation bar hidden, and reports
 * through the shared Communication instance whether responses are wanted. On every resume it calls
 * sendMessageToBtNeedResponse(true); on pause it calls it with false only when the app's process
 * has left the foreground. When that call returns false, one reused RxTimer retries it until a
 * send succeeds, the tick counter passes 5, or isBtRealConnect turns false, and onDestroy cancels
 * that timer. Resume starts the heartbeat only while isBtRealConnect holds, and every pause stops
 * it.
 */
package com.brilevex.atom2.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.utils.RxTimer;

import java.util.List;

public class BasiActivity extends Activity {
    private static final String TAG = "BasiActivity";
    /**
     * True from onStart until onStop, for subclasses to read; it is set before super.onStart and
     * cleared before super.onStop.
     */
    protected boolean isStart;
    /**
     * Created on the first failed send and reused after that; each new retry cancels it first, so
     * only the newest needResponse value keeps being retried.
     */
    private RxTimer sendMessageToBtNeedResponseRxTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so the no-title request and
        // the fullscreen flag come ahead of super.onCreate and any setContentView in subclasses.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        autoHideVirtualButtons();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes, for example after a dialog closes, can bring the bars back, so the flags
        // are reapplied on every change, whether focus is gained or lost.
        hideBottomUIMenu();
    }

    @Override
    protected void onStart() {
        isStart=true;
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Sent on every resume, including a return from another activity of this app, because the
        // matching false is sent only when the whole app leaves the foreground.
        sendMessageToBtNeedResponse(true);
        if(Communication.getInstance().isBtRealConnect()){
            Communication.getInstance().startHeartbeat();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause:");
        // Moving between activities of this app pauses one while the process stays foreground, so
        // false is held back then; the heartbeat is still stopped, and the next resume restarts
        // it.
        if (isApplicationForeground() == false) {
            sendMessageToBtNeedResponse(false);
        }
        Communication.getInstance().stopHeartbeat();
    }

    @Override
    protected void onStop() {
        isStart=false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only if a send has failed at least once, hence the null check.
        if (sendMessageToBtNeedResponseRxTimer != null) {
            sendMessageToBtNeedResponseRxTimer.cancel();
        }
    }

    /**
     * Above HONEYCOMB and below KITKAT only the navigation bar is hidden; from KITKAT the status
     * bar is hidden too, and IMMERSIVE_STICKY makes swiped-in bars hide again; HONEYCOMB and older
     * are left unchanged.
     */
    public void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Hides the navigation bar now and installs a listener that ignores the visibility value it
     * receives and reapplies the full hidden layout on every system visibility change.
     */
    protected void autoHideVirtualButtons() {
        //隐藏虚拟按键，并且全屏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                int uiOptions;
                // IMMERSIVE_STICKY exists from KITKAT on; older versions get LOW_PROFILE instead,
                // which dims the bars.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                } else {
                    uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }
        });
    }

    /*
    是否为前台
     */
    protected boolean isApplicationForeground() {
        // A missing service or a null process list counts as not foreground, which makes onPause
        // send false.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos == null) return false;
        for (final ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.processName.equals(this.getPackageName()) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    protected void sendMessageToBtNeedResponse(final boolean needResponse) {
        // Retrying starts only after a failed first send; cancel runs before interval so a retry
        // started by an earlier resume or pause stops sending its older value.
        if (!Communication.getInstance().sendMessageToBtNeedResponse(needResponse)) {//第一次发不成功 轮训发
            if (sendMessageToBtNeedResponseRxTimer == null) {
                sendMessageToBtNeedResponseRxTimer = new RxTimer();
            }
            sendMessageToBtNeedResponseRxTimer.cancel();
            sendMessageToBtNeedResponseRxTimer.interval(20, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer timer) {
                    // The send is attempted before the counter is checked, so the tick whose count
                    // is 6 still sends once more before the timer cancels.
                    if (Communication.getInstance().sendMessageToBtNeedResponse(needResponse) || number>5 || !Communication.getInstance().isBtRealConnect()) {
                        timer.cancel();
                    }
                }
            });
        }
    }

    /**
     * Converts dp to pixels with the current display density; e.g. at density 2.0, 12 dp gives
     * 24.0, which callers cut to an int.
     */
    public float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
