/*
 * Holds a single picture bitmap for a time-lapse point, with a plain getter and setter.
 */
package com.brilevex.snoppaeditor.myutils;

import android.graphics.Bitmap;

public class TimeLapseAddPoint {
    private Bitmap pictureBitmap;

    public Bitmap getPictureBitmap() {
        return pictureBitmap;
    }

    public void setPictureBitmap(Bitmap pictureBitmap) {
        this.pictureBitmap = pictureBitmap;
    }
}
