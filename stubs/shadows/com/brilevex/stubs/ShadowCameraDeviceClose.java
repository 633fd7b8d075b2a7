/*
 * Stand-in for the camera device's close and open as Android does them: closing a device that is
 * already closed does nothing (Robolectric's device posts onClosed again and fails its camera
 * thread), and a device opened after another was closed reports onOpened only once that close has
 * reached its app (Robolectric opens at once, so the old device's onClosed could come after the new
 * device's onOpened, which a phone's slower close and open never do). Open is registered as the
 * CameraManager's shadow. A constrained high-speed session is configured as an ordinary one is
 * (Robolectric leaves it to the device's remote end, which it has not); see CameraStandIn.HighSpeedSession.
 * A session asked for with no handler reports to the calling thread's looper, as Android's does.
 */
package com.brilevex.stubs;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraDeviceImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowCameraDeviceClose extends ShadowCameraDeviceImpl {
    private static final Object LOCK = new Object();
    /** Closes whose onClosed has not reached the app yet, and the opens that wait for them. */
    private static int pendingCloses;
    private static final List<Runnable> waitingOpens = new ArrayList<>();

    @RealObject
    private CameraDeviceImpl device;
    private boolean closing;

    @Override
    @Implementation
    protected void close() {
        if (closing) return;
        closing = true;
        synchronized (LOCK) {
            pendingCloses++;
        }
        super.close();
        CameraStandIn.Session.deviceClosed(device);
        // after the onClosed that close handed to the app's executor
        Executor client = ReflectionHelpers.getField(ReflectionHelpers.getField(device, "mDeviceCallback"), "mClientExecutor");
        client.execute(ShadowCameraDeviceClose::closeDelivered);
    }

    @Override
    @Implementation
    protected void createCaptureSession(List<android.view.Surface> outputs,
            android.hardware.camera2.CameraCaptureSession.StateCallback callback, android.os.Handler handler)
            throws android.hardware.camera2.CameraAccessException {
        super.createCaptureSession(outputs, callback, handler != null ? handler : new android.os.Handler(android.os.Looper.myLooper()));
    }

    @Implementation
    protected void createConstrainedHighSpeedCaptureSession(List<android.view.Surface> outputs,
            android.hardware.camera2.CameraCaptureSession.StateCallback callback, android.os.Handler handler) {
        checkIfCameraClosedOrInError();
        Class<?> type = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl");
        android.hardware.camera2.CameraCaptureSession inner = org.robolectric.shadow.api.Shadow.newInstanceOf(
                android.hardware.camera2.impl.CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(inner, "mStateCallback", callback);
        ReflectionHelpers.setField(inner, "mDeviceImpl", device);
        android.hardware.camera2.CameraCaptureSession session =
                (android.hardware.camera2.CameraCaptureSession) org.robolectric.shadow.api.Shadow.newInstanceOf(type);
        ReflectionHelpers.setField(session, "mSessionImpl", inner);
        ReflectionHelpers.setField(session, "mCharacteristics", ReflectionHelpers.getField(device, "mCharacteristics"));
        (handler != null ? handler : new android.os.Handler(android.os.Looper.myLooper())).post(() -> callback.onConfigured(session));
    }

    private static void closeDelivered() {
        List<Runnable> opens = new ArrayList<>();
        synchronized (LOCK) {
            if (--pendingCloses == 0) {
                opens.addAll(waitingOpens);
                waitingOpens.clear();
            }
        }
        opens.forEach(Runnable::run);
    }

    @Implements(CameraManager.class)
    public static class Open extends ShadowCameraManager {
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
                Executor executor, int uid, int oomScoreOffset) {
            return super.openCameraDeviceUserAsync(cameraId, callback, new AfterCloses(executor), uid, oomScoreOffset);
        }
    }

    /**
     * The new device's callbacks in their order, held from onOpened on until the closes before it
     * have reached their apps (at most a second, should an app's camera thread have ended).
     */
    private static final class AfterCloses implements Executor {
        private final Executor client;
        private List<Runnable> held = new ArrayList<>();

        AfterCloses(Executor client) {
            this.client = client;
        }

        @Override
        public void execute(Runnable callback) {
            synchronized (this) {
                if (held == null) {
                    client.execute(callback);
                    return;
                }
                held.add(callback);
                if (held.size() > 1) return; // behind onOpened, which already waits
            }
            synchronized (LOCK) {
                if (pendingCloses > 0) {
                    waitingOpens.add(this::release);
                    Thread timeout = new Thread(() -> {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                        release();
                    });
                    timeout.setDaemon(true);
                    timeout.start();
                    return;
                }
            }
            release();
        }

        private synchronized void release() {
            if (held == null) return;
            held.forEach(client::execute);
            held = null;
        }
    }
}
