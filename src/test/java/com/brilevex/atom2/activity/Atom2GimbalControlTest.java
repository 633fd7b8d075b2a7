package com.brilevex.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.brilevex.atom2.Atom2TestBase;
import com.brilevex.atom2.R;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.customview.YuntaiBatteryView;
import com.brilevex.atom2.customview.scrollerview.BitmapScrollPicker;
import com.brilevex.atom2.dialog.FirmWareUpdateDialog;
import com.brilevex.atom2.dialog.YuntaiPushStateHintDialog;
import com.brilevex.atom2.presenter.AgileTrackingPresenter;
import com.brilevex.atom2.presenter.MainPresenter;
import com.brilevex.atom2.utils.SharedPreferencesUtils;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.stubs.VendorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** On the camera screen: what the gimbal reports shows there, and its keys and the screen's controls go both ways. */
@RunWith(RobolectricTestRunner.class)
public class Atom2GimbalControlTest extends Atom2TestBase {

    private Atom2Activity openConnected() {
        SharedPreferencesUtils.saveNeverHintRocker(app);
        Atom2Activity activity = startCameraScreen().get();
        Communication.getInstance().setConnect(gimbal.getDevice());
        idle(2000);
        assertTrue(Communication.getInstance().isBtRealConnect());
        return activity;
    }

    @Test
    public void batteryAndVersionShowOnTheCameraScreen() throws Exception {
        VendorService service = new VendorService();
        service.start();
        try {
            gimbal.battery = 65;
            gimbal.version = "V1.0.0";
            Atom2Activity activity = openConnected();
            long end = System.currentTimeMillis() + 5000;
            while (!(ShadowDialog.getLatestDialog() instanceof FirmWareUpdateDialog) && System.currentTimeMillis() < end) {
                idle(100);
                Thread.sleep(10);
            }
            YuntaiBatteryView battery = activity.findViewById(R.id.bleElectric);
            waitUntil(() -> battery.getCurentProgress() == 65, 4000);
            assertEquals(65, battery.getCurentProgress());
            // The gimbal's version, older than the server's, comes up in the update dialog.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof FirmWareUpdateDialog);
            assertTrue(((TextView) dialog.findViewById(R.id.currentVersion)).getText().toString().endsWith("V1.0.0"));
        } finally {
            service.stop();
        }
    }

    @Test
    public void shutterKeyStartsAndStopsVideo() throws Exception {
        Atom2Activity activity = openConnected();
        BitmapScrollPicker modes = activity.findViewById(R.id.secondShootingbitmapScrollPicker);
        modes.setSelectedPosition(3);
        idle(1000);
        MainPresenter presenter = ReflectionHelpers.getField(activity, "mainPresenter");
        gimbal.pressShutter(true);
        waitUntil(presenter::isRecorder, 2000);
        assertTrue(presenter.isRecorder());
        waitUntil(() -> false, 1100); // the button takes one press a second
        gimbal.pressShutter(false);
        waitUntil(() -> !presenter.isRecorder(), 2000);
        assertFalse(presenter.isRecorder());
    }

    @Test
    public void pushedStateOpensItsDialog() {
        openConnected();
        gimbal.pushState(3);
        idle(200);
        assertTrue(ShadowDialog.getLatestDialog() instanceof YuntaiPushStateHintDialog);
    }

    @Test
    public void menuKeyTogglesSlideControlAndTellsTheGimbal() {
        Atom2Activity activity = openConnected();
        gimbal.frames.clear();
        gimbal.pressKey(2, 2);
        idle(300);
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "isControlSlideView"));
        assertNotNull(gimbal.lastFrame(0x37));
    }

    @Test
    public void followModePickerSetsTheGimbal() {
        Atom2Activity activity = openConnected();
        BitmapScrollPicker follow = activity.findViewById(R.id.secondfollowingbitmapScrollPicker);
        follow.setSelectedPosition(2);
        idle(300);
        assertEquals(2, gimbal.followModel);
        assertEquals(2, Atom2Account.getInstance().userInfo.currentFollowingModel);
    }

    @Test
    public void agileTrackingOrderStartsAndStopsTheGimbal() {
        Atom2Activity activity = openConnected();
        AgileTrackingPresenter agile = ReflectionHelpers.getField(activity, "agileTrackingPresenter");
        agile.sendAgileTrackingOrder(true);
        idle(100);
        assertTrue(gimbal.agileTracking);
        agile.release();
        idle(100);
        assertFalse(gimbal.agileTracking);
    }
}
