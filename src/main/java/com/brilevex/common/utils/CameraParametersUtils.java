package com.brilevex.common.utils;

import android.content.res.Resources;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.DisplayMetrics;

import com.brilevex.common.model.common.CameraSize;

import java.util.List;

/**
 * The screen's size and notch height the camera screens lay themselves out by, the heights of the
 * home and M2 camera views, and the automatic focus, exposure and white balance settings every
 * preview request (camera2) or legacy camera starts from.
 */
public class CameraParametersUtils {
    private static CameraParametersUtils instance;

    private CameraSize screenSize;
    private int notchHeight;
    private int brilevexViewHeight;
    private int m2CameraViewHeight;

    public static synchronized CameraParametersUtils getIntance() {
        if (instance == null) {
            instance = new CameraParametersUtils();
        }
        return instance;
    }

    /**
     * The size set by the first screen; the display's own size until then.
     */
    public CameraSize getScreenSize() {
        if (screenSize == null) {
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            return new CameraSize(dm.widthPixels, dm.heightPixels, null);
        }
        return screenSize;
    }

    public void setScreenSize(CameraSize screenSize) {
        this.screenSize = screenSize;
    }

    public int getNotchHeight() {
        return notchHeight;
    }

    public void setNotchHeight(int notchHeight) {
        this.notchHeight = notchHeight;
    }

    public int getBrilevexViewHeight() {
        return brilevexViewHeight;
    }

    public void setBrilevexViewHeight(int brilevexViewHeight) {
        this.brilevexViewHeight = brilevexViewHeight;
    }

    public int getM2CameraViewHeight() {
        return m2CameraViewHeight;
    }

    public void setM2CameraViewHeight(int m2CameraViewHeight) {
        this.m2CameraViewHeight = m2CameraViewHeight;
    }

    /**
     * Automatic 3A on the preview request: continuous video focus where the camera has it (else
     * auto focus, else none), auto exposure, auto white balance and auto antibanding.
     */
    public CaptureRequest.Builder getBuilder(CameraCharacteristics characteristics, CaptureRequest.Builder builder) {
        if (builder == null) {
            return null;
        }
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        int[] afModes = characteristics == null ? null : characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (contains(afModes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        } else if (contains(afModes, CameraMetadata.CONTROL_AF_MODE_AUTO)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        } else {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        }
        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO);
        return builder;
    }

    /**
     * The legacy camera's counterpart: continuous video focus where offered, auto white balance
     * and antibanding where offered.
     */
    public Camera.Parameters getParameters(Camera.Parameters parameters) {
        if (parameters == null) {
            return null;
        }
        if (contains(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (contains(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        if (contains(parameters.getSupportedWhiteBalance(), Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
        if (contains(parameters.getSupportedAntibanding(), Camera.Parameters.ANTIBANDING_AUTO)) {
            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
        }
        return parameters;
    }

    private static boolean contains(int[] values, int value) {
        if (values == null) return false;
        for (int v : values) {
            if (v == value) return true;
        }
        return false;
    }

    private static boolean contains(List<String> values, String value) {
        return values != null && values.contains(value);
    }
}
