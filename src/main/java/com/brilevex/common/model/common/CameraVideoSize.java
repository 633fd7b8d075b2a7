/*
 * Describes one video size and the frame-rate ranges available at it, with identity given by width
 * and height alone. The constructor copies the ranges and sorts them by upper bound ascending,
 * putting the higher lower bound first on ties. isSupporedMaxFps then checks a wanted range
 * against those upper bounds only.
 */
package com.brilevex.common.model.common;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CameraVideoSize implements Serializable {

    private static final long serialVersionUID = 4924539758445687155L;
    private int width;
    private int height;
    private ArrayList<int[]> fps = new ArrayList<>();

    public CameraVideoSize(int width, int height, ArrayList<int[]> fps) {
        this.width = width;
        this.height = height;
        if (null != fps) {
            this.fps.clear();
            this.fps.addAll(fps);
            // With a null argument the list stays empty and nothing is sorted; otherwise [15,30],
            // [60,120] and [30,30] sort to [30,30], [15,30], [60,120].
            Collections.sort(this.fps, new Comparator<int[]>() {
                @Override
                public int compare(int[] o1, int[] o2) {
                    if (o1[1] == o2[1]) {
                        return o2[0] - o1[0];
                    }
                    return (o1[1] - o2[1]);
                }
            });
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * 按帧率排序
     */
    public ArrayList<int[]> getSupporHighFps() {
        return fps;
    }

    /**
     * Matches on the upper bound only, so a wanted [120,240] counts as supported if any stored
     * range ends at 240, whatever its lower bound; a null argument or an empty list gives false.
     */
    public boolean isSupporedMaxFps(int[] wantFPS) {
        if (null == wantFPS) return false;
        boolean flag = false;
        for (int[] fpsModel : fps) {
            Log.e("ssssssssssssss", "isSupporedMaxFps: " + fpsModel[0] + " , " + fpsModel[1]);
            if (wantFPS[1] == fpsModel[1]) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (this == o)
            return true;

        // The fps list is left out, so two sizes with different ranges are equal and hash alike.
        if (o instanceof CameraVideoSize) {
            CameraVideoSize cameraSize = (CameraVideoSize) o;
            return (width == cameraSize.width) && (height == cameraSize.height);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        StringBuilder range = new StringBuilder();
        for (int[] is : fps) {
            range.append(" [ ");
            range.append(is[0]);
            range.append(" , ");
            range.append(is[1]);
            range.append(" ] ");
        }
        return "CameraSize{" +
                "width=" + width +
                ", height=" + height + "} fps : " +
                range.toString() + super.toString();
    }
}
