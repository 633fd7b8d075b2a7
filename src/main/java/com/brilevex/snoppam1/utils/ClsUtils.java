/*
 * Unpairs a Bluetooth device by invoking its public no-argument removeBond method through
 * reflection and returning the boolean it yields.
 */
package com.brilevex.snoppam1.utils;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * ClassName: ClsUtils
 * Description:反射调用方法 主要执行取消配对
 */
public class ClsUtils
{
    /**
     * 与设备解除配对
     */
    static public boolean removeBond(Class btClass, BluetoothDevice btDevice)
            throws Exception
    {
        // getMethod finds only public methods; lookup and invoke failures propagate to the caller.
        Method removeBondMethod = btClass.getMethod("removeBond");
        Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }
}
