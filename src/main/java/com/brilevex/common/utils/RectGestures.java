package com.brilevex.common.utils;

/**
 * 手势框：框（x、y、width、height）、手势 label 和置信度 prob
 */
public class RectGestures {
    public float x;
    public float y;
    public float width;
    public float height;
    public int label;
    public float prob;
}
