/*
 * Serializable face box with an id that keeps its four coordinates both as float fields and in a
 * RectF. The constructor, both resetRectF overloads and clearRectF write the fields and the RectF
 * together, while the single-coordinate setters change only the float fields. equals compares the
 * coordinates truncated to int, so it is coarser than the stored floats.
 */
package com.brilevex.snoppaeditor.utils;

import android.graphics.RectF;

import java.io.Serializable;

public class CameraFace implements Serializable {
    private static final long serialVersionUID = 5522533458953211155L;
    private float left;
    private float top;
    private float right;
    private float bottom;
    private int id;
    /**
     * Created once in the constructor and afterwards only mutated, so getRectF returns this live
     * instance, and changes made through it do not reach the float fields.
     */
    private RectF rectF;

    public void setLeft(float left) {
        this.left = left;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public int getId() {
        return id;
    }

    public RectF getRectF() {
        return rectF;
    }

    public CameraFace(float left, float top, float right, float bottom, int id) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.id = id;

        rectF = new RectF(left, top, right, bottom);
    }

    public void resetRectF(float left, float top, float right, float bottom, int id) {
        this.rectF.left = this.left = left;
        this.rectF.top = this.top = top;
        this.rectF.right = this.right = right;
        this.rectF.bottom = this.bottom = bottom;
        this.id = id;
    }

    public void resetRectF(RectF rectF, int id) {
        this.rectF.left = this.left = rectF.left;
        this.rectF.top = this.top = rectF.top;
        this.rectF.right = this.right = rectF.right;
        this.rectF.bottom = this.bottom = rectF.bottom;
        this.id = id;
    }

    /**
     * Marks the face empty with id -1 while keeping the same RectF instance.
     */
    public void clearRectF() {
        this.rectF.left = this.left = 0f;
        this.rectF.top = this.top = 0f;
        this.rectF.right = this.right = 0f;
        this.rectF.bottom = this.bottom = 0f;
        this.id = -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) return false;
        if (this == obj) return true;
        boolean isEqual = false;

        if (obj instanceof CameraFace) {
            CameraFace cameraFace = (CameraFace) obj;
            // The casts truncate toward zero, and id is ignored: left values of 10.2 and 10.9 both
            // give 10, and -0.5 and 0.5 both give 0, so such faces compare equal.
            if ((int) left == (int) cameraFace.getLeft()
                    && (int) top == (int) cameraFace.getTop()
                    && (int) right == (int) cameraFace.getRight()
                    && (int) bottom == (int) cameraFace.getBottom()) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    @Override
    public String toString() {
        // super.toString appends the class name and identity hash.
        return "RectF : left = " + left + " , top = " + top +
                " , right = " + right + " , bottom = " + bottom + " , id = " + id + super.toString();
    }
}
