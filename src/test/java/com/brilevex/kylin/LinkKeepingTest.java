package com.brilevex.kylin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brilevex.common.KylinBluetooth.YunTaiHelper;
import com.brilevex.common.control.AppManager;
import com.brilevex.kylin.activity.KylinActivity;
import com.brilevex.kylin.activity.guideWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

/** KyService keeps the link: heartbeat while connected, reconnect after a loss, else home. */
@RunWith(RobolectricTestRunner.class)
public class LinkKeepingTest extends KylinTestBase {
    private final TestScheduler clock = new TestScheduler();
    private ActivityController<KylinActivity> screen;

    @Before
    public void setUp() {
        // KyService polls through RxTimer: its ticks follow this clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        connectGimbal();
        // The Kylin screen binds KyService, whose onBind starts the heartbeat.
        screen = Robolectric.buildActivity(KylinActivity.class).setup();
        idle(10);
    }

    @After
    public void tearDown() {
        screen.destroy();
        idle(10);
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    private int heartbeats() {
        int n = 0;
        for (byte[] f : gimbal.frames) if (f.length == 3 && f[2] == 0x10) n++;
        return n;
    }

    private void tick(int times) {
        for (int i = 0; i < times; i++) {
            clock.advanceTimeBy(1500, TimeUnit.MILLISECONDS);
            idle(100);
        }
    }

    @Test
    public void heartbeatThenReconnectAfterLoss() {
        idle(3000);
        assertTrue(heartbeats() >= 3);
        assertTrue(YunTaiHelper.getInstance().isHeartBeatRuning());

        gimbal.powerOff();
        idle(100);
        assertFalse(YunTaiHelper.getInstance().isBluetoothMatch());

        gimbal.powerOn();
        tick(1);
        assertTrue(YunTaiHelper.getInstance().isBluetoothMatch());
        int before = heartbeats();
        idle(2000);
        assertTrue(heartbeats() > before);
    }

    @Test
    public void unansweredHeartbeatsDropAndReconnectTheLink() {
        gimbal.answering = false;
        idle(4500);
        assertFalse(YunTaiHelper.getInstance().isBluetoothConnect);

        gimbal.answering = true;
        tick(1);
        assertTrue(YunTaiHelper.getInstance().isBluetoothMatch());
    }

    @Test
    public void gimbalGoneReturnsHome() {
        AppManager.getInstance().killAllActivity();
        guideWebActivity home = Robolectric.buildActivity(guideWebActivity.class).setup().get();
        guideWebActivity top = Robolectric.buildActivity(guideWebActivity.class).setup().get();
        final boolean[] destroy = {false};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                destroy[0] = true;
            }
        }, new IntentFilter("destroyactivity"));

        gimbal.powerOff();
        idle(100);
        tick(7);

        assertTrue(destroy[0]);
        assertTrue(top.isFinishing());
        assertFalse(home.isFinishing());
        assertEquals(false, YunTaiHelper.getInstance().isBluetoothMatch());
    }
}
