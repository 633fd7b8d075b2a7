/*
 * Stored record of a Bluetooth device: address, display name, pairing password, match code, uuid,
 * discovery time and the connect type in use. setData fills in the address and name, strips a
 * known prefix from the name, and stamps the current time unless a time is given. Getters return
 * fields directly, and clearPassword drops the password.
 */
package com.brilevex.common.model.atom.m2model;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("BluetoothModel")
public class BluetoothModel extends BaseModel {



    //设备号
    public String deviceAddress;
    //设备名称
    public String deviceName;
    //配对密码
    public String password;
    //配对码
    public byte matchCode;
    //匹配标识码
    public String uuid;

    public long discoveryTime;




    /**
     * Connect kinds, each carrying a numeric code from 1 to 3 in type.
     */
    public enum ConnectType{

        CONNECT(1),
        MATCH(2),
        CLOSE(3);

        public int type;

        ConnectType(int type){
            this.type = type;
        }

    }
    //当前连接类型
    public ConnectType connectType;



    public BluetoothModel() {
        super();
    }

    /**
     * Uses System.currentTimeMillis() as the discovery time.
     */
    public BluetoothModel setData(String deviceAddress, String deviceName) {
        return setData(deviceAddress,deviceName,System.currentTimeMillis());
    }

    /**
     * The SP:ky: and SP:kp: forms are tested before plain SP:, since the plain check also matches
     * them and would leave ky: or kp: in the name. For example, "SP:ky:Cam01" becomes "Cam01".
     * Index 1 of the split is the text after the first marker, up to any second one.
     */
    public BluetoothModel setData(String deviceAddress, String deviceName, long discoveryTime) {

        if (deviceName.contains("SP:ky:")){
            deviceName = deviceName.split("SP:ky:", -1)[1];
        }else if (deviceName.contains("SP:kp:")){
            deviceName = deviceName.split("SP:kp:", -1)[1];
        }else if (deviceName.contains("SP:")){
            deviceName = deviceName.split("SP:", -1)[1];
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
     * Sets the password to null so it no longer appears in toString.
     */
    public void clearPassword(){
        if(password != null){
            password = null;
        }
    }

    @Override
    public String toString() {
        return "BluetoothModel{" +
                "deviceAddress='" + deviceAddress + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", password='" + password + '\'' +
                ", matchCode='" + matchCode + '\'' +
                ", uuid='" + uuid + '\'' +
                "} "+super.toString();
    }
}
