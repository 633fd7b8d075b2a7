/*
 * Callbacks through which SqueezeUtils reports start, percent progress, completion and errors,
 * each with the number of items still queued.
 */
package com.brilevex.atom2.squeeze;

public interface OnSqueezeListener {
    void onSqueezeStart(String srcPath, int squeezeSize);

    void onSqueezeProgress(String srcPath, int squeezeSize, double progress);

    void onSqueezeCompleted(String dstPath, int squeezeSize);

    void onSqueezeError(String errorPath, String exception, int squeezeSize);
}
