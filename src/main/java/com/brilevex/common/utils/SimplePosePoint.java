package com.brilevex.common.utils;

/**
 * 人体关键点：坐标和置信度
 */
public class SimplePosePoint {
    public float x;
    public float y;
    public float prob;

    public SimplePosePoint() {
    }

    public SimplePosePoint(float x, float y, float prob) {
        this.x = x;
        this.y = y;
        this.prob = prob;
    }
}
