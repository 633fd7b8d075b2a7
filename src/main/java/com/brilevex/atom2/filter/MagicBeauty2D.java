package com.brilevex.atom2.filter;

/**
 * MagicBeauty on a 2D texture.
 */
public class MagicBeauty2D extends BeautyFilter2D {
    public MagicBeauty2D() {
        super(0.8f, 0.1f);
    }
}
