/*
 * Single-method callback that receives an Android Message to handle.
 */
package com.brilevex.atom2.encoder;

import android.os.Message;

public interface CameraHandlerListner {
    void handleMessage(Message msg);
}
