package com.brilevex.atom2.utils;

import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.common.CameraSize;

/**
 * ATOM2's video settings as the camera screens read them: the video size kept in the account's
 * camera2 parameters.
 */
public class BottomMenuVideoUtils {

    private static BottomMenuVideoUtils bottomMenuVideoUtils;

    public static BottomMenuVideoUtils getInstance() {
        if (bottomMenuVideoUtils == null) {
            synchronized (BottomMenuVideoUtils.class) {
                if (bottomMenuVideoUtils == null) {
                    bottomMenuVideoUtils = new BottomMenuVideoUtils();
                }
            }
        }
        return bottomMenuVideoUtils;
    }

    public CameraSize getVideoSize() {
        return Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
    }
}
