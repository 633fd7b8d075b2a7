/*
 * Stored firmware release record for the FirmwareModel table: release date, description, package
 * size and download address, plus the M, B and overall latest version strings. Every value,
 * including the size, is kept as a string, so no parsing or version comparison happens here.
 */
package com.brilevex.common.model.atom.m2model;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("FirmwareModel")
public class FirmWareVersionInfo extends BaseModel {

    private static final long serialVersionUID = 7981560250804078637L;
    //发布日期
    public String releaseDate;
    //发布描述
    public String releaseDescription;
    //升级包大小
    public String romSize;
    //升级包链接地址
    public String romUrl;
    //主版本号
    public String M_latestVersion;
    public String B_latestVersion;
    //总版本号
    public String latestVersion;



    @Override
    public String toString() {
        return "FirmWareVersionInfo{" +
                "M_latestVersion='" + M_latestVersion + '\'' +
                "B_latestVersion='" + B_latestVersion + '\'' +
                "latestVersion='" + latestVersion + '\'' +
                ", releaseDate='" + releaseDate + '\'' +
                ", romSize='" + romSize + '\'' +
                ", releaseDescription='" + releaseDescription + '\'' +
                ", romUrl='" + romUrl + '\'' +
                "} "+super.toString();
    }
}
