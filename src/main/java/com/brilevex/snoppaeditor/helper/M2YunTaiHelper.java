/*
 * Keeps one Bluetooth LE link to a paired device and turns its byte frames into app broadcasts and
 * app requests into byte frames. A device is picked from the bonded list and the last saved
 * address, then connected over GATT. Service discovery must find both a notify characteristic and
 * a write characteristic before the link counts as connected. Incoming notifications flow through
 * parseRedCharacteristic and parseYUNTAIResponseValue. These dispatch on byte 2 and then byte 3 to
 * parsers that write shared account fields or send Intents. Outgoing request methods wrap a
 * two-byte header and a payload with DataTransformUtils.createMessage and write them without
 * response, while timers drive battery polling and reconnection.
 */
package com.brilevex.snoppaeditor.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.atom.m2model.FirmWareVersionInfo;
import com.brilevex.common.utils.DataTransformUtils;
import com.brilevex.common.utils.DataTypeUtil;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.myutils.BottomMenuPictureUtils;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Singleton holding all link state, timers and parsed values, so every caller in the app shares
 * one connection.
 */
public class M2YunTaiHelper {
    private static final String TAG = "M2YunTaiHelper";
    /**
     * The one instance, created lazily by getInstance.
     */
    private static M2YunTaiHelper mHelper;

    /**
     * mContext is still null when the constructor runs, so this initBluetooth call returns at
     * once. The adapter is only resolved when initBluetooth is called again after
     * setYunTaiHelperContext.
     */
    private M2YunTaiHelper() {
        initBluetooth();
    }

    /**
     * The outer null check skips the lock once the instance exists. The second check under the
     * class lock stops two threads that both saw null from each creating an instance.
     */
    public static M2YunTaiHelper getInstance() {
        if (mHelper == null) {
            synchronized (M2YunTaiHelper.class) {
                if (mHelper == null) {
                    mHelper = new M2YunTaiHelper();
                }
            }
        }
        return mHelper;
    }

    /**
     * Application context from setYunTaiHelperContext, used for system services and for every
     * broadcast. Several parsers call sendBroadcast on it without a null check, so it must be set
     * before notifications arrive.
     */
    private Context mContext = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Current GATT client, or null when no link is open; sendMessage and writeCharacteristic
     * refuse to write while it is null.
     */
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Set true only in onServicesDiscovered once both characteristics are found, and cleared on
     * disconnect, so it means "ready to exchange frames" rather than a raw link.
     */
    private boolean isBluetoothConnect = false;
    /**
     * Also assigned by checkConnected and getPairLatestDevice, and reused by each reconnect
     * attempt.
     */
    private BluetoothDevice mBluetoothDevice;//已配对的设备
    /**
     * Starts true, so setConnect does nothing until the screen sets it false; while it is true,
     * discovered services and notifications are ignored and disconnects schedule no retry.
     */
    private boolean M2ActivityDestroy = true;
    /**
     * The fff1 characteristic found during discovery; every outbound command is written to it, and
     * sends fail while it is null.
     */
    private BluetoothGattCharacteristic characteristicWrite = null;
    /**
     * Direction code from the previous joystick frame; compared with currentDir so only changes
     * are broadcast.
     */
    private int oldDir;
    private int currentDir;
    /**
     * Reset to 0 on each 0x32 battery reply and on each completed connection, and raised by one
     * per battery request. The warning fires only when the count equals exactly 6, so a long run
     * of misses broadcasts once.
     */
    private int electricalNoResponseCount = 0;//没有响应的次数,6次为连接异常
    /**
     * Empty payload for commands that carry only a header.
     */
    private byte[] DataNoData = {};//不带数据
    /**
     * Header of the battery request, whose reply arrives as command 0x32 in the 0xCA family.
     */
    private byte[] Order_Electric = {(byte) 0xAC, (byte) 0x32};
    /**
     * Filled by parseYunTaiVersion, which creates it on the first version reply.
     */
    public FirmWareVersionInfo yuntaifirmWareVersionInfo;
    public FirmWareVersionInfo latestFirmWareVersionInfo;
    /**
     * Written from a 0x3C reply: the SN string is six payload bytes in hex, and the DATA string is
     * three signed byte values joined by hyphens.
     */
    public static String activateSNInfoString;
    public static String activateDATAInfoString;

    /**
     * Does nothing without a context or a BluetoothManager; otherwise it caches the default
     * adapter that every connect and scan path needs.
     */
    public void initBluetooth() {
        if (mContext == null) {
            return;
        }
        BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public void setM2ActivityDestroy(boolean m2ActivityDestroy) {
        M2ActivityDestroy = m2ActivityDestroy;
    }

    /**
     * Keeps the application context rather than the one passed in, so the long-lived singleton
     * does not hold on to an Activity.
     */
    public void setYunTaiHelperContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * Reports the ready flag set after characteristic setup, not whether the radio link is
     * currently up.
     */
    public boolean isBtRealConnect() {
        return isBluetoothConnect;
    }

    /**
     * Picks a device, and if the link is not ready starts one direct attempt plus the reconnect
     * timer, which retries every 3 s for up to 10 ticks.
     */
    public void firstInAutoConnect() {
        getPairLatestDevice();
        if (!isBluetoothConnect && mBluetoothDevice != null) {
            setConnect(mBluetoothDevice);
            tryReconnectionBt();
        }
    }

    /**
     * Rebuilds the device from the address saved at the last successful connection. An invalid
     * address makes getRemoteDevice throw, which is logged, and null is returned.
     */
    private BluetoothDevice getLatestDevice() {
        if (mBluetoothAdapter != null) {
            if (AtomAcount.getInstance().userInfo.LatestBluetoothDevice != null) {
                try {
                    return mBluetoothAdapter.getRemoteDevice(AtomAcount.getInstance().userInfo.LatestBluetoothDevice);
                } catch (Exception e) {
                    Log.e(TAG, "getLatestDevice: Exception =" + e);
                }
            }
        }
        return null;
    }

    /**
     * Bonded devices that pass the name filter in the latest scan; the list is reused and cleared
     * on each scan.
     */
    private List<BluetoothDevice> bluetoothDeviceList;

    /**
     * Returns early if checkConnected already found and stored a connected matching device.
     * Otherwise it prefers, in order: the first bonded match whose name equals the saved device's
     * name; any value already held in mBluetoothDevice; the first bonded match; and finally the
     * saved device itself. For example, with matches A and B and a saved name equal to B's, the
     * list becomes [A, B] and B is chosen.
     */
    private void getPairLatestDevice() {
        if (mBluetoothAdapter == null || checkConnected()) {
            return;
        }
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
        if (bluetoothDeviceList == null) {
            bluetoothDeviceList = new ArrayList<>();
        }
        bluetoothDeviceList.clear();
        BluetoothDevice latestDevice = getLatestDevice();
        while (iterator.hasNext()) {
            BluetoothDevice next = iterator.next();
            // Accepts names that contain the first marker but not the longer second one, so the
            // other model's devices are excluded even though their names contain the first marker.
            if (next.getName() != null && next.getName().contains("SP:ATOM") && !next.getName().contains("SP:ATOM2")) {
                bluetoothDeviceList.add(next);
                // Breaking here stops the list early, which is fine because the list is only used
                // as a fallback when nothing was chosen.
                if (latestDevice != null && latestDevice.getName() != null && latestDevice.getName().equals(next.getName())) {
                    mBluetoothDevice = next;
                    break;
                }
            }
        }
        if (mBluetoothDevice == null && bluetoothDeviceList.size() > 0) {
            mBluetoothDevice = bluetoothDeviceList.get(0);
        }
        if (mBluetoothDevice == null && latestDevice != null) {
            mBluetoothDevice = latestDevice;
        }
    }

    /**
     * Uses reflection to call the adapter's hidden getConnectionState. Only if that reports
     * connected does it call the hidden isConnected on each bonded device. It returns true for the
     * first connected device that passes the same name filter and stores it in mBluetoothDevice.
     * Any reflection or invocation failure is printed and yields false.
     */
    private boolean checkConnected() {
        try {
            Method isConnectedMethod = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);
            isConnectedMethod.setAccessible(true);
            boolean isConnected = ((int) isConnectedMethod.invoke(mBluetoothAdapter, (Object[]) null) == BluetoothAdapter.STATE_CONNECTED);//连接状态
            if (isConnected) {
                Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : devices) {
                    Method deviceIsConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                    isConnectedMethod.setAccessible(true);
                    boolean deviceConnected = (boolean) deviceIsConnectedMethod.invoke(device, (Object[]) null);
                    if (deviceConnected) {
                        if (device.getName() != null && device.getName().contains("SP:ATOM") && !device.getName().contains("SP:ATOM2")) {
                            mBluetoothDevice = device;
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 断开连接
     */
    public synchronized void disconnectBt() {
        // Closes and drops the current GATT client and clears the ready flag; with no client it
        // does nothing. It shares the instance lock with setConnect.
        Log.e(TAG, "disconnectBt: mBluetoothGatt =" + mBluetoothGatt);
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        isBluetoothConnect = false;
        mBluetoothGatt = null;
    }

    /**
     * 连接设备
     */
    public synchronized void setConnect(BluetoothDevice bluetoothDevice) {
        // Skips the attempt when there is no device, the screen flag is set, there is no adapter,
        // Bluetooth is off, or the device has no name.
        if (bluetoothDevice == null || M2ActivityDestroy
                || mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()
                || bluetoothDevice.getName() == null) {
            return;
        }
        // Closing any previous client first keeps at most one GATT client open, since every
        // reconnect tick calls this method.
        disconnectBt();
        Log.d(TAG, "setConnect: bluetoothDevice =" + bluetoothDevice.getName() + ",getBondState=" + bluetoothDevice.getBondState());
        mBluetoothDevice = bluetoothDevice;
        // autoConnect false asks for a direct attempt; the outcome arrives later in
        // bluetoothGattCallback.onConnectionStateChange.
        mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, bluetoothGattCallback);
    }

    /**
     * Calls the hidden removeBond through reflection and returns its result, or false for a null
     * device; reflection exceptions go to the caller.
     */
    private boolean removeBond(BluetoothDevice device) throws Exception {
        if (device == null) {
            return false;
        }
        return (boolean) device.getClass()
                .getMethod("removeBond")
                .invoke(device);
    }

    /**
     * Calls the hidden refresh through reflection so the next connection rediscovers services
     * instead of using cached ones; false for a null client.
     */
    private boolean refreshGatt(BluetoothGatt gatt) throws Exception {
        if (gatt == null) {
            return false;
        }
        return (boolean) gatt.getClass()
                .getMethod("refresh")
                .invoke(gatt);
    }

    /**
     * Receives GATT events on a binder thread, so the fields it writes are shared with the request
     * methods called from app code.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, "onConnectionStateChange: status =" + status + ",newState =" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Setup continues in onServicesDiscovered; the link is not marked ready here.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect the service cache is refreshed before close, because close ends
                // the client object that refresh acts on.
                boolean refreshok = false;
                try {
                    refreshok = refreshGatt(gatt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                gatt.close();
                mBluetoothGatt = null;
                // Starts true, so only the status 19 path can make it false.
                boolean removeSucceed = true;
                if (status == 19) {
                    try {
                        removeSucceed = removeBond(mBluetoothDevice);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // This reads isBluetoothConnect before it is cleared below, so it reflects the
                // state before the drop. A drop of a fully set-up link starts the retry timer. A
                // drop before setup finished, or a failed bond removal, stops any retries.
                if (!M2ActivityDestroy) {
                    if (!removeSucceed || !isBluetoothConnect) {
                        cancelReconnectionBt();
                    } else {
                        tryReconnectionBt();
                    }
                }
                isBluetoothConnect = false;
                // Repeated "disconnected" broadcasts are suppressed inside
                // sendBroadcastMatchSuccessInfor.
                sendBroadcastMatchSuccessInfor(false);
                Log.e(TAG, "onConnectionStateChange: removeSucceed =" + removeSucceed + ",refreshOK=" + refreshok);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Failed discovery is ignored here, so the link stays unready until a later event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (gatt == null) {
                    return;
                }
                if (M2ActivityDestroy)
                    return;

                // Needs both the notify and the write characteristic; either one missing leaves
                // the link unready.
                boolean initCharacteristicOK = initBlueGattCharacteristic(gatt);//初始化蓝牙特征值
                if (initCharacteristicOK) {
                    isBluetoothConnect = true;
                    cancelReconnectionBt();
                    // Saving the address lets getLatestDevice find this device on the next launch.
                    AtomAcount.getInstance().userInfo.LatestBluetoothDevice = mBluetoothDevice.getAddress();
                    AtomAcount.getInstance().updataAccount(false);
                    sendBroadcastMatchSuccessInfor(true);
                    BrilevexApp.saveLastConnectPosition(mContext, 2);
                    // Starts the battery no-response count from zero for the new link.
                    electricalNoResponseCount = 0;
                } else {
                    // With a characteristic missing, retries stop and listeners are told the
                    // device data changed.
                    cancelReconnectionBt();
                    sendBroadcastReceiver("bluetooth_information_changed");//蓝牙信息改变
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications are dropped while the screen flag is set, so no broadcasts go out in
            // that state.
            if (M2ActivityDestroy)
                return;
            parseRedCharacteristic(characteristic);
        }
    };
    private List<BluetoothGattService> gattServiceList;

    /**
     * Walks every characteristic of every service. Notification is enabled locally on fff2 and
     * fff1 is kept as the write target; if a UUID appears twice, the later one wins. It returns
     * true only if both were seen.
     */
    private boolean initBlueGattCharacteristic(BluetoothGatt gatt) {
        boolean initWriteSucceed = false, initReadSucceed = false;
        gattServiceList = gatt.getServices();
        for (BluetoothGattService service : gattServiceList) {
            List<BluetoothGattCharacteristic> gattCharacteristicList = service.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristicList) {
                if ("0000fff2-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                    gatt.setCharacteristicNotification(gattCharacteristic, true);
                    initReadSucceed = true;
                } else if ("0000fff1-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                    characteristicWrite = gattCharacteristic;
                    initWriteSucceed = true;
                }
            }
        }
        Log.e(TAG, "initBlueGattCharacteristic: initWriteSucceed =" + initWriteSucceed + ",initReadSucceed =" + initReadSucceed + ",sl.size=" + gattServiceList.size());
        return initWriteSucceed && initReadSucceed;
    }

    /**
     * 处理返回数据,预处理
     */
    private void parseRedCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Frames from either known characteristic go to the same parser; any other UUID is
        // ignored.
        switch (characteristic.getUuid().toString()) {
            case "0000fff2-0000-1000-8000-00805f9b34fb":
                parseYUNTAIResponseValue(characteristic.getValue());
                break;
            case "0000fff1-0000-1000-8000-00805f9b34fb":
                parseYUNTAIResponseValue(characteristic.getValue());
                break;
        }
    }

    /**
     * Sets the value and the no-response write type on the shared characteristic, then writes it.
     * Returns false before setup or after disconnect, and otherwise the result of
     * writeCharacteristic.
     */
    private synchronized boolean sendMessage(byte[] message, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || mBluetoothGatt == null) {
            return false;
        }

        characteristic.setValue(message);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean success = writeCharacteristic(characteristic);
        return success;
    }

    /**
     * Makes at most two write attempts and returns the result of the last one. It is synchronized
     * with sendMessage, so one value is set and written before another caller can change it.
     */
    private synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || characteristic == null) {
            return false;
        }
        boolean success = mBluetoothGatt.writeCharacteristic(characteristic);
        if (!success) {//失败时再写一次
            success = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return success;
    }

    /**
     * Frames are read as: byte 2 = family, byte 3 = command, payload from byte 4. The family
     * selects the parser: 0xCA for main broadcasts, 0xBA for key and joystick events, and 0xDA for
     * the second board; others are ignored.
     */
    private void parseYUNTAIResponseValue(byte[] responseValue) {
        if (responseValue[2] == (byte) 0xCA) {
            parseMainBroad_To_App(responseValue);//主广播
        } else if (responseValue[2] == (byte) 0xBA) {
            parseBTResponseValue(responseValue);
        } else if (responseValue[2] == (byte) 0xDA) {
            parseM_TO_App(responseValue);//蜜方发过来的
        }
    }

    /**
     * Built from a 0x3B reply; a broadcast tells listeners to read it.
     */
    public String customer_code;//定制的 code
    /**
     * Last battery value sent as the battery_key extra.
     */
    private int battery_level_int;
    private byte battery_level;
    /**
     * One Intent reused for every battery report; its extra is overwritten each time.
     */
    private Intent batteryIntent;

    /**
     * Dispatches on byte 3, the command; unknown commands are ignored.
     */
    private void parseMainBroad_To_App(byte[] responseValue) {
        switch (responseValue[3]) {
            case 0x11:                //用户陀螺仪校准
                Intent intent_drift_calibration = new Intent("yuntai_drift_calibration");
                // Only 0x01 counts as success; any other byte sends success=false.
                if (responseValue[4] == 0x01) {
                    intent_drift_calibration.putExtra("success", true);
                } else {
                    intent_drift_calibration.putExtra("success", false);
                }
                mContext.sendBroadcast(intent_drift_calibration);
                break;
            case 0x12:        //汇总云台水平校准
                Intent intent_horizontal_alignment = new Intent("yuntai_horizontal_alignment");
                if (responseValue[4] == 0x01) {
                    intent_horizontal_alignment.putExtra("success", true);
                } else {
                    intent_horizontal_alignment.putExtra("success", false);
                }
                mContext.sendBroadcast(intent_horizontal_alignment);
                break;
            case 0x36:   //云台版本号
                parseYunTaiVersion(responseValue, true, false);//第三个参数不需要做什么，主要是为了统一
                break;
            case 0x34:
                parseYunTaiVersion(responseValue, false, true);//汇总云台B版本
                break;
            case 0x32:   //汇总云台电量显示
                // A battery reply proves the link is alive, so the no-response count restarts.
                electricalNoResponseCount = 0;
                battery_level = responseValue[4];
                // The byte is signed, so 0x00–0x7F pass through as 0–127; for example 0x50 gives
                // 80. The two marked bytes would be negative and are replaced by 120 and 110
                // before the broadcast.
                battery_level_int = battery_level;
                if (responseValue[4] == (byte) 0xAA) {
                    battery_level_int = 120;
                }
                if (responseValue[4] == (byte) 0xA5) {
                    battery_level_int = 110;
                }
                if (batteryIntent == null) {
                    batteryIntent = new Intent("yuntai_battery_message");
                }
                batteryIntent.putExtra("battery_key", battery_level_int);
                mContext.sendBroadcast(batteryIntent);//电池改变
                break;
            case 0x3D:
            // Both the 0x3D query reply and the 0x73 set echo store bytes 4 and 5 as the stored
            // joystick settings, which setRockerDirection reads back.
            case 0x73://rock改变方向
                AtomAcount.getInstance().userInfo.HcameraParameter.rocker_horizontal = responseValue[4];
                AtomAcount.getInstance().userInfo.HcameraParameter.rocker_vertical = responseValue[5];
                break;
            case 0x24:
                // A 0x24 reply answers a mode setting (request=false), while 0x39 answers
                // requestYunTaiContentModel (request=true).
                parseContextualModel(responseValue, false);
                break;
            case 0x39: //Yuntai current MODE --离开默认值的模式
                parseContextualModel(responseValue, true);
                break;
            case 0x3A://Custom_Key_MODEL；过来的数据是app的模式
                parseYunTaiCustomKeyQueryReturn(responseValue);
                break;
            case 0x3B://查询设备定制码返回信息
                // Concatenates the decimal values of three signed bytes with no separator; for
                // example 1, 2, 3 gives "123", and 12, 3, 4 gives "1234".
                customer_code = "" + (int) responseValue[4] + (int) responseValue[5] + (int) responseValue[6];
                Log.d(TAG, "parseMainBroad_To_App: showAppPushMessage  customer_code =" + customer_code);
                mContext.sendBroadcast(new Intent("customer_code_return"));
                break;
            case 0x3C:
                // Reads bytes 4–12, so the frame must hold at least 13 bytes.
                byte[] snInfo = new byte[6];
                System.arraycopy(responseValue, 4, snInfo, 0, 6);
                activateSNInfoString = DataTypeUtil.byteArrayToHexStr(snInfo);
                activateDATAInfoString = (int) responseValue[10] + "-" + (int) responseValue[11] + "-" + (int) responseValue[12];
                break;
            case 0x61:
                parseYunTai_Firmware_Upgrade(responseValue, true);//主控板升级
                break;
            case 0x62: //封包传输模式
                parseYunTai_Firmware_Upgrade_Transport_Package(responseValue, true);
                break;
            case 0x72: //激活yuntai
                // Stores bytes 4–9 into SN6 down to SN1, so responseYunTaiActivate sends them back
                // in the order they arrived.
                SN6 = responseValue[4];
                SN5 = responseValue[5];
                SN4 = responseValue[6];
                SN3 = responseValue[7];
                SN2 = responseValue[8];
                SN1 = responseValue[9];
                // Listeners are expected to answer by calling responseYunTaiActivate.
                mContext.sendBroadcast(new Intent("activate_yuntai_broad"));
                break;
            case 0x43:
                parseYunTai_Mobile_Time_Delay(responseValue);//延时模式
                break;
            case 0x42:
                parseYunTai_Analog_Panoramic_Return(responseValue);//模拟全景模式
                break;
            default:
                break;
        }
    }

    /**
     * Serial bytes from the last 0x72 frame; all zero until one arrives.
     */
    private byte SN6;
    private byte SN5;
    private byte SN4;
    private byte SN3;
    private byte SN2;
    private byte SN1;
    /**
     * Static date bytes that form the last three activation payload bytes; they default to 0
     * unless assigned.
     */
    public static byte year;
    public static byte month;
    public static byte day;


    /**
     * Returns false for a null context or no active network; otherwise it returns whether the
     * active network is available.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * The four key bytes are 1-based and become 0-based indices clamped at 0. For example 3 gives
     * 2, and 0 or a negative byte such as 0x80 gives 0.
     */
    private void parseYunTaiCustomKeyQueryReturn(byte[] responseValue) {
        AtomAcount.getInstance().userInfo.HcameraParameter.key1_s = responseValue[4] - 1 < 0 ? 0 : responseValue[4] - 1;
        AtomAcount.getInstance().userInfo.HcameraParameter.key1_l = responseValue[5] - 1 < 0 ? 0 : responseValue[5] - 1;
        AtomAcount.getInstance().userInfo.HcameraParameter.key2_s = responseValue[6] - 1 < 0 ? 0 : responseValue[6] - 1;
        AtomAcount.getInstance().userInfo.HcameraParameter.key2_l = responseValue[7] - 1 < 0 ? 0 : responseValue[7] - 1;
    }

    /**
     * 上下文模式
     *
     * @param responseValue
     */
    private void parseContextualModel(byte[] responseValue, boolean eventBusRequest) {
        byte model = responseValue[4];
        AtomAcount.getInstance().userInfo.HcameraParameter.contextualModelIndex = model - 1;
        Intent intent = new Intent("yuntai_contextual_model");
        intent.putExtra("model", (int) model);
        intent.putExtra("request", eventBusRequest);
        mContext.sendBroadcast(intent);
    }

    /**
     * 激活请求指令
     */
    public boolean responseYunTaiActivate() {
        // Echoes the six serial bytes captured from the last 0x72 frame plus the date bytes, nine
        // payload bytes in all.
        byte[] activate = {(byte) 0xAC, (byte) 0x72};
        byte[] data_activate = {SN6, SN5, SN4, SN3, SN2, SN1, year, month, day};
        byte[] response_activate = DataTransformUtils.createMessage(activate, data_activate);
        return sendMessage(response_activate, characteristicWrite);
    }

    /**
     * 主控版升级
     * <p>
     * 当前指令
     *
     * @param responseValue
     */
    private void parseYunTai_Firmware_Upgrade(byte[] responseValue, boolean mainBoard) {
        // Sub-command in byte 4: 1 = start, 2 = end with the result in byte 5 sent as a signed
        // int, 3 = error; other values send nothing. Both frame families use these same
        // broadcasts.
        switch (responseValue[4]) {
            case 0x01: //开始升级
                sendBroadcastReceiver("firmware_upgrade_start");
                break;
            case 0x02: //结束升级
                byte upgradeResult = responseValue[5];
                Intent intent = new Intent("firmware_upgrade_end");
                intent.putExtra("upgrade", (int) upgradeResult);
                mContext.sendBroadcast(intent);
                break;
            case 0x03: //错误
                sendBroadcastReceiver("firmware_upgrade_failed");
                break;
        }
    }

    /**
     * 固件升级 数据包传输
     */
    private void parseYunTai_Firmware_Upgrade_Transport_Package(byte[] responseValue, boolean mainBoard) {
        // Bytes 4–5 are combined by DataTransformUtils.bytesToInt into the packet index, and byte
        // 6 is the per-packet result.
        byte[] byte_transmission = {responseValue[4], responseValue[5]};
        int int_transmission = DataTransformUtils.bytesToInt(byte_transmission, 0);
        byte upgradeResult = responseValue[6];
        Intent intent = new Intent("firmware_upgrade_packet_transmission");
        intent.putExtra("index", int_transmission);
        intent.putExtra("upgrade", (int) upgradeResult);
        mContext.sendBroadcast(intent);
    }

    /**
     * 模拟全景模式解析
     */
    private void parseYunTai_Analog_Panoramic_Return(byte[] responseValue) {
        // Sub-command in byte 4; for a rotation step, byte 5 is broadcast as a signed int index.
        switch (responseValue[4]) {
            case 0x01://开始返回；回调开启成功
                mContext.sendBroadcast(new Intent("analog_panoramic_start_data"));//模拟全景 开始返回
                break;
            case 0x02://结束返回解析
                mContext.sendBroadcast(new Intent("analog_panoramic_end_data"));
                break;
            case 0x03://yuntai旋转成功
                byte data_byte = responseValue[5];
                int turn_index = (int) data_byte;
                Intent intent = new Intent("analog_panoramic_yuntai_turn_index_data");
                intent.putExtra("index_number", turn_index);
                mContext.sendBroadcast(intent);
                break;
        }
    }

    /**
     * M2 延时模式
     */
    private void parseYunTai_Mobile_Time_Delay(byte[] responseValue) {
        Log.d(TAG, "parseYunTai_Mobile_Time_Delay: ");
        // Sub-command in byte 4, matching the data[0] codes sent by the 0x43 request methods.
        switch (responseValue[4]) {
            case 0x01://延时模式 返回点数据对应
                // Byte 5 is the point number, and bytes 6–13 are four X bytes then four Y bytes.
                // This is the same 8-byte layout sendTakePhotoPoint writes per point.
                byte index = responseValue[5];//当前第几个点
                TimeLapsePointData pointData = new TimeLapsePointData();
                pointData.setX1(responseValue[6]);
                pointData.setX2(responseValue[7]);
                pointData.setX3(responseValue[8]);
                pointData.setX4(responseValue[9]);
                pointData.setY1(responseValue[10]);
                pointData.setY2(responseValue[11]);
                pointData.setY3(responseValue[12]);
                pointData.setY4(responseValue[13]);

                Intent intent = new Intent("app_curve_node_description_return_data");
                intent.putExtra("index", (int) index);
                intent.putExtra("timelapsepointdata", pointData);
                mContext.sendBroadcast(intent);
                break;
            case 0x02://发送拍照点完成
                Intent intent_point = new Intent("yuntai_coordinate_points_transmit_data");
                // Only 0x01 counts as success.
                boolean success = responseValue[5] == (byte) 0x01 ? true : false;
                intent_point.putExtra("succeed", success);
                mContext.sendBroadcast(intent_point);
                break;
            case 0x03://根据返回的状态判断
                Intent time_lapse_start_order = new Intent("time_lapse_start_order");
                // 0x02 means preview and 0x03 means real capture, matching startTimeLapse; any
                // other byte sends the Intent with no is_preview extra.
                if (responseValue[5] == (byte) 0x02) {
                    time_lapse_start_order.putExtra("is_preview", true);
                } else if (responseValue[5] == (byte) 0x03) {
                    time_lapse_start_order.putExtra("is_preview", false);
                }
                mContext.sendBroadcast(time_lapse_start_order);
                break;
            case 0x04://yuntai旋转返回原位
                Intent intent_rotate = new Intent("yuntai_rotate_to_the_starting_position");
                mContext.sendBroadcast(intent_rotate);
                break;
            case 0x05://查看当前延时摄影进度
                Intent intent_check_the_progress = new Intent("app_check_the_progress");
                // Progress comes from byte 6, not byte 5.
                intent_check_the_progress.putExtra("progress", (int) responseValue[6]);
                mContext.sendBroadcast(intent_check_the_progress);
                break;
            case 0x06://延时模式当前进度
                mContext.sendBroadcast(new Intent("yuntai_check_the_progress"));
                break;
            case 0x07://取消延时摄影
                Intent intent_cancle_return = new Intent("time_lapse_cancle_return");
                mContext.sendBroadcast(intent_cancle_return);
                break;
            case 0x08://完成延时摄影
                Intent intent_finish_return = new Intent("time_lapse_finish_return");
                if (responseValue[5] == (byte) 0x02) {
                    intent_finish_return.putExtra("is_preview", true);
                } else if (responseValue[5] == (byte) 0x03) {
                    intent_finish_return.putExtra("is_preview", false);
                }
                mContext.sendBroadcast(intent_finish_return);
                break;
        }
    }

    /**
     * Command 0x51 carries key events, with byte 4 as the event group and byte 5 as the key;
     * command 0x52 carries joystick position. The two commands are tested independently.
     */
    private void parseBTResponseValue(byte[] responseData) {
        if (responseData[3] == 0x51) {
            // 长按拍照键或录像键 拍照模式下 录像模式下
            if (responseData[4] == (byte) 0x14) {
                if (responseData[5] == (byte) 0x01) {
                    sendBroadcast(new Intent("custom_key_long_press_2"));//M2自定义按键长按
                }
                if (responseData[5] == (byte) 0x06) {

                    sendBroadcast(new Intent("custom_key_long_press"));//自定义按键长按
                }
            }
            //音量键按下
            if (responseData[4] == (byte) 0x11) {
                if (responseData[5] == (byte) 0x04) {//Volume Down
                    sendBroadcastReceiver("shrink_key_start");
                } else if (responseData[5] == (byte) 0x05) {//VolumeUP
                    sendBroadcastReceiver("enlargement_key_start");
                }
            }
            //快门或录像按键 拍照模式下 录像模式下
            if (responseData[4] == (byte) 0x12) {
                if (responseData[5] == (byte) 0x01) {//Custom Key
                    // Short presses of keys 0x01, 0x06, 0x03 and 0x02 share one 200 ms window. For
                    // example, a record press 150 ms after an accepted pause press is dropped, and
                    // the timestamp is not updated. Trigger and volume releases are not debounced.
                    if ((System.currentTimeMillis() - interval_time) < 200) {
                        return;
                    }
                    interval_time = System.currentTimeMillis();
                    sendBroadcastReceiver("custom_key_short_press_2"); //M2自定义按键短按
                } else if (responseData[5] == (byte) 0x06) {//Custom Key
                    if ((System.currentTimeMillis() - interval_time) < 200) {
                        return;
                    }
                    interval_time = System.currentTimeMillis();
                    sendBroadcast(new Intent("custom_key_short_press"));//自定义按键短按
                } else if (responseData[5] == (byte) 0x07) {//tg
                    sendBroadcast(new Intent("trigger_on_broadcast"));//TG按键
                } else if (responseData[5] == (byte) 0x05) {//VolumeUP
                    sendBroadcastReceiver("enlargement_key_end"); //VolumeUP release
                } else if (responseData[5] == (byte) 0x04) {//Volume Down
                    sendBroadcastReceiver("shrink_key_end");//Volume Down release
                } else if (responseData[5] == (byte) 0x03) {//Record
                    if ((System.currentTimeMillis() - interval_time) < 200) {
                        return;
                    }
                    interval_time = System.currentTimeMillis();
                    sendBroadcastReceiver("record_key");
                } else if (responseData[5] == (byte) 0x02) {//Pause or Quit
                    if ((System.currentTimeMillis() - interval_time) < 200) {
                        return;
                    }
                    interval_time = System.currentTimeMillis();
                    sendBroadcastReceiver("pause_or_quit_key");
                }
            }
            if (responseData[4] == (byte) 0x18) {
                if (responseData[5] == (byte) 0x04) {//Volume Down
                    sendBroadcastReceiver("shrink_key_end");
                } else if (responseData[5] == (byte) 0x05) {//VolumeUP
                    sendBroadcastReceiver("enlargement_key_end");
                }
            }
        }

        //云台rock翻转状态
        if (responseData[3] == 0x52) {
            // Bytes 4–5 and 6–7 become two signed values that direction() reduces to a code. A
            // broadcast goes out only when the code differs from the previous frame's, so holding
            // the stick in one direction sends it once.
            currentDir = direction(DataTransformUtils.convertTwoBytesToInt1(responseData[4],
                    responseData[5]), DataTransformUtils.convertTwoBytesToInt1(responseData[6], responseData[7]));
            if (currentDir != oldDir) {
                sendDirectionBroadcast(currentDir);
            }
            oldDir = currentDir;
        }
    }

    /**
     * Fixed header and a reused four-byte buffer for tracking requests.
     */
    private byte[] traceOrder = {(byte) 0xAC, 0x41};
    private byte[] traceData = new byte[4];

    public boolean requestYunTaiTraceFaceOrObject(int x, int y) {
        Log.d(TAG, "requestYunTaiTraceFaceOrObject: x =" + x + ",y=" + y);
        // Fills x into bytes 0–1 and y into bytes 2–3; the byte order is whatever
        // DataTransformUtils.intTo2Byte produces.
        traceData[0] = DataTransformUtils.intTo2Byte(x)[0];
        traceData[1] = DataTransformUtils.intTo2Byte(x)[1];
        traceData[2] = DataTransformUtils.intTo2Byte(y)[0];
        traceData[3] = DataTransformUtils.intTo2Byte(y)[1];
        return sendMessage(DataTransformUtils.createMessage(traceOrder, traceData), characteristicWrite);
    }

    /**
     * Returns the code of the dominant axis; equal magnitudes, including (0, 0), give 0. For
     * example x=-300, y=100 gives 2, and x=50, y=50 gives 0.
     */
    private int direction(int x, int y) {
        if (Math.abs(x) > Math.abs(y)) {
            if (x > 0) {
                // 左
                return 1;
            } else if (x < 0) {
                // 右
                return 2;
            }
        } else if (Math.abs(x) < Math.abs(y)) {
            if (y > 0) {
                // 上
                return 3;
            } else if (y < 0) {
                // 下
                return 4;
            }
        }
        return 0;
    }

    /**
     * Time of the last accepted debounced key press, in epoch milliseconds.
     */
    private long interval_time;


    /**
     * Second-board frames reuse the main parsers; a 0x34 reply here is stored as M_latestVersion
     * instead of B.
     */
    private void parseM_TO_App(byte[] responseValue) {
        Log.d(TAG, "parseM_TO_App: ");
        switch (responseValue[3]) {
            case 0x62://封包回传
                parseYunTai_Firmware_Upgrade_Transport_Package(responseValue, false);
                break;
            case 0x61:
                parseYunTai_Firmware_Upgrade(responseValue, false);
                break;
            case 0x34:
                parseYunTaiVersion(responseValue, false, false);
                break;
        }
    }

    /**
     * 将m2云台版本号传到app
     */
    private synchronized void parseYunTaiVersion(byte[] responseValue, boolean latest, boolean yuntai_B) {
        // Bytes 4–11 become characters, with zero bytes skipped. For example '1', '.', '0', '2'
        // followed by four zeros gives "1.02". Only the 0x36 path broadcasts; the B and M paths
        // just store their value.
        StringBuilder sb = new StringBuilder();
        for (int i = 4; i < 12; i++) {
            if (responseValue[i] != 0) {
                sb.append((char) (responseValue[i] & 0xff));//执行转换操作
            }
        }
        if (yuntaifirmWareVersionInfo == null) {
            yuntaifirmWareVersionInfo = new FirmWareVersionInfo();
        }
        if (latest) {
            yuntaifirmWareVersionInfo.latestVersion = sb.toString();
            sendBroadcastReceiver("yuntai_apply_firmware_version_return");
        } else {
            if (yuntai_B) {
                yuntaifirmWareVersionInfo.B_latestVersion = sb.toString();
            } else {
                yuntaifirmWareVersionInfo.M_latestVersion = sb.toString();
            }
        }
    }


    /**
     * Public helper that sends any Intent and does nothing without a context.
     */
    public void sendBroadcast(Intent id) {
        if (mContext == null) {
            return;
        }
        mContext.sendBroadcast(id);
    }

    /**
     * Sends an Intent carrying only the action string; it does nothing without a context.
     */
    private void sendBroadcastReceiver(String key) {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent(key);
        mContext.sendBroadcast(intent);
    }


    /**
     * 发送方向广播
     */
    private void sendDirectionBroadcast(int dir) {
        Intent intent = new Intent("direction_broadcast");
        intent.putExtra("direction", dir);
        if (mContext != null) {
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Last connection state sent; starts false.
     */
    private boolean oldConnectState;

    /**
     * Suppresses only a "false" that follows a "false", including the initial state, while "true"
     * is sent every time. For example, starting false, a drop is suppressed, a connect sends true,
     * the next drop sends false, and a further drop is suppressed.
     */
    private void sendBroadcastMatchSuccessInfor(boolean hasConnect) {
        Log.d(TAG, "sendBroadcastMatchSuccessInfor: hasConnect =" + hasConnect + ",oldConnectState =" + oldConnectState);
        if (hasConnect == oldConnectState && !oldConnectState)
            return;

        Intent intent = new Intent("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS");
        intent.putExtra("hasConnect", hasConnect);
        mContext.sendBroadcast(intent);//M2匹配成功
        oldConnectState = hasConnect;
    }

    //空发送
    public boolean sendMessageToBtNeedResponse(boolean needResponse) {
        // Payload is 1 when a response is wanted and 0 otherwise.
        byte[] bt_CMD = {(byte) 0xAB, (byte) 0x55};
        byte[] data = new byte[1];
        data[0] = needResponse ? (byte) 1 : (byte) 0;
        byte[] response_order_needResponse = DataTransformUtils.createMessage(bt_CMD, data);
        return sendMessage(response_order_needResponse, characteristicWrite);
    }

    //激活
    public boolean requestActivateInfo() {
        // The reply arrives as 0xCA/0x3C and fills the two static activation strings.
        byte[] ORDER_ACTIVATE = {(byte) 0xAC, 0x3C};
        byte[] response_activate_gmh = DataTransformUtils.createMessage(ORDER_ACTIVATE, DataNoData);
        return sendMessage(response_activate_gmh, characteristicWrite);
    }

    //查询定制码
    public boolean requestCodeInfo() {
        // The reply arrives as 0x3B and fills customer_code.
        byte response_activate_gmh[] = DataTransformUtils.createMessage(new byte[]{(byte) 0xAC, 0x3b}, DataNoData);
        return sendMessage(response_activate_gmh, characteristicWrite);
    }


    //云台版本
    public boolean requestYunTaiVersion() {
        // The 0x36 reply is stored as latestVersion and broadcast.
        byte response_order[] = DataTransformUtils.createMessage(new byte[]{(byte) 0xAC, 0x36}, DataNoData);
        return sendMessage(response_order, characteristicWrite);
    }

    //云台B版本
    public boolean requestYunTaiVersion_B() {
        // The 0x34 reply in the 0xCA family is stored as B_latestVersion.
        byte[] response_B = DataTransformUtils.createMessage(new byte[]{(byte) 0xAC, 0x34}, DataNoData);
        return sendMessage(response_B, characteristicWrite);
    }

    //M版本
    public boolean requestYunTaiVersion_M() {
        // Uses the 0xAD header instead of 0xAC; a 0x34 reply goes to M_latestVersion only when it
        // arrives in the 0xDA family.
        byte response_M[] = DataTransformUtils.createMessage(new byte[]{(byte) 0xAD, 0x34}, DataNoData);
        return sendMessage(response_M, characteristicWrite);
    }

    //电池电量请求
    public boolean requestYunTaiElectric_Quantity() {
        // The counter rises even when the write fails, and the retries in requestElectric count
        // too. At the 1 s polling rate, six requests without a 0x32 reply trigger the warning.
        boolean b = sendMessage(DataTransformUtils.createMessage(Order_Electric, DataNoData), characteristicWrite);
        electricalNoResponseCount++;//电量的响应次数加1
        if (electricalNoResponseCount == 6) {
            if (mContext != null)
                mContext.sendBroadcast(new Intent("electrical_no_response"));//电量不响应
        }
        return b;
    }

    //汇总云台当前Contextual Model模式状态
    public boolean requestYunTaiContentModel() {
        // The reply arrives as 0x39 and is broadcast with request=true.
        byte[] response_currentModel = DataTransformUtils.createMessage(new byte[]{(byte) 0xAC, 0x39}, DataNoData);//AC 39
        return sendMessage(response_currentModel, characteristicWrite);
    }

    //用户陀螺仪校准
    public boolean requestYunTai_DRIFT_CALIBRATION(int status) {
        // Status 0 sends 0; any other value sends 1.
        byte[] data = null;
        if (status == 0) {
            data = new byte[]{(byte) 0x00};
        } else {
            data = new byte[]{(byte) 0x01};
        }
        byte[] response_DRIFT_CALIBRATION = DataTransformUtils.createMessage(new byte[]{(byte) 0xAC, 0x11}, data);
        return sendMessage(response_DRIFT_CALIBRATION, characteristicWrite);
    }

    //汇总云台水平校准
    public boolean requestYunTai_HORIZONTAL_ALIGNMENT(int status) {
        // Status 0 sends 0; any other value sends 1.
        byte[] data = null;
        if (status == 0) {
            data = new byte[]{(byte) 0x00};
        } else {
            data = new byte[]{(byte) 0x01};
        }
        byte[] response_HORIZONTAL_ALIGNMENT = DataTransformUtils.createMessage(new byte[]{(byte) 0xAC, 0x12}, data);
        return sendMessage(response_HORIZONTAL_ALIGNMENT, characteristicWrite);
    }

    //汇总云台点亮
    public boolean requestYunTai_Power_On() {
        byte[] ORDER_POWER_ON = {(byte) 0xAC, 0x51};
        // Fixed two-byte payload for this command.
        byte[] DATA_ON = {0x11, 0x08};
        byte[] response_Power_on = DataTransformUtils.createMessage(ORDER_POWER_ON, DATA_ON);
        return sendMessage(response_Power_on, characteristicWrite);

    }

    //汇总云台Contextual Model模式设定
    public boolean requestYunTai_Contextual_Model_Setingg(int index, int b1, int b2, int b3, int b4) {
        byte[] response_Contextual_Model = {(byte) 0xAC, 0x24};
        byte _b1 = 0;
        byte[] data_setting;
        Log.d(TAG, "requestYunTai_Contextual_Model_Setingg: b1 = " + b1 + ",b2 = " + b2 + ",b3 = " + b3 + ",b4 = " + b4);
        // Index 0 sends payload 1 and index 1 sends 2. Index 2 sends 3 followed by four settings.
        // Any other index sends nothing and returns true.
        switch (index) {
            case 0://离开Contextual Model模式
                data_setting = new byte[]{1};
                return sendMessage(DataTransformUtils.createMessage(response_Contextual_Model, data_setting), characteristicWrite);
            case 1://normal模式
                data_setting = new byte[]{2};
                return sendMessage(DataTransformUtils.createMessage(response_Contextual_Model, data_setting), characteristicWrite);
            case 2://运动模式
                // Each setting maps only 0, 1 and 2 to themselves; any other value is sent as 0.
                // For example b1=2, b2=5 gives bytes 2, 0.
                if (b1 == 0) {
                    _b1 = 0x00;
                } else if (b1 == 1) {
                    _b1 = 0x01;
                } else if (b1 == 2) {
                    _b1 = 0x02;
                }
                byte _b2 = 0;
                if (b2 == 0) {
                    _b2 = 0x00;
                } else if (b2 == 1) {
                    _b2 = 0x01;
                } else if (b2 == 2) {
                    _b2 = 0x02;
                }
                byte _b3 = 0;
                if (b3 == 0) {
                    _b3 = 0x00;
                } else if (b3 == 1) {
                    _b3 = 0x01;
                } else if (b3 == 2) {
                    _b3 = 0x02;
                }
                byte _b4 = 0;
                if (b4 == 0) {
                    _b4 = 0x00;
                } else if (b4 == 1) {
                    _b4 = 0x01;
                } else if (b4 == 2) {
                    _b4 = 0x02;
                }
                data_setting = new byte[]{3, _b1, _b2, _b3, _b4};
                return sendMessage(DataTransformUtils.createMessage(response_Contextual_Model, data_setting), characteristicWrite);
        }
        return true;
    }

    /**
     * Periodic battery poll; null while stopped.
     */
    private RxTimer queryElectricTimer;

    public void startElectricQuery() {
        // Stopping first keeps a single poll running, and stopElectricQuery nulls the field, so a
        // fresh timer is created. The poll fires requestElectric every 1000 ms.
        stopElectricQuery();
        if (queryElectricTimer == null) {
            queryElectricTimer = new RxTimer();
        }
        queryElectricTimer.cancel();
        queryElectricTimer.interval(1000, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                requestElectric();
            }
        }, "startElectricQuery");
    }

    /**
     * Written by both the first attempt and the retry ticks, so a retry stops once any send
     * succeeds.
     */
    private boolean requestElectricSendSucceed;
    private RxTimer retryTimer;

    /**
     * A failed write is retried only while a picture is being taken or the recorder is not in its
     * initial state. It is not retried while recording in face- or object-tracking mode.
     */
    private void requestElectric() {
        requestElectricSendSucceed = requestYunTaiElectric_Quantity();
        if (requestElectricSendSucceed) {
            return;
        }
        if (BottomMenuPictureUtils.getInstance().isTakingPicture
                || BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu
                ) {

            if (BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu
                    && (AppControlModel.getInstance().currentModelID == R.string.m2_face_tracking
                    || AppControlModel.getInstance().currentModelID == R.string.m2_object_tracking
            )) {
                return;
            }
            // Any earlier retry timer is cancelled before a new one starts, so only one runs.
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }
            retryTimer = new RxTimer();
            retryTimer.interval(50, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    // Retries every 50 ms while sends keep failing and the tick number from
                    // RxTimer is below 3, then cancels itself on the next tick.
                    if (!requestElectricSendSucceed && number < 3) {
                        requestElectricSendSucceed = requestYunTaiElectric_Quantity();
                    } else {
                        if (retryTimer != null) {
                            retryTimer.cancel();
                        }
                    }
                }
            }, "requestElectric");
        }
    }

    public void stopElectricQuery() {
        Log.d(TAG, "stopElectricQuery: ");
        // Reads the field into a local before cancelling, then nulls it so startElectricQuery
        // builds a new timer.
        RxTimer timer = queryElectricTimer;
        if (timer != null) {
            timer.cancel();
            queryElectricTimer = null;
        }
    }

    /**
     * Ticks since the current reconnect run started; reset by each tryReconnectionBt.
     */
    private int tryReconnectionBtNumber;
    private RxTimer reconnectionBtTimer;

    private synchronized void tryReconnectionBt() {
        Log.d(TAG, "tryReconnectionBt: ");
        // Resets the count and replaces any running timer, so repeated calls restart the run
        // instead of stacking timers.
        tryReconnectionBtNumber = 0;
        cancelReconnectionBt();
        reconnectionBtTimer = new RxTimer();
        reconnectionBtTimer.interval(3000, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                // Every 3000 ms tick counts, including ticks skipped because the link is ready.
                // Tick 11 cancels the timer, so a run makes at most ten attempts over about 30 s.
                tryReconnectionBtNumber++;
                if (tryReconnectionBtNumber > 10) {
                    cancelReconnectionBt();
                } else {
                    if (isBluetoothConnect) {
                        return;
                    }
                    // Each attempt closes the previous client inside setConnect before connecting
                    // again.
                    setConnect(mBluetoothDevice);
                }
            }
        }, "tryReconnectionBt");
    }

    /**
     * Cancels and drops the reconnect timer; it is also called from the GATT callback thread.
     */
    private void cancelReconnectionBt() {
        if (reconnectionBtTimer != null) {
            reconnectionBtTimer.cancel();
        }
        reconnectionBtTimer = null;
    }

    /**
     * Stops the battery poll, the reconnect timer and the retry timer; the GATT link stays open
     * until disconnectBt.
     */
    public void release() {
        stopElectricQuery();
        cancelReconnectionBt();
        if (retryTimer != null) {
            retryTimer.cancel();
        }
    }

    //TimeLapse延时模式
    public boolean requestSinglePoint(int i) {
        // Sub-command 0x01 with the point number cast to a byte; the reply carries that point's
        // coordinates.
        byte[] SingleTime_ORDER = {(byte) 0xAC, 0x43};
        byte[] data_point = {0x01, (byte) i};
        return sendMessage(DataTransformUtils.createMessage(SingleTime_ORDER, data_point), characteristicWrite);
    }

    //发送拍照点，0x43
    public boolean sendTakePhotoPoint(List<TimeLapsePointData> points) {
        // A null list sends nothing and returns false.
        if (points == null)
            return false;
        byte[] ORDER = {(byte) 0xAC, 0x43};
        // The payload is 0x02, the point count, then 8 bytes per point (X1–X4, Y1–Y4). For example
        // 3 points give 26 bytes. An empty list gives just the two header bytes, and counts above
        // 255 wrap in the count byte.
        byte[] data = new byte[points.size() * 8 + 2];
        data[0] = 0x02;
        data[1] = (byte) points.size();
        for (int i = 0; i < points.size(); i++) {
            TimeLapsePointData pointData = points.get(i);
            data[i * 8 + 2] = (byte) pointData.getX1();
            data[i * 8 + 3] = (byte) pointData.getX2();
            data[i * 8 + 4] = (byte) pointData.getX3();
            data[i * 8 + 5] = (byte) pointData.getX4();

            data[i * 8 + 6] = (byte) pointData.getY1();
            data[i * 8 + 7] = (byte) pointData.getY2();
            data[i * 8 + 8] = (byte) pointData.getY3();
            data[i * 8 + 9] = (byte) pointData.getY4();
        }
        return sendMessage(DataTransformUtils.createMessage(ORDER, data), characteristicWrite);
    }

    /**
     * startTimeLapse
     *
     * @param b
     * @param allTime
     * @param singTime
     * @return
     */
    //预览时不需要总时间和单点时间
    public boolean startTimeLapse(boolean b, int allTime, int singTime) {
        byte[] ORDER = {(byte) 0xAC, 0x43};//命令类型
        byte[] data;
        // Preview sends only 0x03, 0x02. A real run adds a 4-byte total time and a 2-byte
        // per-point time, giving 8 payload bytes. The reply's 0x02 or 0x03 sets the is_preview
        // extra.
        if (b) {//预览
            data = new byte[]{0x03, 0x02};
        } else {
            byte[] time = DataTransformUtils.intToBytes(allTime, 4);
            byte[] singTime_trans = DataTransformUtils.intTo2Byte(singTime);
            data = new byte[]{0x03, 0x03, time[0], time[1], time[2], time[3], singTime_trans[0], singTime_trans[1]};
        }
        return sendMessage(DataTransformUtils.createMessage(ORDER, data),
                characteristicWrite);
    }

    //0x04，yuntai旋转返回原位命令
    public boolean yunTaiRotateOriginalState() {
        byte[] ORDER = {(byte) 0xAC, 0x43};
        // Sub-command 0x04; the reply is broadcast as yuntai_rotate_to_the_starting_position.
        byte[] data = new byte[1];
        data[0] = 0x04;
        return sendMessage(DataTransformUtils.createMessage(ORDER, data), characteristicWrite);
    }

    /**
     * @param p
     * @return
     */
    //0x06 观察延时模式当前进度
    public boolean yunTaiCheckProgress(int p) {
        Log.e(TAG, "yunTaiCheckProgress: TimeLapseFragment progress =" + p);
        byte[] ORDER = {(byte) 0xAC, 0x43};
        // Sub-command 0x06 with the progress as two bytes from intTo2Byte.
        byte[] data = new byte[3];
        data[0] = 0x06;
        byte[] data_trans = DataTransformUtils.intTo2Byte(p);
        data[1] = data_trans[0];
        data[2] = data_trans[1];
        return sendMessage(DataTransformUtils.createMessage(ORDER, data), characteristicWrite);
    }

    public boolean cancelTimeLapsePhoto() {
        // Sub-command 0x07; the reply is broadcast as time_lapse_cancle_return.
        byte[] ORDER = {(byte) 0xAC, 0x43};
        byte[] data = new byte[1];
        data[0] = 0x07;
        return sendMessage(DataTransformUtils.createMessage(ORDER, data), characteristicWrite);
    }

    public boolean finishTimeLapse() {
        // Sub-command 0x08; the reply carries the same preview flag as the start reply.
        byte[] ORDER = {(byte) 0xAC, 0x43};
        byte[] data = new byte[1];
        data[0] = 0x08;
        return sendMessage(DataTransformUtils.createMessage(ORDER, data), characteristicWrite);
    }

    //Analog Panoramic模拟全景
    public boolean analogPanoramicStart(int l, int r) {
        byte[] ORDER = {(byte) 0xAC, 0x42};
        byte[] start_trans = DataTransformUtils.intTo2Byte(l);
        byte[] end_trans = DataTransformUtils.intTo2Byte(r);
        // Start and end positions are each packed into two bytes after sub-command 0x01.
        byte[] data = {0x01, start_trans[0], start_trans[1], end_trans[0], end_trans[1]};
        return sendMessage(DataTransformUtils.createMessage(ORDER, data), characteristicWrite);
    }

    public boolean analogPanoramicEnd() {
        byte[] ORDER = {(byte) 0xAC, 0x42};
        byte[] data = new byte[1];
        data[0] = 0x02;
        return sendMessage(DataTransformUtils.createMessage(ORDER, data), characteristicWrite);
    }

    public boolean request_AnalogPanoram_TurnTOIndex(int i) {
        byte[] ORDER = {(byte) 0xAC, 0x42};
        // The target index is cast to one byte, so only its low 8 bits are sent.
        byte[] data = {0x03, (byte) i};
        return sendMessage(DataTransformUtils.createMessage(ORDER, data), characteristicWrite);
    }

    //0x61;//firmware_upgrade_start
    public boolean startFirmware_Upgrade(boolean MAINBOARD) {
        // Header 0xAC targets the main board and 0xAD the other. The payload 1, 2 or 3 matches the
        // start, end and error codes the upgrade parser reads back.
        Log.d(TAG, "startFirmware_Upgrade: MAINBOARD =" + MAINBOARD);
        byte[] response_start_Firmware_Upgrade = null;
        byte[] data1 = {0x01};
        if (MAINBOARD) {
            response_start_Firmware_Upgrade = DataTransformUtils.createMessage(new byte[]{(byte) 0xAC, 0x61}, data1);
        } else {
            response_start_Firmware_Upgrade = DataTransformUtils.createMessage(new byte[]{(byte) 0xAD, 0x61}, data1);
        }
        return sendMessage(response_start_Firmware_Upgrade, characteristicWrite);
    }

    //0x61;//firmware_upgrade_END
    public boolean EndFirmware_Upgrade(boolean MAINBOARD) {
        Log.d(TAG, "EndFirmware_Upgrade: MAINBOARD =" + MAINBOARD);
        // Same header choice as startFirmware_Upgrade, with payload 2 for end.
        byte[] response_start_Firmware_Upgrade = null;
        byte[] data1 = {0x02};
        if (MAINBOARD) {
            response_start_Firmware_Upgrade = DataTransformUtils.createMessage(new byte[]{(byte) 0xAC, 0x61}, data1);
        } else {
            response_start_Firmware_Upgrade = DataTransformUtils.createMessage(new byte[]{(byte) 0xAD, 0x61}, data1);
        }
        return sendMessage(response_start_Firmware_Upgrade, characteristicWrite);
    }

    //0x61;//firmware_upgrade_failed
    public boolean failedFirmware_Upgrade(boolean MAINBOARD) {
        // Same header choice as startFirmware_Upgrade, with payload 3 for error.
        byte[] response_start_Firmware_Upgrade = null;
        byte[] data1 = {0x03};
        if (MAINBOARD) {
            response_start_Firmware_Upgrade = DataTransformUtils.createMessage(new byte[]{(byte) 0xAC, 0x61}, data1);
        } else {
            response_start_Firmware_Upgrade = DataTransformUtils.createMessage(new byte[]{(byte) 0xAD, 0x61}, data1);
        }
        return sendMessage(response_start_Firmware_Upgrade, characteristicWrite);
    }

    //0x62;//固件升级 数据包传输
    byte[] PacketTransmissionOrder;

    /**
     * Sends the caller's chunk unchanged as the payload; each packet's result returns as a 0x62
     * frame in either family.
     */
    public boolean Firmware_Upgrade_Packet_Transmission(boolean isMainBoard, byte[] data_bin) {
        if (isMainBoard) {
            this.PacketTransmissionOrder = new byte[]{(byte) 0xAC, (byte) 0x62};
        } else {
            this.PacketTransmissionOrder = new byte[]{(byte) 0xAD, (byte) 0x62};
        }
        byte[] response_firmware_upgrade_data = DataTransformUtils.createMessage(PacketTransmissionOrder, data_bin);
        return sendMessage(response_firmware_upgrade_data, characteristicWrite);

    }

    //NotificationBtUpdata
    public boolean sendNotificationBtUpdata(boolean inUpdata) {
        final byte[] NOTIFICATION_BT_UPDATA_COMM = {(byte) 0xAB, 0x58};
        final byte[] NOTIFICATION_BT_UPDATA_DATA_TRUE = {0x01};
        final byte[] NOTIFICATION_BT_UPDATA_DATA_FALSE = {0x00};
        byte[] order_true;
        // The updating flag changes before the write, so it is set even if the write fails.
        if (inUpdata) {
            order_true = DataTransformUtils.createMessage(NOTIFICATION_BT_UPDATA_COMM, NOTIFICATION_BT_UPDATA_DATA_TRUE);
            AppControlModel.getInstance().updating = true;
        } else {
            order_true = DataTransformUtils.createMessage(NOTIFICATION_BT_UPDATA_COMM, NOTIFICATION_BT_UPDATA_DATA_FALSE);
            AppControlModel.getInstance().updating = false;
        }

        return sendMessage(order_true, characteristicWrite);
    }

    //发送蓝牙消息，Setting界面参数情况
    public boolean sendSettingParameterToBt(boolean b) {
        byte[] ORDER_SettingMsg = {(byte) 0xAB, 0x57};
        byte[] data;
        // Payload is 1 for true and 0 for false.
        if (b) {
            data = new byte[]{0x01};
        } else {
            data = new byte[]{0x00};
        }
        return sendMessage(DataTransformUtils.createMessage(ORDER_SettingMsg, data), characteristicWrite);
    }

    //CUSTOM_KEY--REQUEST
    public boolean requestCustom_Key_Model() {
        // The 0x3A reply is stored as four 0-based key settings by
        // parseYunTaiCustomKeyQueryReturn.
        return sendMessage(DataTransformUtils.createMessage(new byte[]{(byte) 0xAC, 0x3a}, DataNoData), characteristicWrite);
    }

    //CUSTOM_KEY--setting
    public boolean settingssCustom_Key_Model(int key_id, int mode_id) {
        // Key and mode ids are each cast to one byte.
        byte[] address_bin = new byte[]{(byte) key_id, (byte) mode_id};
        return sendMessage(DataTransformUtils.createMessage(new byte[]{(byte) 0xAC, 0x25}, address_bin), characteristicWrite);

    }

    //锁定摇杆
    public boolean lock_YunTai(boolean inUpdata) {
        byte[] NOTIFICATION_BT_UPDATA_COMM = {(byte) 0xAC, 0x26};
        byte[] NOTIFICATION_BT_UPDATA_DATA_TRUE = {0x01};
        byte[] NOTIFICATION_BT_UPDATA_DATA_FALSE = {0x00};
        byte[] order_true;
        // Payload is 1 to lock and 0 to unlock.
        if (inUpdata) {
            order_true = DataTransformUtils.createMessage(NOTIFICATION_BT_UPDATA_COMM, NOTIFICATION_BT_UPDATA_DATA_TRUE);
        } else {
            order_true = DataTransformUtils.createMessage(NOTIFICATION_BT_UPDATA_COMM, NOTIFICATION_BT_UPDATA_DATA_FALSE);
        }
        return sendMessage(order_true, characteristicWrite);
    }

    /**
     * The 0x3D reply stores the horizontal and vertical settings into the account.
     */
    public boolean requestrRockerDirection() {
        return sendMessage(DataTransformUtils.createMessage(new byte[]{(byte) 0xAC, 0x3D}, DataNoData), characteristicWrite);
    }

    /**
     * Changes one byte and resends the other from the stored account values. With
     * horizonOrVertical true, byte 0 is the stored rocker_horizontal and byte 1 the new flag. With
     * it false, byte 0 is the flag and byte 1 the stored rocker_vertical. For example true, false,
     * with horizontal stored as 1, sends [1, 0].
     */
    public boolean setRockerDirection(boolean horizonOrVertical, boolean forwardOrInverted) {
        byte[] order_rocker = {(byte) 0xAC, 0x73};
        byte[] datas;
        if (horizonOrVertical) {
            datas = forwardOrInverted ? new byte[]{(byte) AtomAcount.getInstance().userInfo.HcameraParameter.rocker_horizontal, 1}
                    : new byte[]{(byte) AtomAcount.getInstance().userInfo.HcameraParameter.rocker_horizontal, 0};
        } else {
            datas = forwardOrInverted ? new byte[]{1, (byte) AtomAcount.getInstance().userInfo.HcameraParameter.rocker_vertical}
                    : new byte[]{0, (byte) AtomAcount.getInstance().userInfo.HcameraParameter.rocker_vertical};
        }
        byte[] order = DataTransformUtils.createMessage(order_rocker, datas);
        return sendMessage(order, characteristicWrite);
    }
}
