package com.brilevex.snoppaeditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.brilevex.common.Common;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.snoppaeditor.activity.M2CameraAcitivity;
import com.brilevex.snoppaeditor.encoder.MyGLSurfaceView;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.stubs.CameraStandIn;
import com.brilevex.stubs.MediaCodecStandIn;
import com.brilevex.stubs.M2Gimbal;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/** Sets the M2 part up as BrilevexActivity does, with the M2 stand-in in range and the cameras in place. */
public abstract class M2TestBase {
    protected Application app;
    protected M2Gimbal gimbal;
    private ActivityController<M2CameraAcitivity> cameraScreen;

    @Before
    public void setUpM2() throws Exception {
        MediaCodecStandIn.install(); // the phone's codecs
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CameraStandIn.install(app);
        // a fresh app start: the database of this run, not one an earlier test left open
        if (Common.mLiteOrm != null) {
            Common.mLiteOrm.close();
            Common.getInstance().release();
        }
        Common.initialize(app);
        AtomAcount.createAccount(app);
        AtomAcount.getInstance().userInfo.LatestBluetoothDevice = null; // no gimbal connected before
        // as the class loads on a fresh start: the media folders under this run's storage
        com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils.Internal_SD_Card_Root =
                android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils.setUseSDcard(false);
        Field helper = M2YunTaiHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        gimbal = new M2Gimbal();
    }

    @After
    public void tearDownM2() {
        if (cameraScreen != null) { // the screen closes its camera, so no later test gets its device's close
            cameraScreen.pause().stop().destroy();
            waitFor(() -> M2Camera2.getInstance().isCloseCompleted(), 3000);
        }
        M2YunTaiHelper.getInstance().release();
        M2YunTaiHelper.getInstance().disconnectBt();
    }

    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the camera's and the app's background threads work while the main looper runs, until done or timeout. */
    protected boolean waitFor(java.util.function.BooleanSupplier done, long ms) {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idle(50);
        }
        return done.getAsBoolean();
    }

    /** What the system reports as the top activity of the running task. */
    protected void onTop(Class<?> activity) {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(app, activity);
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
    }

    /** The home pager's M2 page: starts the camera screen, its GL surface comes up as the GL thread brings it. */
    protected ActivityController<M2CameraAcitivity> startCameraScreen() {
        onTop(M2CameraAcitivity.class);
        ActivityController<M2CameraAcitivity> controller = Robolectric.buildActivity(M2CameraAcitivity.class).setup();
        MyGLSurfaceView surface = controller.get().findViewById(R.id.myglsurface);
        if (!(org.robolectric.shadow.api.Shadow.extract(surface) instanceof com.brilevex.stubs.ShadowGLSurfaceView)) {
            surface.getCameraRender().onSurfaceCreated(null, null); // else the GL stand-in's thread does it
            surface.getCameraRender().onSurfaceChanged(null, 1080, 1920);
        }
        controller.windowFocusChanged(true);
        waitFor(() -> M2Camera2.getInstance().isCameraConfig(), 5000);
        return cameraScreen = controller;
    }
}
