/*
 * Stand-in for the camera device's close as Android does it: closing a device that is already
 * closed does nothing (Robolectric's device posts onClosed again and fails its camera thread); an
 * open device is not closed by the garbage collector (the camera service holds it on Android; else
 * a device an earlier test left open closes into the next test's camera); and where the app closes
 * it from its main thread and takes the device's callbacks on a thread of its own, close returns
 * once onClosed has run there, as a real camera's close takes the time that lets onClosed arrive
 * before the camera opens again (Robolectric opens at once).
 */
package com.brilevex.stubs;

import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;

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
        if (closing || "Finalizer".equals(Thread.currentThread().getName())) return;
        closing = true;
        super.close();
        Executor callbackExecutor = ReflectionHelpers.getField(ReflectionHelpers.getField(device, "mDeviceCallback"), "mClientExecutor");
        Handler callbackHandler = callbackExecutor.getClass().getName().endsWith("HandlerExecutor") // the app's handler
                ? ReflectionHelpers.getField(callbackExecutor, "mHandler") : null;
        // the app closes from its main thread, and its callbacks run on a thread of its own
        if (callbackHandler != null && Looper.getMainLooper().isCurrentThread()
                && callbackHandler.getLooper() != Looper.getMainLooper()) {
            CountDownLatch delivered = new CountDownLatch(1);
            if (callbackHandler.post(delivered::countDown)) { // runs after the onClosed just posted
                try {
                    delivered.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
