package com.brilevex.snoppam1.utils.camera2.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The M1 camera's stored settings (MoneApp keeps one).
 */
public class SettingsManager {
    private final SharedPreferences mPreferences;

    public SettingsManager(Context context) {
        mPreferences = context.getSharedPreferences("m1_camera_settings", Context.MODE_PRIVATE);
    }
}
