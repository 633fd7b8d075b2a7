package com.brilevex.common.utils;

/**
 * 一个人的人体关键点和人体框
 */
public class SimplePoseResult {
    public SimplePosePoint[] simplePosePoints;
    public SimplePoseBoxInfo simplePoseBoxInfo;

    public SimplePoseResult(SimplePosePoint[] simplePosePoints, SimplePoseBoxInfo simplePoseBoxInfo) {
        this.simplePosePoints = simplePosePoints;
        this.simplePoseBoxInfo = simplePoseBoxInfo;
    }
}
