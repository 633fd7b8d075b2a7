// Stands in for the M2 camera gimbal, a BLE device, on Robolectric's Bluetooth shadows: it is
// found (discovery or bonded) under an "SP:ATOM-M2" name (the M2 code takes "SP:ATOM" names that
// are not "SP:ATOM2"), bonds when the app connects, offers fff1 (write) and fff2 (notify), reads
// the frames M2YunTaiHelper writes on fff1 (A5, length, AB/AC/AD, command, data, sum, 5A) and
// answers on fff2 in the frames it parses (CA from the gimbal, DA from its second board, BA for
// keys and rocker): battery (32), versions (36, 34), activation (3C gives SN and date, or 72 with
// the SN while not activated; the app's 72 answer with the date activates it), customer code
// (3B), contextual model (39/24), custom keys (3A/25), rocker direction (3D/73), drift and level
// calibration (11, 12), panorama steps (42: after the start and after each shot it turns to the
// next one and reports it), time-lapse points and runs (43), firmware update (61 start/end with
// the 62 packets between them, each checked by its CRC and acknowledged), and on its own its key
// presses (BA 51) and rocker moves (BA 52).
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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class M2Gimbal {
    public static final String ADDRESS = "00:11:22:33:44:B2";
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID FFF2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte KEYS = (byte) 0xBA;
    public static final byte GIMBAL = (byte) 0xCA;
    public static final byte BOARD = (byte) 0xDA;

    /** Key codes of BA 51 (press kinds 0x12 short, 0x14 long, 0x11 held, 0x18 released). */
    public static final int KEY_CUSTOM = 1, KEY_PAUSE = 2, KEY_RECORD = 3, KEY_ZOOM_OUT = 4, KEY_ZOOM_IN = 5,
            KEY_CUSTOM_2 = 6, KEY_TRIGGER = 7;

    /** What the gimbal reports. */
    public String name = "SP:ATOM-M2 0001";
    public int battery = 80;
    public String version = "1.0.0";
    public String versionB = "1.0.0";
    public String versionM = "1.0.0";
    public byte[] sn = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC};
    public boolean activated = true;
    public byte year, month, day;
    public byte[] customerCode = {1, 2, 3};
    public byte model = 2;
    public byte[] keys = {1, 1, 1, 1};
    public byte rockerHorizontal = 1, rockerVertical = 1;
    public boolean calibrationPasses = true;
    public int pan, tilt;

    /** What the gimbal has taken in. */
    public final List<byte[]> frames = new ArrayList<>();
    public boolean locked;
    public int traceX = -1, traceY = -1;
    public int panoramaIndex = -1;
    public byte[] timeLapsePoints;
    public boolean timeLapseRunning;
    public boolean firmwareUpdating;
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public int firmwarePackets;
    public boolean firmwareDone;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final BluetoothGattCharacteristic fff2;
    private final BluetoothGattService service;

    public M2Gimbal() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic fff1 = new BluetoothGattCharacteristic(FFF1, BluetoothGattCharacteristic.PROPERTY_WRITE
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

    /** Paired: listed among the adapter's bonded devices. */
    public void bond() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(device)));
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

    /** A key on the gimbal: kind 0x12 short press, 0x14 long press, 0x11 held down, 0x18 let go. */
    public void pressKey(int kind, int key) {
        notifyFrame(KEYS, (byte) 0x51, (byte) kind, (byte) key);
    }

    /** The rocker pushed to (x, y): x > 0 left, x < 0 right, y > 0 up, y < 0 down. */
    public void moveRocker(int x, int y) {
        notifyFrame(KEYS, (byte) 0x52, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8));
    }

    /** Turns the gimbal (pan, tilt in hundredths of a degree), as the user or the rocker does. */
    public void turnTo(int pan, int tilt) {
        this.pan = pan;
        this.tilt = tilt;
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
        handler.post(() -> {
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                bond();
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
            }
            link.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** Drops the link from the gimbal's side (switched off or out of range). */
    public void switchOff() {
        final BluetoothGatt g = gatt;
        if (g != null) {
            handler.post(() -> {
                if (app != null) {
                    app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
            gatt = null;
        }
    }

    /**
     * Sits between the shadow GATT and the app's callback: the gimbal takes each write on fff1,
     * and the answers reach the app later, as on a device.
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

    private static int le16(byte[] d, int i) {
        return (at(d, i) & 0xff) | (at(d, i + 1) & 0xff) << 8;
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

    private static byte[] text(String s) {
        byte[] v = new byte[8];
        byte[] t = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, v, 0, Math.min(8, t.length));
        return v;
    }

    private static byte[] join(byte[] a, byte... b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** The last frame the app wrote with this command, or null. */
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
        if (head == (byte) 0xAB) { // the Bluetooth module: 55 ping, 57 settings open, 58 updating
            return;
        }
        byte from = head == (byte) 0xAD ? BOARD : GIMBAL;
        switch (cmd) {
            case 0x32:
                notifyFrame(GIMBAL, (byte) 0x32, (byte) battery);
                break;
            case 0x36:
                notifyFrame(GIMBAL, (byte) 0x36, text(version));
                break;
            case 0x34:
                notifyFrame(from, (byte) 0x34, text(from == BOARD ? versionM : versionB));
                break;
            case 0x3C: // activation info: SN and activation date, or the SN asking to be activated
                if (activated) {
                    notifyFrame(GIMBAL, (byte) 0x3C, join(sn, year, month, day));
                } else {
                    notifyFrame(GIMBAL, (byte) 0x72, sn);
                }
                break;
            case 0x72: // the app's activation: the SN as it was sent, then year, month, day
                if (d.length >= 9 && Arrays.equals(Arrays.copyOf(d, 6), sn)) {
                    year = d[6];
                    month = d[7];
                    day = d[8];
                    activated = true;
                }
                break;
            case 0x3B:
                notifyFrame(GIMBAL, (byte) 0x3B, customerCode);
                break;
            case 0x39:
                notifyFrame(GIMBAL, (byte) 0x39, model);
                break;
            case 0x24:
                model = at(d, 0);
                notifyFrame(GIMBAL, (byte) 0x24, model);
                break;
            case 0x3A:
                notifyFrame(GIMBAL, (byte) 0x3A, keys);
                break;
            case 0x25: { // key (1..4) gets mode
                int key = at(d, 0);
                if (key >= 1 && key <= keys.length) {
                    keys[key - 1] = at(d, 1);
                }
                break;
            }
            case 0x26:
                locked = at(d, 0) == 1;
                break;
            case 0x3D:
                notifyFrame(GIMBAL, (byte) 0x3D, rockerHorizontal, rockerVertical);
                break;
            case 0x73:
                rockerHorizontal = at(d, 0);
                rockerVertical = at(d, 1);
                notifyFrame(GIMBAL, (byte) 0x73, rockerHorizontal, rockerVertical);
                break;
            case 0x11: // drift calibration
            case 0x12: // level calibration
                if (at(d, 0) == 1) {
                    notifyFrame(GIMBAL, (byte) cmd, (byte) (calibrationPasses ? 1 : 0));
                }
                break;
            case 0x41:
                traceX = le16(d, 0);
                traceY = le16(d, 2);
                break;
            case 0x42: // panorama: 01 start (then it turns to shot 1), 03 n: shot n taken, turn to n + 1; 02 end
                switch (at(d, 0)) {
                    case 1:
                        panoramaIndex = 1;
                        notifyFrame(GIMBAL, (byte) 0x42, (byte) 1);
                        notifyFrame(GIMBAL, (byte) 0x42, (byte) 3, (byte) 1);
                        break;
                    case 3:
                        panoramaIndex = at(d, 1) + 1;
                        notifyFrame(GIMBAL, (byte) 0x42, (byte) 3, (byte) panoramaIndex);
                        break;
                    case 2:
                        panoramaIndex = -1;
                        notifyFrame(GIMBAL, (byte) 0x42, (byte) 2);
                        break;
                }
                break;
            case 0x43:
                timeLapse(d);
                break;
            case 0x61: // 01 start, 02 end, 03 failed
                if (at(d, 0) == 1) {
                    firmwareUpdating = true;
                    firmware.reset();
                    firmwarePackets = 0;
                    firmwareDone = false;
                    notifyFrame(from, (byte) 0x61, (byte) 1);
                } else if (at(d, 0) == 2) {
                    firmwareUpdating = false;
                    firmwareDone = firmwarePackets > 0;
                    notifyFrame(from, (byte) 0x61, (byte) 2, (byte) (firmwareDone ? 1 : 0));
                } else if (at(d, 0) == 3) {
                    firmwareUpdating = false;
                }
                break;
            case 0x62: { // packet: index (2 bytes, low first), CRC, data; answered with index and 1 = taken
                int index = le16(d, 0);
                boolean ok = firmwareUpdating && d.length > 3 && crc(d, 3, d.length - 3) == d[2]
                        && index == firmwarePackets + 1;
                if (ok) {
                    firmware.write(d, 3, d.length - 3);
                    firmwarePackets++;
                }
                notifyFrame(from, (byte) 0x62, at(d, 0), at(d, 1), (byte) (ok ? 1 : 0));
                break;
            }
            default:
                break;
        }
    }

    /** Time-lapse (43): 01 a point, 02 the points, 03 run (02 preview, 03 shoot), 04 at the start (acknowledged), 06 progress (the app's), 07 cancel, 08 finish. */
    private void timeLapse(byte[] d) {
        switch (at(d, 0)) {
            case 1: {
                byte[] p = new byte[10];
                p[0] = 1;
                p[1] = at(d, 1);
                for (int i = 0; i < 4; i++) {
                    p[2 + i] = (byte) (pan >> (8 * i));
                    p[6 + i] = (byte) (tilt >> (8 * i));
                }
                notifyFrame(GIMBAL, (byte) 0x43, p);
                break;
            }
            case 2:
                timeLapsePoints = Arrays.copyOfRange(d, 2, d.length);
                notifyFrame(GIMBAL, (byte) 0x43, (byte) 2, (byte) (at(d, 1) * 8 == timeLapsePoints.length ? 1 : 0));
                break;
            case 3:
                timeLapseRunning = true;
                notifyFrame(GIMBAL, (byte) 0x43, (byte) 3, at(d, 1));
                break;
            case 4: // the app's acknowledgement of the gimbal's "at the start" (04)
            case 6: // the app's progress: the index of its last photo
                break; // neither is answered (an answer is the gimbal's own 04 or progress query, which the app answers again)
            case 7:
                timeLapseRunning = false;
                notifyFrame(GIMBAL, (byte) 0x43, (byte) 7);
                break;
            case 8:
                timeLapseRunning = false;
                notifyFrame(GIMBAL, (byte) 0x43, (byte) 8, (byte) 3);
                break;
        }
    }
}
