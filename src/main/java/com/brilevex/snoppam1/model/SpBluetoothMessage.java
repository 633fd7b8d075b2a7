/*
 * Pairs a reply byte array with a success flag; the private no-argument constructor makes callers
 * supply both values.
 */
package com.brilevex.snoppam1.model;

/**
 * 回复的信息
 */

public class SpBluetoothMessage {
    public byte[] messageData = null;//回复的信息
    public boolean messageState;//信息的状态，true成功，false失败

    private SpBluetoothMessage() {

    }

    public SpBluetoothMessage(byte[] messageData, boolean messageState) {
        this.messageData = messageData;
        this.messageState = messageState;
    }
}
