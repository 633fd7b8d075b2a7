/*
 * Per-user state for the ky device. It bundles an in-memory BluetoothState with persisted KyModel
 * settings, a counter and its flag. create fills every field. getBluetoothState rebuilds the
 * Bluetooth state whenever it is null, because that field is marked @Ignore and is not stored.
 */
package com.brilevex.common.model.ky;

import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("KyUserInfo")
public class KyUserInfo extends BaseModel {

    @Ignore
    //非数据库存储数据
    private BluetoothState bluetoothState;
    public KyModel kyModel;
    public int statNum;
    public boolean IsstatNum;

    /**
     * Never returns null: a missing state is replaced by a fresh one with an empty device map.
     */
    public BluetoothState getBluetoothState() {
        if (bluetoothState == null)
            bluetoothState = BluetoothState.create();
        return bluetoothState;
    }

    public void setBluetoothState(BluetoothState bluetoothState) {
        this.bluetoothState = bluetoothState;
    }

    public static KyUserInfo create() {
        return new KyUserInfo().init();
    }

    private KyUserInfo init() {
        bluetoothState = BluetoothState.create();
        kyModel = KyModel.create();
        statNum = 0;
        IsstatNum = false;
        return this;
    }

    @Override
    public String toString() {
        return "KyUserInfo{" +
                " , bluetoothState=" + bluetoothState +
                " , statNum=" + statNum +
                " , IsstatNum=" + IsstatNum +
                '}';
    }
}
