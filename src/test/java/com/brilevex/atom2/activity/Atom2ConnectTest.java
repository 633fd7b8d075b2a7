package com.brilevex.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import android.widget.ListView;

import com.brilevex.atom2.Atom2TestBase;
import com.brilevex.atom2.R;
import com.brilevex.atom2.adapter.MyBluetoothAdapter;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.model.BluetoothParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

/** The stand-in gimbal is listed in the connect dialog and connects; it answers battery and version. */
@RunWith(RobolectricTestRunner.class)
public class Atom2ConnectTest extends Atom2TestBase {

    @Test
    public void foundGimbalIsListedAndConnects() {
        Communication.getInstance().setAtom2ActivityDestroy(false);
        Atom2bluetoothConnectDialogActivity activity = Robolectric.buildActivity(Atom2bluetoothConnectDialogActivity.class).setup().get();
        gimbal.announce(activity);
        idle(100);

        ListView list = activity.findViewById(R.id.activity_bluetooth_data_view);
        MyBluetoothAdapter adapter = (MyBluetoothAdapter) list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getList().size(); i++) {
            BluetoothParameter p = adapter.getList().get(i);
            if (p.getBluetoothDevice() != null && gimbal.getDevice().equals(p.getBluetoothDevice())) {
                position = i;
            }
        }
        assertTrue("the gimbal is listed", position >= 0);

        list.performItemClick(null, position, 0);
        idle(500);
        assertTrue(gimbal.isConnected());
        assertTrue(Communication.getInstance().isBtRealConnect());
        assertTrue("a connection closes the dialog", activity.isFinishing());

        Communication.getInstance().queryElectric();
        Communication.getInstance().requestYunTaiVersion();
        idle(100);
        assertEquals(gimbal.battery, Communication.getInstance().getYuntaiBatteryLevel());
        assertEquals(gimbal.version, Communication.getInstance().getYuntaifirmWareVersionInfo().latestVersion);
    }

    @Test
    public void bluetoothTurnedOnFromTheDialogsPromptKeepsTheDialog() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<Atom2bluetoothConnectDialogActivity> dialog = Robolectric.buildActivity(Atom2bluetoothConnectDialogActivity.class).setup();
        Intent prompt = shadowOf(dialog.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        dialog.pause(); // the system's prompt covers the dialog
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(dialog.get()).receiveResult(prompt, Activity.RESULT_OK, null);
        dialog.resume();
        assertFalse(dialog.get().isFinishing());
    }

    @Test
    public void pullToRefreshOnAPhoneWithoutBluetooth() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Atom2bluetoothConnectDialogActivity activity = Robolectric.buildActivity(Atom2bluetoothConnectDialogActivity.class).setup().get();
        ReflectionHelpers.<androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener>getField(activity, "mOnRefreshListener").onRefresh();
        assertFalse(activity.isFinishing());
    }
}
