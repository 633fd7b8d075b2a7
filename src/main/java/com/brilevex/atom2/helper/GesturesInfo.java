/*
 * Holds one hand box for drawing: its rectangle, gesture label and score; the no-argument form
 * starts empty with label -1.
 */
package com.brilevex.atom2.helper;

import android.graphics.RectF;

public class GesturesInfo {

    public static final float SCORE_MAX = 0.7f;

    public RectF rectF;
    public int label;
    public float score;
    public GesturesInfo() {
        rectF = new RectF();
        label = -1;
        score = 0;
    }

    public GesturesInfo(RectF rectF, int label) {
        this.rectF = rectF;
        this.label = label;
    }

    @Override
    public String toString() {
        return "GesturesInfo{" +
                "rectF=" + rectF +
                ", label=" + label +
                '}';
    }
}
