/*
 * Three public bytes that callers fill and read directly; the class has no behavior.
 */
package com.brilevex.snoppam1.model;

/**
 * 设备回复，判断设备是否处于活跃状态
 */

public class DeviceActivite {

    public byte cmd;
    public byte data1;//第二个命令
    public byte data2;//结果
}
