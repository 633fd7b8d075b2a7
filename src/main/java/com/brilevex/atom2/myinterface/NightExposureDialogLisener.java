/*
 * Single callback a night exposure dialog fires when its time limit runs out.
 */
package com.brilevex.atom2.myinterface;

public interface NightExposureDialogLisener {
    /**
     * 超时时间
     */
    void timeOut();
}
