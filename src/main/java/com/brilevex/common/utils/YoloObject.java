package com.brilevex.common.utils;

/**
 * 检测到的目标：框（x、y、width、height）、类别 label 和置信度 score
 */
public class YoloObject {
    public float x;
    public float y;
    public float width;
    public float height;
    public int label;
    public float score;
}
