/*
 * Logs Bluetooth broadcasts without keeping any state: adapter on/off transitions, bond state
 * changes, ACL connects and disconnects, a custom data action, and the RSSI of discovered devices
 * that are not yet bonded. Each action is tested by its own if, so one intent passes through every
 * test but matches at most one. The receiver only reports what it receives; nothing here starts
 * pairing or a connection.
 */
package com.brilevex.snoppam1.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilevex.common.utils.Logger;

public class BluetoothMatch extends BroadcastReceiver {

    private static final String TAG = "BluetoothMatch";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent must carry an action, because every test below calls equals on it.
        String action = intent.getAction();
        Logger.d(TAG, "onReceivce action = " + action);

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing EXTRA_STATE yields BluetoothAdapter.ERROR, which falls to the default case
            // and is only logged as a number.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            Logger.d(TAG, "ACTION_STATE_CHANGED state = " + state);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Logger.d(TAG, "STATE_OFF 手机蓝牙关闭");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Logger.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Logger.d(TAG, "STATE_ON 手机蓝牙开启");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Logger.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                    break;
                default:
                    break;
            }
        }

        if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            BluetoothDevice blname =  intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.d(TAG, "device name: " + blname.getName());
            // -1 is not a bond state constant, so a missing extra reaches the default case.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            Logger.d(TAG, "ACTION_BOND_STATE_CHANGED state = " + state);
            switch (state) {
                case BluetoothDevice.BOND_BONDED:
                    Logger.d(TAG, "BOND_BONDED 配对成功");
                    break;
                case BluetoothDevice.BOND_BONDING:
                    Logger.d(TAG, "BOND_BONDING 正在配对");
                    break;
                case BluetoothDevice.BOND_NONE:
                    Logger.d(TAG, "BOND_NONE 删除配对");
                    break;
                default:
                    break;
            }
        }

        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.d(TAG, bluetoothDevice.getName() + " ACTION_ACL_CONNECTED");
        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.d(TAG, bluetoothDevice.getName() + " ACTION_ACL_DISCONNECTED");
        }

        // This is a custom action matched by exact string; its payload is read from the companion
        // EXTRA_DATA string extra and logged.
        if ("com.brilevex.bluetooth.le.ACTION_DATA_FF7".equals(action)) {
            Logger.d(TAG, "read data1 ----" + intent.getStringExtra("com.brilevex.bluetooth.le.EXTRA_DATA"));
        }

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice blname = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bonded devices are skipped. For the others the RSSI is read from the extras as a
            // short, and Bundle.getShort gives 0 when that extra is absent.
            if (blname.getBondState() != BluetoothDevice.BOND_BONDED) {
                int rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                Logger.d(TAG, "rssi = " + rssi);
            }
        }
    }

    /**
     * True only when the device's major class is PERIPHERAL, the class that covers keyboards, mice
     * and similar input devices.
     */
    private boolean isInputDevice(BluetoothDevice device) {
        BluetoothClass btClass = device.getBluetoothClass();

        if (btClass.getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL) {
            return true;
        }
        return false;
    }

}
