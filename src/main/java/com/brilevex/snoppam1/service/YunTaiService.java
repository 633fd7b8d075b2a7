/*
 * Keeps a bound service that listens to Bluetooth system broadcasts and app broadcasts and, while
 * a client is bound, keeps the device link going through YunTaiHelper. onCreate registers the
 * receiver, and onDestroy unregisters it. onBind either starts the helper's heartbeat or starts a
 * timer. Every two seconds that timer tries to reconnect the saved device or, once matched, reads
 * characteristic FF7, and onUnbind stops the timer. The receiver stores the device address, name
 * and connect password from device-info broadcasts, and it shows a toast for one fault code.
 */
package com.brilevex.snoppam1.service;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.brilevex.common.m1.M1Account;
import com.brilevex.common.utils.ToastUtils;
import com.brilevex.snoppam1.R;
import com.brilevex.common.utils.Logger;
import com.brilevex.snoppam1.utils.YunTaiHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class YunTaiService extends Service {
    private static final String TAG = YunTaiService.class.getSimpleName();
    private static final String LANYA = TAG+"[LANYA]";
    private static final String YUNTAI = TAG+"[YUNTAI]";
    private static final String CHANGE = TAG+"[CHANGE]";
    private static final String HEARTT = TAG+"[HEARTT]";
    /**
     * mDeviceAddress, mDeviceName and mConnectPassword are written only by the device-info case of
     * the receiver and start as null.
     */
    private String mDeviceAddress;
    private String mDeviceName;

    private String mConnectPassword;
    /**
     * 广播接收服务
     */
    private final BroadcastReceiver mBlueToothInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread for each broadcast that matches makeDeviceInfoIntentFilter;
            // an action with no case below is received but does nothing.
            String action = intent.getAction();

            switch (action) {
                case "action_bluetooth_device_info":
                    // Each device-info broadcast overwrites all three fields, and an extra absent
                    // from the intent leaves its field null.
                    mDeviceAddress = intent.getStringExtra("bluetooth_device_address");
                    mDeviceName = intent.getStringExtra("bluetooth_device_name");
                    BluetoothDevice bluetoothDevice
                            = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    mConnectPassword = intent.getStringExtra("bluetooth_device_connect_password");
                    Logger.d(LANYA,"通过广播接收到的 蓝牙信息 mDeviceAddress = "+mDeviceAddress);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    break;

                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // Defaults to BOND_NONE when the extra is absent; the value is only logged.
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    Logger.i(TAG, "配对状态:" + state);
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    // Integer.MIN_VALUE marks a missing extra because it matches no
                    // connection-state constant; the value is only logged.
                    int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE);
                    Logger.i(TAG, "配对状态:" + connectionState);
                    break;
                case "com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS":
                    // A missing extra reads as false and is logged as a failed match.
                    boolean match_state = intent.getBooleanExtra("extra_data_match_state", false);
                    Logger.i(TAG, "ACTION_MATCH_SUCCESS=" + match_state);
                    if (!match_state) {
                        Logger.d(TAG, "匹配失败");
                    } else {
                        Logger.d(TAG, "匹配成功");
                    }
                    break;
                case "com.brilevex.bluetooth.le.ACTION_CONNECT_STATE":
                    YunTaiHelper.getInstance().isBluetoothMatch();
                    break;
                case "yuntai_apply_firmware_version_return":
                    Logger.i(TAG, "YUNTAI_APPLY_FIRMWARE_VERSION_RETURN");
                    break;
                case "yuntai_active_fault_prompt":
                    // A missing extra defaults to 0, so it never triggers the toast below.
                    byte data = intent.getByteExtra("com.brilevex.bluetooth.le.EXTRA_DATA", (byte) 0);
                    // only fault code 3 (cannot keep balance) is shown to the user
                    if (data == 3) {
                        ToastUtils.show(YunTaiService.this,getString(R.string.sp_cannot_maintain_balance));
                    }
                    break;
                case "com.brilevex.bluetooth.le.ACTION_HEART_STATA":
                    Logger.d(TAG,"");
                    break;
            }
        }
    };

    /**
     * 解绑
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(mBlueToothInfoReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Compares the class name of the top activity of the most recent task with activityName as an
     * exact, case-sensitive match of the full name; get(0) requires the running-task list to hold
     * at least one task.
     */
    private boolean isActivityTop(String activityName) {
        boolean isTop = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        String cn = am.getRunningTasks(1).get(0).topActivity.getClassName();
        if (cn.equals(activityName)) {
            isTop = true;
        }
        return isTop;
    }

    /**
     * The receiver only sees an action the switch handles if that action is added here; onCreate
     * builds a new filter on each registration.
     */
    private IntentFilter makeDeviceInfoIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_bluetooth_device_info");
        intentFilter.addAction("action_bluetooth_change_info");
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_HEART_STATA");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_CONNECT_STATE");
        intentFilter.addAction("yuntai_apply_firmware_version_return");
        intentFilter.addAction("yuntai_active_fault_prompt");
        return intentFilter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "onCreate");

        // From API 33 a receiver registered at runtime must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering the custom action strings, while
        // system Bluetooth broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBlueToothInfoReceiver, makeDeviceInfoIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBlueToothInfoReceiver, makeDeviceInfoIntentFilter());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.i(TAG, "onBind");
        // Starts the heartbeat only when it is not already running and the device is matched. In
        // every other case the two-second polling timer starts instead, including when the
        // heartbeat is already running.
        if (!YunTaiHelper.getInstance().isHeartBeatRuning() && YunTaiHelper.getInstance().isBluetoothMatch()){
            YunTaiHelper.getInstance().startHeartBeat();
        }else {
            startAuto();
        }
        // Every client gets the same LocalBinder, whose getService returns this service instance.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.i(TAG, "onUnbind");
        // Cancels the polling timer and disconnects if the link is not connected.
        stopAuto();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public YunTaiService getService() {
            // Return this instance of LocalService so clients can call public methods
            return YunTaiService.this;
        }
    }

    /**
     * Hold the timer and task from startAuto so stopAuto can cancel them; both are null before the
     * first startAuto and after stopAuto.
     */
    private Timer autoTimer = null;
    private TimerTask autoTask = null;
    private void startAuto(){
        autoTimer = new Timer();
        autoTask = new TimerTask() {
            // Resolved once from the saved address and reused on later ticks, so this task keeps
            // the first device it looked up.
            BluetoothDevice device;
            @Override
            public void run() {
                // The reconnect branch needs both no connection and a saved device. When not
                // connected and nothing is saved, the else branch runs, so FF7 is read only if the
                // match flag is set.
                if (!YunTaiHelper.getInstance().isBluetoothConnect&& M1Account.getInstance().userInfo.connectBluetooth!=null){
                    // 没有连接着
                    if (device==null){
                        device = YunTaiHelper.getInstance().mBluetoothAdapter.getRemoteDevice(M1Account.getInstance().userInfo.connectBluetooth.deviceAddress);
                    }
                    YunTaiHelper.getInstance().auto(M1Account.getInstance().userInfo.connectBluetooth,device);
                }else {
                    // 连接着
                    // 是否匹配
                    if (YunTaiHelper.getInstance().isBluetoothMatch){
                        YunTaiHelper.getInstance().readCharacteristicFF7();
                    }
                }
            }
        };
        // First run comes after 10 ms and later runs use a fixed delay of 2000 ms, so a late run
        // pushes later ones back; runs happen on the Timer's own background thread, not the main
        // thread.
        autoTimer.schedule(autoTask, 10,2000);
    }

    /**
     * The null checks let this run when no timer exists, as in onUnbind after onBind chose the
     * heartbeat path; cancelling the timer stops any further runs of the task.
     */
    private void stopAuto(){
        if (autoTimer!=null){
            autoTimer.cancel();
            autoTimer=null;
        }
        if (autoTask!=null){
            autoTask.cancel();
            autoTask=null;
        }
        // A connected link is left open after unbinding; only an unconnected one gets
        // disconnect().
        if (!YunTaiHelper.getInstance().isBluetoothConnect){
            //没有连接
            YunTaiHelper.getInstance().disconnect();
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };
}
