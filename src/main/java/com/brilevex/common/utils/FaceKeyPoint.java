package com.brilevex.common.utils;

import java.io.Serializable;

/**
 * 人脸关键点
 */
public class FaceKeyPoint implements Serializable {
    public float x;
    public float y;

    public FaceKeyPoint() {
    }

    public FaceKeyPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "FaceKeyPoint{x=" + x + ", y=" + y + '}';
    }
}
