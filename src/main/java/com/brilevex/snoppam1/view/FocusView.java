/*
 * Declares what a focus-capable camera preview exposes: its SurfaceTexture, parameter setup,
 * starting and cancelling autofocus, merging AndroidCamera2Settings, and camera and module scope
 * strings.
 */
package com.brilevex.snoppam1.view;

import android.graphics.SurfaceTexture;

import com.brilevex.snoppam1.utils.camera2.AndroidCamera2Settings;

public interface FocusView {

    void setSurface(SurfaceTexture surfaceTexture);

    public abstract SurfaceTexture getSurfaceTexture() ;

    void initSettingParameter();

    void setAutoFocus();

    void unionCamera2Settings(AndroidCamera2Settings settings);

    void cancelAutoFocus();

    String getCameraScope();

    String getModuleScope();
}
