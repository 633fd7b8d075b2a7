package com.brilevex.atom2.filter.atom2;

import com.brilevex.atom2.filter.GPUImageFilter2D;

/**
 * GPUImageTransformFilter on a 2D texture.
 */
public class GPUImageTransformFilter2D extends TransFormFilter2D {
    public GPUImageTransformFilter2D() {
        super(GPUImageFilter2D.NO_FILTER_FRAGMENT_SHADER_2D);
    }
}
