/*
 * Integer codes for camera shooting modes (0 to 7) and follow modes (0 to 5). The two groups reuse
 * the same numbers, so a value can only be read once you know which field it came from.
 */
package com.brilevex.common.model.atom2;

public class ModelNameUtils {
    //相机模式
    public static final int NIGHT_EXPOSURE = 0;
    public static final int PANORAMA = 1;
    public static final int ORDINARY_PHOTO = 2;
    public static final int ORDINARY_VIDEO = 3;
    public static final int STATIC_DELAY = 4;
    public static final int DYNAMIC_DELAY = 5;
    public static final int TRACK_DELAY = 6;
    public static final int SLOW_VIDEO = 7;

    /**
     * 相机的跟随模式
     */
    public static final int LEVEL_FOLLOW = 0;
    public static final int ALL_FOLLOW = 1;
    public static final int LOCK_FOLLOW = 2;
    public static final int FAST_LEVEL_FOLLOW = 3;
    public static final int FAST_ALL_FOLLOW = 4;
    public static final int FAST_FOLLOW = 5;


}
