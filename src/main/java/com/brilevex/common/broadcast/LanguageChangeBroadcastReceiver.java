/*
 * Any broadcast delivered here logs a message and then calls AppManager.killAllActivity.
 */
package com.brilevex.common.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.util.LogUtils;
import com.brilevex.common.control.AppManager;

public class LanguageChangeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 退出应用
        LogUtils.d("LanguageChangeBroadcastReceiver退出应用");
        AppManager.getInstance().killAllActivity();
    }
}
