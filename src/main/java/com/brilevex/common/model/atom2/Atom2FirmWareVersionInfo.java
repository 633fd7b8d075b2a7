/*
 * Persistent record of one firmware release in the Atom2FirmWareVersionInfo table: version,
 * release date, package size, description and download link, plus an int state. The nested
 * FirmWareVersionState class defines the state codes 0 to 3.
 */
package com.brilevex.common.model.atom2;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

/**
 * 固件版本实体类
 */
@Table("Atom2FirmWareVersionInfo")
public class Atom2FirmWareVersionInfo extends BaseModel {
    private static final long serialVersionUID = 7981560250804078637L;
    /**
     * 最新版本
     */
    public String latestVersion;
    /**
     * 发布日期
     */
    public String releaseDate;
    /**
     * ROM包大小
     */
    public String romSize;
    /**
     * 发布内容
     */
    public String releaseDescription;
    /**
     * 链接
     */
    public String romUrl;
    /**
     * 检测发行版本的情况
     */
    public int state;

    @Override
    public String toString() {
        // Prints state inside quotes like the string fields and appends BaseModel's own toString.
        return "FirmWareVersionInfo{" +
                "latestVersion='" + latestVersion + '\'' +
                ", releaseDate='" + releaseDate + '\'' +
                ", romSize='" + romSize + '\'' +
                ", releaseDescription='" + releaseDescription + '\'' +
                ", romUrl='" + romUrl + '\'' +
                ", state='" + state + '\'' +
                "} " + super.toString();
    }

    /**
     * Codes: 0 a release is available, 1 a request timed out, 2 no network, 3 a server error.
     */
    public static class FirmWareVersionState {
        //检测到有可发行版本
        public static final int FIRMWAREVERSION_AVAILABLE = 0;
        //超时
        public static final int YUNTAI_REQUEST_TIME_OUT = 1;
        //没有网络
        public static final int NETWORK_UNAVAILABLE = 2;
        //服务器异常
        public static final int SERVER_EXCEPTION = 3;
    }
}
