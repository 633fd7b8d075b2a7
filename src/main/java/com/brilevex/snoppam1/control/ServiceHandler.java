/*
 * Handler tied to the Looper passed in, so handleMessage runs on that looper's thread, keyed by
 * msg.what.
 */
package com.brilevex.snoppam1.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ServiceHandler extends Handler {

    public ServiceHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what){

        }

    }

}
