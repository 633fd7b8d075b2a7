package com.brilevex.common.model.m1;

import java.io.Serializable;

/**
 * A width and height of the M1 camera's preview, video or picture.
 */
public class CameraSize implements Serializable {
    private static final long serialVersionUID = 4924533458953211156L;
    public int width;
    public int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraSize)) return false;
        CameraSize size = (CameraSize) o;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return "CameraSize{width=" + width + ", height=" + height + '}';
    }
}
