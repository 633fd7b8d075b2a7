/*
 * Keeps process-wide state: a static Context, a Handler, a SettingsManager, and one MoneApp
 * instance that carries a Bluetooth match flag and the chosen SpBleDevice. createMoneApp must run
 * before anything reads these statics. It stores the context before building the instance, and the
 * constructor passes that context to the image loader and to SettingsManager.
 */
package com.brilevex.snoppam1.application;

import android.content.Context;
import android.os.Handler;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.brilevex.snoppam1.model.SpBleDevice;
import com.brilevex.common.utils.Logger;
import com.brilevex.snoppam1.utils.camera2.settings.SettingsManager;

public class MoneApp {


    private final String TAG = getClass().getSimpleName();
    public static Context mContext;
    private static Handler mHandler;
    private static SettingsManager sSettingsManager;
    //单例模式创建MoneApp对象
    private static MoneApp moneApp;

    private boolean bleMactchState = false;//蓝牙匹配公共性变量
    public boolean checkAppVersion = true;


    private SpBleDevice spBleDevice;

    public SpBleDevice getSpBleDevice() {
        return spBleDevice;
    }

    public void setSpBleDevice(SpBleDevice spBleDevice) {
        this.spBleDevice = spBleDevice;
    }

    /**
     * new Handler() with no Looper binds to the calling thread's Looper, so this must run on a
     * thread that has one, usually the main thread; otherwise the Handler constructor throws.
     */
    public MoneApp() {
        Logger.i(TAG, "onCreate");
        initImageLoader(mContext);
        mHandler = new Handler();
        sSettingsManager = new SettingsManager(mContext);
    }

    public static void createMoneApp(Context context) {
        mContext = context;
        moneApp = new MoneApp();

    }

    public boolean isBleMactchState() {
        return bleMactchState;
    }

    public void setBleMactchState(boolean bleMactchState) {
        this.bleMactchState = bleMactchState;
    }



    public static Context getContext() {
        return mContext;
    }

    public static Handler getHandler() {
        return mHandler;
    }



    /**
     * 初始化Universal-Image-Loader
     */
    public void initImageLoader(Context content) {
        // Images load newest request first (LIFO) at lowered thread priority, with disk files
        // named by the MD5 of the URI and at most 200 of them. memoryCacheSize is set twice, and
        // the later value, 50 * 1024 * 1024 = 52,428,800 bytes, is the one kept.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(content).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSize(50 * 1024 * 1024).diskCacheFileCount(200).writeDebugLogs().build();

        ImageLoader.getInstance().init(configuration);
    }


    public static SettingsManager getSettingsManager() {
        return sSettingsManager;
    }
}
