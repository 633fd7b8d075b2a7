/*
 * Empty class with only a no-argument constructor; it holds no state or behavior.
 */
package com.huawei.hms.mlsdk.gesture;

public class HandKeypointBuilderMarker {
    public HandKeypointBuilderMarker() {
    }
}
