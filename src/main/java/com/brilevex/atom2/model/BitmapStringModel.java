package com.brilevex.atom2.model;

import android.graphics.Bitmap;

/**
 * An item of the shooting / following mode pickers: its icon, its label, and the icons shown when
 * it is being adjusted and when it is the chosen one.
 */
public class BitmapStringModel {

    private Bitmap bitmap;
    private String string;
    private Bitmap adjustBitmap;
    private Bitmap defaultBitmap;

    public BitmapStringModel(Bitmap bitmap, String string) {
        this.bitmap = bitmap;
        this.string = string;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getName() {
        return string;
    }

    public String getString() {
        return string;
    }

    public Bitmap getAdjustBitmap() {
        return adjustBitmap;
    }

    public void setAdjustBitmap(Bitmap adjustBitmap) {
        this.adjustBitmap = adjustBitmap;
    }

    public Bitmap getDefaultBitmap() {
        return defaultBitmap;
    }

    public void setDefaultBitmap(Bitmap defaultBitmap) {
        this.defaultBitmap = defaultBitmap;
    }
}
