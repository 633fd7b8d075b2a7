package com.brilevex.snoppam1.model;

/**
 * A gimbal found by a scan: its advertised name and its address.
 */
public class SpBleDevice {
    public String name;
    public String address;

    public SpBleDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
