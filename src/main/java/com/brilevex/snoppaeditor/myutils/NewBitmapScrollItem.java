/*
 * Pairs two bitmaps for one scroll item, one for its selected state and one for its unselected
 * state, as a plain mutable holder.
 */
package com.brilevex.snoppaeditor.myutils;

import android.graphics.Bitmap;

public class NewBitmapScrollItem {

    Bitmap select;
     Bitmap unselect;

    public Bitmap getSelect() {
        return select;
    }

    public void setSelect(Bitmap select) {
        this.select = select;
    }

    public Bitmap getUnselect() {
        return unselect;
    }

    public void setUnselect(Bitmap unselect) {
        this.unselect = unselect;
    }
}
