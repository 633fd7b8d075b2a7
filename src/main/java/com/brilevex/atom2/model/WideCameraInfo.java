/*
 * Stores three plain strings, a wide camera identifier, an extra scale value and a phone build
 * model, and renders them as text for logging.
 */
package com.brilevex.atom2.model;

import com.brilevex.common.model.BaseModel;

public class WideCameraInfo extends BaseModel {

    /**
     * Kept as a string, so any numeric parsing is left to the caller.
     */
    private String extraCameraScale;
    private String wideCameraID;
    private String phoneBuildModel;

    public String getExtraCameraScale() {
        return extraCameraScale;
    }

    public void setExtraCameraScale(String extraCameraScale) {
        this.extraCameraScale = extraCameraScale;
    }

    public String getWideCameraID() {
        return wideCameraID;
    }

    public void setWideCameraID(String wideCameraID) {
        this.wideCameraID = wideCameraID;
    }

    public String getPhoneBuildModel() {
        return phoneBuildModel;
    }

    public void setPhoneBuildModel(String phoneBuildModel) {
        this.phoneBuildModel = phoneBuildModel;
    }

    /**
     * Lists the phone model first, then the camera ID and the scale, each in single quotes; null
     * fields print as null.
     */
    @Override
    public String toString() {
        return "WideCameraInfo{" +
                "phoneBuildModel='" + phoneBuildModel + '\'' +
                ", wideCameraID='" + wideCameraID + '\'' +
                ", extraCameraScale='" + extraCameraScale + '\'' +
                '}';
    }
}
