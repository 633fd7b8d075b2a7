/*
 * Holds the chosen options for each shooting mode (video, panorama, photo, static time-lapse, slow
 * motion) plus the manual ISO, shutter, EV and white-balance controls, persisted through LiteOrm.
 * Every value has a field default, so a fresh instance already holds a complete set of choices
 * before anything is saved. Each manual control pairs an int position with an auto flag that
 * starts true.
 */
package com.brilevex.common.model.atom2;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("SettingsParameter")
public class ShootingModelParameter extends BaseModel {
    private static final long serialVersionUID = 1234567891004L;
    //视频
    public String videoResulution = null;
    public int videoFPS = 2;
    public int videoFormat = 0;
    //全景
    public int panoramaResolution = 0;
    public int pictureCountDown = 0;
    public int pictureFormat = 0;
    public int pictureQuality = 0;
    public int pictureSize = 0;

    //静止延时

    public int shootingDelayStartAngle = 8;
    public int shootingDelayEndAngle = 26;
    public int shootingDelayInterval = 0;
    public int shootingDelayDurationg = 0;
    public int delayKeepScreenOn = 0;

    public int panoramaAngle = 0;
    public int shootingTrackDelayDurationg = 0;

    //慢动作
    public int slowSpeed = 0;


    /**
     * Each position pairs with the auto flag after it, and all four flags default to true.
     */
    public int isoPosition = 0;
    public boolean isoAuto = true;
    public int shutterPosition = 0;
    public boolean shutterAuto = true;
    public int evPosition = 0;
    public boolean evAuto = true;
    public int wbPosition = 0;
    public boolean wbAuto = true;

    @Override
    public String toString() {
        // Leaves out panoramaResolution, shootingDelayEndAngle and the four auto flags, so those
        // never show in the printed text.
        return "ShootingModelParameter{" +
                "videoResulution=" + videoResulution +
                ", videoFPS=" + videoFPS +
                ", videoFormat=" + videoFormat +
                ", pictureCountDown=" + pictureCountDown +
                ", pictureFormat=" + pictureFormat +
                ", pictureQuality=" + pictureQuality +
                ", pictureSize=" + pictureSize +
                ", shootingDelayAngle=" + shootingDelayStartAngle +
                ", delayShootingInterval=" + shootingDelayInterval +
                ", shootingDelayDurationg=" + shootingDelayDurationg +
                ", shootingTrackDelayDurationg=" + shootingTrackDelayDurationg +
                ", delayKeepScreenOn=" + delayKeepScreenOn +
                ", panoramaAngle=" + panoramaAngle +
                ", slowSpeed=" + slowSpeed +
                ", isoPosition=" + isoPosition +
                ", shutterPosition=" + shutterPosition +
                ", evPosition=" + evPosition +
                ", wbPosition=" + wbPosition +
                "\n}";
    }
}
