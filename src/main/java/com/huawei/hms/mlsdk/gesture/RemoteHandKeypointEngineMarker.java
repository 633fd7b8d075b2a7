/*
 * Empty class used as the parameter type of RemoteOnDeviceHandKeypoint's constructor, which
 * ignores it.
 */
package com.huawei.hms.mlsdk.gesture;

public class RemoteHandKeypointEngineMarker {
    public RemoteHandKeypointEngineMarker() {
    }
}
