/*
 * Keeps a started service that holds a binding to YunTaiService for its whole lifetime and logs
 * device-info broadcasts. onCreate binds with BIND_AUTO_CREATE and registers the receiver, and
 * onDestroy unbinds and unregisters in turn. Its own onBind returns null, so it is used by
 * starting it, not by binding.
 */
package com.brilevex.snoppam1.service.bluetooth;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.brilevex.snoppam1.service.YunTaiService;
import com.brilevex.common.utils.Logger;

public class BluetoothLeConnectService extends Service {

    private final static String TAG = "BluetoothLeConnectService";

    /**
     * These extra keys match the names that YunTaiService's receiver reads for address and name.
     */
    public final static String BLUETOOTH_DEVICE_ADDRESS = "bluetooth_device_address";
    public final static String BLUETOOTH_DEVICE_NAME = "bluetooth_device_name";
    public final static String BLUETOOTH_DEVICE_INFO = "bluetooth_device_info";

    /**
     * Null until onServiceConnected runs after bindService, and null again after
     * onServiceDisconnected, so any use must check it.
     */
    private YunTaiService mYunTaiService;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast holds because YunTaiService returns a LocalBinder from onBind and runs in
            // this process.
            mYunTaiService = ((YunTaiService.LocalBinder) service).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mYunTaiService = null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate");

        final Intent gattServiceIntent = new Intent(this, YunTaiService.class);
        // BIND_AUTO_CREATE creates YunTaiService if needed, and the bind calls its onBind, which
        // starts either the heartbeat or the polling timer.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        //注册广播接收器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBlueToothReceiver, makeDeviceInfoIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBlueToothReceiver, makeDeviceInfoIntentFilter());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Pairs with the binding and the registration in onCreate.
        unbindService(mServiceConnection);
        unregisterReceiver(mBlueToothReceiver);
        super.onDestroy();
    }

    /**
     * 蓝牙广播接收器
     */
    private final BroadcastReceiver mBlueToothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG,"mGattUpdateReceiver");
            final String action = intent.getAction();
            // Only BLUETOOTH_DEVICE_INFO is in this receiver's filter, and its extras are logged
            // and not stored.
            if (BLUETOOTH_DEVICE_INFO.equals(action)) {
                Logger.d(TAG,"address = "+intent.getStringExtra("bluetooth_device_address")+" ;name = "+intent.getStringExtra("bluetooth_device_name"));
            }
        }
    };

    private IntentFilter makeDeviceInfoIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLUETOOTH_DEVICE_INFO);
        return intentFilter;
    }
}
