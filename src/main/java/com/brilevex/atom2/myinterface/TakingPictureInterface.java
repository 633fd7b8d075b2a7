/*
 * Callbacks for a photo flow: the timeout start, the countdown result, and the start of the actual
 * capture.
 */
package com.brilevex.atom2.myinterface;

public interface TakingPictureInterface {
    /**
     * 超时时间
     */
    void startTakePictureTimeout();

    /**
     * 倒计时
     */
    void countDownTime(boolean countDownResult);

    /**
     * 结束倒计时
     */
    void startTakePicture();
}
