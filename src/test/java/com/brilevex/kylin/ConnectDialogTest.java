package com.brilevex.kylin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevex.Brilevex.activity.bluetoothConnectDialogActivity;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.KylinBluetooth.YunTaiHelper;
import com.brilevex.kylin.standin.KylinGimbal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The gimbal is listed, a tap connects with the default password and returns "connect". */
@RunWith(RobolectricTestRunner.class)
public class ConnectDialogTest extends KylinTestBase {

    private bluetoothConnectDialogActivity open(String type) {
        Intent intent = new Intent(app, bluetoothConnectDialogActivity.class).putExtra(bluetoothConnectDialogActivity.TYPE, type);
        bluetoothConnectDialogActivity activity = Robolectric.buildActivity(bluetoothConnectDialogActivity.class, intent).setup().get();
        idle(100);
        return activity;
    }

    private RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.activity_bluetooth_data_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    @Test
    public void listedGimbalConnectsWithDefaultPassword() {
        KylinGimbal.install("SP:kp:Kylin-Pro", "66:55:44:33:22:11"); // a Pro: not listed for the M
        bluetoothConnectDialogActivity activity = open("M");
        RecyclerView list = list(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView row = (TextView) list.getChildAt(0).findViewById(R.id.view_item_bluetooth_name_view);
        assertEquals("Kylin-M", row.getText().toString());

        list.getChildAt(0).performClick();
        idle(1500);

        assertEquals("000000", YunTaiHelper.getInstance().mBluetooth.password);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("connect", shadowOf(activity).getResultIntent().getStringExtra("code"));
        assertEquals("the home pager reopens on the Kylin M", 3, BrilevexApp.getLastConnectPosition(activity));

        KylinApp.getInstance().setType("Pro"); // as the home pager's page 4 does
        list(open("Pro")).getChildAt(0).performClick();
        idle(1500);
        assertEquals("the home pager reopens on the Kylin Pro", 4, BrilevexApp.getLastConnectPosition(app));
    }

    @Test
    public void noAnswerEndsInTheTimeout() {
        bluetoothConnectDialogActivity activity = open("M");
        gimbal.powerOff();
        RecyclerView list = list(activity);
        list.getChildAt(0).performClick();
        idle(10100);
        TextView tip = ShadowDialog.getLatestDialog().findViewById(R.id.load_dialog_message_text);
        assertEquals(activity.getString(R.string.sp_ky_timeout_err), tip.getText().toString());
        idle(1500);

        assertFalse(YunTaiHelper.getInstance().isBluetoothMatch());
        assertNull(shadowOf(activity).getResultIntent());
        assertFalse(activity.isFinishing());
    }
}
