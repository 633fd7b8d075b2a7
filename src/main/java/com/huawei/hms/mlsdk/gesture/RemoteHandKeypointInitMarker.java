/*
 * Empty class used as the parameter type of RemoteHandKeypointInitializer's constructor, which
 * ignores it.
 */
package com.huawei.hms.mlsdk.gesture;

public class RemoteHandKeypointInitMarker {
    public RemoteHandKeypointInitMarker() {
    }
}
