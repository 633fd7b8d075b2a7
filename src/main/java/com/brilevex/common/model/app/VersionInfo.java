package com.brilevex.common.model.app;

import java.io.Serializable;

/**
 * The app version the server offers (queryappversion).
 */
public class VersionInfo implements Serializable {
    private String id;
    private String versionName;
    private String versionCode;
    private String versionDesc;
    private String versionSize;
    private String downloadUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionDesc() {
        return versionDesc;
    }

    public void setVersionDesc(String versionDesc) {
        this.versionDesc = versionDesc;
    }

    public String getVersionSize() {
        return versionSize;
    }

    public void setVersionSize(String versionSize) {
        this.versionSize = versionSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    public String toString() {
        return "VersionInfo{id=" + id + ", versionName=" + versionName + ", versionCode=" + versionCode
                + ", versionSize=" + versionSize + ", downloadUrl=" + downloadUrl + '}';
    }
}
