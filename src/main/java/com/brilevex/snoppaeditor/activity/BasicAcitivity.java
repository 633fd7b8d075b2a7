/*
 * A base activity that gives subclasses a fullscreen window, orientation tracking and a set of
 * retried commands sent through M2YunTaiHelper. The orientation listener sorts sensor angles into
 * 0, 90, 180 or 270 degrees. When the bucket changes, it calls the changOrientation hook and
 * stores the value in AppControlModel. Each command method makes one immediate attempt. If that
 * fails, it restarts that command's own RxTimer, whose ticks retry until a send succeeds, the tick
 * number passes a limit, or isBtRealConnect reports no connection. onStop sends a response setting
 * of false when the app leaves the foreground, and onDestroy cancels the listener and every timer.
 */
package com.brilevex.snoppaeditor.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.myutils.CameraUtils;

import java.util.List;

public class BasicAcitivity extends AppCompatActivity {
    private OrientationEventListener mOrientationListener;
    /**
     * The last orientation bucket accepted by the listener, in degrees.
     */
    protected int degress;
    /**
     * The orientation last passed to changOrientation; it starts at 0, so an initial reading in
     * the 0 bucket does not call the hook.
     */
    protected int olddeletion;

    /**
     * Each ...SendSucceed flag pairs with the RxTimer beside it: the command method stores the
     * first attempt's result, and the timer callback reads it to decide whether to retry and then
     * stores each retry's result.
     */
    private boolean lockSendSucceed = false;
    private RxTimer lockRxTimer;
    private RxTimer sendSettingRxTimer;
    private boolean sendSettingSendSucceed = false;
    private boolean requestrRockerSendSucceed = false;
    private RxTimer requestrRockerRxTimer;
    private boolean requestCustomKeySendSucceed = false;
    private RxTimer requestCustomKeyRxTimer;
    private boolean requestYuntaiContentModelSendSucceed = false;
    private RxTimer requestYuntaiContentModelRxTimer;
    private boolean requestActivateInfoSendSucceed = false;
    private RxTimer requestActivateInfoRxTimer;
    private boolean requestYunTaiVersionSendSucceed = false;
    private RxTimer requestYunTaiVersionRxTimer;
    private boolean sendMessageToBtNeedResponseSendSucceed = false;
    private RxTimer sendMessageToBtNeedResponseRxTimer;
    private RxTimer requestCodeInfoTimer;
    private boolean requestCodeInfoSendSucceed=false;

    /**
     * 屏幕方向监听
     */
    private void SetOrientationListener() {
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int rotation) {
                // An unknown orientation is ignored, so degress keeps its last bucket.
                if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                // The raw angle goes to CameraUtils before bucketing, so the camera also gets
                // readings that fall between the buckets.
                CameraUtils.getInstance().setCameraRotation(rotation);
                // Each bucket is a window about 10 degrees either side of a right angle; 95 maps
                // to 90, while 45 matches no window and returns without changing anything.
                if (rotation < 10 || rotation > 350)// portrait
                {
                    degress = 0;
                } else if ((rotation > 80) && (rotation < 100))// landscape
                {
                    degress = 90;
                } else if ((rotation > 170) && (rotation < 190))// portrait
                {
                    degress = 180;
                } else if ((rotation > 260) && (rotation < 280))// landscape
                {
                    degress = 270;
                } else {
                    return;
                }
                // The hook and AppControlModel are updated only when the bucket actually changes,
                // not on every sensor reading.
                if (olddeletion != degress) {
                    changOrientation(degress);
                    olddeletion = degress;
                    AppControlModel.getInstance().degrees = degress;
                }
            }
        };
        // On devices that cannot detect orientation, the listener stays disabled and degress stays
        // at its initial value.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The window feature and fullscreen flag are set before super.onCreate and before any
        // content view, as requestWindowFeature must come before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The listener is enabled here and disabled only in onDestroy, so it keeps running while
        // the activity is stopped.
        SetOrientationListener();
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Whenever the system bars' visibility changes, for example when a swipe reveals them,
        // this listener reapplies the flags that hide them again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                int startSystemUIFlag = 0;
                // IMMERSIVE_STICKY exists only from KitKat on; older versions get LOW_PROFILE in
                // its place.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    startSystemUIFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;


                } else {
                    startSystemUIFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }
                getWindow().getDecorView().setSystemUiVisibility(startSystemUIFlag);
            }
        });

    }


    /**
     * 屏幕方向变化，子类重写
     */
    public void changOrientation(int currentOrientationLandscape) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onStop() {
        // The message is sent only when no process of this package is in the foreground, so moving
        // to another activity of the same app does not send it.
        if (!isForeground(this)) {
            sendMessageToBtNeedResponse(false);
        }
        super.onStop();
    }

    /**
     * 应用前台检测
     *
     * @param mContext
     * @return
     */
    protected boolean isForeground(Context mContext) {
        if (mContext != null) {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null)
                return false;
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes == null)
                return false;
            // A process counts as foreground only if its name equals the package name and its
            // importance is IMPORTANCE_FOREGROUND; a missing ActivityManager or process list gives
            // false.
            for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
                if (appProcess.processName.equals(mContext.getPackageName())
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 某一个界面是否处于后台
     *
     * @param mContext :上下文
     * @param className :界面名称
     * @return
     */
    protected boolean activityIsBackground(Context mContext, String className) {
        // A null context counts as being in the background, while a missing ActivityManager is
        // reported as not in the background.
        if (mContext == null)
            return true;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return false;
        // Only the top task is fetched; the result is false only when that task's top activity has
        // exactly the given class name.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && tasks.size() > 0) {
            if (className.equals(tasks.get(0).topActivity.getClassName()))
                return false;
        }
        return true;
    }

    /**
     * 隐藏底部功能键盘
     */
    protected void hideBottomUIMenu() {
        //隐藏状态栏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower
            // api
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide status bar

        }
    }

    /**
     * 锁定或解锁云台
     *
     * @param lock :false,解锁,true:锁定
     */
    protected void lock_YunTai(boolean lock) {
        // One attempt is made at once; the timer starts only if it fails.
        lockSendSucceed = M2YunTaiHelper.getInstance().lock_YunTai(lock);
        if (!lockSendSucceed) {
            if (this.lockRxTimer == null) {
                this.lockRxTimer = new RxTimer();
            }
            // Cancelling first means a new call replaces retries left over from an earlier call
            // instead of running alongside them.
            this.lockRxTimer.cancel();
            this.lockRxTimer.interval(20, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    // The callback captures this call's lock value, so every retry resends it;
                    // retries stop on success, once the tick number passes 5, or when there is no
                    // connection.
                    if (!lockSendSucceed && number <= 5 && M2YunTaiHelper.getInstance().isBtRealConnect()) {
                        lockSendSucceed = M2YunTaiHelper.getInstance().lock_YunTai(lock);
                    } else {
                        lockRxTimer.cancel();
                    }
                }
            }, "lock_YunTai");
        }
    }

    /**
     * 同步手机设置项
     *
     * @param isLockIn
     */
    protected void sendSettingParameterToBt(boolean isLockIn) {
        // This follows the same immediate-attempt-then-retry pattern, and every retry resends the
        // isLockIn value captured from this call.
        sendSettingSendSucceed = M2YunTaiHelper.getInstance().sendSettingParameterToBt(isLockIn);
        if (!sendSettingSendSucceed) {
            if (sendSettingRxTimer == null) {
                sendSettingRxTimer = new RxTimer();
            }
            sendSettingRxTimer.cancel();
            sendSettingRxTimer.interval(20, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (!sendSettingSendSucceed && number <= 5 && M2YunTaiHelper.getInstance().isBtRealConnect()) {
                        sendSettingSendSucceed = M2YunTaiHelper.getInstance().sendSettingParameterToBt(isLockIn);
                    } else {
                        // Cancelling from inside the callback stops later ticks once there is
                        // nothing left to retry.
                        sendSettingRxTimer.cancel();
                    }
                }
            }, "sendSettingParameterToBt");

        }
    }

    /**
     * 获取摇杆方向
     */
    protected void requestrRockerDirection() {
        // The result of a direct attempt decides whether the 20-interval, 5-tick retry timer
        // starts at all.
        requestrRockerSendSucceed = M2YunTaiHelper.getInstance().requestrRockerDirection();
        if (!requestrRockerSendSucceed) {
            if (requestrRockerRxTimer == null) {
                requestrRockerRxTimer = new RxTimer();
            }
            requestrRockerRxTimer.cancel();
            requestrRockerRxTimer.interval(20, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (!requestrRockerSendSucceed && number <= 5 && M2YunTaiHelper.getInstance().isBtRealConnect()) {
                        requestrRockerSendSucceed = M2YunTaiHelper.getInstance().requestrRockerDirection();
                    } else {
                        requestrRockerRxTimer.cancel();
                    }
                }
            }, "requestrRockerDirection");
        }
    }

    /**
     * 获取按钮映射的功能
     */
    protected void requestCustom_Key_Model() {
        // The same retry scheme is used here, tracked by requestCustomKeySendSucceed and
        // requestCustomKeyRxTimer.
        requestCustomKeySendSucceed = M2YunTaiHelper.getInstance().requestCustom_Key_Model();
        if (!requestCustomKeySendSucceed) {
            if (requestCustomKeyRxTimer == null) {
                requestCustomKeyRxTimer = new RxTimer();
            }
            requestCustomKeyRxTimer.cancel();
            requestCustomKeyRxTimer.interval(20, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (!requestCustomKeySendSucceed && number <= 5 && M2YunTaiHelper.getInstance().isBtRealConnect()) {
                        requestCustomKeySendSucceed = M2YunTaiHelper.getInstance().requestCustom_Key_Model();
                    } else {
                        requestCustomKeyRxTimer.cancel();
                    }
                }
            }, "requestCustom_Key_Model");

        }
    }

    /**
     * 获取云台内容模式
     */
    protected void requestYuntaiContentModel() {
        // The same retry scheme is used here, with its own flag and timer, so it does not
        // interfere with the other commands' retries.
        requestYuntaiContentModelSendSucceed = M2YunTaiHelper.getInstance().requestYunTaiContentModel();
        if (!requestYuntaiContentModelSendSucceed) {
            if (requestYuntaiContentModelRxTimer == null) {
                requestYuntaiContentModelRxTimer = new RxTimer();
            }
            requestYuntaiContentModelRxTimer.cancel();
            requestYuntaiContentModelRxTimer.interval(20, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (!requestYuntaiContentModelSendSucceed && number <= 5 && M2YunTaiHelper.getInstance().isBtRealConnect()) {
                        requestYuntaiContentModelSendSucceed = M2YunTaiHelper.getInstance().requestYunTaiContentModel();
                    } else {
                        requestYuntaiContentModelRxTimer.cancel();
                    }
                }
            }, "requestYuntaiContentModel");
        }
    }

    /**
     * 获取激活情况
     */
    protected void requestActivateInfo() {
        // Both static activation strings are cleared before the request, so they hold null after
        // this call rather than values left over from before.
        M2YunTaiHelper.activateSNInfoString = null;
        M2YunTaiHelper.activateDATAInfoString = null;
        requestActivateInfoSendSucceed = M2YunTaiHelper.getInstance().requestActivateInfo();
        if (!requestActivateInfoSendSucceed) {
            if (requestActivateInfoRxTimer == null) {
                requestActivateInfoRxTimer = new RxTimer();
            }
            requestActivateInfoRxTimer.cancel();
            // This command retries on a longer schedule than the others, with an interval of 100
            // instead of 20 and a tick limit of 10 instead of 5.
            requestActivateInfoRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (!requestActivateInfoSendSucceed && number <= 10 && M2YunTaiHelper.getInstance().isBtRealConnect()) {
                        requestActivateInfoSendSucceed = M2YunTaiHelper.getInstance().requestActivateInfo();
                    } else {
                        requestActivateInfoRxTimer.cancel();
                    }

                }
            }, "requestActivateInfo");
        }

    }

    /**
     * 获取云台版本
     */
    protected void requestYunTaiVersion() {
        requestYunTaiVersionSendSucceed = M2YunTaiHelper.getInstance().requestYunTaiVersion();
        if (!requestYunTaiVersionSendSucceed) {
            if (requestYunTaiVersionRxTimer == null) {
                requestYunTaiVersionRxTimer = new RxTimer();
            }
            requestYunTaiVersionRxTimer.cancel();
            // Like requestActivateInfo, this uses the longer schedule: an interval of 100 and up
            // to tick 10.
            requestYunTaiVersionRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (!requestYunTaiVersionSendSucceed && number <= 10 && M2YunTaiHelper.getInstance().isBtRealConnect()) {
                        requestYunTaiVersionSendSucceed = M2YunTaiHelper.getInstance().requestYunTaiVersion();
                    } else {
                        requestYunTaiVersionRxTimer.cancel();
                    }
                }
            }, "requestYunTaiVersion");
        }
    }


    /**
     * 请求编码信息
     */
    protected void requestCodeInfo() {
        // Unlike the other commands, there is no immediate attempt. Every send happens on a timer
        // tick. Each call clears the flag of an earlier request, so a new request is sent again.
        if (this.requestCodeInfoTimer == null) {
            this.requestCodeInfoTimer = new RxTimer();
        }
        this.requestCodeInfoTimer.cancel();
        requestCodeInfoSendSucceed = false;
        // This timer uses an interval of 500, the longest in this class, and stops after tick 5.
        this.requestCodeInfoTimer.interval(500, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                if (!requestCodeInfoSendSucceed && number <= 5 && M2YunTaiHelper.getInstance().isBtRealConnect()) {
                    // The flag is only set from inside the callback, so a successful send ends the
                    // retries on the next tick.
                    requestCodeInfoSendSucceed = M2YunTaiHelper.getInstance().requestCodeInfo();
                } else {
                    requestCodeInfoTimer.cancel();
                }
            }
        }, "requestCodeInfoTimer");
    }


    /**
     * 设置是否需要返回信息
     *
     * @param isNeedResponse :true:将重要的事回报，否则按照默认回报，一般是界面退出的时候需要置为false，否则置为true
     */
    protected void sendMessageToBtNeedResponse(boolean isNeedResponse) {
        // onStop calls this with false; a subclass may call it with true.
        sendMessageToBtNeedResponseSendSucceed = M2YunTaiHelper.getInstance().sendMessageToBtNeedResponse(isNeedResponse);
        if (!sendMessageToBtNeedResponseSendSucceed) {
            if (sendMessageToBtNeedResponseRxTimer == null) {
                sendMessageToBtNeedResponseRxTimer = new RxTimer();
            }
            sendMessageToBtNeedResponseRxTimer.cancel();
            sendMessageToBtNeedResponseRxTimer.interval(20, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (!sendMessageToBtNeedResponseSendSucceed && number <= 5 && M2YunTaiHelper.getInstance().isBtRealConnect()) {
                        // Each retry resends the isNeedResponse value captured from this call,
                        // even if a later call is still waiting to start its own timer.
                        sendMessageToBtNeedResponseSendSucceed = M2YunTaiHelper.getInstance().sendMessageToBtNeedResponse(isNeedResponse);
                    } else {
                        sendMessageToBtNeedResponseRxTimer.cancel();
                    }
                }
            }, "sendMessageToBtNeedResponse");
        }
    }

    @Override
    protected void onDestroy() {
        // After super.onDestroy, the listener and each timer are shut down so no callback keeps
        // running for a finished activity.
        super.onDestroy();
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        if (this.lockRxTimer != null) {
            this.lockRxTimer.cancel();
        }
        // Each timer field is nulled after cancelling, so any later command call builds a new
        // RxTimer instead of reusing the cancelled one.
        this.lockRxTimer = null;
        if (this.sendSettingRxTimer != null) {
            this.sendSettingRxTimer.cancel();
        }
        this.sendSettingRxTimer = null;
        if (this.requestrRockerRxTimer != null) {
            this.requestrRockerRxTimer.cancel();
        }
        this.requestrRockerRxTimer = null;
        if (this.requestCustomKeyRxTimer != null) {
            this.requestCustomKeyRxTimer.cancel();
        }
        this.requestCustomKeyRxTimer = null;
        if (this.requestYuntaiContentModelRxTimer != null) {
            this.requestYuntaiContentModelRxTimer.cancel();
        }
        this.requestYuntaiContentModelRxTimer = null;
        if (this.requestActivateInfoRxTimer != null) {
            this.requestActivateInfoRxTimer.cancel();
        }
        this.requestActivateInfoRxTimer = null;
        if (this.requestYunTaiVersionRxTimer != null) {
            this.requestYunTaiVersionRxTimer.cancel();
        }
        this.requestYunTaiVersionRxTimer = null;
        if (this.sendMessageToBtNeedResponseRxTimer != null) {
            this.sendMessageToBtNeedResponseRxTimer.cancel();
        }
        this.sendMessageToBtNeedResponseRxTimer = null;
        if (this.requestCodeInfoTimer != null) {
            this.requestCodeInfoTimer.cancel();
        }
        // requestCodeInfoTimer is released last, the same way as the others.
        this.requestCodeInfoTimer = null;
    }
}
