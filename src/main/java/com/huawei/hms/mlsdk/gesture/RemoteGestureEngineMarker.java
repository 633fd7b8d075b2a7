/*
 * Empty class used as the parameter type of RemoteOnDeviceGesture's constructor, which ignores it.
 */
package com.huawei.hms.mlsdk.gesture;

public class RemoteGestureEngineMarker {
    public RemoteGestureEngineMarker() {
    }
}
