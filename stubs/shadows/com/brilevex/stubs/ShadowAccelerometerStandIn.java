/*
 * Stands in for the phone's accelerometer (Robolectric's SensorManager has no sensors): the
 * default accelerometer is there for every SensorManager, so the app's listeners register on it as
 * on a phone. Its readings are the phone's movements, sent to the registered listeners with
 * ShadowSensorManager.sendSensorEventToListeners; the rest is Robolectric's SensorManager.
 */
package com.brilevex.stubs;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@Implements(SensorManager.class)
public class ShadowAccelerometerStandIn extends ShadowSensorManager {

    @Implementation
    @Override
    protected Sensor getDefaultSensor(int type) {
        if (type == Sensor.TYPE_ACCELEROMETER && super.getDefaultSensor(type) == null) {
            addSensor(ShadowSensor.newInstance(type));
        }
        return super.getDefaultSensor(type);
    }
}
