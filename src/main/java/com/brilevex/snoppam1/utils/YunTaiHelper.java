package com.brilevex.snoppam1.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.control.m1.YunTaiMessage;
import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.m1.BluetoothModel;
import com.brilevex.common.utils.Logger;
import com.brilevex.common.utils.PreferenceUtils;
import com.brilevex.snoppam1.activity.SpeedAdjusetActivity;
import com.brilevex.snoppam1.model.DeviceActivite;
import com.brilevex.snoppam1.model.ReplyA1;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The M1 gimbal's BLE GATT client. Frames (A5, length, command, data, sum, 5A, built by
 * YunTaiMessage) are written to fff3; the gimbal answers in the same frames as notifications on
 * fff4, which are turned into the broadcasts and sticky EventBus events the screens wait for.
 * fff7 holds the gimbal's status, with the battery in byte 7.
 */
public class YunTaiHelper {
    private static final String TAG = "YunTaiHelper";

    public static final String ACTION_CONNECT_STATE = "com.brilevex.bluetooth.le.ACTION_CONNECT_STATE";
    public static final String ACTION_MATCH_SUCCESS = "com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS";
    public static final String ACTION_CHANGE_BLUE_INFO = "com.brilevex.bluetooth.le.ACTION_CHANGE_BLUE_INFO";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.brilevex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_FF7 = "com.brilevex.bluetooth.le.ACTION_DATA_FF7";
    public static final String ACTION_HEART_STATA = "com.brilevex.bluetooth.le.ACTION_HEART_STATA";
    public static final String ACTION_PANORAMA_STEP = "com.brilevex.yuntai.panorama_step";
    public static final String EXTRA_DATA = "com.brilevex.bluetooth.le.EXTRA_DATA";
    public static final String EXTRA_MATCH_STATE = "extra_data_match_state";
    public static final String CONNECTED_BLUE_ADDRESS = "connected_blue_address";
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static YunTaiHelper instance;

    private Context mContext;
    public BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothLeHelper firmwareSender;
    /**
     * The device being connected or connected, with the code it is matched with.
     */
    public BluetoothModel mBluetooth;
    public volatile boolean isBluetoothConnect = false;
    public volatile boolean isBluetoothMatch = false;
    /**
     * Name and code sent with the last change request, taken over when the gimbal confirms them.
     */
    private String pendingName;
    private String pendingPassword;
    /**
     * Code to send once the name write of a combined change has finished.
     */
    private volatile String queuedPassword;

    public byte panoramaAngle = 0;
    public int panoramaControlStep = 0;
    /**
     * 1: nine-shot panorama (p91..p99), 2: fourteen-shot panorama (pp1..pp14).
     */
    public int screenOrientation = 2;

    private Timer heartTimer;

    private YunTaiHelper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new YunTaiHelper(context);
        }
    }

    public static YunTaiHelper getInstance() {
        return instance;
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public boolean isBluetoothMatch() {
        return isBluetoothConnect && isBluetoothMatch;
    }

    //################################ connection ################################

    /**
     * Connects to the device of the model; once its services are found the model's code is sent,
     * and the gimbal's answer comes as ACTION_MATCH_SUCCESS.
     */
    public boolean connect(Context context, BluetoothModel bluetooth) {
        if (mBluetoothAdapter == null || bluetooth == null || bluetooth.deviceAddress == null) {
            return false;
        }
        BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(bluetooth.deviceAddress);
        } catch (IllegalArgumentException e) {
            Logger.w(TAG, "connect: bad address " + bluetooth.deviceAddress);
            return false;
        }
        close();
        mBluetooth = bluetooth;
        mBluetoothGatt = device.connectGatt(context, false, gattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * Reconnects the saved device (YunTaiService's poll); an open link to the same device is
     * reused.
     */
    public boolean auto(BluetoothModel bluetooth, BluetoothDevice device) {
        if (bluetooth == null || device == null) {
            return false;
        }
        mBluetooth = bluetooth;
        if (mBluetoothGatt != null && device.getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
            return mBluetoothGatt.connect();
        }
        close();
        mBluetoothGatt = device.connectGatt(mContext, false, gattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        stopHeartBeat();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        stopHeartBeat();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        isBluetoothConnect = false;
        isBluetoothMatch = false;
    }

    /**
     * Forgets the current device: it leaves the account's saved devices and the link is closed.
     */
    public void clearCurrentBluetooth() {
        if (mBluetooth != null) {
            M1Account.getInstance().deleteConnectedBluetoothsItem(mBluetooth);
        }
        PreferenceUtils.putString(mContext, CONNECTED_BLUE_ADDRESS, "");
        mBluetooth = null;
        disconnect();
        close();
        broadcast(new Intent(ACTION_CONNECT_STATE));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.i(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                isBluetoothConnect = true;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                isBluetoothConnect = false;
                isBluetoothMatch = false;
                stopHeartBeat();
            }
            broadcast(new Intent(ACTION_CONNECT_STATE));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.i(TAG, "onServicesDiscovered status=" + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            BluetoothGattCharacteristic notify = getGattCharacteristic(YunTaiMessage.FF4SEND_CHARA_UUID);
            if (notify != null) {
                setCharacteristicNotification(notify, true);
            }
            if (notify == null || notify.getDescriptor(CCC_DESCRIPTOR) == null) {
                sendPassword();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The code goes out once notifications on fff4 are set up, until the link is matched.
            if (!isBluetoothMatch && CCC_DESCRIPTOR.equals(descriptor.getUuid())
                    && YunTaiMessage.FF4SEND_CHARA_UUID.equals(descriptor.getCharacteristic().getUuid().toString())
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                sendPassword();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value != null) {
                parseFrame(value);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS
                    && YunTaiMessage.FF7SEND_CHARA_UUID.equals(characteristic.getUuid().toString())) {
                broadcast(new Intent(ACTION_DATA_FF7).putExtra(EXTRA_DATA, characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A firmware block goes out one packet per write: each finished packet write sends
            // the next queued packet, and the block's closing 78 frame starts the update
            // screen's wait for the gimbal's answer.
            String queued = queuedPassword;
            if (queued != null) {
                queuedPassword = null;
                changeBluetoothPassword(queued);
                return;
            }
            byte[] written = characteristic.getValue();
            boolean blockEnd = written != null && written.length > 2 && written[0] == (byte) 0xA5
                    && written[2] == YunTaiMessage.Order.SPACE_FIRMWARE_PACKAGE_CMD;
            if (status == BluetoothGatt.GATT_SUCCESS && BluetoothLeHelper.dataQueue != null
                    && (!BluetoothLeHelper.dataQueue.isEmpty() || blockEnd)) {
                if (firmwareSender == null) {
                    firmwareSender = new BluetoothLeHelper(mContext);
                }
                firmwareSender.sendMessageQueue();
            }
        }
    };

    private void sendPassword() {
        if (mBluetooth == null || mBluetooth.password == null) {
            Logger.w(TAG, "sendPassword: no code");
            return;
        }
        sendOrder(YunTaiMessage.createMessage(YunTaiMessage.Order.SEND_BLUETOOTH_PASSWORD_CMD, mBluetooth.password));
    }

    //################################ characteristics ################################

    public BluetoothGattCharacteristic getGattCharacteristic(String characteristicUUID) {
        if (mBluetoothGatt == null) {
            return null;
        }
        UUID uuid = UUID.fromString(characteristicUUID);
        for (BluetoothGattService service : mBluetoothGatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null || characteristic == null) {
            return false;
        }
        boolean result = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
        return result;
    }

    public boolean sendMessage(byte[] data, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null || data == null) {
            return false;
        }
        characteristic.setValue(data);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    private boolean sendOrder(byte[] frame) {
        return sendMessage(frame, getGattCharacteristic(YunTaiMessage.FF3SEND_CHARA_UUID));
    }

    public boolean readCharacteristicFF7() {
        BluetoothGattCharacteristic characteristic = getGattCharacteristic(YunTaiMessage.FF7SEND_CHARA_UUID);
        if (mBluetoothGatt == null || characteristic == null) {
            return false;
        }
        return mBluetoothGatt.readCharacteristic(characteristic);
    }

    //################################ heartbeat ################################

    /**
     * Reads the gimbal's status every two seconds while matched; each read comes back as
     * ACTION_DATA_FF7.
     */
    public synchronized void startHeartBeat() {
        if (heartTimer != null) {
            return;
        }
        heartTimer = new Timer("yuntai-heartbeat");
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isBluetoothMatch()) {
                    readCharacteristicFF7();
                    broadcast(new Intent(ACTION_HEART_STATA));
                }
            }
        }, 0, 2000);
    }

    public synchronized void stopHeartBeat() {
        if (heartTimer != null) {
            heartTimer.cancel();
            heartTimer = null;
        }
    }

    public synchronized boolean isHeartBeatRuning() {
        return heartTimer != null;
    }

    //################################ orders ################################

    public boolean sendYunTaiParameter(byte[] order, byte[] data) {
        return sendOrder(YunTaiMessage.createMessage(order, data));
    }

    public boolean setYunTaiFirmwareUpdate(byte[] type, byte[] data) {
        return sendOrder(YunTaiMessage.createMessage(type, data));
    }

    public boolean requestYunTaiVersion() {
        return sendOrder(YunTaiMessage.createMessage(YunTaiMessage.Order.YUNTAI_FIRMWARE_VERSION, new byte[0]));
    }

    public boolean changeBluetoothName(String name) {
        pendingName = name;
        return sendOrder(YunTaiMessage.createMessage(YunTaiMessage.Order.CHANGE_BLUETOOTH_BLENAME_CMD, name));
    }

    public boolean changeBluetoothPassword(String password) {
        pendingPassword = password;
        return sendOrder(YunTaiMessage.createMessage(YunTaiMessage.Order.CHANGE_BLUETOOTH_PASSWORD_CMD, password));
    }

    public boolean changeBluetoothNameAndPass(String name, String password) {
        queuedPassword = password;
        boolean nameSent = changeBluetoothName(name);
        if (!nameSent) {
            queuedPassword = null;
        }
        return nameSent;
    }

    /**
     * Sets the shooting mode (9 video, 8 time-lapse, 7 panorama) and the follow mode (3 lock,
     * 4 horizontal, 6 all) in one 0x88 order.
     */
    public boolean switchModeVideo(byte modeVideo, byte modeTrack) {
        return sendOrder(YunTaiMessage.createMessage(new byte[]{YunTaiMessage.Order.YUNTAI_SETTING_SHOOT_CMD88},
                new byte[]{modeVideo, modeTrack}));
    }

    public boolean startRecoding() {
        return sendOrder(YunTaiMessage.createMessage(new byte[]{YunTaiMessage.Order.YUNTAI_CMD_RECORD},
                new byte[]{YunTaiMessage.Data.YUNTAI_DATA_0X02}));
    }

    public boolean stopRecoding() {
        return sendOrder(YunTaiMessage.createMessage(new byte[]{YunTaiMessage.Order.YUNTAI_CMD_RECORD},
                new byte[]{YunTaiMessage.Data.YUNTAI_DATA_RECODE_STOP}));
    }

    /**
     * Asks the gimbal to turn to the next panorama position; its answer comes as
     * ACTION_PANORAMA_STEP with the step.
     */
    public boolean sendPanoramaControl(int step) {
        panoramaControlStep = step;
        return sendOrder(YunTaiMessage.createMessage(new byte[]{YunTaiMessage.Order.YUNTAI_ACTIVE_CONTROL_CMD},
                new byte[]{(byte) screenOrientation, (byte) step, panoramaAngle}));
    }

    public boolean sendPanoramaControlEnd() {
        panoramaControlStep = 0;
        return sendOrder(YunTaiMessage.createMessage(new byte[]{YunTaiMessage.Order.YUNTAI_ACTIVE_CONTROL_CMD},
                new byte[]{YunTaiMessage.Data.YUNTAI_DATA_0X00}));
    }

    /**
     * Shots are counted from 1, as the hint images are (the gimbal's first report, 84 00, makes
     * step 1): the run ends once the gimbal has reported the last shot's step.
     */
    public boolean isPanoramaStepEnd(int step) {
        return step > (screenOrientation == 1 ? 9 : 14);
    }

    //################################ answers ################################

    /**
     * Checks one A5 .. 5A frame from fff4 and hands its command and data on.
     */
    public void parseFrame(byte[] frame) {
        int length = frame.length;
        if (length < 5 || frame[0] != (byte) 0xA5 || frame[length - 1] != (byte) 0x5A
                || (frame[1] & 0xff) != length) {
            Logger.w(TAG, "parseFrame: not a frame " + Arrays.toString(frame));
            return;
        }
        byte sum = 0;
        for (int i = 1; i < length - 2; i++) {
            sum += frame[i];
        }
        if (sum != frame[length - 2]) {
            Logger.w(TAG, "parseFrame: bad sum " + Arrays.toString(frame));
            return;
        }
        byte cmd = frame[2];
        byte[] data = Arrays.copyOfRange(frame, 3, length - 2);
        onReply(cmd, data);
    }

    private byte at(byte[] data, int i) {
        return i < data.length ? data[i] : 0;
    }

    private void onReply(byte cmd, byte[] data) {
        switch (cmd) {
            case YunTaiMessage.Order.MATCHCODE_PAIR_SUCCESS_CMD:
                onMatchReply(at(data, 0));
                break;
            case YunTaiMessage.Order.YUNTAI_FIRMWARE_VERSION: {
                String version = new String(data).trim();
                M1Account.getInstance().updataYunTaiVersion(version);
                broadcast(new Intent(YunTaiMessage.YUNTAI_APPLY_FIRMWARE_VERSION_RETURN)
                        .putExtra(YunTaiMessage.YUNTAI_REPLY_DATA, version));
                break;
            }
            case YunTaiMessage.Order.YUNTAI_PARAMETER_SETTING:
                broadcast(new Intent(YunTaiMessage.YUNTAI_PARAMETER_SETTING_RETURN)
                        .putExtra(YunTaiMessage.YUNTAI_REPLY_DATA, at(data, 0) == 1));
                break;
            case YunTaiMessage.Order.YUNTAI_ADJUST_CMD:
                // A0 01 r: the calibration has started (r 1) or was refused; A0 02 r: its result.
                if (at(data, 0) == 1) {
                    broadcast(new Intent(YunTaiMessage.YUNTAI_ADJUST_RETURN)
                            .putExtra(YunTaiMessage.YUNTAI_REPLY_DATA, at(data, 1) == 1));
                } else {
                    broadcast(new Intent(YunTaiMessage.YUNTAI_ADJUST_RESULT_RETURN)
                            .putExtra(YunTaiMessage.YUNTAI_REPLY_DATA, at(data, 1) == 1));
                }
                break;
            case YunTaiMessage.Order.YUNTAI_SPEED_CMD: {
                ReplyA1 replyA1 = new ReplyA1();
                replyA1.data1 = at(data, 0);
                replyA1.data2 = at(data, 1);
                EventBus.getDefault().postSticky(replyA1);
                break;
            }
            case YunTaiMessage.Order.YUNTAI_2AAP_SPEED_CMD: {
                // A2 n r: calibration step n ended, r 1 passed.
                Message message = Message.obtain();
                message.what = at(data, 0);
                message.obj = at(data, 1) == 1 ? SpeedAdjusetActivity.MATCH_SUCC : SpeedAdjusetActivity.MATCH_FAIL;
                EventBus.getDefault().postSticky(message);
                break;
            }
            case YunTaiMessage.Order.START_FIRMWARE_CMD:
                broadcast(new Intent(at(data, 0) == 1 ? YunTaiMessage.YUNTAI_FIRMWAREUPDATE_START_RETURN
                        : YunTaiMessage.YUNTAI_FIRMWAREUPDATE_END_RETURN)
                        .putExtra(YunTaiMessage.YUNTAI_REPLY_DATA, at(data, 1) == 1));
                break;
            case YunTaiMessage.Order.SEND_FIRMWARE_RETURN_CMD:
                broadcast(new Intent(YunTaiMessage.YUNTAI_FIRMWAREUPDATE_DATA_RETURN)
                        .putExtra(YunTaiMessage.YUNTAI_REPLY_DATA, at(data, 0) == 1)
                        .putExtra(YunTaiMessage.YUNTAI_REPLY_TIMES, String.valueOf(at(data, 1) & 0xff)));
                break;
            case YunTaiMessage.Order.SEND_FIRMWARE_FAIL_CMD:
                broadcast(new Intent(YunTaiMessage.YUNTAI_FIRMWAREUPDATE_FAIL_ACTIVE)
                        .putExtra(YunTaiMessage.YUNTAI_REPLY_DATA, at(data, 0)));
                break;
            case YunTaiMessage.Order.ACTIVITY: {
                DeviceActivite activite = new DeviceActivite();
                activite.cmd = cmd;
                activite.data1 = at(data, 0);
                activite.data2 = at(data, 1);
                EventBus.getDefault().postSticky(activite);
                break;
            }
            case YunTaiMessage.Order.YUNTAI_ACTIVE_FAULT_PROMPT_CMD:
                broadcast(new Intent(YunTaiMessage.YUNTAI_ACTIVE_FAULT_PROMPT).putExtra(EXTRA_DATA, at(data, 0)));
                break;
            case YunTaiMessage.Order.YUNTAI_SETTING_SHOOT_CMD88: {
                // 88 shoot track r
                byte shoot = at(data, 0);
                String action = shoot == YunTaiMessage.Data.YUNTAI_DATA_RECODE_MODE_PANORAMA
                        ? YunTaiMessage.YUNTAI_RECORD_MODE_PANORAMA : YunTaiMessage.YUNTAI_RECORD_MODE_VOIDE;
                broadcast(new Intent(action)
                        .putExtra(EXTRA_DATA, at(data, 2) == 1)
                        .putExtra(YunTaiMessage.YUNTAI_EXTRA_SHOOT, shoot)
                        .putExtra(YunTaiMessage.YUNTAI_EXTRA_TRACK, at(data, 1)));
                break;
            }
            case YunTaiMessage.Order.YUNTAI_CMD_RECORD:
                broadcast(new Intent(YunTaiMessage.YUNTAI_RECORD_START).putExtra(EXTRA_DATA, at(data, 1) == 1));
                break;
            case YunTaiMessage.Order.YUNTAI_ACTIVE_CONTROL_CMD:
                // 84 step r: the gimbal reached the panorama position of the step.
                broadcast(new Intent(ACTION_PANORAMA_STEP)
                        .putExtra(ACTION_PANORAMA_STEP, (int) at(data, 0))
                        .putExtra(EXTRA_DATA, at(data, 1) == 1));
                break;
            default:
                Logger.d(TAG, "onReply: cmd " + Integer.toHexString(cmd & 0xff));
                break;
        }
    }

    private void onMatchReply(byte result) {
        Logger.i(TAG, "onMatchReply " + result);
        switch (result) {
            case YunTaiMessage.MATCH_SUCCESS_COMMON:
            case YunTaiMessage.MATCH_SUCCESS_BACK_CONNECT:
                isBluetoothMatch = true;
                if (mBluetooth != null) {
                    mBluetooth.matchCode = result;
                    M1Account.getInstance().updataConnectedBluetooths(mBluetooth);
                    M1Account.getInstance().updataCurrentBluetooths(mBluetooth);
                    PreferenceUtils.putString(mContext, CONNECTED_BLUE_ADDRESS, mBluetooth.deviceAddress);
                }
                BrilevexApp.saveLastConnectPosition(mContext, 5);
                startHeartBeat();
                broadcast(new Intent(ACTION_MATCH_SUCCESS).putExtra(EXTRA_MATCH_STATE, true));
                break;
            case YunTaiMessage.MATCH_SUCCESS_CHANGE_DEVICE_NAME:
                if (mBluetooth != null && pendingName != null) {
                    mBluetooth.deviceName = pendingName;
                    M1Account.getInstance().updataConnectedBluetooths(mBluetooth);
                }
                pendingName = null;
                broadcast(new Intent(ACTION_CHANGE_BLUE_INFO));
                break;
            case YunTaiMessage.MATCH_SUCCESS_CHANGE_PASSWORD:
                if (mBluetooth != null && pendingPassword != null) {
                    mBluetooth.password = pendingPassword;
                    M1Account.getInstance().updataConnectedBluetooths(mBluetooth);
                }
                pendingPassword = null;
                broadcast(new Intent(ACTION_CHANGE_BLUE_INFO));
                break;
            default:
                // Wrong code: the gimbal refuses the match and the link is dropped.
                isBluetoothMatch = false;
                broadcast(new Intent(ACTION_MATCH_SUCCESS).putExtra(EXTRA_MATCH_STATE, false));
                disconnect();
                break;
        }
    }

    private void broadcast(Intent intent) {
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }
}
