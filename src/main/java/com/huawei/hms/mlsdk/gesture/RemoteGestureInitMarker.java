/*
 * Empty class used as the parameter type of RemoteGestureInitializer's constructor, which ignores
 * it.
 */
package com.huawei.hms.mlsdk.gesture;

public class RemoteGestureInitMarker {
    public RemoteGestureInitMarker() {
    }
}
