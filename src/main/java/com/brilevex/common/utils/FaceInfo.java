package com.brilevex.common.utils;

import java.io.Serializable;

/**
 * 人脸框：左上角 x、y，宽 w、高 h，置信度 score
 */
public class FaceInfo implements Serializable {
    public float x;
    public float y;
    public float w;
    public float h;
    public float score;

    public FaceInfo() {
    }

    public FaceInfo(float x, float y, float w, float h, float score) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.score = score;
    }

    @Override
    public String toString() {
        return "FaceInfo{x=" + x + ", y=" + y + ", w=" + w + ", h=" + h + ", score=" + score + '}';
    }
}
