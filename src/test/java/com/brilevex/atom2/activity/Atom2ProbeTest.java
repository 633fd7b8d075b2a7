package com.brilevex.atom2.activity;

import com.brilevex.atom2.Atom2TestBase;
import com.brilevex.atom2.R;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.customview.scrollerview.BitmapScrollPicker;
import com.brilevex.atom2.presenter.MainPresenter;
import com.brilevex.atom2.utils.SharedPreferencesUtils;
import com.brilevex.stubs.ShadowGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLSurfaceView.class)
public class Atom2ProbeTest extends Atom2TestBase {
    @Test
    public void probe() throws Exception {
        SharedPreferencesUtils.saveNeverHintRocker(app);
        Atom2Activity activity = startCameraScreen().get();
        Communication.getInstance().setConnect(gimbal.getDevice());
        idle(1000);
        BitmapScrollPicker modes = activity.findViewById(R.id.secondShootingbitmapScrollPicker);
        MainPresenter presenter = ReflectionHelpers.getField(activity, "mainPresenter");
        for (int mode = 0; mode <= 7; mode++) {
            modes.setSelectedPosition(mode);
            idle(800);
            activity.bottomControlLayoutClickRecoderButtom();
            waitUntil(() -> false, 1500);
            System.out.println("PROBE mode " + mode + " rec=" + presenter.isRecorder() + " pano=" + gimbal.panoramaRunning + " recUi=" + ReflectionHelpers.callInstanceMethod(activity, "isRecodeingUI"));
            activity.bottomControlLayoutClickRecoderButtom();
            waitUntil(() -> false, 1500);
            System.out.println("PROBE mode " + mode + " after stop rec=" + presenter.isRecorder() + " recUi=" + ReflectionHelpers.callInstanceMethod(activity, "isRecodeingUI"));
        }
    }
}
