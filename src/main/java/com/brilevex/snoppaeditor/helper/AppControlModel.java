/*
 * Tracks process-wide UI state for the editor through one lazily created shared instance that
 * callers reach via getInstance. Mode, orientation and font-scale fields are plain public values
 * that callers write. The busy flags, together with the picture and video helpers' states, decide
 * through canShowMenu whether a menu may open, and release clears them.
 */
package com.brilevex.snoppaeditor.helper;

import com.brilevex.snoppaeditor.myutils.BottomMenuPictureUtils;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;

/**
 * 该类的描述：App状态模式管理
 */

public class AppControlModel {
    private static final String TAG = "AppModel";
    /**
     * Created on the first getInstance call and reused afterwards; the creation check has no
     * locking.
     */
    public static AppControlModel appControlModel;
    public boolean dynamic_delay_previewing;
    public boolean horizontal_alignment;
    public boolean drift_calibration;
    public boolean updating;
    public boolean compounding;
    public boolean showingMenu;
    public static AppControlModel getInstance() {
        if (appControlModel == null) {
            appControlModel = new AppControlModel();
        }
        return appControlModel;
    }

    public boolean needReturnPreviewView;
    public int currentModelID;
    public int preModelID;
    public boolean bottomScrollVisible = false;
    public int degrees;
    public float fontScale = 1.0f;

    /**
     * 释放所有，同时把标记都还原
     */
    public void release() {
        // Resets only the busy flags and the two menu visibility flags; currentModelID,
        // preModelID, degrees, fontScale and needReturnPreviewView keep their values.
        dynamic_delay_previewing = false;
        horizontal_alignment = false;
        drift_calibration = false;
        updating = false;
        compounding = false;
        showingMenu = false;
        bottomScrollVisible = false;
    }

    /**
     * 是否可以显示菜单
     * @return
     */
    public boolean canShowMenu(){
        boolean isTakingPicture = BottomMenuPictureUtils.getInstance().isTakingPicture;
        boolean isRecorderInInitStatus = BottomMenuVideoUtils.getInstance().currentRecorderStatue == BottomMenuVideoUtils.is_Init_Recorder_Statu;
        // True only when the recorder is in its init status, no picture is being taken and none of
        // the five busy flags is set; showingMenu and bottomScrollVisible play no part.
        return isRecorderInInitStatus && !isTakingPicture && !dynamic_delay_previewing && !horizontal_alignment && !drift_calibration && !updating && !compounding;
    }
}
