package com.brilevex.atom2.filter;

/**
 * GPUImageAddBlendFilter on a 2D texture.
 */
public class GPUImageAddBlendFilter2D extends GPUImageAddBlendFilter {
    public GPUImageAddBlendFilter2D() {
        super(SAMPLER_2D_HEADER + ADD_BLEND_BODY);
    }
}
