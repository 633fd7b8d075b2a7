/*
 * Stand-in for the camera device's close as Android does it: closing a device that is already
 * closed does nothing (Robolectric's device posts onClosed again and fails its camera thread), and
 * close returns once the app's onClosed has run on its handler's thread, as a real camera's close
 * takes the time that lets onClosed arrive before the camera opens again (Robolectric opens at once).
 */
package com.brilevex.stubs;

import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowCameraDeviceClose extends ShadowCameraDeviceImpl {
    private boolean closing;

    @RealObject
    private CameraDeviceImpl device;

    @Override
    @Implementation
    protected void close() {
        if (closing) return;
        closing = true;
        super.close();
        Executor callbackExecutor = ReflectionHelpers.getField(ReflectionHelpers.getField(device, "mDeviceCallback"), "mClientExecutor");
        if (callbackExecutor.getClass().getName().endsWith("HandlerExecutor") // the app's handler
                && !ReflectionHelpers.<Handler>getField(callbackExecutor, "mHandler").getLooper().isCurrentThread()) {
            CountDownLatch delivered = new CountDownLatch(1);
            callbackExecutor.execute(delivered::countDown); // runs after the onClosed just posted
            try {
                delivered.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
