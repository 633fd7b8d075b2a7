// Stands in for com.zeusee.main.hyperlandmark.jni.utils.SensorEventUtil of the HyperLandmark face
// landmark library (no registry serves it): it follows the accelerometer to tell how the phone
// is held.
package com.zeusee.main.hyperlandmark.jni.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorEventUtil implements SensorEventListener {
    private final SensorManager mSensorManager;

    /**
     * 0 upright, 1 turned left, 2 upside down, 3 turned right.
     */
    public int orientation = 0;

    public SensorEventUtil(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregisterListener() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        if (Math.abs(x) > 3 || Math.abs(y) > 3) {
            if (Math.abs(x) > Math.abs(y)) {
                orientation = x > 0 ? 1 : 3;
            } else {
                orientation = y > 0 ? 0 : 2;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
