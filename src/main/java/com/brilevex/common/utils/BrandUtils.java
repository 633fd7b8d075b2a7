package com.brilevex.common.utils;

import android.os.Build;

/**
 * Tells which maker's system the phone runs, for the settings screens that differ per maker.
 */
public class BrandUtils {
    public static final String SYS_MIUI = "sys_miui";
    public static final String SYS_EMUI = "sys_emui";
    public static final String SYS_FLYME = "sys_flyme";
    public static final String SYS_OTHER = "sys_other";

    public static class SystemInfo {
        private final String os;

        SystemInfo(String os) {
            this.os = os;
        }

        public String getOs() {
            return os;
        }
    }

    public static SystemInfo getSystemInfo() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (maker.contains("xiaomi") || maker.contains("redmi")) {
            return new SystemInfo(SYS_MIUI);
        } else if (maker.contains("huawei") || maker.contains("honor")) {
            return new SystemInfo(SYS_EMUI);
        } else if (maker.contains("meizu")) {
            return new SystemInfo(SYS_FLYME);
        }
        return new SystemInfo(SYS_OTHER);
    }
}
