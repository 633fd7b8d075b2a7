/*
 * Bound service that turns accelerometer readings into one of four coarse device orientations and
 * reports each settled change to one listener. A client binds, gets the service through
 * CameraBinder and calls setOnOrientationChangeLisen, which registers the sensor listener.
 * SensorEventListenerImpl converts each reading to an angle from 0 to 359. When the angle differs
 * from the last one, onOrientationChanged counts it toward its band. Once a band's count passes
 * FILTRATION_COUNT, setChangeLisen notifies the listener and resets all counters; onDestroy
 * unregisters the sensor.
 */
package com.brilevex.snoppam1.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;

import com.brilevex.common.utils.Logger;

/**
 * 方向监听,当界面横过来时会执行
 *
 */
public class CameraService extends Service {
    private static final String TAG = "CameraService";

    private int portraitCount;// 正方向计数
    private int landLeftCount;// 横持左计数
    private int invertedPortraitCount;// 反方向计数
    private int landRightCount;// 横持右计数

    /**
     * With the value 5, a band needs six changed angle readings before it is reported.
     */
    private static int FILTRATION_COUNT = 5;// 过滤值

    public static final int ORIENTATION_UNKNOWN=-1;
    public static int ORIENTATION         = 1;//正竖方向
    public static final int SP_LEFT_ORIENTATION_PORTRAIT=1;
    public static final int SP_RIGHT_ORIENTATION_PORTRAIT=2;
    public static final int SP_LEFT_ORIENTATION_LANDSCAPE=3;//左持横放
    public static final int SP_RIGHT_ORIENTATION_LANDSCAPE=4;//右持横放
    public static final int SP_RIGHT_ORIENTATION_TURN_POSITIVE=5;//右持顺时针竖立
    public static final int SP_RIGHT_ORIENTATION_TURN_NEGATIVE=6;//右持逆时针竖立
    public static final int SP_LEFT_ORIENTATION_TURN_POSITIVE=7;//左持顺时针竖立
    public static final int SP_LEFT_ORIENTATION_TURN_NEGATIVE=8;//左持逆时针竖立

    private OnDirectionChangeListener mOrientationChangeLisen;
    private SensorEventListenerImpl mSensorEventListener;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private int          mRate;
    private boolean      mEnabled;

    /**
     * After each report exactly one of these four flags is true, and that flag stops further
     * counting in its band until another band is reported.
     */
    private boolean isPortrait = false;// 正方向状态
    private boolean isInvertedPortrait = false;// 反方向状态
    private boolean isLandRight = false;// 横持右状态
    private boolean isLandLeft= false;// 横持左状态

    /**
     * 对外提供获取Service的接口
     */
    public class CameraBinder extends Binder {
        public CameraService getService(){
            return CameraService.this;
        }
    }

    private CameraBinder mCameraBinder = new CameraBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // 获取系统服务SensorManager
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mRate = 2;// 采样间隔,SensorManager.SENSOR_DELAY_UI

        // 建议在使用前先判断设备硬件的支持情况
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The listener object exists only when an accelerometer exists; enable and disable test
        // mSensor first, so a null listener is never registered.
        if (mSensor != null)
            mSensorEventListener = new SensorEventListenerImpl();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mCameraBinder;
    }

    public interface OnDirectionChangeListener {
        public void drientationChangeLisen(int filtration);// 方向改变接口
    }

    /**
     * Stores the listener before registering the sensor, because setChangeLisen calls it without a
     * null check.
     */
    public void setOnOrientationChangeLisen(OnDirectionChangeListener orientationChangeLisen) {
        mOrientationChangeLisen = orientationChangeLisen;
        startListener();
    }

    /**
     * 开始监听
     */
    public void startListener() {
        enable();
    }

    public void enable() {
        if (mSensor == null) {
            Logger.e(TAG, "Cannot detect sensors. Not enabled");
        } else {
            // mEnabled makes repeated enable calls register only once.
            if (mEnabled == false) {
                mSensorManager.registerListener(mSensorEventListener, mSensor, mRate);
                mEnabled = true;
            }
        }
    }

    public void disable() {
        if (mSensor == null)
            Logger.e(TAG, "Cannot detect sensors. Invalid disable");
        else {
            if (mEnabled == true) {
                mSensorManager.unregisterListener(mSensorEventListener);
                mEnabled = false;
            }
        }
    }

    // 方向改变的计算
    class SensorEventListenerImpl implements SensorEventListener {

        private int mOrientation = ORIENTATION_UNKNOWN;

        private static final int _DATA_X = 0;
        private static final int _DATA_Y = 1;
        private static final int _DATA_Z = 2;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            // 调整重力感应器的方向
            int orientation = ORIENTATION_UNKNOWN;
            float X = -values[_DATA_X];
            float Y = -values[_DATA_Y];
            float Z = -values[_DATA_Z];
            // The test below accepts a reading only when the horizontal part is at least half of
            // |Z|, that is, tilted at least about 26.6 degrees from flat; flatter readings stay at
            // -1.
            float magnitude = X * X + Y * Y;
            // 设备不接近水平放置时才计算角度
            if (magnitude * 4 >= Z * Z) {
                float OneEightyOverPi = 57.29577957855f;
                // Example: an upright phone reads x 0, y 9.8, so Y is -9.8, atan2(9.8, 0) is 90
                // degrees and orientation becomes 0. A reading of x 9.8, y 0 gives atan2(0, -9.8)
                // of 180, and 90 - 180 = -90 normalizes to 270.
                float angle = (float) Math.atan2(-Y, X) * OneEightyOverPi;
                orientation = 90 - Math.round(angle);
                // 范围是0 ~ 359
                while (orientation >= 360) {
                    orientation -= 360;
                }
                while (orientation < 0) {
                    orientation += 360;
                }
            }
            // Only changed values reach the counters, so a steady reading counts once; a flat
            // reading stores -1, so the next real angle counts again.
            if (orientation != mOrientation) {
                mOrientation = orientation;
                onOrientationChanged(orientation);
            }
        }

    }

    /**
     * 方向改变
     * @param orientation 角度
     */
    private synchronized void onOrientationChanged(int orientation) {
        // Angles from 40 to 50, 130 to 140, 220 to 230 and 310 to 320, ends included, match no
        // branch and leave the counters untouched.
        if (orientation == CameraService.ORIENTATION_UNKNOWN) {// 丢失方向
        } else if ((orientation > 320) || (orientation < 40)) {// 正方向 上
            if (!isPortrait) {

                // Counts are reset only in setChangeLisen, so readings scattered across bands keep
                // accumulating until one band passes the threshold.
                portraitCount++;
                if (portraitCount > FILTRATION_COUNT)
                    setChangeLisen(SP_LEFT_ORIENTATION_PORTRAIT,true,false,false,false);
            }
        } else if ((orientation > 50) && (orientation < 130)) {// 横屏右
            if (!isLandRight) {

                landRightCount++;
                if (landRightCount > FILTRATION_COUNT)
                    setChangeLisen(SP_RIGHT_ORIENTATION_LANDSCAPE,false,false,true,false);
            }
        } else if ((orientation > 140) && (orientation < 220)) {// 反方向 下
            if (!isInvertedPortrait) {

                invertedPortraitCount++;
                if (invertedPortraitCount > FILTRATION_COUNT)
                    setChangeLisen(SP_RIGHT_ORIENTATION_PORTRAIT,false,true,false,false);
            }
        } else if ((orientation > 230) && (orientation < 310)) {// 横屏左
            if (!isLandLeft) {
                landLeftCount++;
                if (landLeftCount > FILTRATION_COUNT)
                    setChangeLisen(SP_LEFT_ORIENTATION_LANDSCAPE,false,false,false,true);
            }
        }
    }

    /**
     * Notifies first, then marks the new band as the only true flag and zeroes all four counters,
     * so the next report needs another run of six readings in a different band.
     */
    private synchronized void setChangeLisen(int orientation,boolean isPortrait,boolean isInvertedPortrait,boolean isLandRight,boolean isLandLeft){
        mOrientationChangeLisen.drientationChangeLisen(orientation);
        this.isPortrait = isPortrait;
        this.isInvertedPortrait = isInvertedPortrait;
        this.isLandRight = isLandRight;
        this.isLandLeft = isLandLeft;
        // 重置所有朝向的计数总数
        portraitCount = 0;
        landRightCount = 0;
        invertedPortraitCount = 0;
        landLeftCount = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disable();//停止监听
    }
}
