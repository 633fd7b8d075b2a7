/*
 * Turns classic Bluetooth discovery broadcasts into sticky EventBus Message events: START_SEARCH
 * when discovery starts, STOP_SEARCH when it ends, and NEW_DEVICE carrying an SpBleDevice for each
 * found device whose name starts with "SP:". Sticky events are kept per class, so each post
 * replaces the last stored Message, and a subscriber that registers late sees only the newest one.
 */
package com.brilevex.snoppam1.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.brilevex.snoppam1.model.SpBleDevice;
import com.brilevex.common.utils.Logger;

import org.greenrobot.eventbus.EventBus;

public class SearchBluetoothBroadcast extends BroadcastReceiver {

    private static final String TAG = "SearchBluetoothBroadcast";

    public static final int NEW_DEVICE = 100;
    public static final int START_SEARCH = 200;
    public static final int STOP_SEARCH = 300;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // A fresh Message is taken for every broadcast, but it is posted only for the three
        // handled actions.
        Message mMessage = Message.obtain();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // 收到的广播类型为发现新设备
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String device_name = device.getName();
            String device_address = device.getAddress();

            Logger.d(TAG, device_address + "设备" + device_name);

            if ( !TextUtils.isEmpty(device_name)&& !TextUtils.isEmpty(device_address)){
                if (device_name.startsWith("SP:")) {
                    // The "SP:" prefix is cut off, so a device named "SP:Cam01" is posted as
                    // "Cam01" together with its address.
                    String name = device_name.substring(3,device_name.length());

                        mMessage.obj = new SpBleDevice(name,device_address);
                        mMessage.what = NEW_DEVICE;
                        EventBus.getDefault().postSticky(mMessage);

                }
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            // 开始扫描
            Logger.d(TAG, "开始扫描");
            mMessage.what = START_SEARCH;
            EventBus.getDefault().postSticky(mMessage);

        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Logger.d(TAG, "扫描结束");
            mMessage.what = STOP_SEARCH;
            EventBus.getDefault().postSticky(mMessage);

        }

    }
}
