/*
 * Callbacks that deliver raw YUV frame bytes, plus setup with a camera size and release.
 */
package com.brilevex.atom2.helper;

import com.brilevex.common.model.common.CameraSize;

public interface OnYuvEncodeListener {
    void onImageAvailable(byte[] yuvData);

    void onYuvInit(CameraSize size);

    void onYuvRelease();
}
