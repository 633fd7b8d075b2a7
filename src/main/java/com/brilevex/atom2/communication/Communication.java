package com.brilevex.atom2.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.brilevex.atom2.model.BroadcastActionEvent;
import com.brilevex.common.utils.DataTransformUtils;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2FirmWareVersionInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class Communication extends BroadcastReceiver {
    private static final String TAG = "Communication";
    /**
     * True only from a successful onServicesDiscovered that found both characteristics until the
     * next disconnect callback or disconnectBt; heartbeat ticks, battery polling, reconnection
     * ticks and the disconnect handler all read it.
     */
    private boolean isBluetoothConnect;

    /**
     * Created lazily by getInstance; every caller shares this one instance and with it the GATT
     * client, the chosen device and all timers.
     */
    private static Communication mHelper;
    public final int MaxByte = 0x30;
    /**
     * Filled from the level and status extras of phone battery broadcasts in onReceive; both read
     * 0 until the first such broadcast arrives.
     */
    private int phoneleve;
    private int phonelevestatus;
    private Context mContext = null;
    /**
     * Starts true, so setConnect refuses to connect and notifications are dropped until
     * setAtom2ActivityDestroy(false) is called; setting it true again also makes the next
     * heartbeat tick stop both timers, and makes a discovery that completes afterwards close the
     * link.
     */
    private boolean Atom2ActivityDestroy = true;
    /**
     * Set from byte 4 of a YUNTAI_ELECTRIC_QUERY reply; the signed byte is widened to int, so a
     * raw byte above 0x7F reads as a negative level.
     */
    private int yuntaiBatteryLevel;
    /**
     * Last connection state posted by sendBroadcastMatchSuccessInfor, kept so that repeated
     * disconnected events are not posted.
     */
    private boolean oldConnectState;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Device chosen by checkConnected, getPairLatestDevice or setConnect; reconnection ticks
     * connect to it, and its address is saved to the account after a successful discovery.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * While true, the next heartbeat tick cancels both the heartbeat and the battery timers
     * instead of sending.
     */
    private boolean isFirmaWareUpdating;

    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Found during service discovery; every command is written through it, and while it is null
     * sendMessage returns false without touching the link.
     */
    private BluetoothGattCharacteristic characteristicWrite = null;
    private Atom2FirmWareVersionInfo yuntaifirmWareVersionInfo;
    private Atom2FirmWareVersionInfo latestFirmWareVersionInfo;
    /**
     * Frame markers: createMessage puts PREFIX first and STUFFIX last, and UartRxMsgCrc accepts
     * only frames that end in STUFFIX.
     */
    private byte PREFIX = (byte) 0xA5;
    private byte STUFFIX = (byte) 0x5A;

    /**
     * heartbeatTimer sends heartbeats, electricTimer polls the device battery, and
     * retryHeartbeatTimer resends a heartbeat whose first write failed; each is replaced rather
     * than reused once cancelled.
     */
    private RxTimer heartbeatTimer;
    private RxTimer electricTimer;
    private RxTimer retryHeartbeatTimer;
    /**
     * Time of the previous DATA_TEST reply, so each reply logs the milliseconds since the one
     * before; it starts at 0, so the first reply logs the whole clock value.
     */
    private long textTIme;
    /**
     * Counts reconnection ticks since tryReconnectionBt last started; once it passes ten the
     * reconnection timer is cancelled.
     */
    private int tryReconnectionBtNumber;
    private RxTimer reconnectionBtTimer;
    /**
     * Time of the last accepted key event in the parseBAValue branch whose hex text ends in 2; any
     * further event in that branch within 200 ms of it is dropped.
     */
    private long interval_time;

    /**
     * Heartbeats sent since the last heartbeat reply or the last successful discovery; when it
     * reaches six, heartbeat_no_response is posted once.
     */
    private int heartbeatNoResponseCount=0;

    private Communication() {
    }

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * keeps two threads that both saw null from each creating an instance.
     */
    public static Communication getInstance() {
        if (mHelper == null) {
            synchronized (Communication.class) {
                if (mHelper == null) {
                    mHelper = new Communication();
                }
            }
        }
        return mHelper;
    }

    public Atom2FirmWareVersionInfo getYuntaifirmWareVersionInfo() {
        return yuntaifirmWareVersionInfo;
    }

    public void setYuntaifirmWareVersionInfo(Atom2FirmWareVersionInfo yuntaifirmWareVersionInfo) {
        this.yuntaifirmWareVersionInfo = yuntaifirmWareVersionInfo;
    }

    public Atom2FirmWareVersionInfo getLatestFirmWareVersionInfo() {
        return latestFirmWareVersionInfo;
    }

    public void setLatestFirmWareVersionInfo(Atom2FirmWareVersionInfo latestFirmWareVersionInfo) {
        this.latestFirmWareVersionInfo = latestFirmWareVersionInfo;
    }

    /**
     * Posts the new state unless both the new and the last posted state are disconnected: true
     * after false, true after true and false after true are all posted, but false after false is
     * skipped.
     */
    private void sendBroadcastMatchSuccessInfor(boolean hasConnect) {
        Log.d(TAG, "sendBroadcastMatchSuccessInfor: hasConnect =" + hasConnect + ",oldConnectState =" + oldConnectState);
        if (hasConnect != oldConnectState || oldConnectState) {
            // Both firmware records are cleared with every posted change, so after a reconnect the
            // version must be requested again before getYuntaifirmWareVersionInfo returns anything
            // but null.
            yuntaifirmWareVersionInfo = null;
            latestFirmWareVersionInfo = null;
            EventBus.getDefault().post(new BroadcastActionEvent("action_bleconnect_state_change", hasConnect));
            oldConnectState = hasConnect;
        }
    }

    /**
     * 获取蓝牙广播过滤器
     *
     * @return 蓝牙广播过滤器
     */
    public IntentFilter getIntentFilter() {
        // The receiver has to be registered with this filter for onReceive to see either action;
        // battery changes are a sticky broadcast, so registering also delivers the current phone
        // level at once.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        return filter;
    }

    public void setFirmaWareUpdating(boolean firmaWareUpdating) {
        isFirmaWareUpdating = firmaWareUpdating;
    }

    public int getPhonelevestatus() {
        return phonelevestatus;
    }

    public int getYuntaiBatteryLevel() {
        return yuntaiBatteryLevel;
    }

    public void setYuntaiBatteryLevel(int yuntaiBatteryLevel) {
        this.yuntaiBatteryLevel = yuntaiBatteryLevel;
    }

    public int getPhoneleve() {
        return phoneleve;
    }

    public void initCommunication(Context context) {
        // The context is kept for getSystemService and for connectGatt in setConnect, so this must
        // be called before any connection attempt.
        this.mContext = context;
        initBluetooth();
    }

    public void initBluetooth() {
        // Leaves mBluetoothAdapter null when no context has been supplied or the system gives no
        // Bluetooth service; setConnect calls this again whenever it finds the adapter still null.
        if (mContext == null) {
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return;
        }

        // 获取BluetoothAdapter
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * 设置Atom2Activity是否已销毁
     */
    public void setAtom2ActivityDestroy(boolean Atom2ActivityDestroy) {
        Log.e(TAG, "setAtom2ActivityDestroy: destroy =" + Atom2ActivityDestroy);
        this.Atom2ActivityDestroy = Atom2ActivityDestroy;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * Reports isBluetoothConnect, which means both characteristics were found, not merely that the
     * GATT link came up.
     */
    public boolean isBtRealConnect() {
        return isBluetoothConnect;
    }

    public boolean hasBondBle() {
        // Returns true if any bonded device's name contains SP:ATOM2, whether or not it is
        // connected now; without an adapter the answer is false.
        if (mBluetoothAdapter == null) {
            return false;
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        getLatestDevice();
        for (BluetoothDevice atom2Device : pairedDevices) {
            if (atom2Device.getName() != null && atom2Device.getName().contains("SP:ATOM2")) {
                return true;
            }
        }
        return false;
    }

    public void firstInAutoConnect() {
        // Picks a device, makes one connection attempt at once and also starts the reconnection
        // timer, which repeats setConnect on each tick while isBluetoothConnect stays false;
        // nothing happens when already connected or when no device was found.
        getPairLatestDevice();
        if (!isBluetoothConnect && mBluetoothDevice != null) {
            setConnect(mBluetoothDevice);
            tryReconnectionBt();
        }
    }


    /**
     * 获取最近一次用户连接的设备信息
     */
    private BluetoothDevice getLatestDevice() {
        // Turns the address saved in the account back into a device object; getRemoteDevice throws
        // on a malformed address, which is logged and gives null, as do a missing adapter or a
        // missing saved address.
        if (mBluetoothAdapter != null && Atom2Account.getInstance().userInfo.LatestBluetoothDevice != null) {
            try {
                return mBluetoothAdapter.getRemoteDevice(Atom2Account.getInstance().userInfo.LatestBluetoothDevice);
            } catch (Exception e) {
                Log.e(TAG, "getLatestDevice: Exception =" + e);
            }

        }
        return null;
    }

    /**
     * 获取已经匹配过的设备
     */
    private void getPairLatestDevice() {
        // Order of preference: a device already connected at system level, then a bonded device
        // whose name matches the saved device, then the first bonded SP:ATOM2 device, then the
        // saved device even if it is no longer bonded.
        if (mBluetoothAdapter != null) {
            // When checkConnected finds a connected device it has already stored it in
            // mBluetoothDevice, so the bonded-device search is skipped entirely.
            boolean checkConnectState = checkConnected();
            if (checkConnectState) {
                return;
            }
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            List<BluetoothDevice> atom2Devices = new ArrayList<>();
            BluetoothDevice bluetoothDevice = getLatestDevice();
            for (BluetoothDevice atom2Device : pairedDevices) {
                if (atom2Device.getName() == null || !atom2Device.getName().contains("SP:ATOM2")) {
                    continue;
                }
                atom2Devices.add(atom2Device);

                // Bonded devices are matched to the saved one by name, not by address, and a match
                // replaces mBluetoothDevice even when a device was already set.
                if (bluetoothDevice == null || bluetoothDevice.getName() == null || !bluetoothDevice.getName().equals(atom2Device.getName())) {
                    continue;
                }
                mBluetoothDevice = atom2Device;
                break;
            }
            // The fallbacks only fill an empty mBluetoothDevice. Example: with bonded devices
            // named SP:ATOM2-A and SP:ATOM2-B, a saved device named SP:ATOM2-B gives B; with no
            // saved device, whichever the set iterates first is chosen.
            if (mBluetoothDevice == null && atom2Devices.size() > 0) {
                mBluetoothDevice = atom2Devices.get(0);
            }

            if (mBluetoothDevice == null && bluetoothDevice != null) {
                mBluetoothDevice = bluetoothDevice;
            }

        }

    }

    private boolean checkConnected() {
        try {
            // getConnectionState and isConnected are not public BluetoothAdapter and
            // BluetoothDevice methods, so they are looked up by reflection and invoked on the
            // adapter and on each bonded device.
            Method getConnectionStateMethod = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            getConnectionStateMethod.setAccessible(true);
            if ((int) getConnectionStateMethod.invoke(mBluetoothAdapter) == BluetoothAdapter.STATE_CONNECTED) {
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice bluetoothDevice : pairedDevices) {
                    Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    getConnectionStateMethod.setAccessible(true);
                    // Only the first bonded device that reports itself connected and has SP:ATOM2
                    // in its name is taken; it becomes mBluetoothDevice before true is returned.
                    if ((boolean) isConnectedMethod.invoke(bluetoothDevice) && bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("SP:ATOM2")) {
                        mBluetoothDevice = bluetoothDevice;
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection failure, including a method not present on this platform, ends in
            // false, and the caller then falls back to searching bonded devices.
            Log.e(TAG, "checkConnected: Exception =" + e);
        }
        return false;
    }


    public synchronized void disconnectBt() {
        Log.e(TAG, "disconnectBt: mBluetoothGatt =" + mBluetoothGatt);
        // With no client this returns at once; otherwise the client is closed and dropped, and the
        // link is marked not connected.
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        isBluetoothConnect = false;
        mBluetoothGatt = null;
    }


    /**
     * Starts an asynchronous connection; the outcome arrives later in bluetoothGattCallback, so
     * returning from here says nothing about success.
     */
    public synchronized void setConnect(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            Log.e(TAG, "setConnect: bluetoothDevice =" + bluetoothDevice + ",Atom2ActivityDestroy =" + Atom2ActivityDestroy + ",mBluetoothAdapter =" + mBluetoothAdapter);
        } else {
            Log.e(TAG, "setConnect: bluetoothDevice =" + bluetoothDevice.getName() + ",Atom2ActivityDestroy =" + Atom2ActivityDestroy + ",mBluetoothAdapter =" + mBluetoothAdapter);
        }
        // A null device, a device without a name, a missing adapter or a destroyed activity all
        // stop the attempt before any client is opened.
        if (bluetoothDevice == null || Atom2ActivityDestroy || mBluetoothAdapter == null || bluetoothDevice.getName() == null) {
            Log.e(TAG, "setConnect: 被返回");
            // A missing adapter is fetched again for the next try; a disabled adapter instead
            // stops reconnection and heartbeats, since no attempt can succeed until Bluetooth is
            // switched on and onReceive starts a new one.
            if (mBluetoothAdapter == null) {
                initBluetooth();
            } else if (!mBluetoothAdapter.isEnabled()) {
                cancelReconnectionBt();
                stopHeartbeat();
            }
            return;
        }
        // The previous client is closed before connectGatt replaces mBluetoothGatt, so an earlier
        // client is never left open without a reference.
        disconnectBt();
        Log.d(TAG, "setConnect: bluetoothDevice =" + bluetoothDevice.getName() + ",getBondState=" + bluetoothDevice.getBondState());
        mBluetoothDevice = bluetoothDevice;
        // createBond is started for an unbonded device, and the connection is opened right after
        // it without waiting for the bond to finish.
        if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            bluetoothDevice.createBond();  //当没有配对时候，需要配对，配对出现弹框
        }
        // API 23 及以上指定使用 LE 传输方式连接
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect false asks for a direct connection to this device rather than waiting in
            // the background for it to appear.
            mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, bluetoothGattCallback);
        }
    }

    /**
     * removeBond is not public on BluetoothDevice, so it is called by reflection; a null device
     * gives false, and reflection errors propagate to the caller, which catches them.
     */
    private boolean removeBond(BluetoothDevice bluetoothDevice) throws Exception {
        if (bluetoothDevice == null) {
            return false;
        }
        Method removeBondMethod = bluetoothDevice.getClass().getMethod("removeBond");
        return (boolean) removeBondMethod.invoke(bluetoothDevice);
    }

    /**
     * Calls BluetoothGatt's non-public refresh by reflection, which clears the cached service
     * table for the device so the next connection discovers services again; a null client gives
     * false and reflection errors propagate.
     */
    private boolean refreshGatt(BluetoothGatt bluetoothGatt) throws Exception {
        if (bluetoothGatt == null) {
            return false;
        }
        Method refreshMethod = bluetoothGatt.getClass().getMethod("refresh");
        return (boolean) refreshMethod.invoke(bluetoothGatt);
    }


    /**
     * 初始化读写服务
     */

    private boolean initBlueGattCharacteristic(BluetoothGatt gatt) {
        // Scans every characteristic of every discovered service: the read UUID gets notifications
        // enabled, and the write UUID is stored in characteristicWrite, the last match winning;
        // true only when both were seen.
        boolean initReadSucceed = false;
        boolean initWriteSucceed = false;

        List<BluetoothGattService> sl = gatt.getServices();
        for (BluetoothGattService bluetoothGattService : sl) {
            for (BluetoothGattCharacteristic gattCharacteristic : bluetoothGattService.getCharacteristics()) {
                if (Atom2Message.READ_CHARA_UUID.equals(gattCharacteristic.getUuid().toString())) {
                    gatt.setCharacteristicNotification(gattCharacteristic, true);
                    initReadSucceed = true;
                } else if (Atom2Message.WRITE_CHARA_UUID.equals(gattCharacteristic.getUuid().toString())) {
                    characteristicWrite = gattCharacteristic;
                    initWriteSucceed = true;
                }
            }
        }
        Log.e(TAG, "initBlueGattCharacteristic: initWriteSucceed =" + initWriteSucceed + ",initReadSucceed =" + initReadSucceed + ",sl.size=" + sl.size());
        return initReadSucceed && initWriteSucceed;
    }


    /**
     * 蓝牙设备连接后回调，用户监听蓝牙连接情况，以及接受云台发送过来的信息进一步解析
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A link-level connection is not yet usable; discoverServices leads to
            // onServicesDiscovered, which decides whether the link counts as connected.
            if (newState == BluetoothProfile.STATE_CONNECTED) {//如果连接成功，就去找服务
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect the service cache is refreshed first, then the client is closed
                // and dropped, so each later attempt goes through setConnect with a fresh
                // connectGatt.
                boolean refreshOK = true;
                try {
                    refreshOK = refreshGatt(gatt);
                } catch (Exception e) {
                    e.printStackTrace();
                    refreshOK = false;
                }
                gatt.close();
                mBluetoothGatt = null;

                boolean removeSucceed = true;
                // 状态码为19时解除已有配对
                if (status == 19) {
                    try {
                        // The bond is removed only if the device is currently bonded; a failed
                        // removal posts action_ble_remove_bond_fail with the device name, and it
                        // also prevents the reconnection below.
                        if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                            removeSucceed = removeBond(mBluetoothDevice);
                        }

                        if (!removeSucceed) {
                            EventBus.getDefault().post(new BroadcastActionEvent("action_ble_remove_bond_fail", mBluetoothDevice.getName()));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.e(TAG, "setConnect onConnectionStateChange: removeSucceed =" + removeSucceed + ",refreshOK=" + refreshOK + ",status =" + status + ",newState =" + newState + ",Atom2ActivityDestroy =" + Atom2ActivityDestroy + ",isBluetoothConnect =" + isBluetoothConnect);
                // isBluetoothConnect is read before it is cleared below, so retries start only
                // when a fully set-up link dropped; a disconnect from an attempt that never
                // finished discovery cancels any running reconnection timer instead, and a
                // destroyed activity leaves the timer untouched.
                if (!Atom2ActivityDestroy) {
                    if (removeSucceed && isBluetoothConnect) {
                        tryReconnectionBt();
                    } else {
                        cancelReconnectionBt();
                    }
                }
                isBluetoothConnect = false;
                // Posts a disconnected event unless the last posted state was already
                // disconnected.
                sendBroadcastMatchSuccessInfor(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG, "onServicesDiscovered: ");
            if (status == BluetoothGatt.GATT_SUCCESS && gatt != null) {
                // If the activity was marked destroyed while discovery ran, the new link is closed
                // instead of being published as connected.
                if (Atom2ActivityDestroy) {
                    disconnectBt();
                    return;
                }
                // On success the link is marked connected, retries stop, the device address is
                // saved to the account, the connect event is posted, and the heartbeat counter
                // starts again from zero.
                if (initBlueGattCharacteristic(gatt)) {
                    BrilevexApp.saveLastConnectPosition(mContext, 1);
                    isBluetoothConnect = true;
                    cancelReconnectionBt();
                    // The address saved here is what getLatestDevice turns back into a device for
                    // the next automatic connection.
                    Atom2Account.getInstance().userInfo.LatestBluetoothDevice = mBluetoothDevice.getAddress();
                    Atom2Account.getInstance().updataAccount(false);
                    sendBroadcastMatchSuccessInfor(true);
                    heartbeatNoResponseCount = 0;
                } else {
                    // Discovery worked but the characteristics were not both present:
                    // isBluetoothConnect stays false, retries are cancelled, and the client is not
                    // closed here.
                    cancelReconnectionBt();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.e(TAG, "onCharacteristicChanged: values =" + DataTransformUtils.byteArrayToHexStr(characteristic.getValue()));

            // While the activity is marked destroyed, notifications are only logged, so no events
            // are posted and no account fields change.
            if (Atom2ActivityDestroy) {
                return;
            }
            parseRedCharacteristic(characteristic);

        }
    };

    /**
     * Both known characteristic UUIDs feed the same parser, and a notification from any other
     * characteristic is ignored.
     */
    private void parseRedCharacteristic(BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        if (Atom2Message.READ_CHARA_UUID.equals(uuid)) {
            parseYuntaiResponseValue(characteristic.getValue());
        } else if (Atom2Message.WRITE_CHARA_UUID.equals(uuid)) {
            parseYuntaiResponseValue(characteristic.getValue());
        }
    }


    public synchronized void stopHeartbeat() {
        Log.d(TAG, " sdfasfd stopHeartbeat: ");
        // Cancels and drops both timers; with both already null this does nothing, and heartbeat
        // retries are left to release.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if (electricTimer != null) {
            electricTimer.cancel();
            electricTimer = null;
        }
    }

    public synchronized void startHeartbeat() {
        // stopHeartbeat leaves both fields null, so fresh timers are always created here and the
        // old ones can never fire again.
        stopHeartbeat();
        Log.e(TAG, " sdfasfd startHeartbeat: ");
        if (heartbeatTimer == null) {
            heartbeatTimer = new RxTimer();
        }
        heartbeatTimer.cancel();
        if (electricTimer == null) {
            electricTimer = new RxTimer();
        }
        electricTimer.cancel();
        // Asks for the device battery on each tick while connected and cancels itself once the
        // link is down; a YUNTAI_ELECTRIC_QUERY reply also cancels it, so polling normally ends
        // after the first answer.
        electricTimer.interval(1500, new RxTimer.RxTimerAction() {
            @Override
            public void action(long number, RxTimer rxTimer) {
                if (isBluetoothConnect) {
                    queryElectric();
                } else {
                    rxTimer.cancel();
                }
            }
        });
        // Sends one heartbeat per tick; firmware updating or a destroyed activity stops both
        // timers from inside the tick, and startHeartbeat must be called again to resume.
        heartbeatTimer.interval(1000, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                if (isFirmaWareUpdating || Atom2ActivityDestroy) {
                    stopHeartbeat();
                } else {
                    requestHeartbeat();
                }
            }
        });
    }

    private void requestHeartbeat() {
        // Only a failed write starts a retry timer; any earlier retry timer is cancelled first so
        // that two never run at once.
        if (!sendHeartbeat()) {
            if (retryHeartbeatTimer != null) {
                retryHeartbeatTimer.cancel();
                retryHeartbeatTimer = null;
            }
            retryHeartbeatTimer = new RxTimer();
            retryHeartbeatTimer.interval(50, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer rxTimer) {
                    // Retries stop once a send succeeds or the tick number from RxTimer exceeds 3;
                    // each retry passes through sendHeartbeat, so it also adds to
                    // heartbeatNoResponseCount.
                    if (sendHeartbeat() || number > 3) {
                        rxTimer.cancel();
                    }
                }
            });
        }
    }


    /**
     * 表示尝试重新连接
     */
    private synchronized void tryReconnectionBt() {
        Log.d(TAG, "tryReconnectionBt: ");
        // Resets the attempt counter and replaces any running reconnection timer, so calling this
        // again restarts the full series of attempts.
        tryReconnectionBtNumber = 0;
        cancelReconnectionBt();
        reconnectionBtTimer = new RxTimer();
        reconnectionBtTimer.interval(3000, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                tryReconnectionBtNumber++;
                // Example: ticks one to ten each call setConnect while disconnected; on the
                // eleventh the counter reaches 11 and the timer is cancelled, giving ten attempts
                // at most.
                if (tryReconnectionBtNumber > 10) {
                    cancelReconnectionBt();
                } else {
                    Log.d(TAG, "setConnect action: isBluetoothConnect =" + isBluetoothConnect);
                    // A tick while connected sends nothing but still counts toward the ten.
                    if (!isBluetoothConnect) {
                        setConnect(mBluetoothDevice);
                    }
                }
            }
        });
    }

    private void cancelReconnectionBt() {
        // Cancels and forgets the reconnection timer; with none running it only sets the field to
        // null.
        if (reconnectionBtTimer != null) {
            reconnectionBtTimer.cancel();
        }
        reconnectionBtTimer = null;
    }

    public void release() {
        // Stops heartbeats, battery polling, heartbeat retries and reconnection; the GATT client
        // is left open, and closing it is disconnectBt's job.
        stopHeartbeat();
        cancelReconnectionBt();
        if (retryHeartbeatTimer != null) {
            retryHeartbeatTimer.cancel();
        }
    }

    private void parseYuntaiResponseValue(byte[] value) {
        //CRC校验
        if (!UartRxMsgCrc(value)) {
            // Frames failing UartRxMsgCrc are dropped; past it, byte 2 holds the first command
            // byte, byte 3 the second, and the payload starts at byte 4.
            return;
        }
        // One value of byte 2 routes to parseCAValue and another to parseBAValue; frames with any
        // other value are ignored.
        if (value[2] == Atom2Message.CMD1.YINTAI_TO_APP) {
            parseCAValue(value);
        } else if (value[2] == Atom2Message.CMD1.BT_TO_APP) {
            parseBAValue(value);
        }
    }

    private void parseCAValue(byte[] value) {
        // Dispatches on byte 3 and reads payload bytes from index 4 on; a command value with no
        // case here is ignored.
        switch ((int) value[3]) {
            case Atom2Message.CMD2YUNTAI.YUNTA_INFRARED_SENSOR_CALIBRATION://红外传感器校准
                EventBus.getDefault().post(new BroadcastActionEvent("yunta_infrared_sensor_calibration", value[4]));
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_ONE_KEY_ALIGNMENT_PROGRESS://主动推送一键对正进度
                byte proessValue = value[4];
                EventBus.getDefault().post(new BroadcastActionEvent("yuntai_onekey_alignment_progress", (int) proessValue));
                break;
            case Atom2Message.CMD2YUNTAI.YUNTA_PUSH_STATE://主动推送状态

                // Sub-codes 0x01 to 0x08 in byte 4 each post their own event, and any other
                // sub-code posts nothing.
                switch (value[4]) {
                    case 0x01:
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_push_turen_ouver"));
                        break;
                    case 0x02:
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_push_low_battery"));
                        break;
                    case 0x03:
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_push_protect"));
                        break;
                    case 0x04:
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_push_zero_lose"));
                        break;
                    case 0x05:
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_working"));
                        break;
                    case 0x06:
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_unstart"));
                        break;
                    case 0x07:
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_nonsupport_panorama"));
                        break;
                    case 0x08:
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_switch_portrait_screen_fail"));
                        break;
                }
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_ROCKER_DIRECTION_QUERY:
                //请求摇杆方向
                Atom2Account.getInstance().userInfo.yuntaiParam.rocker_horizontal = value[4];
                Atom2Account.getInstance().userInfo.yuntaiParam.rocker_vertical = value[5];
                EventBus.getDefault().post(new BroadcastActionEvent("rocker_direction_return"));
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_ROCKER_SPEED_QUERY:
                //请求摇杆速度
                Atom2Account.getInstance().userInfo.yuntaiParam.rockerSpeedPosition = value[4];
                EventBus.getDefault().post(new BroadcastActionEvent("rocker_speed_return"));
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_ONE_KEY_ALIGNMENT://返回状态值
                // This reply carries its value in byte 5, while the pushed progress above carries
                // it in byte 4.
                proessValue = value[5];
                EventBus.getDefault().post(new BroadcastActionEvent("yuntai_onekey_alignment", (int) proessValue));
                break;
            case Atom2Message.CMD2YUNTAI.YUNTA_PUSH_HEAT_ALERT:
                EventBus.getDefault().post(new BroadcastActionEvent("yunta_push_heat_alert", value[4]));
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_KEY_RECODER:
                EventBus.getDefault().post(new BroadcastActionEvent("recoder_key", value[4] == 1));
                break;
            case Atom2Message.CMD2YUNTAI.YUNTA_PUSH_REMOVE_PHONE:
                EventBus.getDefault().post(new BroadcastActionEvent("yunta_push_remove_phone"));
                break;
            case Atom2Message.CMD2YUNTAI.DATA_TEST://测试指令回包
                // Replies to sendTestOrder carry 0x01 in byte 4, as that method puts it there, so
                // these logs time one test exchange after another.
                if (value[4] == 0x01) {
                    Log.e(TAG, "" + (System.currentTimeMillis() - textTIme));
                    textTIme = System.currentTimeMillis();
                }
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_ELECTRIC_QUERY:
                // Stores the level, posts the change and drops the battery timer, so polling stops
                // after the first reply until startHeartbeat runs again.
                yuntaiBatteryLevel = value[4];
                Log.e(TAG, "parseBTResponseValue: battery_level_int =" + yuntaiBatteryLevel);
                EventBus.getDefault().post(new BroadcastActionEvent("action_yuntai_battery_changed"));
                if (electricTimer != null) {
                    electricTimer.cancel();
                }
                electricTimer = null;
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_FOLLOW_MODEL_QUERY://获取跟拍模式
                // The same parser serves query and set replies; the flag tells listeners which of
                // the two produced the event.
                parseFollowModel(value, true);
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_FIRMWARE_VERSION_QUERY:
                parseYunTaiVersion(value);
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_FOLLOW_MODEL_SET://设置跟拍模式
                parseFollowModel(value, false);
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_FIRMWARE_UPGRADE:
                parseYunTai_Firmware_Upgrade(value);
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_FIRMWARE_UPGRADE_ACKAGE:
                parseYunTai_Firmware_Upgrade_Transport_Package(value);
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_ANALOG_PANORAMIC:
                parseYunTai_Analog_Panoramic_Return(value);
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_ROCKER_DIRECTION_SET://摇杆方向
                Atom2Account.getInstance().userInfo.yuntaiParam.rocker_horizontal = value[4];
                Atom2Account.getInstance().userInfo.yuntaiParam.rocker_vertical = value[5];
                EventBus.getDefault().post(new BroadcastActionEvent("rocker_direction_return"));
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_ROCKER_SPEED_SET://摇杆速度
                Atom2Account.getInstance().userInfo.yuntaiParam.rockerSpeedPosition = value[4];
                EventBus.getDefault().post(new BroadcastActionEvent("rocker_speed_return"));
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_TRACK_DELAY:
                parseYunTai_Mobile_Time_Delay(value);
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_TRACE_FACE_OBJECT:
                if (value[4] == 0x02) {//取消人脸/物体跟踪
                    EventBus.getDefault().post(new BroadcastActionEvent("yuntai_trace_face_object_cancle"));
                }
                break;
            case Atom2Message.CMD2YUNTAI.YUNTAI_AGILETRACKING:
                if (value[4] == 0x02) {//返回敏捷坐标值
                    // Sub-code 0x02 posts the two signed coordinate bytes 5 and 6; sub-code 0x01
                    // posts whether byte 5 equals 1; other sub-codes post nothing.
                    EventBus.getDefault().post(new BroadcastActionEvent("yuntai_agile_tracking_return_data", value[5], value[6]));
                } else if (value[4] == 0x01) {
                    EventBus.getDefault().post(new BroadcastActionEvent("yuntai_start_agile_tracking", value[5] == 1));
                }
                break;
        }
    }

    private void parseBAValue(byte[] value) {
        switch ((int) value[3]) {
            case Atom2Message.CMD2BLE.BLE_HEART_BEAT:
                // A heartbeat reply resets the unanswered count that sendHeartbeat raises, so
                // heartbeat_no_response fires only after six sends with no reply in between.
                heartbeatNoResponseCount = 0;
                break;
            case Atom2Message.CMD2BLE.YUNTAI_BT_TO_APP_KEY:
                // Only the last character of the hex text of byte 4 is used, choosing one of four
                // branches, and each branch tags its events with its own byte 0x11, 0x12, 0x14 or
                // 0x18; inside each, byte 5 values 0x02 to 0x06 map to menu_key or to directions
                // 1, 3, 2 and 4.
                String hex = DataTransformUtils.byteArrayToHexStr(value[4]);
                if (hex.endsWith("1")) {
                    switch (value[5]) {
                        case 0x02:
                            EventBus.getDefault().post(new BroadcastActionEvent("menu_key", (byte) 0x11));
                            break;
                        case 0x03:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 1, (byte) 0x11));
                            break;
                        case 0x04:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 3, (byte) 0x11));
                            break;
                        case 0x05:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 2, (byte) 0x11));
                            break;
                        case 0x06:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 4, (byte) 0x11));
                            break;
                    }
                } else if (hex.endsWith("2")) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // Only this branch is rate-limited: an event within 200 ms of the last
                    // accepted one is dropped, and the timestamp moves only when an event passes.
                    if (Math.abs(currentTimeMillis - interval_time) < 200) {
                        return;
                    }
                    interval_time = System.currentTimeMillis();
                    switch (value[5]) {
                        case 0x02:
                            Log.d(TAG, "");
                            EventBus.getDefault().post(new BroadcastActionEvent("menu_key", (byte) 0x12));
                            break;
                        case 0x03:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 1, (byte) 0x12));
                            break;
                        case 0x04:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 3, (byte) 0x12));
                            break;
                        case 0x05:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 2, (byte) 0x12));
                            break;
                        case 0x06:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 4, (byte) 0x12));
                            break;
                    }
                } else if (hex.endsWith("4")) {
                    switch (value[5]) {
                        case 0x02:
                            EventBus.getDefault().post(new BroadcastActionEvent("menu_key", (byte) 0x14));
                            break;
                        case 0x03:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 1, (byte) 0x14));
                            break;
                        case 0x04:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 3, (byte) 0x14));
                            break;
                        case 0x05:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 2, (byte) 0x14));
                            break;
                        case 0x06:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 4, (byte) 0x14));
                            break;
                    }
                } else if (hex.endsWith("8")) {
                    switch (value[5]) {
                        case 0x02:
                            EventBus.getDefault().post(new BroadcastActionEvent("menu_key", (byte) 0x18));
                            break;
                        case 0x03:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 1, (byte) 0x18));
                            break;
                        case 0x04:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 3, (byte) 0x18));
                            break;
                        case 0x05:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 2, (byte) 0x18));
                            break;
                        case 0x06:
                            EventBus.getDefault().post(new BroadcastActionEvent("direction_broadcast", 4, (byte) 0x18));
                            break;
                    }
                }
                break;
        }
    }

    /**
     * 解析跟拍模式
     */
    private void parseFollowModel(byte[] value, boolean request) {
        // Clamps the mode byte to 0 to 5 before storing it. Example: a raw 0x07 becomes 5, and
        // 0xFF, read as -1, becomes 0.
        byte model = value[4];
        Log.e(TAG, "parseFollowModel:   model =" + model + ",request =" + request);
        if (model > 5) {
            model = 5;
        }
        if (model < 0) {
            model = 0;
        }
        Atom2Account.getInstance().userInfo.currentFollowingModel = model;
        EventBus.getDefault().post(new BroadcastActionEvent("yuntai_contextual_model", model, request));
    }


    private void parseYunTai_Firmware_Upgrade(byte[] value) {
        // Byte 4 picks the phase: 0x01 posts a start flag, 0x02 posts byte 5 as an int, 0x03 posts
        // a failure, and any other value is ignored.
        switch ((int) value[4]) {
            case 0x01:
                EventBus.getDefault().post(new BroadcastActionEvent("firmware_upgrade_start", value[4] == 1));
                break;
            case 0x02:
                byte value1 = value[5];
                EventBus.getDefault().post(new BroadcastActionEvent("firmware_upgrade_end", (int) value1));
                break;
            case 0x03:
                EventBus.getDefault().post(new BroadcastActionEvent("firmware_upgrade_failed"));
                break;
        }
    }

    private void parseYunTai_Firmware_Upgrade_Transport_Package(byte[] value) {
        // Bytes 4 and 5 are combined by DataTransformUtils.bytesToInt into the package number, and
        // byte 6 is posted alongside it as an int.
        int i = DataTransformUtils.bytesToInt(new byte[]{value[4], value[5]}, 0);
        byte value1 = value[6];
        EventBus.getDefault().post(new BroadcastActionEvent("firmware_upgrade_transport_package", i, (int) value1));
    }

    private void parseYunTai_Analog_Panoramic_Return(byte[] value) {
        // 0x01 posts whether byte 5 is non-zero, 0x02 posts the end, 0x03 posts byte 5 as the turn
        // index, and other sub-codes are ignored.
        switch ((int) value[4]) {
            case 0x01:
                EventBus.getDefault().post(new BroadcastActionEvent("analog_panoramic_start_data", value[5] != 0));
                break;
            case 0x02:
                EventBus.getDefault().post(new BroadcastActionEvent("analog_panoramic_end_data"));
                break;
            case 0x03:
                byte value1 = value[5];
                EventBus.getDefault().post(new BroadcastActionEvent("analog_panoramic_yuntai_turn_index_data", (int) value1));
                break;
        }
    }

    private void parseYunTai_Mobile_Time_Delay(byte[] value) {
        Log.d(TAG, "parseYunTai_Mobile_Time_Delay: ");
        // Byte 4 picks the time-lapse reply, and byte 5 is read only for 0x01, where it is posted
        // as a start flag.
        switch ((int) value[4]) {
            case 0x01:
                EventBus.getDefault().post(new BroadcastActionEvent("yuntai_track_delay_start", value[5] == 1));
                break;
            case 0x02:
                EventBus.getDefault().post(new BroadcastActionEvent("yuntai_rotate_to_the_starting_position"));
                break;
            case 0x03:
                EventBus.getDefault().post(new BroadcastActionEvent("yuntai_check_the_progress"));
                break;
            case 0x04:
                EventBus.getDefault().post(new BroadcastActionEvent("time_lapse_cancle_return"));
                break;
            case 0x05:
                // Sub-code 0x05 first sends the same 0x05 sub-command back to the device, then
                // posts the event.
                yuntaiCancelTimeLapsePhoto();
                EventBus.getDefault().post(new BroadcastActionEvent("yuntai_time_lapse_cancle_return"));
                break;
            case 0x06:
                EventBus.getDefault().post(new BroadcastActionEvent("time_lapse_finish_return"));
                break;
        }
    }

    private synchronized void parseYunTaiVersion(byte[] value) {
        // The version occupies bytes 4 to 13, so a frame shorter than 14 bytes is ignored and the
        // stored version stays as it was.
        if (value.length < 14) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        // Each non-zero byte becomes a character from its unsigned value, and zero bytes are
        // skipped wherever they fall. Example: the bytes of V1.2 followed by six zero bytes give
        // the string V1.2.
        for (int i = 4; i < 14; i++) {
            if (value[i] != 0x00)
                builder.append((char) (value[i] & 0xFF));
        }
        //云台版本
        if (yuntaifirmWareVersionInfo == null) {
            // The record is created on the first reply after sendBroadcastMatchSuccessInfor
            // cleared it, and later replies overwrite the same record.
            yuntaifirmWareVersionInfo = new Atom2FirmWareVersionInfo();
        }
        yuntaifirmWareVersionInfo.state = 0;
        yuntaifirmWareVersionInfo.latestVersion = builder.toString();
        Log.e(TAG, "parseYunTaiVersion: latestVersion =" + yuntaifirmWareVersionInfo.latestVersion);
        EventBus.getDefault().post(new BroadcastActionEvent("yuntai_apply_firmware_version_return"));
    }

    public boolean sendMessageToBtNeedResponse(boolean needResponse) {
        // The body is one byte, 0x01 when needResponse is true and 0x00 otherwise; like every
        // sender, it returns false while no write characteristic or client exists.
        byte[] yunTaiType = new byte[]{Atom2Message.CMD1.APP_TO_BT, Atom2Message.CMD2BLE.APP_CONNECT_NOTIFICATION};
        byte[] messageBody = new byte[]{};
        if (!needResponse) {
            messageBody = new byte[]{0x00};
        } else {
            messageBody = new byte[]{0x01};
        }
        return sendMessage(createMessage(yunTaiType, messageBody), characteristicWrite);
    }

    //请求云台版本号
    public boolean requestYunTaiVersion() {
        // An empty body gives a six-byte frame; the answer is handled by parseYunTaiVersion.
        Log.d(TAG, "requestYunTaiVersion: ");
        byte[] messageBody = new byte[]{};
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_FIRMWARE_VERSION_QUERY}, messageBody), characteristicWrite);
    }


    /**
     * 发送心跳
     */
    public boolean sendHeartbeat() {
        byte[] messageBody = new byte[]{};
        boolean sendMessage = sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_BT, Atom2Message.CMD2BLE.BLE_HEART_BEAT}, messageBody), characteristicWrite);

        // The count rises whether or not the write succeeded, and only the exact value six posts,
        // so the event fires once per silence until a reply or a new discovery resets the count.
        heartbeatNoResponseCount++;
        if (heartbeatNoResponseCount == 2+4) {
            EventBus.getDefault().post(new BroadcastActionEvent("heartbeat_no_response"));
        }
        return sendMessage;
    }

    public boolean queryElectric() {
        // Called on each battery timer tick until the first reply cancels that timer; it can also
        // be called directly.
        byte[] messageBody = new byte[]{};
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_ELECTRIC_QUERY}, messageBody), characteristicWrite);
    }


    /**
     * 请求跟拍模式
     */
    public boolean requestYunTaiFollowingModel() {
        byte[] messageBody = new byte[]{};
        // The reply arrives as a YUNTAI_FOLLOW_MODEL_QUERY frame and is clamped and stored by
        // parseFollowModel.
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_FOLLOW_MODEL_QUERY}, messageBody), characteristicWrite);
    }

    /**
     * 设置跟拍模式
     */
    public boolean settingYuntaiFollowingModel(int position) {
        // The position is cast to a byte, so only its low eight bits are sent; the device's answer
        // is handled by parseFollowModel.
        byte[] followingModelArray = new byte[]{(byte) position};
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_FOLLOW_MODEL_SET}, followingModelArray), characteristicWrite);
    }

    //静态跟随模式传0x01  正常跟随模式传0x00
    public boolean setStaticFollowingModel(boolean isStatic) {
        // The body is a single byte, 1 for static and 0 otherwise.
        byte position = 0x00;
        if (isStatic) {
            position = 1;
        }
        byte[] followingModelArray = new byte[]{position};
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_STATIC_MODEL_SET}, followingModelArray), characteristicWrite);
    }

    /**
     * 一键对正请求
     */
    public boolean requestYunTaiOneKeyALIGNMENT(int type) {
        byte[] bytes = new byte[0];
        // A type of 0 sends 0x00 and any other value sends 0x01.
        if (type == 0) {
            bytes = new byte[]{0x00};
        } else {
            bytes = new byte[]{0x01};
        }

        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_ONE_KEY_ALIGNMENT}, bytes), characteristicWrite);
    }

    public boolean sendTakePhotoPoint(int photoCount, int photoInterval, int rotationAngle, int rotationSpeed) {
        // Body layout: sub-command 0x01, then photo count, interval and angle as two bytes each
        // from intTo2Byte, then speed as four bytes, giving 11 bytes and a 17-byte frame.
        byte[] bytes1 = new byte[11];
        bytes1[0] = 0x01;
        byte[] bytes = DataTransformUtils.intTo2Byte(photoCount);
        bytes1[1] = bytes[0];
        bytes1[2] = bytes[1];

        bytes = DataTransformUtils.intTo2Byte(photoInterval);
        bytes1[3] = bytes[0];
        bytes1[4] = bytes[1];

        bytes = DataTransformUtils.intTo2Byte(rotationAngle);
        bytes1[5] = bytes[0];
        bytes1[6] = bytes[1];

        bytes = DataTransformUtils.intToBytes(rotationSpeed, 4);
        bytes1[7] = bytes[0];
        bytes1[8] = bytes[1];
        bytes1[9] = bytes[2];
        bytes1[10] = bytes[3];
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_TRACK_DELAY}, bytes1), characteristicWrite);
    }

    /**
     * 云台旋转到原始位置
     */
    public boolean yunTaiRotateOriginalState() {
        // This and the following time-lapse senders differ only in the sub-command byte, 0x02 to
        // 0x06, matching the sub-codes read back by parseYunTai_Mobile_Time_Delay.
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_TRACK_DELAY}, new byte[]{0x02}), characteristicWrite);
    }

    /**
     * 检查延时拍照的进度
     */
    public boolean yunTaiCheckProgress(int index) {
        Log.e(TAG, "yunTaiCheckProgress: TimeLapseFragment progress =" + index);
        // The body is sub-command 0x03 followed by the two bytes intTo2Byte gives for the index.
        byte[] bytes = DataTransformUtils.intTo2Byte(index);
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_TRACK_DELAY}, new byte[]{0x03, bytes[0], bytes[1]}), characteristicWrite);
    }

    public boolean cancelTimeLapsePhoto() {
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_TRACK_DELAY}, new byte[]{(byte) 0x04}), characteristicWrite);
    }

    public boolean yuntaiCancelTimeLapsePhoto() {
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_TRACK_DELAY}, new byte[]{(byte) 0x05}), characteristicWrite);
    }

    //当完成拍照后，闭环处理
    public boolean finishTimeLapse() {
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_TRACK_DELAY}, new byte[]{(byte) 0x06}), characteristicWrite);
    }

    /***********************************模拟全景*************************************/
    public boolean analogPanoramicStart(int withIndex, int heigthIndex) {
        byte[] bytesWidth = DataTransformUtils.intTo2Byte(withIndex);
        // The body is sub-command 0x01 followed by two bytes for the width index and two for the
        // height index.
        byte[] bytesHeight = DataTransformUtils.intTo2Byte(heigthIndex);
        byte[] content = {0x01, bytesWidth[0], bytesWidth[1], bytesHeight[0], bytesHeight[1]};
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_ANALOG_PANORAMIC}, content), characteristicWrite);
    }

    public boolean analogPanoramicEnd() {
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_ANALOG_PANORAMIC}, new byte[]{0x02}), characteristicWrite);
    }

    public boolean request_AnalogPanoram_TurnTOIndex(int heightIndex) {
        // Only the low byte of the index is sent, after sub-command 0x03.
        byte[] height = new byte[]{0x03, (byte) heightIndex};
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_ANALOG_PANORAMIC}, height), characteristicWrite);
    }
    /**********************************************************************/

    /**
     * 切换人脸锁定或者物体锁定
     *
     * @param x 锁定位置横坐标
     * @param y 锁定位置纵坐标
     */
    public boolean requestYunTaiTraceFaceOrObject(int x,int y) {
        Log.d(TAG, "requestYunTaiTraceFaceOrObject: x ="+x+""+y);
        // The body is two bytes for x then two for y, with no leading sub-command byte; intTo2Byte
        // is called once per byte taken.
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_TRACE_FACE_OBJECT}, new byte[]{DataTransformUtils.intTo2Byte(x)[0],DataTransformUtils.intTo2Byte(x)[1],DataTransformUtils.intTo2Byte(y)[0],DataTransformUtils.intTo2Byte(y)[1]}), characteristicWrite);
    }


    /**
     * 开始固件更新
     */
    public boolean startFirmware_Upgrade() {
        // Start and end use the same command with sub-commands 0x01 and 0x02; the device's answers
        // come back through parseYunTai_Firmware_Upgrade.
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_FIRMWARE_UPGRADE}, new byte[]{0x01}), characteristicWrite);
    }

    /**
     * 结束固件更新
     */

    public boolean endFirmwareUpgrade() {
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_FIRMWARE_UPGRADE}, new byte[]{0x02}), characteristicWrite);
    }

    /**
     * 包传输
     */
    public boolean Firmware_Upgrade_Packet_Transmission(byte[] firmwareData) {
        // The caller's bytes become the body unchanged; sendFirmwareUpdateData prepares them.
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_FIRMWARE_UPGRADE_ACKAGE}, firmwareData), characteristicWrite);
    }

    /**
     * 发送固件数据,组包包含包序号，CRC校验
     */
    public boolean sendFirmwareUpdateData(int progressIndex, byte[] updateData) {
        // Body layout: package number as two bytes, an 8-bit CRC of the data, then the data.
        // Example: package 3 with 16 data bytes gives a 19-byte body and a 25-byte frame.
        byte[] bytes = new byte[updateData.length + 3];
        bytes[0] = DataTransformUtils.intTo2Byte(progressIndex)[0];
        bytes[1] = DataTransformUtils.intTo2Byte(progressIndex)[1];
        bytes[2] = createCRC(updateData, updateData.length);
        for (int i = 3; i < bytes.length; i++) {
            bytes[i] = updateData[i - 3];
        }
        return Firmware_Upgrade_Packet_Transmission(bytes);
    }

    /**
     * 计算CRC
     */
    private byte createCRC(byte[] ptr, int len) {
        // Bitwise CRC-8 starting from 0xFF: each byte is XORed in, then for eight rounds the value
        // shifts left and is XORed with 0x4D when bit 7 was set. Bits above the low eight pile up
        // in the int but never move back down, so the final byte cast still gives the right 8-bit
        // result.
        int crc = 0;
        byte i;
        crc = 0xff;
        while (len-- != 0) {
            for (crc ^= ptr[0], i = 8; i > 0; --i) {
                if (0 != (crc & 0x80)) {
                    crc = (crc << 1) ^ 0x4d;
                } else {
                    crc <<= 1;
                }
            }
            // Dropping the first byte each round puts the next byte at index 0, so len must not
            // exceed the array length.
            ptr=Arrays.copyOfRange(ptr,1,ptr.length);
        }
        return (byte) crc;
    }

    public boolean sendSettingParameterToAC(boolean hasSave) {
        // Sends the YUNTAI_RECEIVE_APP_ENTER_MUNE command with an empty body, giving a six-byte
        // frame.
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_RECEIVE_APP_ENTER_MUNE}, new byte[]{}), characteristicWrite);
    }

    //摇杆速度请求
    public boolean requestrRockerSpeed() {
        // Both rocker queries send a body of 0x01, and their replies update the account fields in
        // parseCAValue.
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_ROCKER_SPEED_QUERY}, new byte[]{0x01}), characteristicWrite);
    }

    //摇杆速度设置
    public boolean setRockerSpeed(int value) {
        // The speed is cast to a byte, so only its low eight bits reach the device.
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_ROCKER_SPEED_SET}, new byte[]{(byte) value}), characteristicWrite);
    }

    //摇杆方向读取
    public boolean requestrRockerDirection() {
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_ROCKER_DIRECTION_QUERY}, new byte[]{0x01}), characteristicWrite);
    }
    //摇杆方向设置

    public boolean setRockerDirection(boolean isHorizontal, boolean isPositive) {//默认为正，false为负
        // When isHorizontal is true, the first byte repeats the stored rocker_horizontal and the
        // second carries 1 for positive or 0 for negative; otherwise the first byte carries the
        // sign and the second repeats rocker_vertical.
        byte[] bytes = new byte[2];
        if (isHorizontal) {
            if (isPositive) {
                bytes[0] = (byte) Atom2Account.getInstance().userInfo.yuntaiParam.rocker_horizontal;
                bytes[1] = 0X01;
            } else {
                bytes[0] = (byte) Atom2Account.getInstance().userInfo.yuntaiParam.rocker_horizontal;
                bytes[1] = 0X00;
            }
        } else {
            if (isPositive) {
                bytes[0] = 0X01;
                bytes[1] = (byte) Atom2Account.getInstance().userInfo.yuntaiParam.rocker_vertical;
            } else {
                bytes[0] = 0X00;
                bytes[1] = (byte) Atom2Account.getInstance().userInfo.yuntaiParam.rocker_vertical;
            }
        }
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_ROCKER_DIRECTION_SET}, bytes), characteristicWrite);
    }

    /**
     * 敏捷跟踪
     *
     * @param isStart
     */
    public boolean sendAgileTrackingOrder(boolean isStart) {
        // The body is one byte, 0x01 to start and 0x00 to stop; replies come back through the
        // YUNTAI_AGILETRACKING case in parseCAValue.
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTAI_AGILETRACKING }, new byte[] {(byte) (isStart ? 0x01 : 0x00)}), characteristicWrite);
    }


    /**
     * 校准
     */
    public boolean infraredSensorCalibration(){
        // Sends a body of 0x01; the reply posts byte 4 as yunta_infrared_sensor_calibration.
        return sendMessage(createMessage(new byte[]{Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.YUNTA_INFRARED_SENSOR_CALIBRATION}, new byte[]{0x01}), characteristicWrite);
    }

    /**
     * 发送测试指令
     *
     * @param values 测试数据
     */
    public boolean sendTestOrder(byte[] values) {
        byte[] bytes = {Atom2Message.CMD1.APP_TO_YUNTAI, Atom2Message.CMD2YUNTAI.DATA_TEST};
        // The body is 0x01 followed by the caller's bytes, and the reply handled under DATA_TEST
        // logs the time between replies.
        byte[] bytes2 = new byte[values.length + 1];
        bytes2[0] = (byte) 0x01;
        for (int i = 0; i < values.length; i++) {
            bytes2[i + 1] = values[i];
        }
        return sendMessage(createMessage(bytes, bytes2), characteristicWrite);
    }

    /**
     * 创建发送过去的信息
     */
    public byte[] createMessage(final byte[] msgHead, byte[] msgBody) {
        // Frame layout: PREFIX, total length, head, body, checksum, STUFFIX. The checksum is the
        // length plus the sum of the head and body bytes, kept to eight bits. Example: head 0x10
        // 0x20 and body 0x01 give length 7 and checksum 7+16+32+1=56, that is 0x38, in a
        // seven-byte frame.
        byte[] message = new byte[msgHead.length + msgBody.length];
        System.arraycopy(msgHead, 0, message, 0, msgHead.length);
        System.arraycopy(msgBody, 0, message, msgHead.length, msgBody.length);
        int m = msgHead.length + 4 + msgBody.length;
        for (int i = 0; i < message.length; i++) {
            // Bytes are signed, so values above 0x7F add negative amounts, but the low eight bits
            // of the sum match the unsigned sum, which is all the cast below keeps.
            m += message[i];
        }
        byte[] packet = new byte[msgHead.length + 4 + msgBody.length];
        packet[0] = PREFIX;
        // The length byte holds the total modulo 256, so a frame longer than 255 bytes cannot be
        // described by it.
        packet[1] = (byte) (msgHead.length + 4 + msgBody.length);
        packet[packet.length - 2] = (byte) m;
        packet[packet.length - 1] = STUFFIX;
        System.arraycopy(message, 0, packet, 2, message.length);
        return packet;
    }


    /**
     * 发送命令信息给蓝牙
     */
    private synchronized boolean sendMessage(byte[] message, BluetoothGattCharacteristic mCharacteristic) {
        // Both the characteristic and the client must exist; the write is sent without response,
        // so true only means the stack accepted it, not that the device received it.
        if (mCharacteristic == null || mBluetoothGatt == null) {
            return false;
        }
        // setValue and the write run under the same lock, so a second caller cannot replace the
        // shared characteristic's value between them.
        mCharacteristic.setValue(message);
        mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return writeCharacteristic(mCharacteristic);
    }

    private synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || characteristic == null)
            return false;
        // A rejected write is tried once more at once, and the second result is returned as it is.
        boolean isSucess = mBluetoothGatt.writeCharacteristic(characteristic);
        if (!isSucess) {
            isSucess = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return isSucess;
    }


    /**
     * 接收数据校验
     */
    private boolean UartRxMsgCrc(byte[] value) {
        // Recomputes the createMessage checksum: the signed sum of bytes 1 to total-3, wrapping as
        // a byte, must equal byte total-2. Example: for 0xA5 07 10 20 01 38 0x5A the sum 7+16+32+1
        // is 0x38, so the frame passes.
        if (value == null) return false;
        int total = value.length;
        if (total > 3 && value[0] == PREFIX && value[value.length - 1] == STUFFIX) {

            byte check = 0;
            for (int i = 1; i <= total - 3; i++) {
                check += value[i];
            }

            if (check == value[total - 2]) {
                return true;
            }
        } else if (value.length > 3 && value[3] == 0x55 && value[value.length - 1] == STUFFIX) {
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts reach this only when the receiver was registered with getIntentFilter, and an
        // intent without an action is ignored.
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                final int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (btState) {
                    // Bluetooth being switched on triggers firstInAutoConnect, which may start
                    // both a connection and the reconnection timer.
                    case BluetoothAdapter.STATE_ON:   //手机蓝牙开启时候连接最新记录的那个蓝牙设备
                        firstInAutoConnect();
                        break;
                    case BluetoothAdapter.STATE_OFF:  //手机蓝牙关闭时候，停止重连以及心跳
                        cancelReconnectionBt();
                        stopHeartbeat();
                        break;
                }
                break;
            case Intent.ACTION_BATTERY_CHANGED:
                // The level defaults to 0 and the status to 1 when the extras are missing, and an
                // event is posted for each broadcast.
                phoneleve = intent.getIntExtra("level", 0);
                phonelevestatus = intent.getIntExtra("status", 1);
                EventBus.getDefault().post(new BroadcastActionEvent("action_phone_battery_changed"));
                break;
        }
    }
}
