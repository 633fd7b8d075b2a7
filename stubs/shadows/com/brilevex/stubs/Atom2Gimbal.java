// Stands in for the ATOM2 camera gimbal, a BLE device, on Robolectric's Bluetooth shadows: it is
// found (discovery or bonded) under an "SP:ATOM2" name, offers fff1 (write) and fff2 (notify),
// reads the frames the app writes on fff1 (A5, length, AB/AC, command, data, sum, 5A) and answers
// on fff2 in the same frames (BA from its Bluetooth module, CA from the gimbal): heartbeat (31),
// battery (38), version (32), follow modes (31 query, 21 set), one-key alignment (16, with 39
// progress pushes), infrared calibration (18), joystick speed (3E/72) and direction (3D/71),
// panorama steps (42: after the start and after each "photo n taken" it turns to the next position
// and reports it), track delay (43: it turns to the path's start and reports it, then on the app's
// acknowledgement runs the path, asking for the app's progress each interval, and reports its end;
// the app's answers are not answered again), agile tracking (45: 01 on, 00 off), firmware update
// (61 start/end with the 62 packets between them, each checked by its CRC and acknowledged), and
// on its own its key presses (BA 51), shutter key (CA 24), push states (CA 3A), heat alert (CA 3F)
// and phone removal (CA 91).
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

public class Atom2Gimbal {
    public static final String ADDRESS = "00:11:22:33:44:A2";
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID FFF2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte BT = (byte) 0xBA;
    public static final byte GIMBAL = (byte) 0xCA;

    /** What the gimbal reports. */
    public String name = "SP:ATOM2-0001";
    public int battery = 80;
    public String version = "V1.0.0";
    public byte followModel = 0;
    public byte rockerSpeed = 1;
    public byte rockerHorizontal = 1;
    public byte rockerVertical = 1;
    public boolean alignmentPasses = true;
    public boolean calibrationPasses = true;
    public boolean panoramaAccepted = true;

    /** What the gimbal has taken in. */
    public final List<byte[]> frames = new ArrayList<>();
    public boolean staticFollow;
    public int heartbeats;
    public int panoramaIndex = -1;
    public boolean panoramaRunning;
    public byte[] trackDelayPoints;
    public boolean trackDelayRunning;
    public int trackDelayProgress;
    public int traceX = -1, traceY = -1;
    public boolean agileTracking;
    public boolean firmwareUpdating;
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public int firmwarePackets;
    public boolean firmwareDone;
    /** A packet index the gimbal refuses once (a transfer that failed), 0 for none. */
    public int refusePacketOnce;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final BluetoothGattCharacteristic fff1;
    private final BluetoothGattCharacteristic fff2;
    private final BluetoothGattService service;

    public Atom2Gimbal() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        fff1 = new BluetoothGattCharacteristic(FFF1, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        fff2 = new BluetoothGattCharacteristic(FFF2, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        fff2.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(fff1);
        service.addCharacteristic(fff2);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** Paired before: listed among the adapter's bonded devices. */
    public void bond() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>(Arrays.asList(device)));
    }

    /** Shows up in a running discovery, as the system does for a device in range. */
    public void announce(Context context) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, name));
    }

    /** Sends a frame on fff2 as the gimbal does (answers and its own pushes). */
    public void notifyFrame(byte from, byte cmd, byte... data) {
        final byte[] frame = frame(from, cmd, data);
        handler.post(() -> {
            if (app != null && gatt != null) {
                fff2.setValue(frame);
                app.onCharacteristicChanged(gatt, fff2);
            }
        });
    }

    /** A key on the gimbal: type 1/2/4/8 (press kinds), key 2 menu, 3..6 the joystick directions. */
    public void pressKey(int type, int key) {
        notifyFrame(BT, (byte) 0x51, (byte) type, (byte) key);
    }

    /** The shutter key: true starts, false stops. */
    public void pressShutter(boolean start) {
        notifyFrame(GIMBAL, (byte) 0x24, (byte) (start ? 1 : 0));
    }

    /** A pushed state: 1 turned over, 2 low battery, 3 protection, 4 zero lost, 5 working, 6 not started, 7 no panorama, 8 portrait failed. */
    public void pushState(int state) {
        notifyFrame(GIMBAL, (byte) 0x3A, (byte) state);
    }

    public void pushHeatAlert(int level) {
        notifyFrame(GIMBAL, (byte) 0x3F, (byte) level);
    }

    public void pushPhoneRemoved() {
        notifyFrame(GIMBAL, (byte) 0x91);
    }

    public static byte[] frame(byte from, byte cmd, byte... data) {
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) frame.length;
        frame[2] = from;
        frame[3] = cmd;
        System.arraycopy(data, 0, frame, 4, data.length);
        byte sum = 0;
        for (int i = 1; i < frame.length - 2; i++) {
            sum += frame[i];
        }
        frame[frame.length - 2] = sum;
        frame[frame.length - 1] = (byte) 0x5A;
        return frame;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(fff2);
        final BluetoothGattCallback link = shadowGatt.getGattCallback();
        handler.post(() -> link.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /**
     * Sits between the shadow GATT and the app's callback: the gimbal takes each write on fff1,
     * and the stack's answers reach the app later, as on a device.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue().clone();
            handler.post(() -> {
                if (FFF1.equals(c.getUuid())) {
                    receive(value);
                }
                app.onCharacteristicWrite(g, c, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }

    static boolean isFrame(byte[] b) {
        if (b.length < 6 || b[0] != (byte) 0xA5 || b[b.length - 1] != (byte) 0x5A || (b[1] & 0xff) != b.length) {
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

    /** CRC-8 the app puts in each firmware packet (polynomial 0x4D, start 0xFF). */
    static byte crc(byte[] data, int from, int len) {
        int crc = 0xff;
        for (int k = from; k < from + len; k++) {
            crc ^= data[k];
            for (int i = 8; i > 0; --i) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x4d : crc << 1;
            }
        }
        return (byte) crc;
    }

    private int trackDelayAsked;
    private final Runnable interval = this::askProgress;

    /** One interval of the run: asks for the app's progress, or once the path's photo count is over reports the end. */
    private void askProgress() {
        if (!trackDelayRunning) {
            return;
        }
        if (++trackDelayAsked >= ((at(trackDelayPoints, 5) & 0xff) | (at(trackDelayPoints, 6) & 0xff) << 8)) {
            trackDelayRunning = false;
            notifyFrame(GIMBAL, (byte) 0x43, (byte) 6);
        } else {
            notifyFrame(GIMBAL, (byte) 0x43, (byte) 3);
            handler.postDelayed(interval, trackDelayInterval());
        }
    }

    /** The path's photo interval in ms (the app writes start and end angle, photo count, then the interval). */
    private int trackDelayInterval() {
        return (at(trackDelayPoints, 7) & 0xff) | (at(trackDelayPoints, 8) & 0xff) << 8
                | (at(trackDelayPoints, 9) & 0xff) << 16 | (at(trackDelayPoints, 10) & 0xff) << 24;
    }

    /**
     * Track delay (43): 01 the path: accepted, turns to its start and reports it (02); the app's 02
     * acknowledges and starts the run: each interval it asks for the app's progress (03, answered
     * with 03 and the photo index) and after the path's photo count it reports its end (06, which
     * the app acknowledges with 06); 04 cancels and is answered; the app's 05 acknowledges a cancel
     * from the gimbal.
     */
    private void trackDelay(byte[] d) {
        switch (at(d, 0)) {
            case 1:
                trackDelayPoints = d;
                notifyFrame(GIMBAL, (byte) 0x43, (byte) 1, (byte) 1);
                notifyFrame(GIMBAL, (byte) 0x43, (byte) 2);
                break;
            case 2:
                if (!trackDelayRunning && trackDelayPoints != null) {
                    trackDelayRunning = true;
                    trackDelayAsked = 0;
                    handler.postDelayed(interval, trackDelayInterval());
                }
                break;
            case 3:
                trackDelayProgress = (at(d, 1) & 0xff) | (at(d, 2) & 0xff) << 8;
                break;
            case 4:
                trackDelayRunning = false;
                handler.removeCallbacks(interval);
                notifyFrame(GIMBAL, (byte) 0x43, (byte) 4);
                break;
            default:
                break;
        }
    }

    /** The last frame the app wrote with this AB/AC command, or null. */
    public byte[] lastFrame(int cmd) {
        for (int i = frames.size() - 1; i >= 0; i--) {
            if ((frames.get(i)[3] & 0xff) == cmd) {
                return frames.get(i);
            }
        }
        return null;
    }

    void receive(byte[] value) {
        if (!isFrame(value)) {
            return;
        }
        frames.add(value);
        byte head = value[2];
        int cmd = value[3] & 0xff;
        byte[] d = Arrays.copyOfRange(value, 4, value.length - 2);
        if (head == (byte) 0xAB) {
            if (cmd == 0x31) {
                heartbeats++;
                notifyFrame(BT, (byte) 0x31);
            }
            return;
        }
        switch (cmd) {
            case 0x38:
                notifyFrame(GIMBAL, (byte) 0x38, (byte) battery);
                break;
            case 0x32: {
                byte[] v = new byte[10];
                byte[] text = version.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(text, 0, v, 0, Math.min(10, text.length));
                notifyFrame(GIMBAL, (byte) 0x32, v);
                break;
            }
            case 0x31:
                notifyFrame(GIMBAL, (byte) 0x31, followModel);
                break;
            case 0x21:
                followModel = at(d, 0);
                notifyFrame(GIMBAL, (byte) 0x21, followModel);
                break;
            case 0x25:
                staticFollow = at(d, 0) == 1;
                break;
            case 0x16: // one-key alignment: started (1), progress pushes, then 0 done or 2 failed
                notifyFrame(GIMBAL, (byte) 0x16, at(d, 0), (byte) 1);
                notifyFrame(GIMBAL, (byte) 0x39, (byte) 50);
                notifyFrame(GIMBAL, (byte) 0x39, (byte) 100);
                notifyFrame(GIMBAL, (byte) 0x16, at(d, 0), (byte) (alignmentPasses ? 0 : 2));
                break;
            case 0x18: // infrared calibration: started (1), then 0 done or -1 failed
                notifyFrame(GIMBAL, (byte) 0x18, (byte) 1);
                notifyFrame(GIMBAL, (byte) 0x18, (byte) (calibrationPasses ? 0 : -1));
                break;
            case 0x3E:
                notifyFrame(GIMBAL, (byte) 0x3E, rockerSpeed);
                break;
            case 0x72:
                rockerSpeed = at(d, 0);
                notifyFrame(GIMBAL, (byte) 0x72, rockerSpeed);
                break;
            case 0x3D:
                notifyFrame(GIMBAL, (byte) 0x3D, rockerHorizontal, rockerVertical);
                break;
            case 0x71:
                rockerHorizontal = at(d, 0);
                rockerVertical = at(d, 1);
                notifyFrame(GIMBAL, (byte) 0x71, rockerHorizontal, rockerVertical);
                break;
            case 0x42: // panorama: 01 start (then it turns to position 1), 03 n: photo n taken, turn to n + 1; 02 end
                switch (at(d, 0)) {
                    case 1:
                        panoramaRunning = panoramaAccepted;
                        panoramaIndex = panoramaAccepted ? 1 : 0;
                        notifyFrame(GIMBAL, (byte) 0x42, (byte) 1, (byte) (panoramaAccepted ? 1 : 0));
                        if (panoramaAccepted) {
                            notifyFrame(GIMBAL, (byte) 0x42, (byte) 3, (byte) panoramaIndex);
                        }
                        break;
                    case 3:
                        panoramaIndex = at(d, 1) + 1;
                        notifyFrame(GIMBAL, (byte) 0x42, (byte) 3, (byte) panoramaIndex);
                        break;
                    case 2:
                        panoramaRunning = false;
                        notifyFrame(GIMBAL, (byte) 0x42, (byte) 2);
                        break;
                }
                break;
            case 0x43:
                trackDelay(d);
                break;
            case 0x44:
                traceX = (at(d, 0) & 0xff) | (at(d, 1) & 0xff) << 8;
                traceY = (at(d, 2) & 0xff) | (at(d, 3) & 0xff) << 8;
                break;
            case 0x45:
                agileTracking = at(d, 0) == 1;
                notifyFrame(GIMBAL, (byte) 0x45, (byte) 1, (byte) (agileTracking ? 1 : 0));
                break;
            case 0x61: // 01 start, 02 end of a firmware update
                if (at(d, 0) == 1) {
                    firmwareUpdating = true;
                    firmware.reset();
                    firmwarePackets = 0;
                    firmwareDone = false;
                    notifyFrame(GIMBAL, (byte) 0x61, (byte) 1);
                } else if (at(d, 0) == 2) {
                    firmwareUpdating = false;
                    firmwareDone = firmwarePackets > 0;
                    notifyFrame(GIMBAL, (byte) 0x61, (byte) 2, (byte) (firmwareDone ? 1 : 0));
                }
                break;
            case 0x62: { // packet: index (2 bytes, low first), CRC, data; answered with index and 1 = taken
                int index = (at(d, 0) & 0xff) | (at(d, 1) & 0xff) << 8;
                boolean ok = firmwareUpdating && d.length > 3 && crc(d, 3, d.length - 3) == d[2]
                        && index == firmwarePackets + 1 && index != refusePacketOnce;
                if (index == refusePacketOnce) refusePacketOnce = 0;
                if (ok) {
                    firmware.write(d, 3, d.length - 3);
                    firmwarePackets++;
                }
                notifyFrame(GIMBAL, (byte) 0x62, at(d, 0), at(d, 1), (byte) (ok ? 1 : 0));
                break;
            }
            case 0x81:
                notifyFrame(GIMBAL, (byte) 0x81, (byte) 1);
                break;
            default:
                break;
        }
    }
}
