/*
 * Persisted settings for the ky device: follow and regulate strengths, zoom speed, time-lapse
 * parameters and a wide-angle grid, each with a field default. Instances come only from create,
 * which also sets version to "0". toString prints every one of these fields.
 */
package com.brilevex.common.model.ky;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("KyModel")
public class KyModel extends BaseModel {
    /**
     * A fresh instance starts with 50 for both follow values and 15 for both regulate values.
     */
    public int horizontalFollow = 50;
    public int verticalFollow = 50;
    public int horizontalRegulate = 15;
    public int verticalRegulate = 15;
    public int zoomSpeed = 0;
    /**
     * Time-lapse defaults are an interval of 10, a total of 25 photos, and 0 for both angle and
     * exposure time; no units are defined here.
     */
    public int timeLapseInterval = 10;
    public int timeLapseSumPhoto = 25;
    public int timeLapseAngle = 0;
    public int timeLapseExposureTime = 0;
    public String version;

    /**
     * The wide-angle defaults describe a 1 by 1 grid, with 60 for both degree values.
     */
    public int wideAngleHorizontalNum = 1;
    public int wideAngleVerticalNum = 1;
    public int wideAngleHorizontalDegree = 60;
    public int wideAngleVerticalDegree = 60;

    private KyModel() {
    }

    public static KyModel create() {
        return new KyModel().init();
    }

    /**
     * Sets version to the string "0" so that it is non-null on any instance made through create.
     */
    private KyModel init() {
        this.version = "0";
        return this;
    }

    @Override
    public String toString() {
        // The label printed is YunTaiModel, and the first entry begins with a comma, giving output
        // such as YunTaiModel{, horizontalFollow=50, ...}.
        return "YunTaiModel{" +
                ", horizontalFollow=" + horizontalFollow +
                ", verticalFollow=" + verticalFollow +
                ", horizontalRegulate=" + horizontalRegulate +
                ", verticalRegulate=" + verticalRegulate +
                ", timeLapseInterval=" + timeLapseInterval +
                ", timeLapseSumPhoto=" + timeLapseSumPhoto +
                ", timeLapseAngle=" + timeLapseAngle +
                ", timeLapseExposureTime=" + timeLapseExposureTime +
                ", version='" + version + "'" +
                ", zoomSpeed='" + zoomSpeed + "'" +
                ", wideAngleHorizontalNum='" + wideAngleHorizontalNum + "'" +
                ", wideAngleVerticalNum='" + wideAngleVerticalNum + "'" +
                ", wideAngleHorizontalDegree='" + wideAngleHorizontalDegree + "'" +
                ", wideAngleVerticalDegree='" + wideAngleVerticalDegree + "'" +
                "} " + super.toString();
    }
}
