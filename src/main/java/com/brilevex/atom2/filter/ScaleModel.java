package com.brilevex.atom2.filter;

/**
 * Scale or translation along x, y and z, as FilterConfig keeps them.
 */
public class ScaleModel {
    public float x;
    public float y;
    public float z;

    public ScaleModel(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
