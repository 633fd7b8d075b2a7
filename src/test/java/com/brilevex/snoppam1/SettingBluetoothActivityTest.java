package com.brilevex.snoppam1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.m1.M1Account;
import com.brilevex.kylin.standin.ShadowDiscoveringBluetoothAdapter;
import com.brilevex.snoppam1.activity.SettingBluetoothActivity;
import com.brilevex.snoppam1.utils.YunTaiHelper;
import com.brilevex.stubs.M1Gimbal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingBluetoothActivityTest {
    private M1Gimbal gimbal;
    private SettingBluetoothActivity activity;

    /** The screen's own discovery, started in onCreate, finds the gimbal in range. */
    @Before
    public void setUp() {
        gimbal = M1Setup.start();
        ShadowDiscoveringBluetoothAdapter.resetDiscoverable();
        ShadowDiscoveringBluetoothAdapter.addDiscoverable(gimbal.getDevice());
        activity = Robolectric.buildActivity(SettingBluetoothActivity.class).setup().get();
        M1Setup.idleFor(100);
    }

    @After
    public void tearDown() {
        M1Setup.resetHelper();
    }

    /** Taps the found gimbal and answers the code prompt. */
    private void connectWith(String code) {
        ListView list = activity.findViewById(R.id.lv_bluetooth);
        assertEquals("the gimbal is listed under the pull header", 2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(code);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        M1Setup.idle();
    }

    @Test
    public void connectsWithItsCodeThenIsRenamedAndGetsANewCode() {
        connectWith("123456");

        assertTrue(YunTaiHelper.getInstance().isBluetoothMatch());
        assertEquals(M1Gimbal.ADDRESS, M1Account.getInstance().userInfo.connectBluetooth.deviceAddress);
        assertEquals("the home pager reopens on the M1", 5, BrilevexApp.getLastConnectPosition(activity));
        assertEquals("M1-Gimbal", ((TextView) activity.findViewById(R.id.tv_bluetooth_name)).getText().toString());

        activity.findViewById(R.id.rl_device_connected).performClick();
        ((EditText) activity.findViewById(R.id.et_device_name)).setText("M1-Desk");
        ((EditText) activity.findViewById(R.id.et_match_code)).setText("654321");
        activity.findViewById(R.id.btn_setting_blue_save).performClick();
        M1Setup.idle();

        assertEquals("M1-Desk", gimbal.name);
        assertEquals("654321", gimbal.code);
        assertEquals("M1-Desk", YunTaiHelper.getInstance().mBluetooth.deviceName);
        assertEquals("654321", M1Account.getInstance().userInfo.connectedBluetooths.get(M1Gimbal.ADDRESS).password);
    }

    @Test
    public void aWrongCodeIsRefused() {
        connectWith("000000");

        assertFalse(YunTaiHelper.getInstance().isBluetoothMatch());
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_bluetooth_name)).getText().toString());
        assertNull(M1Account.getInstance().userInfo.connectedBluetooths.get(M1Gimbal.ADDRESS).password);
    }

    @Test
    public void aCodeWithoutSixCharactersIsNotSent() {
        connectWith("1234");

        assertTrue(gimbal.frames.isEmpty());
        assertFalse(gimbal.isConnected());
    }

    /** The system's request to turn Bluetooth on covers the screen, which pauses it. */
    @Test
    public void withBluetoothOffTheScreenWaitsForItToBeTurnedOnThenListsTheGimbal() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        ActivityController<SettingBluetoothActivity> controller =
                Robolectric.buildActivity(SettingBluetoothActivity.class).setup();
        SettingBluetoothActivity screen = controller.get();
        controller.pause();
        assertFalse(screen.isFinishing());

        shadowOf(adapter).setEnabled(true);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
        controller.resume();
        M1Setup.idleFor(100);

        ListView list = screen.findViewById(R.id.lv_bluetooth);
        assertEquals("the gimbal is listed under the pull header", 2, list.getAdapter().getCount());
    }
}
