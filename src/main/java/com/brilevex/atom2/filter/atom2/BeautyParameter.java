package com.brilevex.atom2.filter.atom2;

/**
 * Face reshape strengths, each 0 (off) to 1 (strongest).
 */
public class BeautyParameter {
    /**
     * Slimmer face.
     */
    public float faceNarrow;
    /**
     * Larger eyes.
     */
    public float eyeEnlargeIntensity;
    /**
     * Thinner nose.
     */
    public float noseThinIntensity;

    public BeautyParameter() {
        reset();
    }

    public void reset() {
        faceNarrow = 0.0f;
        eyeEnlargeIntensity = 0.0f;
        noseThinIntensity = 0.0f;
    }
}
