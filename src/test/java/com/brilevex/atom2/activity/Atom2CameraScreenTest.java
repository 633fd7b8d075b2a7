package com.brilevex.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.brilevex.atom2.Atom2TestBase;
import com.brilevex.atom2.R;
import com.brilevex.atom2.customview.scrollerview.BitmapScrollPicker;
import com.brilevex.atom2.layout.DelayVideoLayout;
import com.brilevex.atom2.layout.OrdinaryPhotoLayout;
import com.brilevex.atom2.layout.OrdinaryVideoLayout;
import com.brilevex.atom2.layout.PanoramaLayout;
import com.brilevex.atom2.layout.SlowMotionLayout;
import com.brilevex.atom2.layout.TrackDelayVideoLayout;
import com.brilevex.atom2.presenter.MainPresenter;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.stubs.ShadowGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Job 3: the camera screen's shooting modes and camera controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLSurfaceView.class)
public class Atom2CameraScreenTest extends Atom2TestBase {

    private static final Class<?>[] LAYOUTS = {null, PanoramaLayout.class, OrdinaryPhotoLayout.class,
            OrdinaryVideoLayout.class, DelayVideoLayout.class, DelayVideoLayout.class, TrackDelayVideoLayout.class,
            SlowMotionLayout.class};

    @Test
    public void eachShootingModeOpensItsLayout() {
        Atom2Activity activity = startCameraScreen().get();
        FrameLayout container = activity.findViewById(R.id.shootingModelContainer);
        BitmapScrollPicker picker = activity.findViewById(R.id.secondShootingbitmapScrollPicker);
        for (int mode = 1; mode <= 7; mode++) {
            picker.setSelectedPosition(mode);
            idle(300);
            assertEquals(mode, Atom2Account.getInstance().userInfo.currentShootingModel);
            assertEquals("mode " + mode, LAYOUTS[mode], container.getChildAt(0).getClass());
        }
    }

    @Test
    public void videoStartsAndStops() {
        Atom2Activity activity = startCameraScreen().get();
        activity.layoutSelectShootingPosition(3, false);
        idle(1000);
        MainPresenter presenter = ReflectionHelpers.getField(activity, "mainPresenter");
        activity.bottomControlLayoutClickRecoderButtom();
        idle(1000);
        System.out.println("REC " + presenter.isRecorder());
        assertTrue(presenter.isRecorder());
        activity.bottomControlLayoutClickRecoderButtom();
        idle(1000);
        assertFalse(presenter.isRecorder());
    }
}
