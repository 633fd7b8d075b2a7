package com.brilevex.snoppam1;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.brilevex.common.Common;
import com.brilevex.common.helper.m1.FunctionCamera;
import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.m1.BluetoothModel;
import com.brilevex.snoppam1.application.MoneApp;
import com.brilevex.snoppam1.utils.YunTaiHelper;
import com.brilevex.stubs.CameraStandIn;
import com.brilevex.stubs.M1Gimbal;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Starts the M1 part as the home pager does (Common, FunctionCamera, M1Account, then
 * MoneApp.createMoneApp) with the phone's cameras and the gimbal stand-in in range.
 */
final class M1Setup {
    private M1Setup() {
    }

    static M1Gimbal start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        EventBus.getDefault().removeAllStickyEvents();
        resetHelper();
        CameraStandIn.install(app);
        // The accounts database of an earlier test is closed: each test starts with a new user.
        if (Common.mLiteOrm != null) {
            Common.getInstance().release();
        }
        Common.initialize(app);
        FunctionCamera.createCamera(app);
        M1Account.createAccount(app);
        MoneApp.createMoneApp(app);
        M1Gimbal gimbal = new M1Gimbal();
        YunTaiHelper.initialize(app);
        return gimbal;
    }

    /** Connects and matches the gimbal with its code, as the Bluetooth settings screen does. */
    static void connect(M1Gimbal gimbal) {
        BluetoothModel model = new BluetoothModel().setData(M1Gimbal.ADDRESS, "SP:" + gimbal.name);
        model.password = gimbal.code;
        YunTaiHelper.getInstance().connect(RuntimeEnvironment.getApplication(), model);
        idle();
    }

    static void idle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void idleFor(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle();
        }
    }

    /** The helper is a process singleton: each test starts with a new one, closed after it. */
    static void resetHelper() {
        try {
            YunTaiHelper old = YunTaiHelper.getInstance();
            if (old != null) {
                old.close();
            }
            Field f = YunTaiHelper.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
