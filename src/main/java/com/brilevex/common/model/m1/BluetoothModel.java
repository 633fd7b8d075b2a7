/*
 * Persisted description of a Bluetooth device: its address, name, pairing password, match code,
 * uuid, connection type and discovery time. setData is the main writer. It strips a tag from the
 * advertised name, stores the address and name, stamps the discovery time, and returns this for
 * chaining.
 */
package com.brilevex.common.model.m1;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("BluetoothModel")
public class BluetoothModel extends BaseModel {
    public String deviceAddress;
    public String deviceName;
    public String password;
    public byte matchCode;
    public String uuid;
    public BluetoothModel.ConnectType connectType;
    public long discoveryTime;

    /**
     * Uses the current wall-clock time in milliseconds as the discovery time.
     */
    public BluetoothModel setData(String deviceAddress, String deviceName) {
        return setData(deviceAddress, deviceName, System.currentTimeMillis());
    }

    public BluetoothModel setData(String deviceAddress, String deviceName, long discoveryTime) {
        // The longer tags are tested before the bare SP: tag. If SP: were checked first, the name
        // SP:ky:Cam would keep ky:Cam instead of Cam. Splitting with a limit of 2 keeps everything
        // after the first occurrence of the tag, so X SP:kp:A:B becomes A:B. A null deviceName
        // throws a NullPointerException on this line.
        if (deviceName.contains("SP:ky:")) {
            String[] strings = deviceName.split("SP:ky:", 2);
            deviceName = strings[1];
        } else if (deviceName.contains("SP:kp:")) {
            String[] strings = deviceName.split("SP:kp:", 2);
            deviceName = strings[1];
        } else if (deviceName.contains("SP:")) {
            String[] strings = deviceName.split("SP:", 2);
            deviceName = strings[1];
        }
        this.deviceAddress = deviceAddress;
        this.deviceName = deviceName;
        this.discoveryTime = discoveryTime;
        return this;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPassword() {
        return password;
    }

    public byte getMatchCode() {
        return matchCode;
    }

    public String getUuid() {
        return uuid;
    }

    public long getDiscoveryTime() {
        return discoveryTime;
    }

    /**
     * Leaves password null; the null check only skips an assignment that would change nothing.
     */
    public void clearPassword() {
        if (password != null)
            password = null;
    }

    @Override
    public String toString() {
        return "BluetoothModel{" +
                "deviceAddress='" + deviceAddress + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", password='" + password + '\'' +
                ", matchCode='" + matchCode + '\'' +
                ", uuid='" + uuid + '\'' +
                "} " + super.toString();
    }

    public enum ConnectType {
        CONNECT(1), MATCH(2), CLOSE(3);
        public int type;

        ConnectType(int type) {
            this.type = type;
        }
    }
}
