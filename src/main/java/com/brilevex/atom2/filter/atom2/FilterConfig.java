/*
 * Bundles the settings for applying one filter: a FilterType with an optional adjustment value,
 * plus a rotation, a bitmap and two ScaleModel values. The filter object is built on demand from
 * the stored type through FilterTools, and two configs count as equal when their type and
 * adjustment match.
 */
package com.brilevex.atom2.filter.atom2;

import android.graphics.Bitmap;

import com.brilevex.atom2.filter.FilterTools;
import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.atom2.filter.Rotation;
import com.brilevex.atom2.filter.ScaleModel;
import com.brilevex.atom2.utils.FilterType;

public class FilterConfig {

    /**
     * Null means no filter is set; getFilter then returns null instead of calling FilterTools.
     */
    private FilterType filter;
    private Integer adjustInt;
    private Rotation rotation;
    private Bitmap bitmap;
    private ScaleModel scaleM, translateM;

    public FilterConfig(FilterType filter, Integer adjustInt, Rotation rotation, Bitmap bitmap,
                        ScaleModel scaleM, ScaleModel translateM) {
        this.filter = filter;
        this.adjustInt = adjustInt;
        this.rotation = rotation;
        this.bitmap = bitmap;
        this.scaleM = scaleM;
        this.translateM = translateM;
    }

    /**
     * Delegates to FilterTools.getFilterByType for each call, so the object returned comes from
     * that factory and is not held by this config.
     */
    public GPUImageFilter getFilter() {
        if (filter == null) return null;
        return FilterTools.getFilterByType(filter);
    }

    public FilterType getFilterType() {
        return filter;
    }

    public void setFilter(FilterType filter) {
        this.filter = filter;
    }

    public Integer getAdjustInt() {
        return adjustInt;
    }

    public void setAdjustInt(Integer adjustInt) {
        this.adjustInt = adjustInt;

    }

    public Rotation getRotation() {
        return rotation;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Compares only filter type and adjustInt, treating two nulls as equal; rotation, bitmap,
     * scaleM and translateM are ignored, so configs differing only in those compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        FilterConfig c = (FilterConfig) obj;
        if ((this.filter == null ? c.filter == null : this.filter.equals(c.filter))
                && (this.adjustInt == null ? c.adjustInt == null : this.adjustInt.equals(c.adjustInt))) {
            return true;
        }
        return false;
    }

}
