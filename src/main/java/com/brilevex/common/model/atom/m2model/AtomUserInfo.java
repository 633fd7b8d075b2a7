/*
 * Stored user profile holding camera settings for both lenses and the latest connected device.
 * create() returns an empty object, and setContext(context) must follow to build the parameter
 * sets; after that, camera2Parameters and LcameraParameters point at the back set.
 * resetCameraDirection switches both current references together between the front and back
 * objects. initCameraParameters reapplies that choice from the current camera id, as AtomAcount
 * does after loading the profile.
 */
package com.brilevex.common.model.atom.m2model;

import android.content.Context;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

/**
 * 用户信息model
 */
@Table("AtomUserInfo")
public class AtomUserInfo extends BaseModel{

    private static final long serialVersionUID = 798156025080457817L;
    /** 相机参数 */
    public CameraParameter HcameraParameter;
    /**
     * Current parameter set; init and resetCameraDirection make it the same object as the _front
     * or _back field, not a copy.
     */
    public Camera2Parameters camera2Parameters;
    public Camera2Parameters camera2Parameters_front;
    public Camera2Parameters camera2Parameters_back;
    public CameraParameters LcameraParameters;
    public CameraParameters LcameraParameters_front;
    public CameraParameters LcameraParameters_back;
    //最新连接设备信息
    public String LatestBluetoothDevice;



    private AtomUserInfo() {
        super();
    }


    /**
     * 创建一个对象
     *
     * @return a AtomUserInfo object
     */
    public static AtomUserInfo create() {
        return new AtomUserInfo();
    }
    public void setContext(Context context){
        init(context);
    }
    /**
     * Camera id 1 builds the front sets and 0 the back sets; the back set starts as current.
     */
    private AtomUserInfo init(Context context) {

        HcameraParameter = new CameraParameter();
        // 相机id：1 为前置，0 为后置
        camera2Parameters_front = new Camera2Parameters(context, 1);
        camera2Parameters_back = new Camera2Parameters(context, 0);
        LcameraParameters_front = new CameraParameters(context, 1);
        LcameraParameters_back = new CameraParameters(context, 0);
        camera2Parameters = camera2Parameters_back;
        LcameraParameters = LcameraParameters_back;
        return this;
    }

    /**
     * Both current references move together, so camera2Parameters and LcameraParameters always
     * refer to the same side after this call.
     */
    public void resetCameraDirection(boolean isFront){
        if (isFront){
            camera2Parameters = camera2Parameters_front;
            LcameraParameters = LcameraParameters_front;
        }else {
            camera2Parameters = camera2Parameters_back;
            LcameraParameters = LcameraParameters_back;
        }
    }
    /**
     * Returns early when no parameters exist yet; otherwise camera id 1 selects the front set, and
     * any other id selects the back set.
     */
    public void initCameraParameters(){
        if (this.camera2Parameters == null){
            return;
        }
        resetCameraDirection(this.camera2Parameters.getCameraId() == 1);
    }

    @Override
    public String toString() {
        return "AtomUserInfo{" +
                ", HcameraParameter='" + HcameraParameter + '\'' +
                ", camera2Parameters='" + camera2Parameters + '\'' +
                ", LcameraParameters='" + LcameraParameters + '\'' +
                ", LatestBluetoothDevice='" + LatestBluetoothDevice + '\'' +
                "} " + super.toString();
    }
}
