package com.brilevex.atom2.filter;

/**
 * Stronger smoothing than BeautyFilter, with a slight brightening of the skin.
 */
public class MagicBeauty extends BeautyFilter {
    public MagicBeauty() {
        super(OES_HEADER + BEAUTY_BODY, 0.8f, 0.1f);
    }
}
