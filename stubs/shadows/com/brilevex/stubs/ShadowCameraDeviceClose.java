/*
 * Stand-in for the camera device's close as Android does it: closing a device that is already
 * closed does nothing (Robolectric's device posts onClosed again and fails its camera thread); the
 * devices earlier tests left open are collected and closed before a test, not by the garbage
 * collector in the middle of its camera (on Android no device outlives its app that way); and
 * a camera opened again while its last device's onClosed is still on its way to the app's camera thread starts once that onClosed
 * has run, as a real camera takes the time to close and open that lets it arrive first
 * (Robolectric opens at once).
 */
package com.brilevex.stubs;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowCameraDeviceClose extends ShadowCameraDeviceImpl {
    /** Closes whose onClosed is posted to the app's handler and not yet run. */
    private static final Queue<Closing> CLOSING = new ConcurrentLinkedQueue<>();
    private static volatile boolean collecting;
    private boolean closing;
    private boolean started;

    @RealObject
    private CameraDeviceImpl device;

    private static final class Closing {
        final String cameraId;
        final Handler handler;
        final CountDownLatch delivered = new CountDownLatch(1);

        Closing(String cameraId, Handler handler) {
            this.cameraId = cameraId;
            this.handler = handler;
        }
    }

    /** Collects, and so closes, the devices earlier tests left open (the test bases call it before a test). */
    public static void collectEarlierDevices() {
        collecting = true;
        System.gc();
        System.runFinalization();
        collecting = false;
        for (Closing c : CLOSING) { // their onClosed reach the app before this test's camera opens
            await(c);
        }
    }

    private static void await(Closing c) {
        if (!c.handler.getLooper().isCurrentThread()) {
            try {
                c.delivered.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (c.delivered.getCount() == 0) {
            CLOSING.remove(c);
        }
    }

    @Override
    @Implementation
    protected CaptureRequest.Builder createCaptureRequest(int templateType) {
        if (!started) { // the first use of the device once it is open
            started = true;
            for (Closing c : CLOSING) {
                if (c.cameraId.equals(device.getId())) {
                    await(c);
                }
            }
        }
        return super.createCaptureRequest(templateType);
    }

    @Override
    @Implementation
    protected void close() {
        if (closing || (!collecting && "Finalizer".equals(Thread.currentThread().getName()) // an earlier test's device
                && ReflectionHelpers.getField(device, "mContext") != RuntimeEnvironment.getApplication())) return;
        closing = true;
        super.close();
        Executor callbackExecutor = ReflectionHelpers.getField(ReflectionHelpers.getField(device, "mDeviceCallback"), "mClientExecutor");
        if (callbackExecutor.getClass().getName().endsWith("HandlerExecutor")) { // the app's handler
            Closing c = new Closing(device.getId(), ReflectionHelpers.getField(callbackExecutor, "mHandler"));
            if (c.handler.post(c.delivered::countDown)) { // runs after the onClosed just posted
                CLOSING.add(c);
            }
        }
    }
}
