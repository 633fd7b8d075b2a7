package com.brilevex.kylin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.kylin.activity.KylinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The control tab's joystick, zoom, photo, video and lock-head reach the gimbal. */
@RunWith(RobolectricTestRunner.class)
public class ControlTabTest extends KylinTestBase {

    static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    @Test
    public void controlsReachTheGimbal() {
        connectGimbal();
        KyAccount.getInstance().userInfo.statNum = 1;
        KylinActivity activity = Robolectric.buildActivity(KylinActivity.class).setup().get();
        idle(500);

        // joystick pushed straight up: pitch speed 2000 * 0.8
        View rocker = activity.findViewById(R.id.rocker);
        rocker.layout(0, 0, 200, 200);
        touch(rocker, MotionEvent.ACTION_DOWN, 100, 20);
        touch(rocker, MotionEvent.ACTION_UP, 100, 20);
        assertEquals(1600, gimbal.rockerPitch);
        assertEquals(0, gimbal.rockerYaw);

        // lock head by tapping the switch; the gimbal's answer keeps it on
        View lock = activity.findViewById(R.id.sw_round_follow);
        lock.layout(0, 0, 200, 80);
        tap(lock);
        idle(200);
        assertTrue(gimbal.lockHead);
        assertTrue(((android.widget.CompoundButton) lock).isChecked());

        // zoom, photo and video each send their frame on press and release
        int before = gimbal.frames.size();
        for (int id : new int[]{R.id.zoom_up, R.id.zoom_down, R.id.photo, R.id.camera}) {
            tap(activity.findViewById(id));
        }
        assertTrue(gimbal.frames.size() >= before + 8);
    }
}
