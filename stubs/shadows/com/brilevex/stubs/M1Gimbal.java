// Stands in for the M1 camera gimbal, a BLE device, on Robolectric's Bluetooth shadows: it is
// found under an "SP:" name, offers the fff0 service with fff3 (write), fff4 (notify) and fff7
// (status read, battery in byte 7), reads the frames the app writes to fff3 (A5, length, command,
// data, sum, 5A) and answers on fff4 in the same frames: the 6-character code (51 -> 52 20, or
// 52 00 for a wrong code), rename (40 -> 52 21) and code change (42 -> 52 22), version (96),
// parameters (87), level calibration (A0), the six calibration steps (A1 n is answered A1 n and
// A2 n result, A1 00 aborts), activation
// (99), shooting and follow modes (88), recording (82; started in panorama mode it reports its first
// position, 84 00), panorama steps (84: each "shot n taken" is answered with 84 n once it has turned to
// the next position; 84 00 ends it), and a firmware update:
// start and end (90) with the blocks between them (20-byte packets closed by the 78 frame, each
// block acknowledged with 92).
package com.brilevex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class M1Gimbal {
    public static final String ADDRESS = "00:11:22:33:44:51";
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID FFF3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID FFF4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID FFF7 = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Name shown after "SP:", the connection code, and what the gimbal reports. */
    public String name = "M1-Gimbal";
    public String code = "123456";
    public int battery = 80;
    public String version = "1.0.0";
    /** false: the gimbal asks to be activated (99 01) once matched. */
    public boolean activated = true;
    /** Result the gimbal gives for calibration steps and level calibration. */
    public boolean calibrationPasses = true;

    /** What the gimbal has taken in. */
    public final List<byte[]> frames = new ArrayList<>();
    public byte[] parameters;
    public byte shootMode;
    public byte trackMode;
    public final List<Integer> calibrationSteps = new ArrayList<>();
    public boolean recording;
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public int firmwareBlocks;
    public boolean firmwareDone;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final BluetoothGattCharacteristic fff3;
    private final BluetoothGattCharacteristic fff4;
    private final BluetoothGattCharacteristic fff7;
    private final BluetoothGattService service;
    private final ByteArrayOutputStream block = new ByteArrayOutputStream();
    private int blockPackets;
    private boolean matched;

    public M1Gimbal() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        fff3 = new BluetoothGattCharacteristic(FFF3, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        fff4 = new BluetoothGattCharacteristic(FFF4, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        fff4.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        fff7 = new BluetoothGattCharacteristic(FFF7, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(fff3);
        service.addCharacteristic(fff4);
        service.addCharacteristic(fff7);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName("SP:" + name);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** Shows up in a running discovery, as the system does for a device in range. */
    public void announce(Context context) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, "SP:" + name));
    }

    /** The battery level fff7 reports (120 charging, 150 full). */
    public void setBattery(int level) {
        battery = level;
        updateStatus();
    }

    /** Sends a frame on fff4 as the gimbal does on its own (faults, activation). */
    public void notifyFrame(byte cmd, byte... data) {
        final byte[] frame = frame(cmd, data);
        handler.post(() -> {
            if (app != null && gatt != null) {
                fff4.setValue(frame);
                app.onCharacteristicChanged(gatt, fff4);
            }
        });
    }

    public static byte[] frame(byte cmd, byte... data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) frame.length;
        frame[2] = cmd;
        System.arraycopy(data, 0, frame, 3, data.length);
        byte sum = 0;
        for (int i = 1; i < frame.length - 2; i++) {
            sum += frame[i];
        }
        frame[frame.length - 2] = sum;
        frame[frame.length - 1] = (byte) 0x5A;
        return frame;
    }

    private void updateStatus() {
        // A5 0A F7 s0 s1 s2 s3 battery sum 5A: byte 7 is the battery (120 charging, 150 full).
        fff7.setValue(frame((byte) 0xF7, (byte) (matched ? 1 : 0), shootMode, trackMode, (byte) (recording ? 1 : 0),
                (byte) battery));
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(fff4);
        matched = false;
        updateStatus();
        final BluetoothGattCallback link = shadowGatt.getGattCallback();
        handler.post(() -> link.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /**
     * Sits between the shadow GATT and the app's callback: the gimbal takes each write on fff3,
     * and the stack's answers reach the app later, as on a device.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                matched = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue().clone();
            handler.post(() -> {
                c.setValue(value);
                app.onCharacteristicRead(g, c, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue().clone();
            handler.post(() -> {
                if (FFF3.equals(c.getUuid())) {
                    receive(value);
                }
                c.setValue(value);
                app.onCharacteristicWrite(g, c, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }

    private static boolean isFrame(byte[] b) {
        if (b.length < 5 || b[0] != (byte) 0xA5 || b[b.length - 1] != (byte) 0x5A || (b[1] & 0xff) != b.length) {
            return false;
        }
        byte sum = 0;
        for (int i = 1; i < b.length - 2; i++) {
            sum += b[i];
        }
        return sum == b[b.length - 2];
    }

    private static byte at(byte[] d, int i) {
        return i < d.length ? d[i] : 0;
    }

    void receive(byte[] value) {
        if (blockPackets > 0 || !isFrame(value)) {
            firmwarePacket(value);
            return;
        }
        frames.add(value);
        byte cmd = value[2];
        byte[] d = Arrays.copyOfRange(value, 3, value.length - 2);
        String text = new String(d, StandardCharsets.UTF_8);
        switch (cmd & 0xff) {
            case 0x51: // connection code
                matched = text.equals(code);
                updateStatus();
                notifyFrame((byte) 0x52, (byte) (matched ? 20 : 0));
                if (matched && !activated) {
                    notifyFrame((byte) 0x99, (byte) 1);
                }
                break;
            case 0x40: // rename
                if (matched) {
                    name = text;
                    shadowOf(device).setName("SP:" + name);
                    notifyFrame((byte) 0x52, (byte) 21);
                }
                break;
            case 0x42: // new code
                if (matched && text.length() == 6) {
                    code = text;
                    notifyFrame((byte) 0x52, (byte) 22);
                }
                break;
            case 0x96:
                notifyFrame((byte) 0x96, version.getBytes(StandardCharsets.UTF_8));
                break;
            case 0x87:
                parameters = d;
                notifyFrame((byte) 0x87, (byte) 1);
                break;
            case 0xA0: // level calibration: started, then its result
                notifyFrame((byte) 0xA0, (byte) 1, (byte) 1);
                notifyFrame((byte) 0xA0, (byte) 2, (byte) (calibrationPasses ? 1 : 0));
                break;
            case 0xA1: // calibration step n, A1 00 aborts
                byte step = at(d, 0);
                notifyFrame((byte) 0xA1, step);
                if (step > 0) {
                    calibrationSteps.add((int) step);
                    notifyFrame((byte) 0xA2, step, (byte) (calibrationPasses ? 1 : 0));
                } else {
                    calibrationSteps.clear();
                }
                break;
            case 0x99: // 99 02 01: the user activated the gimbal
                if (at(d, 0) == 2) {
                    activated = true;
                    notifyFrame((byte) 0x99, (byte) 2, (byte) 1);
                }
                break;
            case 0x88:
                shootMode = at(d, 0);
                trackMode = at(d, 1);
                updateStatus();
                notifyFrame((byte) 0x88, shootMode, trackMode, (byte) 1);
                break;
            case 0x82:
                recording = at(d, 0) != 1;
                updateStatus();
                notifyFrame((byte) 0x82, at(d, 0), (byte) 1);
                if (recording && shootMode == 7) {
                    notifyFrame((byte) 0x84, (byte) 0, (byte) 1);
                }
                break;
            case 0x84: // panorama: orientation, step, angle; 84 00 ends it
                if (d.length >= 3) {
                    notifyFrame((byte) 0x84, d[1], (byte) 1);
                }
                break;
            case 0x90: // 90 01 start, 90 02 end of a firmware update
                if (at(d, 0) == 1) {
                    firmware.reset();
                    firmwareBlocks = 0;
                    firmwareDone = false;
                } else {
                    firmwareDone = true;
                }
                notifyFrame((byte) 0x90, at(d, 0), (byte) 1);
                break;
            case 0x78: // end of a firmware block
                endBlock();
                break;
            default:
                break;
        }
    }

    private void firmwarePacket(byte[] packet) {
        if (blockPackets == 0 && (packet.length != 20 || packet[0] != (byte) 0x55)) {
            return;
        }
        if (blockPackets == 0) {
            block.reset();
            block.write(packet, 3, 17);
        } else if (blockPackets < 9) {
            block.write(packet, 0, 20);
        } else {
            block.write(packet, 0, 18);
        }
        blockPackets++;
        if (blockPackets == 10) {
            blockPackets = -1; // the 78 frame closes the block
        }
    }

    private void endBlock() {
        boolean complete = blockPackets == -1 && block.size() == 195;
        blockPackets = 0;
        if (complete) {
            byte[] data = block.toByteArray();
            firmware.write(data, 0, data.length);
            firmwareBlocks++;
        }
        notifyFrame((byte) 0x92, (byte) (complete ? 1 : 0), (byte) firmwareBlocks);
    }
}
