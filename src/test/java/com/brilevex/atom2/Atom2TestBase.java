package com.brilevex.atom2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.brilevex.atom2.activity.Atom2Activity;
import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.Common;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.stubs.Atom2Gimbal;
import com.brilevex.stubs.CameraStandIn;
import com.brilevex.stubs.MediaCodecStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/** Sets the ATOM2 part up as BrilevexActivity does, with an ATOM2 stand-in in range. */
public abstract class Atom2TestBase {
    protected Application app;
    protected Atom2Gimbal gimbal;
    private ActivityController<Atom2Activity> cameraScreen;

    @Before
    public void setUpAtom2() throws Exception {
        MediaCodecStandIn.install(); // the phone's codecs, before the account reads them
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CameraStandIn.install(app);
        java.io.File storage = android.os.Environment.getExternalStorageDirectory();
        storage.mkdirs();
        if (Common.mLiteOrm != null) { // a fresh app start: not the database an earlier test saved its account in
            Common.mLiteOrm.close();
            Common.getInstance().release();
        }
        Common.initialize(app);
        Atom2Account.createAccount(app);
        // a fresh app start: no camera or path state that an earlier test's screen left, and
        // the media folder in this test's storage
        setStatic(Communication.class, "mHelper", null);
        setStatic(M2Camera2.class, "m2Camera2", null);
        setStatic(CameraUtils.class, "cameraUtils", null);
        CameraUtils.Internal_SD_Card_Root = storage.getAbsolutePath();
        CameraUtils.BASE_PATH = CameraUtils.Internal_SD_Card_Root + "/Brilevex/";
        gimbal = new Atom2Gimbal();
        app.registerReceiver(Communication.getInstance(), Communication.getInstance().getIntentFilter());
        Communication.getInstance().initCommunication(app);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void tearDownAtom2() throws InterruptedException {
        if (cameraScreen != null) { // the screen closes its camera, so no later test gets its device's close
            cameraScreen.pause().stop().destroy();
            waitUntil(() -> M2Camera2.getInstance().isCloseCompleted(), 3000);
        }
        Communication.getInstance().release();
        Communication.getInstance().disconnectBt();
    }

    /**
     * The home pager's ATOM2 page ends on the camera screen (Atom2InitMainActivity opens it): up
     * once its camera's preview session runs.
     */
    protected ActivityController<Atom2Activity> startCameraScreen() {
        ActivityController<Atom2Activity> controller = Robolectric.buildActivity(Atom2Activity.class).setup();
        cameraScreen = controller;
        com.brilevex.atom2.encoder.MyGLSurfaceView surface = controller.get().findViewById(R.id.myglsurface);
        try {
            waitUntil(() -> surface.getCameraRender().getSurfaceTexture() != null, 3000);
            controller.windowFocusChanged(true);
            waitUntil(() -> M2Camera2.getInstance().isCameraConfig() && M2Camera2.getInstance().getmPreviewSession() != null, 20000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle(500);
        return controller;
    }

    /** Runs the main looper (and lets real time pass for the app's Rx timers) until done or timeout. */
    protected void waitUntil(java.util.function.BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(20);
        }
        idle(50);
    }

    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Connects to the stand-in as the connect dialog's tap does, with the camera screen up. */
    protected void connectGimbal() {
        Communication.getInstance().setAtom2ActivityDestroy(false);
        Communication.getInstance().setConnect(gimbal.getDevice());
        idle(200);
    }
}
