/*
 * Orders Size values by area, multiplying as long so the product cannot overflow int; Long.signum
 * turns the difference into -1, 0 or 1.
 */
package com.brilevex.snoppam1.utils;

import android.util.Size;

import java.util.Comparator;

public class CompareSizeByArea implements Comparator<Size> {
    @Override
    public int compare(Size lhs, Size rhs) {
        return Long.signum((long)lhs.getWidth()*lhs.getHeight() - (long)rhs.getWidth()*rhs.getHeight());
    }
}
