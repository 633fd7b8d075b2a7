/*
 * Holds the currently connected Bluetooth device and a map of connected devices, keyed by String.
 * Instances come only from create, which runs init so that the map starts empty rather than null.
 */
package com.brilevex.common.model.ky;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;
import com.brilevex.common.model.m1.BluetoothModel;
import com.brilevex.common.utils.Logger;

import java.util.HashMap;

@Table("BluetoothState")
public class BluetoothState extends BaseModel {

    public BluetoothModel connectBluetooth;
    public HashMap<String, BluetoothModel> connectedBluetooths;

    private BluetoothState() {
    }

    /**
     * The private constructor leaves connectedBluetooths null, so this factory is the only way to
     * get an instance with a usable map.
     */
    public static BluetoothState create() {
        return new BluetoothState().init();
    }

    private BluetoothState init() {
        Logger.i(TAG, "init");
        connectedBluetooths = new HashMap<>();
        return this;
    }

    @Override
    public String toString() {
        return "BluetoothState{" +
                "connectBluetooth=" + connectBluetooth +
                ", connectedBluetooths=" + connectedBluetooths +
                '}';
    }
}
