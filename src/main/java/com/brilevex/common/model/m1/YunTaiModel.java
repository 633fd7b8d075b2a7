/*
 * Persisted m1 device settings: follow and regulate strengths with defaults of 50 and 15, a
 * version string, track and shoot command pairs, and firmware info. create is the only entry
 * point. It sets version to "0", creates a blank FirmWareVersionInfo, which is @Ignore and not
 * saved, and creates fixed default command pairs.
 */
package com.brilevex.common.model.m1;

import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("YunTaiModel")
public class YunTaiModel extends BaseModel {
    public OrderModel trackOrder;//跟随
    public OrderModel shootOrder;//拍摄
    public int horizontalFollow = 50;
    public int verticalFollow = 50;
    public int horizontalRegulate = 15;
    public int verticalRegulate = 15;
    public String version;
    @Ignore
    public FirmWareVersionInfo firmWareVersionInfo;

    private YunTaiModel() {
    }

    public static YunTaiModel create() {
        return new YunTaiModel().init();
    }

    private YunTaiModel init() {
        version = "0";
        firmWareVersionInfo = new FirmWareVersionInfo();
        // The casts are needed because 0x82 and 0x86 lie outside the signed byte range, so they
        // are stored as the negative values -126 and -122.
        trackOrder = new OrderModel((byte) 0x82, (byte) 0x06);
        shootOrder = new OrderModel((byte) 0x86, (byte) 0x09);
        return this;
    }

    @Override
    public String toString() {
        return "YunTaiModel{" +
                "trackOrder=" + trackOrder +
                ", shootOrder=" + shootOrder +
                ", horizontalFollow=" + horizontalFollow +
                ", verticalFollow=" + verticalFollow +
                ", horizontalRegulate=" + horizontalRegulate +
                ", verticalRegulate=" + verticalRegulate +
                ", version='" + version + '\'' +
                ", firmWareVersionInfo=" + firmWareVersionInfo +
                "} " + super.toString();
    }
}
