/*
 * Serializable holder for one video's file path, its duration and a bitmap, all set and read
 * through plain accessors.
 */
package com.brilevex.snoppaeditor.myview.loadimageutils;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 视频数据对象
 */
public class Video implements Serializable {

    /**
     * 视频文件绝对路径
     */
    private String mFilePath = "";

    /**
     * 视频时长
     */
    private int mDuration;

    /**
     * Kept exactly as passed to setVideoBitmap; this class never creates or frees it.
     */
    private Bitmap mBitmap;

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public void setVideoBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
    }

    public Bitmap getVideoBitmap() {
        return mBitmap;
    }

}
