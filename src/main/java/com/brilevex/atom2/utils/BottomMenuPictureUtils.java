package com.brilevex.atom2.utils;

import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.common.CameraSize;

/**
 * ATOM2's photo settings as the camera screens read them: the picture size kept in the account's
 * camera2 parameters, and whether a touch focus scan is running.
 */
public class BottomMenuPictureUtils {

    private static BottomMenuPictureUtils bottomMenuPictureUtils;
    private boolean autoFocus = false;

    public static BottomMenuPictureUtils getInstance() {
        if (bottomMenuPictureUtils == null) {
            synchronized (BottomMenuPictureUtils.class) {
                if (bottomMenuPictureUtils == null) {
                    bottomMenuPictureUtils = new BottomMenuPictureUtils();
                }
            }
        }
        return bottomMenuPictureUtils;
    }

    public CameraSize getPictureSize() {
        return Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }
}
