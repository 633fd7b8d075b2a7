/*
 * Firmware release details held by YunTaiModel, with getters and setters for the latest version,
 * release date, description, ROM size and ROM URL, all kept as Strings. The class maps to the
 * table name FirmwareModel. YunTaiModel marks its reference to this class @Ignore, so that copy
 * stays in memory only.
 */
package com.brilevex.common.model.m1;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("FirmwareModel")
public class FirmWareVersionInfo extends BaseModel {
    /**
     * Holds the same serialVersionUID value as the ky FirmWareKyVersionInfo class.
     */
    private static final long serialVersionUID = 7981560250804078637L;
    private String latestVersion;
    private String releaseDate;
    private String releaseDescription;
    private String romSize;
    private String romUrl;

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getRomSize() {
        return romSize;
    }

    public void setRomSize(String romSize) {
        this.romSize = romSize;
    }

    public String getReleaseDescription() {
        return releaseDescription;
    }

    public void setReleaseDescription(String releaseDescription) {
        this.releaseDescription = releaseDescription;
    }

    public String getRomUrl() {
        return romUrl;
    }

    public void setRomUrl(String romUrl) {
        this.romUrl = romUrl;
    }

    @Override
    public String toString() {
        // Appends the BaseModel string after the closing brace, so the output reads
        // FirmWareVersionInfo{latestVersion='...', ...} followed by the base fields.
        return "FirmWareVersionInfo{" +
                "latestVersion='" + latestVersion + '\'' +
                ", releaseDate='" + releaseDate + '\'' +
                ", romSize='" + romSize + '\'' +
                ", releaseDescription='" + releaseDescription + '\'' +
                ", romUrl='" + romUrl + '\'' +
                "} " + super.toString();
    }
}
