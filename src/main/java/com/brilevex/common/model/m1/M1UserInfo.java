/*
 * Top-level per-user state for the m1 device: the connected device, device settings, camera
 * profile, phone model, version info, app preferences and a map of connected devices. create
 * builds the settings, version info, app preferences and an empty map. It leaves cameraProfile
 * null until initCameraProfile is called, and connectBluetooth and phoneModel stay null until they
 * are assigned. versionInfo is @Ignore, so it is not persisted with the rest.
 */
package com.brilevex.common.model.m1;

import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;
import com.brilevex.common.model.app.VersionInfo;
import com.brilevex.common.utils.Logger;

import java.util.HashMap;

@Table("M1UserInfo")
public class M1UserInfo extends BaseModel {
    public BluetoothModel connectBluetooth;//当前连接到哪个设备
    public YunTaiModel yunTaiModel;
    public CameraProfile cameraProfile;
    public String phoneModel;
    @Ignore
    public VersionInfo versionInfo;
    public AppModel appModel;
    public HashMap<String, BluetoothModel> connectedBluetooths;

    private M1UserInfo() {
    }

    public static M1UserInfo create() {
        return new M1UserInfo().init();
    }

    private M1UserInfo init() {
        Logger.i(TAG, "init");
        connectedBluetooths = new HashMap<>();
        yunTaiModel = YunTaiModel.create();
        versionInfo = new VersionInfo();
        appModel = AppModel.create();
        return this;
    }

    /**
     * Replaces any existing profile. A null cameraModel still yields a profile, with a null
     * cameraID.
     */
    public void initCameraProfile(CameraModel cameraModel) {
        cameraProfile = CameraProfile.create(cameraModel);
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "connectBluetooth=" + connectBluetooth +
                ", yunTaiModel=" + yunTaiModel +
                ", cameraProfile=" + cameraProfile +
                ", phoneModel='" + phoneModel + '\'' +
                ", versionInfo=" + versionInfo +
                ", appModel=" + appModel +
                ", connectedBluetooths=" + connectedBluetooths +
                "} " + super.toString();
    }
}
