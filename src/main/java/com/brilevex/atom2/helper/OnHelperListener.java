/*
 * Callback contract for helper results. ObjectDetectHelper calls onGestureListener with true and
 * -1 after a failure, and with false and a label index for each frame message.
 */
package com.brilevex.atom2.helper;

import android.graphics.Rect;

public interface OnHelperListener {
    void onPhotoPicture(boolean isSucces, boolean isShow);

    void onFailed(String code);

    void onCompletedPath(String path);

    void onObjectTrack(Rect rect);

    void onObjectTrackFailed();

    void onDelayFrame(int outTime, boolean isOpen);

    void onLoseHand();

    void onGestureListener(boolean isGestureFail, int labelIndex);

}
