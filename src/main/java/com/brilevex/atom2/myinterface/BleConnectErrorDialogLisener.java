/*
 * Callback a Bluetooth connection error dialog uses to open the system Bluetooth screen.
 */
package com.brilevex.atom2.myinterface;

public interface BleConnectErrorDialogLisener {
    /**
     * 跳转到系统蓝牙
     */
    void gotoSystemBle();
}
