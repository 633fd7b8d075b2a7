// Stands in for the Kylin gimbal (M "SP:ky..." / Pro "SP:kp...") on Robolectric's Bluetooth shadows:
// it is found by discovery (ShadowDiscoveringBluetoothAdapter), offers service fff0 with the write
// characteristic fff1 and the notify characteristic fff2, reads every frame the app writes
// (01 AA cmd payload, or 0x55 ... CRC 0x5A packs sent in 20-byte pieces) and answers on fff2 as
// YunTaiHelper parses it: password match, heartbeat, lock head, parameters, motor strength,
// calibrations, zoom speed, board versions, panorama, time-lapse and firmware packages.
package com.brilevex.kylin.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class KylinGimbal {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /** How long the gimbal takes per panorama photo, per time-lapse point, and per calibration. */
    public static final long PHOTO_MS = 300, POINT_MS = 20, CALIBRATION_MS = 500;

    public final BluetoothDevice device;
    public String password = "000000";
    /** In range and powered: answers connections and frames. */
    public boolean on = true;
    /** False while the gimbal hangs: the link stays up but nothing is answered. */
    public boolean answering = true;

    // what the app has set on the gimbal
    public final List<byte[]> frames = new ArrayList<>();
    public boolean lockHead;
    public int strength = -1;
    public int zoomSpeed = -1;
    public int[] parameters;
    public boolean cameraPower;
    public int rockerPitch, rockerYaw;
    public int[] timeLapseParams;
    public final List<int[]> timeLapsePoints = new ArrayList<>();
    public final List<int[]> singlePoints = new ArrayList<>();
    /** 0 idle, 1 previewing, 2 shooting. */
    public int timeLapseState;
    public boolean panoramaRunning;
    public int panoramaRemaining;
    public int[] panoramaSettings;
    /** Board number (KYxx) to version {major, minor, patch}; boards 10 and 11 are the new A and B. */
    public final Map<Integer, int[]> versions = new LinkedHashMap<>();
    /** Firmware images received per board, and the boards the app finished. */
    public final Map<Integer, ByteArrayOutputStream> images = new HashMap<>();
    public final List<Integer> flashedBoards = new ArrayList<>();
    public boolean allDataOver;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private int firmwareBoard = -1;
    private boolean timeLapseFormal;
    private final List<int[]> pendingPoints = new ArrayList<>();
    private byte[] pack;
    private int packLength;

    /**
     * Creates the gimbal under the given name (prefix SP:ky for the M, SP:kp for the Pro) and
     * address, turns the adapter on and makes it discoverable.
     */
    public static KylinGimbal install(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        KylinGimbal gimbal = new KylinGimbal(device);
        ShadowDiscoveringBluetoothAdapter.addDiscoverable(device);
        return gimbal;
    }

    private KylinGimbal(BluetoothDevice device) {
        this.device = device;
        int[] v100 = {1, 0, 0};
        for (int board : new int[]{0, 1, 2, 3, 4, 7, 15}) versions.put(board, v100.clone());
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** Gives the Pro's new A and B boards (answered after the main version). */
    public KylinGimbal withNewBoards(int[] a, int[] b) {
        versions.put(10, a);
        versions.put(11, b);
        return this;
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        if (!on) return;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(write);
        service.addCharacteristic(notifyChar);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyChar);
        app = shadow.getGattCallback();
        gatt = newGatt;
        notify = notifyChar;
        shadow.setGattCallback(new Tap(app, shadow));
        main.post(() -> {
            if (on && gatt == newGatt) newGatt.connect();
        });
    }

    /** Goes out of range: the link drops and no new connection is answered. */
    public void powerOff() {
        on = false;
        main.removeCallbacksAndMessages(null);
        final BluetoothGatt g = gatt;
        final BluetoothGattCallback cb = app;
        gatt = null;
        if (g != null && cb != null) {
            main.post(() -> cb.onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    public void powerOn() {
        on = true;
    }

    /** Forwards every callback to the app's and reads what the app wrote. */
    private class Tap extends BluetoothGattCallback {
        final BluetoothGattCallback to;
        final ShadowBluetoothGatt shadow;

        Tap(BluetoothGattCallback to, ShadowBluetoothGatt shadow) {
            this.to = to;
            this.shadow = shadow;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            to.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            to.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            to.onCharacteristicWrite(g, c, status);
            byte[] written = shadow.getLatestWrittenBytes();
            if (on && g == gatt && written != null && WRITE.equals(c.getUuid())) {
                receive(written.clone());
            }
        }
    }

    private void reply(int... bytes) {
        final byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
        final BluetoothGatt g = gatt;
        main.post(() -> {
            if (!on || !answering || g != gatt || g == null) return;
            notify.setValue(frame);
            app.onCharacteristicChanged(g, notify, frame);
        });
    }

    private void answer(int cmd, int... data) {
        int[] f = new int[data.length + 3];
        f[0] = 0x01;
        f[1] = 0xAA;
        f[2] = cmd;
        System.arraycopy(data, 0, f, 3, data.length);
        reply(f);
    }

    private static int u16(byte[] v, int i) {
        return (v[i] & 0xFF) | (v[i + 1] & 0xFF) << 8;
    }

    private static int s16(byte[] v, int i) {
        return (short) u16(v, i);
    }

    /** One write from the app: a piece of a 0x55 pack, or a whole 01 AA command. */
    void receive(byte[] v) {
        frames.add(v);
        if (pack != null || (v.length > 1 && v[0] == 0x55)) {
            collectPack(v);
        } else if (v.length >= 3 && v[0] == 0x01 && v[1] == (byte) 0xAA) {
            command(v);
        }
    }

    private void collectPack(byte[] v) {
        if (pack == null) {
            packLength = v[1] & 0xFF;
            pack = new byte[0];
        }
        byte[] joined = new byte[pack.length + v.length];
        System.arraycopy(pack, 0, joined, 0, pack.length);
        System.arraycopy(v, 0, joined, pack.length, v.length);
        pack = joined;
        if (pack.length < packLength) return;
        byte[] p = pack;
        pack = null;
        boolean good = p.length == packLength && p[p.length - 1] == 0x5A && crc(p, 1, p.length - 3) == p[p.length - 2];
        if (firmwareBoard >= 0) {
            int index = u16(p, 2);
            if (good) {
                images.computeIfAbsent(firmwareBoard, k -> new ByteArrayOutputStream()).write(p, 6, p.length - 8);
                answer(0x92, index & 0xFF, index >> 8 & 0xFF);
            }
        } else {
            if (good) {
                for (int i = 6; i + 3 < p.length - 2; i += 4) pendingPoints.add(new int[]{s16(p, i), s16(p, i + 2)});
            }
            answer(0xB3, 0x02, good ? 1 : 0);
        }
    }

    /** CRC-8, start 0xFF, polynomial 0x4D, over len bytes from off: the packs' check byte. */
    static byte crc(byte[] b, int off, int len) {
        int c = 0xFF;
        for (int i = off; i < off + len; i++) {
            c ^= b[i];
            for (int k = 0; k < 8; k++) c = (c & 0x80) != 0 ? (c << 1) ^ 0x4D : c << 1;
        }
        return (byte) c;
    }

    private void command(byte[] v) {
        int cmd = v[2] & 0xFF;
        int a = v.length > 3 ? v[3] & 0xFF : 0;
        int b = v.length > 4 ? v[4] & 0xFF : 0;
        switch (cmd) {
            case 0x51: // password
                String given = new String(v, 3, v.length - 3);
                answer(0x51, given.equals(password) ? 20 : 0);
                break;
            case 0x10: // heartbeat
                answer(0x10);
                break;
            case 0x45: // the app leaves
                break;
            case 0x11: // drift calibration
                main.postDelayed(() -> answer(0x11, 0x01, 0x01), CALIBRATION_MS);
                break;
            case 0x12: // lock head
                lockHead = a == 1;
                answer(0x12, lockHead ? 1 : 0);
                break;
            case 0x35:
                answer(0x35, lockHead ? 1 : 0);
                break;
            case 0x13:
                pidCommand(v, a, b);
                break;
            case 0x2A:
                zoomSpeed = a;
                answer(0x2A, 1);
                break;
            case 0x22: // joystick: pitch speed, yaw speed
                rockerPitch = s16(v, 3);
                rockerYaw = s16(v, 5);
                break;
            case 0x26:
                panorama(v, a);
                break;
            case 0xB1:
                timeLapseParams = new int[]{u16(v, 3), u16(v, 5), u16(v, 7), u16(v, 9)};
                answer(0xB1, 1);
                break;
            case 0xB2:
                singlePoints.add(new int[]{s16(v, 4), s16(v, 6)});
                answer(0xB2, a, 1);
                if (a == 0x02 || a == 0x03) runTimeLapse(a == 0x03 ? 2 : 1, 1);
                break;
            case 0xB3:
                timeLapse(a, b);
                break;
            case 0xB4:
                answer(0xB4, timeLapseState);
                break;
            case 0xA4: // versions: the main board, then the new A and B boards it has
                int[] m = versions.get(0);
                answer(0xA4, m[0], m[1], m[2]);
                for (int board : new int[]{10, 11}) {
                    int[] n = versions.get(board);
                    if (n != null) answer(0x2B, board, n[0], n[1], n[2]);
                }
                break;
            case 0xA1: { // one small board's version
                int[] n = versions.get(a);
                if (n != null) answer(0xA1, a, n[0], n[1], n[2]);
                break;
            }
            case 0x90: // firmware start for a board
                firmwareBoard = a;
                images.remove(a);
                answer(0x90, 0);
                break;
            case 0xA2: // a board's image is complete
                boolean ok = firmwareBoard == a && images.containsKey(a);
                if (ok) flashedBoards.add(a);
                firmwareBoard = -1;
                answer(0xA3, ok ? 1 : 0);
                break;
            case 0xA5: // the whole update is over
                allDataOver = true;
                firmwareBoard = -1;
                answer(0xA5, flashedBoards.isEmpty() ? 0 : 1);
                break;
            default:
                break;
        }
    }

    private void pidCommand(byte[] v, int a, int b) {
        switch (a) {
            case 0x01: // follow and regulate
                parameters = new int[]{v[4], v[5], v[6], v[7]};
                answer(0x13, 0x01, 1);
                break;
            case 0x02: // motor strength
                strength = b;
                answer(0x13, 0x02, b <= 3 ? 1 : 0);
                break;
            case 0x26: // six-face calibration
                main.postDelayed(() -> answer(0x13, 0x26, 1), CALIBRATION_MS);
                break;
            case 0x27:
                cameraPower = true;
                break;
            case 0x28:
                cameraPower = false;
                break;
            default:
                break;
        }
    }

    private final Runnable panoramaPhoto = new Runnable() {
        @Override
        public void run() {
            if (!panoramaRunning) return;
            panoramaRemaining--;
            answer(0x26, 0x04, panoramaRemaining & 0xFF, panoramaRemaining >> 8 & 0xFF);
            if (panoramaRemaining <= 0) panoramaRunning = false;
            else main.postDelayed(this, PHOTO_MS);
        }
    };

    private void panorama(byte[] v, int sub) {
        switch (sub) {
            case 0x01:
                panoramaSettings = new int[]{v[4] & 0xFF, v[5] & 0xFF, u16(v, 6), u16(v, 8)};
                panoramaRemaining = panoramaSettings[0] * panoramaSettings[1];
                panoramaRunning = panoramaRemaining > 0;
                answer(0x26, 0x01, 1);
                main.postDelayed(panoramaPhoto, PHOTO_MS);
                break;
            case 0x02:
                panoramaRunning = false;
                main.removeCallbacks(panoramaPhoto);
                answer(0x26, 0x02, 1);
                break;
            case 0x03:
                answer(0x26, 0x03, panoramaRunning ? 1 : 0, panoramaRemaining & 0xFF, panoramaRemaining >> 8 & 0xFF);
                break;
            default:
                break;
        }
    }

    private final Runnable timeLapseDone = () -> {
        timeLapseState = 0;
        answer(0xB3, 0x05, 0);
    };

    private void runTimeLapse(int state, int points) {
        timeLapseState = state;
        answer(0xB3, 0x05, state);
        main.removeCallbacks(timeLapseDone);
        main.postDelayed(timeLapseDone, Math.max(1, points) * POINT_MS);
    }

    private void timeLapse(int sub, int flag) {
        switch (sub) {
            case 0x01: // points follow; flag 1 for a real run, 0 for a preview
                timeLapseFormal = flag == 1;
                pendingPoints.clear();
                answer(0xB3, 0x01, timeLapseState == 0 ? 1 : 0);
                break;
            case 0x03: // all points sent: the run starts
                timeLapsePoints.clear();
                timeLapsePoints.addAll(pendingPoints);
                answer(0xB3, 0x03, pendingPoints.isEmpty() ? 0 : 1);
                if (!pendingPoints.isEmpty()) runTimeLapse(timeLapseFormal ? 2 : 1, pendingPoints.size());
                break;
            case 0x04: // stop taking photos
                main.removeCallbacks(timeLapseDone);
                answer(0xB3, 0x04, 1);
                timeLapseDone.run();
                break;
            default:
                break;
        }
    }
}
