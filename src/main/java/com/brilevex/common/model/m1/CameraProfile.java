/*
 * Camera settings for one camera, built from a CameraModel through create. Of its own fields, only
 * autoFocusX, width and height lack @Ignore and so are stored. Every other field, including
 * cameraID and cameraType, lives only in memory with its field default, such as iso -1, shutter
 * -1, recordMode 9, tipGrid "None" and timelapse 5.
 */
package com.brilevex.common.model.m1;

import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.helper.m1.CameraHelper;
import com.brilevex.common.model.BaseModel;

@Table("CameraProfile")
public class CameraProfile extends BaseModel {
    @Ignore
    public CameraHelper.CameraID cameraID;
    public int autoFocusX;
    @Ignore
    public int autoFocusY;
    @Ignore
    public int autoFocusWidth;
    @Ignore
    public int autoFocusHeight;

    public int width;
    public int height;
    @Ignore
    public int iso = -1;
    @Ignore
    public int whiteBalance = 0;
    @Ignore
    public int focus = 0;
    @Ignore
    public int exposure;
    @Ignore
    public long shutter = -1;
    @Ignore
    public long rotation;
    @Ignore
    public byte recordMode = 9;
    @Ignore
    public String tipGrid = "None";
    @Ignore
    public boolean flash = false;
    @Ignore
    public float timelapse = 5;
    @Ignore
    public CameraHelper.CameraType cameraType;

    private CameraProfile() {
    }

    public static CameraProfile create(CameraModel cameraModel) {
        return new CameraProfile().init(cameraModel);
    }

    /**
     * Accepts a null cameraModel, in which case cameraID stays null. Otherwise it copies the id
     * and sets recordMode to 9 again, which matches the field default.
     */
    private CameraProfile init(CameraModel cameraModel) {
        if (cameraModel != null) {
            this.cameraID = cameraModel.cameraID;
            recordMode = 9;
        }
        return this;
    }

    @Override
    public String toString() {
        return "CameraProfile{" +
                "cameraID=" + cameraID +
                ", autoFocusX=" + autoFocusX +
                ", autoFocusY=" + autoFocusY +
                ", autoFocusWidth=" + autoFocusWidth +
                ", autoFocusHeight=" + autoFocusHeight +
                ", width=" + width +
                ", height=" + height +
                ", iso=" + iso +
                ", whiteBalance=" + whiteBalance +
                ", focus=" + focus +
                ", exposure=" + exposure +
                ", shutter=" + shutter +
                ", rotation=" + rotation +
                ", recordMode=" + recordMode +
                ", tipGrid='" + tipGrid + '\'' +
                ", flash=" + flash +
                ", timelapse=" + timelapse +
                ", cameraType=" + cameraType +
                "} " + super.toString();
    }
}
