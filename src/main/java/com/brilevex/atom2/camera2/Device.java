package com.brilevex.atom2.camera2;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.brilevex.common.BrilevexApp;

import java.io.File;

/**
 * The phone's Android version and the free space on its storage. Serves atom2 and snoppaeditor.
 */
public class Device {
    private static Device instance;

    public static synchronized Device getInstance() {
        if (instance == null) {
            instance = new Device();
        }
        return instance;
    }

    public int getDeviceSDK() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Free bytes of the shared storage the videos are written to.
     */
    public static long getSDAvailableSize() {
        return getSDAvailableSize(false);
    }

    /**
     * Total bytes of the shared storage.
     */
    public static long getSDTotalSize() {
        File dir = Environment.getExternalStorageDirectory();
        if (dir == null || !dir.exists()) {
            return 0;
        }
        return new StatFs(dir.getPath()).getTotalBytes();
    }

    /**
     * Free bytes of the removable SD card (external; 0 without one) or of the shared storage.
     */
    public static long getSDAvailableSize(boolean external) {
        File dir = Environment.getExternalStorageDirectory();
        if (external) {
            dir = null;
            Context context = BrilevexApp.getContext();
            if (context != null) {
                File[] dirs = context.getExternalFilesDirs(null);
                if (dirs != null && dirs.length > 1) {
                    dir = dirs[1];
                }
            }
        }
        if (dir == null || !dir.exists()) {
            return 0;
        }
        StatFs stat = new StatFs(dir.getPath());
        return stat.getAvailableBytes();
    }
}
