package com.brilevex.common.utils;

import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.atom2.utils.FilterType;

/**
 * The filters the M2 camera slides through. Unlike com.brilevex.atom2.filter.FilterTools, an index
 * here is a position in types.
 */
public class FilterTools {

    public static FilterType[] types = com.brilevex.atom2.filter.FilterTools.types;

    public static GPUImageFilter getFilterByType(FilterType type) {
        return com.brilevex.atom2.filter.FilterTools.getFilterByType(type);
    }

    /**
     * The filter at index in types, index kept within the list.
     */
    public static GPUImageFilter getFilterByIndex(int index) {
        index = Math.max(0, Math.min(index, types.length - 1));
        return getFilterByType(types[index]);
    }

    public static int getIndexByType(FilterType type) {
        return com.brilevex.atom2.filter.FilterTools.getIndexByType(type);
    }
}
