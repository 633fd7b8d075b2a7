package com.brilevex.atom2.filter;

import java.util.List;

/**
 * GPUImageFilterGroup for a 2D input (a bitmap); its filters are the 2D variants.
 */
public class GPUImageFilterGroup2D extends GPUImageFilterGroup {
    public GPUImageFilterGroup2D() {
        super(null);
    }

    public GPUImageFilterGroup2D(List<GPUImageFilter> filters) {
        super(filters);
    }
}
