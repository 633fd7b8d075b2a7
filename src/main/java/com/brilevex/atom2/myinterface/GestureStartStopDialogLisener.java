/*
 * Callbacks for a gesture start and stop dialog: dismissal and a countdown result flag.
 */
package com.brilevex.atom2.myinterface;

public interface GestureStartStopDialogLisener {
    /**
     * 取消
     */
    void dismiss();

    /**
     * 倒计时
     * @param result
     */
    void countDownTime(boolean result);
}
