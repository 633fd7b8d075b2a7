package com.brilevex.common.KylinBluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.ky.FirmWareKyVersionInfo;
import com.brilevex.common.model.m1.BluetoothModel;
import com.brilevex.common.utils.Logger;
import com.brilevex.kylin.KylinApp;

/**
 * The Kylin's BLE GATT client. Writes go to fff1, notifications come on fff2. Every frame is
 * 01 AA cmd payload... (YunTaiMessage.Order names the cmd bytes); the gimbal answers with the same
 * header and cmd, and the parsed answers go out as the broadcasts the screens register for, the
 * value under "yuntai_reply_data".
 */
public class YunTaiHelper {
    private static final String TAG = "YunTaiHelper";
    private static YunTaiHelper mHelper;

    public static final String ACTION_CONNECT_STATE = "com.brilevex.bluetooth.le.ACTION_CONNECT_STATE";
    public static final String ACTION_HEART_STATA = "com.brilevex.bluetooth.le.ACTION_HEART_STATA";
    public static final String FF7_CHARA_UUID = "0000fff7-0000-1000-8000-00805f9b34fb";
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte HEAD = 0x01;
    private static final byte HEAD2 = (byte) 0xAA;
    /** Sub-commands of Order.KY_PID_RESULT (0x13). */
    private static final byte SUB_PARAMETER = 0x01, SUB_PID = 0x02;
    /** Sub-commands of Order.VIRTUAL_FULLPICTURE_RETURN (0x26). */
    private static final byte PANO_START = 0x01, PANO_CANCEL = 0x02, PANO_QUERY = 0x03, PANO_PROGRESS = 0x04;
    /** Sub-commands of the 0xB3 time-lapse command. */
    private static final byte TL_START = 0x01, TL_PACK = 0x02, TL_STOP_SEND = 0x03, TL_STOP_PHOTO = 0x04, TL_RUN_STATE = 0x05;
    /** Heartbeats go every second; this many unanswered in a row count as a lost link. */
    private static final long HEART_PERIOD = 1000;
    private static final int HEART_MAX_MISSED = 3;

    private Context mContext;
    public BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /** The device being connected or connected, with the password sent to match it. */
    public BluetoothModel mBluetooth;
    public boolean isBluetoothConnect = false;
    public boolean isBluetoothMatch = false;

    public String version;
    public String version_new_A;
    public String version_new_B;
    public String version_01, version_02, version_03, version_04, version_07, version_15;
    public static boolean has_new_broad_a = false;
    public static boolean has_new_broad_b = false;
    public FirmWareKyVersionInfo firmWareKyVersionInfo;
    public FirmWareKyVersionInfo firmWareKyVersionInfo_A;
    public FirmWareKyVersionInfo firmWareKyVersionInfo_B;

    private final Handler heartHandler = new Handler(Looper.getMainLooper());
    private boolean heartBeatRuning = false;
    private int heartMissed = 0;

    private YunTaiHelper(Context context) {
        mContext = context.getApplicationContext();
        initBluetooth();
    }

    /**
     * Makes a new helper (closing the one before) and hands it out from getInstance.
     */
    public static synchronized YunTaiHelper createNewHelper(Context context) {
        if (mHelper != null) {
            mHelper.close();
        }
        mHelper = new YunTaiHelper(context);
        return mHelper;
    }

    public static YunTaiHelper getInstance() {
        return mHelper;
    }

    public void initBluetooth() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public boolean isBluetoothMatch() {
        return isBluetoothMatch;
    }

    public boolean isMatch() {
        return isBluetoothMatch;
    }

    public boolean isConnect() {
        return isBluetoothConnect;
    }

    public BluetoothDevice getCurrentDevice() {
        return mBluetoothDevice;
    }

    //==================================================连接==================================================//

    /**
     * Connects to the model's address; the password goes to the gimbal once its services are found.
     */
    public synchronized boolean connect(BluetoothModel model) {
        if (model == null || mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        }
        BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(model.deviceAddress);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "connect: " + e);
            return false;
        }
        return auto(model, device);
    }

    /**
     * Reconnects to a known device (KyService's polling), matching it again with the model's password.
     */
    public synchronized boolean auto(BluetoothModel model, BluetoothDevice device) {
        if (model == null || device == null) {
            return false;
        }
        closeGatt();
        mBluetooth = model;
        mBluetoothDevice = device;
        Logger.i(TAG, "connect " + model.deviceName + " " + model.deviceAddress);
        mBluetoothGatt = device.connectGatt(mContext, false, gattCallback);
        return mBluetoothGatt != null;
    }

    public synchronized void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Tells the gimbal the app leaves, then drops the link.
     */
    public synchronized void disconnectBluetooth() {
        sendOrder(YunTaiMessage.Order.DISCONNECT_BLUETOOTH);
        disconnect();
    }

    public synchronized void close() {
        stopHeartBeat();
        closeGatt();
    }

    private synchronized void closeGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        writeCharacteristic = null;
        notifyCharacteristic = null;
        isBluetoothConnect = false;
        isBluetoothMatch = false;
    }

    public void relaseFirmWareInfo() {
        firmWareKyVersionInfo = null;
        firmWareKyVersionInfo_A = null;
        firmWareKyVersionInfo_B = null;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.i(TAG, "onConnectionStateChange status=" + status + ",newState=" + newState);
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                boolean wasMatch = isBluetoothMatch;
                closeGatt();
                if (wasMatch) {
                    mContext.sendBroadcast(new Intent(ACTION_CONNECT_STATE));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS || gatt != mBluetoothGatt) {
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    String uuid = c.getUuid().toString();
                    if (YunTaiMessage.FF1SEND_CHARA_UUID.equals(uuid)) {
                        writeCharacteristic = c;
                    } else if (YunTaiMessage.FF2NOTIFY_CHARA_UUID.equals(uuid)) {
                        notifyCharacteristic = c;
                        gatt.setCharacteristicNotification(c, true);
                    }
                }
            }
            isBluetoothConnect = writeCharacteristic != null && notifyCharacteristic != null;
            Logger.i(TAG, "onServicesDiscovered connect=" + isBluetoothConnect);
            if (isBluetoothConnect) {
                BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptor(CCCD_UUID);
                if (cccd != null && cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        && gatt.writeDescriptor(cccd)) {
                    return;
                }
                sendPassword();
            } else {
                sendMatchState(false);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == mBluetoothGatt && CCCD_UUID.equals(descriptor.getUuid())) {
                sendPassword();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            parseResponse(characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                parseResponse(characteristic.getValue());
            }
        }
    };

    private boolean sendPassword() {
        String password = mBluetooth != null && mBluetooth.password != null ? mBluetooth.password : "000000";
        return sendOrder(YunTaiMessage.Order.SEND_BLUETOOTH_PASSWORD_CMD, password.getBytes());
    }

    /**
     * Reads the gimbal's fff7 characteristic, when it has one; its value is parsed as a frame.
     */
    public boolean readCharacteristicFF7() {
        if (mBluetoothGatt == null) {
            return false;
        }
        for (BluetoothGattService service : mBluetoothGatt.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (FF7_CHARA_UUID.equals(c.getUuid().toString())) {
                    return mBluetoothGatt.readCharacteristic(c);
                }
            }
        }
        return false;
    }

    //==================================================心跳==================================================//

    /**
     * Every second while running: a heartbeat goes out while the link is up. After
     * HEART_MAX_MISSED unanswered ones the link counts as lost: it is dropped and
     * ACTION_CONNECT_STATE tells KyService to reconnect. The beat goes on and resumes once the link
     * is back.
     */
    private final Runnable heartRunnable = new Runnable() {
        @Override
        public void run() {
            if (!heartBeatRuning) {
                return;
            }
            if (isBluetoothConnect) {
                if (heartMissed >= HEART_MAX_MISSED) {
                    Logger.e(TAG, "heartbeat lost");
                    heartMissed = 0;
                    closeGatt();
                    mContext.sendBroadcast(new Intent(ACTION_CONNECT_STATE));
                } else {
                    heartMissed++;
                    sendOrder(YunTaiMessage.Order.KY_HEART);
                }
            }
            heartHandler.postDelayed(this, HEART_PERIOD);
        }
    };

    public void startHeartBeat() {
        heartHandler.removeCallbacks(heartRunnable);
        heartMissed = 0;
        heartBeatRuning = true;
        heartHandler.post(heartRunnable);
    }

    public void stopHeartBeat() {
        heartBeatRuning = false;
        heartHandler.removeCallbacks(heartRunnable);
    }

    public boolean isHeartBeatRuning() {
        return heartBeatRuning;
    }

    //==================================================发送==================================================//

    private synchronized boolean write(byte[] frame) {
        if (mBluetoothGatt == null || writeCharacteristic == null || frame == null) {
            return false;
        }
        writeCharacteristic.setValue(frame);
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return mBluetoothGatt.writeCharacteristic(writeCharacteristic);
    }

    private boolean sendOrder(byte cmd, byte... data) {
        byte[] frame = new byte[data.length + 3];
        frame[0] = HEAD;
        frame[1] = HEAD2;
        frame[2] = cmd;
        System.arraycopy(data, 0, frame, 3, data.length);
        return write(frame);
    }

    private static byte lo(int v) {
        return (byte) (v & 0xFF);
    }

    private static byte hi(int v) {
        return (byte) (v >> 8 & 0xFF);
    }

    /** Frames the caller built whole (01 AA cmd ...) go out as they are. */
    public boolean sendRockerDate(byte[] frame) {
        return write(frame);
    }

    public boolean sendZoomIn(byte[] frame) {
        return write(frame);
    }

    public boolean sendKyLinParameter(byte[] frame) {
        return write(frame);
    }

    public boolean sendKyLinPidParameter(byte[] frame) {
        return write(frame);
    }

    public boolean sendAdjst(byte[] frame) {
        return write(frame);
    }

    public boolean sixFaceAdjust() {
        return sendOrder(YunTaiMessage.Order.KY_PID_RESULT, YunTaiMessage.Data.YUNTAI_DATA_0x26);
    }

    public boolean sendOpenCameraBattery() {
        return sendOrder(YunTaiMessage.Order.KY_PID_RESULT, YunTaiMessage.Data.YUNTAI_DATA_0x27);
    }

    public boolean sendCloseCameraBattery() {
        return sendOrder(YunTaiMessage.Order.KY_PID_RESULT, YunTaiMessage.Data.YUNTAI_DATA_0x28);
    }

    public boolean setZoomSpeed(int speed) {
        return sendOrder(YunTaiMessage.Order.KY_ZOOM_SPEED_ADJUST, (byte) speed);
    }

    public boolean lockHeadMode(boolean lock) {
        return sendOrder(YunTaiMessage.Order.KY_LOCK_HEAD_RETURN, (byte) (lock ? 1 : 0));
    }

    public boolean lockHeadModeQuery() {
        return sendOrder(YunTaiMessage.Order.KY_LOCK_HEAD_QUERY_RETURN);
    }

    /** Asks the main board's version (and the new A/B boards', which answer on their own). */
    public boolean getLatestVersion() {
        return sendOrder(YunTaiMessage.Order.GET_LASTVERSION);
    }

    /** Asks one small board's version; board is the KYxx number of its firmware file. */
    public boolean getLatestVersion(byte board) {
        return sendOrder(YunTaiMessage.Order.UPDATE_LASTVERSION, board);
    }

    //全景
    public boolean startVirtureFullPicture(int horizontalNum, int verticalNum, int horizontalAngle, int verticalAngle) {
        return sendOrder(YunTaiMessage.Order.VIRTUAL_FULLPICTURE_RETURN, PANO_START, (byte) horizontalNum, (byte) verticalNum,
                lo(horizontalAngle), hi(horizontalAngle), lo(verticalAngle), hi(verticalAngle));
    }

    public boolean cancelVirtureFullPicture() {
        return sendOrder(YunTaiMessage.Order.VIRTUAL_FULLPICTURE_RETURN, PANO_CANCEL);
    }

    public boolean queryVirtureFullPicture() {
        return sendOrder(YunTaiMessage.Order.VIRTUAL_FULLPICTURE_RETURN, PANO_QUERY);
    }

    //延时摄影
    public boolean sendTimeLapseParms(int totalPhoto, int angle, int interval, int exposureTime) {
        return sendOrder(YunTaiMessage.Order.TIME_LAPSE_SEND_PRAMS, lo(totalPhoto), hi(totalPhoto), lo(angle), hi(angle),
                lo(interval), hi(interval), lo(exposureTime), hi(exposureTime));
    }

    /** formal: a real run; otherwise a preview. */
    public boolean startSendPoint(boolean formal) {
        return sendOrder(YunTaiMessage.Order.TIME_LAPSE_START_SEND_POINT, TL_START, (byte) (formal ? 1 : 0));
    }

    /** One chunk (up to 20 bytes) of a 0x55 ... 0x5A point pack, written as it is. */
    public boolean sendTakePhotoPoint(byte[] chunk) {
        return write(chunk);
    }

    public boolean stopSendPoint() {
        return sendOrder(YunTaiMessage.Order.TIME_LAPSE_STOP_SEND_POINT, TL_STOP_SEND);
    }

    public boolean cancelTimeLapsePhoto() {
        return sendOrder(YunTaiMessage.Order.TIME_LAPSE_STOP_TAKE_PHOTO, TL_STOP_PHOTO);
    }

    public boolean sendSiglePoint(int x, int y) {
        return sendOrder(YunTaiMessage.Order.TIME_LAPSE_SEND_SINGLE_POINT, (byte) 0x01, lo(x), hi(x), lo(y), hi(y));
    }

    public boolean singlePointTimeLapse(boolean realRun, int x, int y) {
        return sendOrder(YunTaiMessage.Order.TIME_LAPSE_SEND_SINGLE_POINT, (byte) (realRun ? 0x03 : 0x02), lo(x), hi(x), lo(y), hi(y));
    }

    public boolean timelapseStateQuery() {
        return sendOrder(YunTaiMessage.Order.TIME_LAPSE_STATE_QUERY);
    }

    //固件升级
    public boolean updateVersionStart(byte board) {
        return sendOrder(YunTaiMessage.Order.START_FIRMWARE_CMD, board);
    }

    public boolean updateVersionStart_A() {
        return sendOrder(YunTaiMessage.Order.GET_LASTVERSION_NEW, YunTaiMessage.Data.KYLIN_VERSION_0xA0, (byte) 10);
    }

    public boolean updateVersionStart_B() {
        return sendOrder(YunTaiMessage.Order.GET_LASTVERSION_NEW, YunTaiMessage.Data.KYLIN_VERSION_0xA0, (byte) 11);
    }

    /** One 20-byte frame of a firmware package, written as it is. */
    public boolean updateSendDate(byte[] frame) {
        return write(frame);
    }

    public boolean updateVersionOver(byte board) {
        return sendOrder(YunTaiMessage.Order.UPDATE_SUCCESS, board);
    }

    public boolean updatedAllDataOver() {
        return sendOrder(YunTaiMessage.Order.UPDATE_ALL_DATE);
    }

    //==================================================广播==================================================//

    public void sendBroadcastReceiver(String action, String key, boolean value) {
        mContext.sendBroadcast(new Intent(action).putExtra(key, value));
    }

    public void sendBroadcastReceiver(String action, String key, int value) {
        mContext.sendBroadcast(new Intent(action).putExtra(key, value));
    }

    public void sendBroadcastReceiver(String action, String key, int[] value) {
        mContext.sendBroadcast(new Intent(action).putExtra(key, value));
    }

    private void sendMatchState(boolean match) {
        mContext.sendBroadcast(new Intent(ConstantKy.ACTION_MATCH_SUCCESS).putExtra(ConstantKy.EXTRA_DATA_MATCH_STATE, match));
    }

    //==================================================解析==================================================//

    private static int u8(byte b) {
        return b & 0xFF;
    }

    private static int u16(byte[] v, int i) {
        return (v[i] & 0xFF) | (v[i + 1] & 0xFF) << 8;
    }

    private static String versionOf(byte[] v, int i) {
        return "V" + u8(v[i]) + "." + u8(v[i + 1]) + "." + u8(v[i + 2]);
    }

    private void parseResponse(byte[] v) {
        if (v == null || v.length < 3 || v[0] != HEAD || v[1] != HEAD2) {
            return;
        }
        String reply = YunTaiMessage.YUNTAI_REPLY_DATA;
        switch (v[2]) {
            case YunTaiMessage.Order.SEND_BLUETOOTH_PASSWORD_CMD:
                onMatchResult(v.length > 3 && v[3] == YunTaiMessage.MATCH_SUCCESS_COMMON);
                break;
            case YunTaiMessage.Order.KY_HEART:
                heartMissed = 0;
                mContext.sendBroadcast(new Intent(ACTION_HEART_STATA));
                break;
            case YunTaiMessage.Order.KY_ADJUST_RESULT:
                sendBroadcastReceiver(YunTaiMessage.YUNTAI_ADJUST_RESULT_RETURN, reply, v[4] == 1);
                break;
            case YunTaiMessage.Order.KY_LOCK_HEAD_RETURN:
                sendBroadcastReceiver(YunTaiMessage.KYLIN_LOCK_HEAD_RETURN, reply, v[3] == 1);
                break;
            case YunTaiMessage.Order.KY_LOCK_HEAD_QUERY_RETURN:
                sendBroadcastReceiver(YunTaiMessage.KYLIN_LOCK_HEAD_QUERY_RETURN, reply, v[3] == 1);
                break;
            case YunTaiMessage.Order.KY_ZOOM_SPEED_ADJUST:
                sendBroadcastReceiver(YunTaiMessage.KYLIN_SET_ZOOM_SPEED_RETURN, reply, v[3] == 1);
                break;
            case YunTaiMessage.Order.KY_PID_RESULT:
                parsePidResult(v);
                break;
            case YunTaiMessage.Order.VIRTUAL_FULLPICTURE_RETURN:
                parsePanorama(v);
                break;
            case YunTaiMessage.Order.TIME_LAPSE_SEND_PRAMS_RESULT:
                sendBroadcastReceiver(YunTaiMessage.TIME_LAPSE_SEND_PARMS_RETURN, reply, v[3] == 1);
                break;
            case YunTaiMessage.Order.TIME_LAPSE_SEND_PACK_RETURN:
                parseTimeLapse(v);
                break;
            case YunTaiMessage.Order.TIME_LAPSE_SEND_SINGLE_POINT_RETURN:
                if (v[3] == 0x01) {
                    sendBroadcastReceiver(YunTaiMessage.TIME_LAPSE_SEND_SINGLE_POINT_RETURN, reply, v[4] == 1);
                } else {
                    sendBroadcastReceiver(YunTaiMessage.TIME_LAPSE_SINGLE_POINT_RETURN, reply, v[4] == 1);
                }
                break;
            case YunTaiMessage.Order.TIME_LAPSE_STATE_RETURN:
                sendBroadcastReceiver(YunTaiMessage.TIME_LAPSE_STATE_QUERY_RETURN, reply, u8(v[3]));
                break;
            case YunTaiMessage.Order.GET_LASTVERSION:
                version = versionOf(v, 3);
                mContext.sendBroadcast(new Intent(YunTaiMessage.KY_APPLY_FIRMWARE_VERSION_RETURN));
                break;
            case YunTaiMessage.Order.GET_LASTVERSION_NEW:
                parseNewBoardVersion(v);
                break;
            case YunTaiMessage.Order.UPDATE_LASTVERSION:
                parseLittleVersion(v);
                break;
            case YunTaiMessage.Order.START_FIRMWARE_CMD:
                sendBroadcastReceiver(YunTaiMessage.YUNTAI_FIRMWAREUPDATE_START_RETURN, reply, u8(v[3]));
                break;
            case YunTaiMessage.Order.SEND_FIRMWARE_RETURN_CMD:
                sendBroadcastReceiver(YunTaiMessage.YUNTAI_FIRMWAREUPDATE_START_RETURN, reply, u16(v, 3));
                break;
            case YunTaiMessage.Order.UPDATE_RESULT:
                sendBroadcastReceiver(YunTaiMessage.LANYA_FIRMWAREUPDATE_DATA_RETURN, reply, v[3] == 1);
                break;
            case YunTaiMessage.Order.UPDATE_ALL_DATE:
                sendBroadcastReceiver(YunTaiMessage.KY_FIRMWAREUPDATE_DATA_RETURN, reply, v[3] == 1);
                break;
            default:
                break;
        }
    }

    private void onMatchResult(boolean match) {
        Logger.i(TAG, "match=" + match);
        isBluetoothMatch = match;
        heartMissed = 0;
        if (match && mBluetooth != null && KyAccount.getInstance() != null) {
            KyAccount.getInstance().updataConnectedBluetooths(mBluetooth);
            KyAccount.getInstance().updataCurrentBluetooths(mBluetooth);
            BrilevexApp.saveLastConnectPosition(mContext, "Pro".equals(KylinApp.getInstance().getType()) ? 4 : 3);
        }
        sendMatchState(match);
        mContext.sendBroadcast(new Intent(ACTION_CONNECT_STATE));
    }

    private void parsePidResult(byte[] v) {
        switch (v[3]) {
            case SUB_PARAMETER:
                sendBroadcastReceiver(YunTaiMessage.YUNTAI_PARAMETER_SETTING_RETURN, YunTaiMessage.YUNTAI_REPLY_DATA, v[4] == 1);
                break;
            case SUB_PID:
                mContext.sendBroadcast(new Intent(v[4] == 1 ? ConstantKy.STRENGTH_TRUE : ConstantKy.STRENGTH_FALSE));
                break;
            case YunTaiMessage.Data.YUNTAI_DATA_0x26:
                sendBroadcastReceiver(YunTaiMessage.KYLIN_SIX_FACE_ADJUST_RETURN, YunTaiMessage.YUNTAI_REPLY_DATA, v[4] == 1);
                break;
            default:
                break;
        }
    }

    private void parsePanorama(byte[] v) {
        String reply = YunTaiMessage.YUNTAI_REPLY_DATA;
        switch (v[3]) {
            case PANO_START:
                sendBroadcastReceiver(YunTaiMessage.VIRTUAL_FULLPICTURE_START_RETURN, reply, v[4] == 1);
                break;
            case PANO_CANCEL:
                sendBroadcastReceiver(YunTaiMessage.VIRTUAL_FULLPICTURE_CANCEL_RETURN, reply, v[4] == 1);
                break;
            case PANO_QUERY:
                sendBroadcastReceiver(YunTaiMessage.VIRTUAL_FULLPICTURE_QUERY_RETURN, reply, new int[]{u8(v[4]), u16(v, 5)});
                break;
            case PANO_PROGRESS:
                sendBroadcastReceiver(YunTaiMessage.VIRTUAL_FULLPICTURE_YUNTAI_RETURN, reply, u16(v, 4));
                break;
            default:
                break;
        }
    }

    /**
     * 0xB3 replies: the sub byte tells start, pack, end of sending, stop and run state apart. The
     * reply to a stop goes out as the start reply, which TimeLapseHelper swallows after a stop.
     */
    private void parseTimeLapse(byte[] v) {
        String reply = YunTaiMessage.YUNTAI_REPLY_DATA;
        switch (v[3]) {
            case TL_START:
            case TL_STOP_PHOTO:
                sendBroadcastReceiver(YunTaiMessage.TIME_LAPSE_STAR_SEND_POINT_RETURN, reply, v[4] == 1);
                break;
            case TL_PACK:
                sendBroadcastReceiver(YunTaiMessage.TIME_LAPSE_SEND_POINT_RETURN, reply, v[4] == 1);
                break;
            case TL_STOP_SEND:
                sendBroadcastReceiver(YunTaiMessage.TIME_LAPSE_STOP_SEND_POINT_RETURN, reply, v[4] == 1);
                break;
            case TL_RUN_STATE:
                sendBroadcastReceiver(YunTaiMessage.TIME_LAPSE_FINISH_RETURN, reply, u8(v[4]));
                break;
            default:
                break;
        }
    }

    /** 2B board major minor patch: the new A (0x0A) or B (0x0B) board's version. */
    private void parseNewBoardVersion(byte[] v) {
        if (v[3] == 10) {
            has_new_broad_a = true;
            version_new_A = versionOf(v, 4);
            mContext.sendBroadcast(new Intent(YunTaiMessage.KY_APPLY_FIRMWARE_VERSION_RETURN_NEW_A));
        } else if (v[3] == 11) {
            has_new_broad_b = true;
            version_new_B = versionOf(v, 4);
            mContext.sendBroadcast(new Intent(YunTaiMessage.KY_APPLY_FIRMWARE_VERSION_RETURN_NEW_B));
        }
    }

    /** A1 board major minor patch: a small board's version, its number going out as "data". */
    private void parseLittleVersion(byte[] v) {
        byte board = v[3];
        String ver = versionOf(v, 4);
        switch (board) {
            case 1: version_01 = ver; break;
            case 2: version_02 = ver; break;
            case 3: version_03 = ver; break;
            case 4: version_04 = ver; break;
            case 7: version_07 = ver; break;
            case 15: version_15 = ver; break;
            default: break;
        }
        mContext.sendBroadcast(new Intent(YunTaiMessage.KY_APPLY_FIRMWARE_VERSION_RETURN_LITTLE).putExtra("data", board));
    }
}
