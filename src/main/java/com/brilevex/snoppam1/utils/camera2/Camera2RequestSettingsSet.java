package com.brilevex.snoppam1.utils.camera2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

/**
 * Builds the capture requests FocusPresenter repeats on the preview.
 */
public class Camera2RequestSettingsSet {

    public CaptureRequest createRequest(CameraDevice camera, int template, Surface... targets)
            throws CameraAccessException {
        CaptureRequest.Builder builder = camera.createCaptureRequest(template);
        for (Surface target : targets) {
            builder.addTarget(target);
        }
        return builder.build();
    }
}
