package com.brilevex.atom2.filter.atom2;

/**
 * The 2D contrast filter of the camera's global adjustments (see the one in com.brilevex.atom2.filter).
 */
public class ContrastFilter2D extends com.brilevex.atom2.filter.ContrastFilter2D {
    public ContrastFilter2D() {
        super();
    }

    public ContrastFilter2D(float contrast) {
        super(contrast);
    }
}
