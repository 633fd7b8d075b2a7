/*
 * Single callback a dialog fires to reset the beauty effect settings.
 */
package com.brilevex.atom2.myinterface;

public interface ResetBeautyDialogLisener {
    void reSetBeautyEffect();
}
