package com.brilevex.snoppaeditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.brilevex.common.Common;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.snoppaeditor.activity.M2CameraAcitivity;
import com.brilevex.snoppaeditor.encoder.MyGLSurfaceView;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.stubs.CameraStandIn;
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

    @Before
    public void setUpM2() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CameraStandIn.install(app);
        Common.initialize(app);
        AtomAcount.createAccount(app);
        Field helper = M2YunTaiHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        gimbal = new M2Gimbal();
    }

    @After
    public void tearDownM2() {
        M2YunTaiHelper.getInstance().release();
        M2YunTaiHelper.getInstance().disconnectBt();
    }

    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The home pager's M2 page: starts the camera screen, its GL surface comes up as the GL thread brings it. */
    protected ActivityController<M2CameraAcitivity> startCameraScreen() {
        ActivityController<M2CameraAcitivity> controller = Robolectric.buildActivity(M2CameraAcitivity.class).setup();
        MyGLSurfaceView surface = controller.get().findViewById(R.id.myglsurface);
        surface.getCameraRender().onSurfaceCreated(null, null);
        surface.getCameraRender().onSurfaceChanged(null, 1080, 1920);
        idle(1500);
        return controller;
    }
}
