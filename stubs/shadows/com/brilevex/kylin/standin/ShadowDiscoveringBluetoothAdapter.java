// Stands in for the system's Bluetooth discovery (android.bluetooth.BluetoothAdapter.startDiscovery):
// on Robolectric's ShadowBluetoothAdapter, a started discovery "finds" every device registered with
// addDiscoverable, sending ACTION_DISCOVERY_STARTED, then one ACTION_FOUND per device (it sends no
// ACTION_DISCOVERY_FINISHED). Registered in robolectric.properties.
package com.brilevex.kylin.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

@Implements(BluetoothAdapter.class)
public class ShadowDiscoveringBluetoothAdapter extends ShadowBluetoothAdapter {
    private static final List<BluetoothDevice> discoverable = new ArrayList<>();

    public static synchronized void addDiscoverable(BluetoothDevice device) {
        if (!discoverable.contains(device)) discoverable.add(device);
    }

    public static synchronized void removeDiscoverable(BluetoothDevice device) {
        discoverable.remove(device);
    }

    public static synchronized void resetDiscoverable() {
        discoverable.clear();
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        final Context context = RuntimeEnvironment.getApplication();
        final List<BluetoothDevice> found;
        synchronized (ShadowDiscoveringBluetoothAdapter.class) {
            found = new ArrayList<>(discoverable);
        }
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            for (BluetoothDevice device : found) {
                context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
            }
        });
        return started;
    }
}
