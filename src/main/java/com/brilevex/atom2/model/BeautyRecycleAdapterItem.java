package com.brilevex.atom2.model;

/**
 * One entry of the beauty / filter list: its name, its two icons and its slider range and values.
 */
public class BeautyRecycleAdapterItem {

    private String name;
    private int normalImageId;
    private int selectImageId;
    private int minProgress;
    private int maxProgress;
    private int defaultProgress;
    private int currentProgress;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNormalImageId() {
        return normalImageId;
    }

    public void setNormalImageId(int normalImageId) {
        this.normalImageId = normalImageId;
    }

    public int getSelectImageId() {
        return selectImageId;
    }

    public void setSelectImageId(int selectImageId) {
        this.selectImageId = selectImageId;
    }

    public int getMinProgress() {
        return minProgress;
    }

    public void setMinProgress(int minProgress) {
        this.minProgress = minProgress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public int getDefaultProgress() {
        return defaultProgress;
    }

    public void setDefaultProgress(int defaultProgress) {
        this.defaultProgress = defaultProgress;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }
}
