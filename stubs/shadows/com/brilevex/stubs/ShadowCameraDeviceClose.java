/*
 * Stand-in for the camera device's close as Android does it: closing a device that is already
 * closed does nothing (Robolectric's device posts onClosed again and fails its camera thread).
 */
package com.brilevex.stubs;

import android.hardware.camera2.impl.CameraDeviceImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowCameraDeviceClose extends ShadowCameraDeviceImpl {
    private boolean closing;

    @Override
    @Implementation
    protected void close() {
        if (closing) return;
        closing = true;
        super.close();
    }
}
