/*
 * Holds the current user's camera configuration, stored through the LiteOrm table Atom2UserInfo
 * and built only through create(). The camera parameter sets do not exist until setContext builds
 * a back set with id 0 and a front set with id 1, and makes back the active one.
 * resetCameraDirection and resetExtraCamera then repoint camera2Parameters at one of the prepared
 * sets. The settings, shooting-mode, beauty and YuntaiParam objects are created along with the
 * instance.
 */
package com.brilevex.common.model.atom2;

import android.content.Context;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

/**
 * 记录当前用户配置
 */
@Table("Atom2UserInfo")
public class Atom2UserInfo extends BaseModel {
    private static final long serialVersionUID = 1234567891001L;

    private Atom2UserInfo() {
    }

    public static Atom2UserInfo create() {
        return new Atom2UserInfo();
    }

    public void setContext(Context context) {
        camera2Parameters_front = new Atom2Camera2Parameters(context, 1);
        camera2Parameters_back = new Atom2Camera2Parameters(context, 0);
        camera2Parameters = camera2Parameters_back;
        cameraParameter = new Atom2CameraParameter();
    }

    /**
     * Needs setContext first, because before that call the front and back fields are null and
     * camera2Parameters would become null.
     */
    public void resetCameraDirection(boolean front) {
        if (front) {
            camera2Parameters = camera2Parameters_front;
        } else {
            camera2Parameters = camera2Parameters_back;
        }
    }

    /**
     * The extra set is built only on the first call; later calls reuse it and ignore the context
     * and id passed in.
     */
    public void resetExtraCamera(Context context, int id) {
        if (camera2Parameters_extra == null) {
            camera2Parameters_extra = new Atom2Camera2Parameters(context, id);
            camera2Parameters_extra.switchExtraCameraId(true);
        }
        camera2Parameters = camera2Parameters_extra;
    }

    /**
     * Does nothing while no set is active; otherwise it picks front when the active set reports id
     * 1 and back for any other id.
     */
    public void initCameraParameters() {
        if (camera2Parameters == null) {
            return;
        }
        resetCameraDirection(camera2Parameters.getCameraId() == 1);
    }


    public Atom2Camera2Parameters camera2Parameters;
    public Atom2Camera2Parameters camera2Parameters_back;
    public Atom2Camera2Parameters camera2Parameters_front;
    public Atom2Camera2Parameters camera2Parameters_extra;
    public Atom2CameraParameter cameraParameter;

    public SettingsParameter settingsParameter = new SettingsParameter();
    public ShootingModelParameter shootingModelParameter = new ShootingModelParameter();
    /**
     * 当前的拍摄模式
     */
    public int currentShootingModel = 3;
    /**
     * 当前的跟随模式
     */
    public int currentFollowingModel = 0;
    /**
     * 缓存模式ID,  不是当前模式ID
     */
    public int preModelID = 3;

    public float zoomValue = 1f;
    public float foucingValue = 0.5f;
    public String LatestBluetoothDevice;

    @Override
    public String toString() {
        return "Atom2UserInfo{" +
                "settingsParameter=" + settingsParameter +
                ", shootingModelParameter=" + shootingModelParameter +
                ", currentShootingModel=" + currentShootingModel +
                ", currentFollowingModel=" + currentFollowingModel +
                ", zoomValue=" + zoomValue +
                ", foucingValue=" + foucingValue +
                "\n}";
    }

    public Atom2BeautyParam beautyParam = new Atom2BeautyParam();

    public YuntaiParam yuntaiParam = new YuntaiParam();


}
