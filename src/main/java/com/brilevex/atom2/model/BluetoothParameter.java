/*
 * Holds one Bluetooth device together with its pairing state, connection flag and title flag. Two
 * holders count as equal only when both wrap non-null devices that are equal.
 */
package com.brilevex.atom2.model;

import android.bluetooth.BluetoothDevice;

public class BluetoothParameter {
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public int getPairstate() {
        return pairstate;
    }

    public void setPairstate(int pairstate) {
        this.pairstate = pairstate;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public boolean isTitle() {
        return isTitle;
    }

    public void setTitle(boolean title) {
        isTitle = title;
    }

    private BluetoothDevice bluetoothDevice;
    private int pairstate;
    private boolean connect;
    private boolean isTitle = false;
    /**
     * Equality rests on the wrapped device alone, so pair state, connection and title flags are
     * ignored. Because the identity check runs first, a holder with a null device equals only
     * itself.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null){
            return false;
        }
        if(this == o){
            return  true;
        }
        if(o instanceof BluetoothParameter)
        {
            BluetoothParameter eobj=(BluetoothParameter)o;
            if(this.bluetoothDevice!=null&&eobj.bluetoothDevice!=null){
                return this.bluetoothDevice.equals(eobj.bluetoothDevice);
            }else {
                return false;
            }
        }
        return false;
    }

}
