package com.brilevex.common.utils;

/**
 * 人体框：左上 (x1, y1)，右下 (x2, y2)，置信度 score，类别 label
 */
public class SimplePoseBoxInfo {
    public float x1;
    public float y1;
    public float x2;
    public float y2;
    public float score;
    public int label;

    public SimplePoseBoxInfo() {
    }

    public SimplePoseBoxInfo(float x1, float y1, float x2, float y2, float score, int label) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.score = score;
        this.label = label;
    }
}
