package com.brilevex.snoppaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brilevex.snoppaeditor.activity.M2CameraAcitivity;
import com.brilevex.snoppaeditor.activity.M2bluetoothConnectDialogActivity;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.myview.BatteryView;
import com.brilevex.stubs.VendorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The stand-in is listed, bonds and connects; its battery shows; activation sends the SN and the date back. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends M2TestBase {

    @Test
    public void gimbalIsListedBondsConnectsAndShowsItsBattery() {
        M2CameraAcitivity camera = startCameraScreen().get();
        camera.findViewById(R.id.connect_hint_click).performClick();
        Intent opened = shadowOf(camera).getNextStartedActivity();
        assertEquals(M2bluetoothConnectDialogActivity.class.getName(), opened.getComponent().getClassName());

        gimbal.battery = 64;
        M2bluetoothConnectDialogActivity dialog = Robolectric.buildActivity(M2bluetoothConnectDialogActivity.class, opened).setup().get();
        gimbal.announce(app);
        idle(100);
        ListView list = dialog.findViewById(R.id.activity_bluetooth_data_view);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && gimbal.getDevice().equals(((com.brilevex.atom2.model.BluetoothParameter) item).getBluetoothDevice())) {
                row = i;
            }
        }
        assertTrue("listed", row >= 0);

        list.performItemClick(list, row, row);
        idle(1500);
        assertTrue(M2YunTaiHelper.getInstance().isBtRealConnect());
        assertEquals(BluetoothDevice.BOND_BONDED, gimbal.getDevice().getBondState());
        assertTrue(dialog.isFinishing());

        BatteryView battery = camera.findViewById(R.id.buebattery);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(64, battery.getCurentProgress());
    }

    @Test
    public void activationSendsTheSnAndTheServersDateBack() throws Exception {
        VendorService service = new VendorService();
        service.start();
        try {
            gimbal.activated = false;
            M2CameraAcitivity camera = startCameraScreen().get();
            M2YunTaiHelper.getInstance().setConnect(gimbal.getDevice());
            idle(1500);
            // The gimbal answered the activation query with its SN: the camera screen asks to activate it.
            View activate = null;
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.isShowing() && shown.findViewById(R.id.activatebt) != null) {
                    activate = shown.findViewById(R.id.activatebt);
                }
            }
            assertNotNull(activate);
            activate.performClick();
            for (int i = 0; i < 50 && !gimbal.activated; i++) {
                Thread.sleep(100);
                idle(100);
            }
            assertTrue(gimbal.activated);
            Calendar now = Calendar.getInstance();
            assertEquals(now.get(Calendar.YEAR) % 100, gimbal.year);
            assertEquals(now.get(Calendar.MONTH) + 1, gimbal.month);
            assertEquals(now.get(Calendar.DAY_OF_MONTH), gimbal.day);
            idle(1500);
            assertEquals(com.brilevex.common.utils.DataTypeUtil.byteArrayToHexStr(gimbal.sn), M2YunTaiHelper.activateSNInfoString);
        } finally {
            service.stop();
        }
    }
}
