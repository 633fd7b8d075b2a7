package com.brilevex.common.model.m1;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;

import com.brilevex.common.helper.m1.CameraHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * What the M1 screens know of one camera: its id, camera2 characteristics and hardware level, the
 * legacy parameters, the sizes it offers and the values its exposure, ISO, white balance, zoom and
 * time-lapse controls step through.
 */
public class CameraModel {
    public CameraHelper.CameraID cameraID;
    public CameraCharacteristics cameraCharacteristics;
    public int leve;
    public Camera.Parameters parameters;
    public ArrayList<CameraSize> previerSizes = new ArrayList<>();
    public ArrayList<CameraSize> videoSizes = new ArrayList<>();
    public ArrayList<CameraSize> pictureSizes = new ArrayList<>();
    public CameraSize previewSize;
    public CameraSize cameraSize;
    public String[] whiteBalance = new String[0];
    public int maxZoom;
    public String[] isoDatas = new String[]{"auto", "100", "200", "400", "800", "1600"};
    /**
     * Seconds between time-lapse frames.
     */
    public String[] timelapseDatas = new String[]{"0.5", "1", "1.5", "2", "3", "5", "10"};

    public CameraModel(CameraHelper.CameraID cameraID) {
        this.cameraID = cameraID;
    }

    /**
     * The exposure compensation steps the camera allows, from its minimum to its maximum ("0"
     * alone before the parameters are read).
     */
    public String[] getExPosureData() {
        if (parameters == null) {
            return new String[]{"0"};
        }
        int min = parameters.getMinExposureCompensation();
        int max = parameters.getMaxExposureCompensation();
        List<String> data = new ArrayList<>();
        for (int i = min; i <= max; i++) {
            data.add(String.valueOf(i));
        }
        if (data.isEmpty()) {
            data.add("0");
        }
        return data.toArray(new String[0]);
    }
}
