/*
 * Android bound service that listens to Bluetooth and gimbal broadcasts and keeps the link alive
 * while clients are bound. onCreate registers one receiver for the actions from
 * makeDeviceInfoIntentFilter. The receiver caches device details, sets the match flag on
 * YunTaiHelper, and on a connect-state broadcast either stops or restarts the reconnect timer.
 * onBind either starts the helper's heartbeat or starts that timer, and onUnbind stops the timer
 * and closes the helper. The timer ticks every 1500 ms and gives up once its counter passes 5,
 * sending the user back to the main activity.
 */
package com.brilevex.common.KylinBluetooth.service;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.common.KylinBluetooth.YunTaiHelper;
import com.brilevex.common.KylinBluetooth.YunTaiMessage;
import com.brilevex.common.R;
import com.brilevex.common.control.AppManager;
import com.brilevex.common.utils.Logger;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.common.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class KyService extends Service {
    private static final String TAG = KyService.class.getSimpleName();
    private static final String LANYA = TAG + "[LANYA]";
    private static final String YUNTAI = TAG + "[YUNTAI]";
    private static final String CHANGE = TAG + "[CHANGE]";
    private static final String HEARTT = TAG + "[HEARTT]";

    /**
     * These three fields are filled only by the action_bluetooth_device_info broadcast and stay
     * null until one arrives.
     */
    private String mDeviceName;
    private String mDeviceAddress;
    private String mConnectPassword;


    // 蓝牙设备信息、配对和连接状态的广播
    private final BroadcastReceiver mBlueToothInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "action_bluetooth_device_info": {
                    mDeviceAddress = intent.getStringExtra("bluetooth_device_address");
                    mDeviceName = intent.getStringExtra("bluetooth_device_name");
                    BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    mConnectPassword = intent.getStringExtra("bluetooth_device_connect_password");
                    Logger.d(LANYA, "通过广播接收到的 蓝牙信息 mDeviceAddress = " + mDeviceAddress);
                    break;
                }
                case "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED": {
                    // Integer.MIN_VALUE is the fallback for a missing extra, so a logged MIN_VALUE
                    // means the intent carried no state.
                    int connectionState = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", Integer.MIN_VALUE);
                    Logger.i(TAG, "配对状态:" + connectionState);
                    break;
                }
                case "android.bluetooth.device.action.BOND_STATE_CHANGED": {
                    // A missing bond-state extra reads as BOND_NONE, so it cannot be told apart
                    // from a real unbonded state.
                    int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", BluetoothDevice.BOND_NONE);
                    Logger.i(TAG, "配对状态:" + bondState);
                    break;
                }
                case "com.brilevex.bluetooth.le.ACTION_CONNECT_STATE":
                    // A match means the link is back, so the retry timer stops. Otherwise the user
                    // is told about the disconnect and startAuto cancels and reschedules the
                    // shared 1500 ms reconnect loop.
                    if (YunTaiHelper.getInstance().isBluetoothMatch()) {
                        stopAuto();
                    } else {
                        ToastUtils.show(getApplicationContext(), "" + getString(R.string.service_ky_toast_disconnect));
                        startAuto();
                    }
                    break;
                case "com.brilevex.bluetooth.le.ACTION_HEART_STATA":
                    Logger.d(TAG, "");
                    break;
                case "com.brilevex.bluetooth.le.ky.ACTION_MATCH_SUCCESS": {
                    // The extra defaults to false, so a broadcast without it counts as a failed
                    // match. The flag is written straight to the helper's field, which the timer's
                    // last branch reads.
                    boolean state = intent.getBooleanExtra("extra_data_match_state", false);
                    Logger.i(TAG, "ACTION_MATCH_SUCCESS=" + state);
                    if (!state) {
                        Logger.d(TAG, "匹配失败");
                        YunTaiHelper.getInstance().isBluetoothMatch = false;
                    } else {
                        YunTaiHelper.getInstance().isBluetoothMatch = true;
                        Logger.d(TAG, "匹配成功");
                    }
                    break;
                }
                case "yuntai_apply_firmware_version_return":
                    Logger.i(TAG, "YUNTAI_APPLY_FIRMWARE_VERSION_RETURN");
                    break;
                case "yuntai_active_fault_prompt":
                    // 故障提示暂不处理
                    if (intent.getByteExtra("com.brilevex.bluetooth.le.EXTRA_DATA", (byte) 0) != 1) {
                    }
                    break;
                // Registered actions without a case, such as discovery start and
                // action_bluetooth_change_info, end up here and are ignored.
                default:
                    break;

            }
        }
    };

    @Override
    public void onDestroy() {
        // This removes the receiver added in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mBlueToothInfoReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Compares the fully qualified class name of the top activity in the most recent task with
     * activityName. An empty list from getRunningTasks(1) makes get(0) throw, and on recent
     * Android versions the result covers only this app's own tasks.
     */
    private boolean isActivityTop(String activityName) {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo info = list.get(0);
        return info.topActivity.getClassName().equals(activityName);
    }


    /**
     * An action has to be listed here before its case in onReceive can ever run. The Android
     * constants resolve to the same strings the switch matches as literals.
     */
    private IntentFilter makeDeviceInfoIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_bluetooth_device_info");
        intentFilter.addAction("action_bluetooth_change_info");
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction("com.brilevex.bluetooth.le.ky.ACTION_MATCH_SUCCESS");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_HEART_STATA");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_CONNECT_STATE");
        intentFilter.addAction(YunTaiMessage.YUNTAI_APPLY_FIRMWARE_VERSION_RETURN);
        intentFilter.addAction("yuntai_active_fault_prompt");
        return intentFilter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "onCreate");
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so custom actions
        // sent by other apps are not delivered, while system Bluetooth broadcasts still arrive.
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
        Logger.i(TAG, "" + YunTaiHelper.getInstance().isBluetoothMatch());
        // The heartbeat starts only when the device is matched and no heartbeat is running yet;
        // every other case starts the reconnect timer. For example, if the device is matched and a
        // heartbeat already runs, a tick that finds isBluetoothConnect set stops the timer and
        // reads FF7.
        if (!YunTaiHelper.getInstance().isHeartBeatRuning() && YunTaiHelper.getInstance().isBluetoothMatch()) {
            YunTaiHelper.getInstance().startHeartBeat();
        } else {
            startAuto();
        }

        // The same LocalBinder is returned for every bind, so all clients reach this one service
        // instance.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The timer is stopped before the helper closes, so no later tick calls auto on a closed
        // helper.
        stopAuto();
        YunTaiHelper.getInstance().close();
        return super.onUnbind(intent);
    }

    /**
     * 绑定使用
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Clients in the same process cast the binder and call getService to use this instance
     * directly; this binder does not work across processes.
     */
    public class LocalBinder extends Binder {
        public KyService getService() {
            return KyService.this;
        }
    }


    /**
     * Created lazily by startAuto and reused afterwards; it is null until the first call, which is
     * why stopAuto checks it.
     */
    private RxTimer autoTimer = null;

    private void startAuto() {
        if (autoTimer == null) autoTimer = new RxTimer();
        // Cancel runs before interval on the same object, so each startAuto call restarts the
        // schedule on one timer.
        autoTimer.cancel();
        autoTimer.interval(1500L, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                // Once the counter passes 5, the loop gives up. If the counter starts at 0, ticks
                // 0 to 5 may try to reconnect and tick 6, after about 9 s of intervals, ends the
                // loop and sends destroyactivity.
                if (number > 5) {
                    stopAuto();
                    ToastUtils.show(getApplicationContext(), "" + getString(R.string.sp_ky_ble_unconnect));
                    sendBroadcast(new Intent("destroyactivity"));
                    AppManager.getInstance().back2MainActivity();
                } else if (!YunTaiHelper.getInstance().isBluetoothConnect&&KyAccount.getInstance().userInfo.getBluetoothState().connectBluetooth!= null) {
                    BluetoothDevice currentDevice = YunTaiHelper.getInstance().getCurrentDevice();
                    // Uses the helper's current device first; otherwise one is rebuilt from the
                    // saved address, and getRemoteDevice throws IllegalArgumentException for an
                    // invalid MAC string.
                    if (currentDevice == null) {
                        currentDevice = YunTaiHelper.getInstance().mBluetoothAdapter.getRemoteDevice(KyAccount.getInstance().userInfo.getBluetoothState().connectBluetooth.deviceAddress);
                    }
                    YunTaiHelper.getInstance().auto(KyAccount.getInstance().userInfo.getBluetoothState().connectBluetooth, currentDevice);

                } else {
                    // Reached when the device is already connected or no saved device exists: the
                    // loop stops, and FF7 is read only for a matched device.
                    stopAuto();
                    if (YunTaiHelper.getInstance().isBluetoothMatch) YunTaiHelper.getInstance().readCharacteristicFF7();
                }
            }
        },"startAuto");
    }

    private void stopAuto() {
        if (autoTimer != null) autoTimer.cancel();
    }

}
