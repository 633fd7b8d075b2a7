// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// one analytics record (kept in memory; nothing is sent anywhere).
package com.huawei.hms.mlkit.common.ha;

public class HianalyticsLog {
    public String moduleName;
    public String apiName;
    public String apkVersion;
    public long begin = System.currentTimeMillis();
    public long end;

    public HianalyticsLog setModuleName(String moduleName) {
        this.moduleName = moduleName;
        return this;
    }

    public HianalyticsLog setApiName(String apiName) {
        this.apiName = apiName;
        return this;
    }

    public HianalyticsLog setApkVersion(String apkVersion) {
        this.apkVersion = apkVersion;
        return this;
    }
}
