package com.brilevex.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilevex.atom2.Atom2TestBase;
import com.brilevex.stubs.ShadowGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 3: the camera screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLSurfaceView.class)
public class Atom2CameraScreenTest extends Atom2TestBase {

    @Test
    public void cameraScreenOpens() {
        Atom2Activity activity = startCameraScreen().get();
        idle(1000);
        assertTrue(activity != null);
    }
}
