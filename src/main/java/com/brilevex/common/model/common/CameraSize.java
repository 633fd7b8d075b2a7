/*
 * Describes one camera output size together with the high-speed frame-rate ranges reported for it.
 * The main constructor copies the ranges and scans them to widen a 30 fps baseline into min and
 * max high-speed rates, and marks the size as high-speed capable when the max passes 30. The copy
 * constructor clones a size but sets a new configured fps, which equals and hashCode then treat as
 * a different entry. getAspectRatio reduces width and height by their greatest common factor.
 */
package com.brilevex.common.model.common;

import java.io.Serializable;
import java.util.ArrayList;

public class CameraSize implements Serializable {

    private static final long serialVersionUID = 4924533458953211155L;
    public int width;
    public int height;
    private int minHighSpeedVideoFps;// 最小帧率
    private int maxHighSpeedVideoFps;
    private boolean isSupportHighSpeed;
    private int configVideoFps;
    private ArrayList<int[]> highRangeList = new ArrayList<>();

    public CameraSize(int width, int height, ArrayList<int[]> highRangeList) {
        this.width = width;
        this.height = height;
        minHighSpeedVideoFps = 30;
        maxHighSpeedVideoFps = 30;
        configVideoFps = 30;
        isSupportHighSpeed = false;
        // Copies into this object's own list, so later additions to or removals from the caller's
        // list do not touch it; a null list leaves the 30 fps defaults in place.
        this.highRangeList.clear();
        if (null != highRangeList)
            this.highRangeList.addAll(highRangeList);
        initHighSpeedInfo();
    }

    public CameraSize(CameraSize cameraSize, int fps) {
        this.width = cameraSize.getWidth();
        this.height = cameraSize.getHeight();
        this.maxHighSpeedVideoFps = cameraSize.getMaxHighSpeedVideoFps();
        this.minHighSpeedVideoFps = cameraSize.getMinHighSpeedVideoFps();
        configVideoFps = fps;
        isSupportHighSpeed = cameraSize.isSupportHighSpeed();
        this.highRangeList.clear();
        this.highRangeList.addAll(cameraSize.getHighRangeList());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMinHighSpeedVideoFps() {
        return minHighSpeedVideoFps;
    }

    public int getMaxHighSpeedVideoFps() {
        return maxHighSpeedVideoFps;
    }

    public int getConfigVideoFps() {
        return configVideoFps;
    }

    public void setConfigVideoFps(int configVideoFps) {
        this.configVideoFps = configVideoFps;
    }

    public boolean isSupportHighSpeed() {
        return isSupportHighSpeed;
    }

    public ArrayList<int[]> getHighRangeList() {
        return highRangeList;
    }

    /**
     * Each entry is read as [low, high]. Min starts at 30 and can only fall, and max starts at 30
     * and can only rise; for example, [30,120] and [60,240] give min 30, max 240 and high-speed
     * support.
     */
    private void initHighSpeedInfo() {
        if (0 == highRangeList.size()) return;
        for (int[] fps : highRangeList) {
            if (fps[0] < minHighSpeedVideoFps)
                minHighSpeedVideoFps = fps[0];
            if (fps[1] > maxHighSpeedVideoFps)
                maxHighSpeedVideoFps = fps[1];
        }
        if (maxHighSpeedVideoFps > 30)
            isSupportHighSpeed = true;
    }

    /**
     * For example, 1920x1080 has factor 120 and gives 16:9. The gcf > 0 check skips the division
     * when both sides are 0.
     */
    public String getAspectRatio() {
        int w = width;
        int h = height;
        int gcf = greatestCommonFactor(w, h);
        if (gcf > 0) {
            w /= gcf;
            h /= gcf;
        }
        return (w + ":" + h);
    }

    /**
     * 最大公约数
     */
    private int greatestCommonFactor(int a, int b) {
        // Remainder: 余数
        for (int remainder; b > 0; a = b, b = remainder) {
            remainder = a % b;
        }
        return a;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;

        if (o instanceof CameraSize) {
            CameraSize cameraSize = (CameraSize) o;
            // Compares width, height, max high-speed fps and configured fps, ignoring min fps and
            // the range list; hashCode uses the same four fields.
            return (width == cameraSize.width) && (height == cameraSize.height)
                    && (maxHighSpeedVideoFps == cameraSize.maxHighSpeedVideoFps)
                    && configVideoFps == cameraSize.configVideoFps;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = width;
        result = 31 * result + height;
        result = 31 * result + maxHighSpeedVideoFps;
        result = 31 * result + configVideoFps;
        return result;
    }

    @Override
    public String toString() {
        return "CameraSize{" +
                "width=" + width +
                ", height=" + height +
                ", minHighSpeedVideoFps=" + minHighSpeedVideoFps +
                ", maxHighSpeedVideoFps=" + maxHighSpeedVideoFps +
                ", isSupportHighSpeed=" + isSupportHighSpeed +
                ", configVideoFps=" + configVideoFps +
                ", highRangeList=" + highRangeList +
                '}';
    }
}
