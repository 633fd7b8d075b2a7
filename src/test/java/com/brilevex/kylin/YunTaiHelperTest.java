package com.brilevex.kylin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brilevex.common.KylinBluetooth.ConstantKy;
import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.common.KylinBluetooth.YunTaiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The match the connect dialog waits for, and its failure path. */
@RunWith(RobolectricTestRunner.class)
public class YunTaiHelperTest extends KylinTestBase {

    private List<Intent> record(String action) {
        List<Intent> got = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    @Test
    public void rightPasswordMatchesAndSavesTheGimbal() {
        List<Intent> match = record(ConstantKy.ACTION_MATCH_SUCCESS);
        connectGimbal();
        assertTrue(YunTaiHelper.getInstance().isBluetoothMatch());
        assertEquals(1, match.size());
        assertTrue(match.get(0).getBooleanExtra(ConstantKy.EXTRA_DATA_MATCH_STATE, false));
        assertEquals(gimbal.device.getAddress(), KyAccount.getInstance().userInfo.getBluetoothState().connectBluetooth.deviceAddress);
    }

    @Test
    public void wrongPasswordIsRefused() {
        gimbal.password = "123456";
        List<Intent> match = record(ConstantKy.ACTION_MATCH_SUCCESS);
        connectGimbal();
        assertFalse(YunTaiHelper.getInstance().isBluetoothMatch());
        assertFalse(match.get(0).getBooleanExtra(ConstantKy.EXTRA_DATA_MATCH_STATE, true));
    }
}
