/*
 * Callbacks that SqueezeUtils fires for each file's start, progress, error and completion, along
 * with the number of files still queued.
 */
package com.brilevex.snoppaeditor.squeeze;

public interface OnSqueezeListener {
    void onSqueezeProgress(String srcPath, int remainingCount, double progress);
    void onSqueezeStart(String srcPath, int remainingCount);
    void onSqueezeError(String path, String message, int remainingCount);
    void onSqueezeCompleted(String path, int remainingCount);
}
