package com.brilevex.common.model.atom2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilevex.common.Common;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.stubs.CameraStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraParametersTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // a fresh app start: the accounts database of this run, not one an earlier test left open
        if (Common.mLiteOrm != null) {
            Common.mLiteOrm.close();
            Common.getInstance().release();
        }
        Common.initialize(context);
        CameraStandIn.install(context);
    }

    @Test
    public void atom2AccountTakesTheCameraAndItsResolutionsPerMode() {
        Atom2Camera2Parameters parameters = Atom2Account.createAccount(context).userInfo.camera2Parameters;
        assertEquals(0, parameters.getCameraId());
        assertFalse(parameters.getVideoSizes().isEmpty());
        assertTrue(parameters.getHighVideoSizes().size() >= 2);

        parameters.initCameraResolutions(context);
        CameraSize video1080 = parameters.getCameraResolutions_video().getCameraSize1(Atom2CameraResolutions.VIDEO_1080P);
        assertEquals(1920, video1080.getWidth());
        assertEquals(1080, video1080.getHeight());
        CameraSize photo43 = parameters.getCameraResolutions_photo().getCameraSize1(Atom2CameraResolutions.PHOTO_4_3);
        assertEquals(4000, photo43.getWidth());
        assertEquals(3000, photo43.getHeight());
        // X8 needs 240 fps, which only the 1280x720 high-speed size reaches
        assertEquals(1280, parameters.getCameraResolutions_slow().getCameraVideoSize1(Atom2CameraResolutions.SLOW_X8).getWidth());
    }

    @Test
    public void atomAcountTakesTheFrontAndBackCameras() {
        AtomAcount account = AtomAcount.createAccount(context);
        assertFalse(account.userInfo.camera2Parameters.getPictureSizes().isEmpty());
        assertTrue(account.userInfo.camera2Parameters.getMax_isoValue() > 0);
    }
}
