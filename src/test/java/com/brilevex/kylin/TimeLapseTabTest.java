package com.brilevex.kylin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.common.KylinBluetooth.StateListener;
import com.brilevex.common.KylinBluetooth.TimeLapseHelper;
import com.brilevex.common.widget.SimpleMultiSlider;
import com.brilevex.kylin.activity.KylinActivity;
import com.brilevex.kylin.fragment.TimeLapseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A drawn curve and the interval, count, exposure and angle go to the gimbal through
 * TimeLapseHelper; preview, start and cancel change state as the gimbal replies.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeLapseTabTest extends KylinTestBase {
    /** Runs the main looper (and with it TimeLapseHelper's started commands) until cond holds. */
    private void pumpUntil(BooleanSupplier cond, long simulatedMs) throws InterruptedException {
        for (long t = 0; t < simulatedMs && !cond.getAsBoolean(); t += 10) {
            idle(10);
            Thread.sleep(2);
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Lets the helper take the gimbal's answers before the next step. */
    private void settle() throws InterruptedException {
        long[] left = {20};
        pumpUntil(() -> left[0]-- <= 0, 1000);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /** Connects the gimbal and opens the time-lapse tab, once the tab has sent its settings. */
    private ActivityController<KylinActivity> openTab() throws InterruptedException {
        connectGimbal();
        KyAccount.getInstance().userInfo.statNum = 1;
        ActivityController<KylinActivity> screen = Robolectric.buildActivity(KylinActivity.class).setup();
        screen.get().findViewById(R.id.re_time_lapse).performClick();
        pumpUntil(() -> gimbal.timeLapseParams != null, 500);
        settle();
        return screen;
    }

    /** Taps a new point on the curve and waits until it has reached the gimbal. */
    private void tapCurve(View curve, float x, float y) throws InterruptedException {
        ControlTabTest.touch(curve, MotionEvent.ACTION_DOWN, x, y);
        ControlTabTest.touch(curve, MotionEvent.ACTION_UP, x, y);
        int n = gimbal.singlePoints.size();
        pumpUntil(() -> gimbal.singlePoints.size() > n, 1000);
        settle();
    }

    @Test
    public void curveAndSettingsRunOnTheGimbal() throws Exception {
        KylinActivity activity = openTab().get();
        // the tab's bind and starts reach one helper, created once
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("time_lapse_send_parms_return")).size());
        TimeLapseFragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TimeLapseFragment) fragment = (TimeLapseFragment) f;
        }

        // settings: 100 photos, 3 s apart, 1 s exposure, 30 degrees
        SimpleMultiSlider slider = activity.findViewById(R.id.simple_multi_slider);
        slider.setSum(100, false);
        slider.setTimeLapseInterval(30, false);
        slider.setExposureTime(10, false);
        slider.setAngle(30, false);
        slider.onStopTrackingTouch(null);
        pumpUntil(() -> gimbal.timeLapseParams[0] == 100 && gimbal.timeLapseParams[1] == 30, 3000);
        assertArrayEquals(new int[]{100, 30, 30, 10}, gimbal.timeLapseParams);
        settle();

        // a curve drawn through three taps; each new point goes to the gimbal at once
        View curve = activity.findViewById(R.id.curve_view);
        for (float[] p : new float[][]{{150, 60}, {450, 30}, {750, 90}}) tapCurve(curve, p[0], p[1]);

        // preview: the points go over in packs, the gimbal plays them, then reports it is done
        final TimeLapseFragment tab = fragment;
        activity.findViewById(R.id.ib_time_lapse_preview).performClick();
        assertTrue(tab.flag_previewing);
        pumpUntil(() -> gimbal.timeLapseState == 1, 3000);
        assertEquals(100, gimbal.timeLapsePoints.size());
        pumpUntil(() -> !tab.flag_previewing, 5000);

        // start: a real run with the same curve
        TextView ok = activity.findViewById(R.id.tv_time_lapse_ok);
        ok.performClick();
        confirm();
        assertTrue(tab.flag_progressing);
        pumpUntil(() -> gimbal.timeLapseState == 2, 3000);
        settle();
        assertEquals(activity.getString(R.string.sp__ky_cancel), ok.getText().toString());

        // cancel: the gimbal stops shooting
        ok.performClick();
        confirm();
        pumpUntil(() -> gimbal.timeLapseState == 0, 1000);
        settle();
        assertFalse(tab.flag_progressing);
        assertEquals(activity.getString(R.string.sp_ky_sure), ok.getText().toString());
    }

    /** A curve through points tapped on the top grid line runs at the top of the gimbal's range. */
    @Test
    public void aCurveOnTheTopGridLineRunsAtTheTop() throws Exception {
        KylinActivity activity = openTab().get();
        View curve = activity.findViewById(R.id.curve_view);
        float topLine = 20 * curve.getResources().getDisplayMetrics().density;
        for (float x : new float[]{60, 300}) tapCurve(curve, x, topLine);
        activity.findViewById(R.id.ib_time_lapse_preview).performClick();
        pumpUntil(() -> gimbal.timeLapseState == 1, 3000);
        for (int[] point : gimbal.timeLapsePoints) assertEquals(600, point[1]);
    }

    /** A second upload counts its chunks from zero again: its progress ends at 100. */
    @Test
    public void aSecondUploadEndsAtFullProgress() throws Exception {
        connectGimbal();
        TimeLapseHelper.clearWaiting(); // nothing awaited from an earlier test's helper
        TimeLapseHelper helper = Robolectric.buildService(TimeLapseHelper.class).create().get();
        List<Integer> progress = new ArrayList<>();
        helper.setListener(new StateListener() {
            @Override
            public void onStateChange(int state) {
            }

            @Override
            public void onProgressChange(int p) {
                progress.add(p);
            }
        });
        ArrayList<Point> points = new ArrayList<>();
        for (int i = 0; i < 60; i++) points.add(new Point(i * 60, 0));
        for (int run = 1; run <= 2; run++) {
            helper.onStartCommand(new Intent(TimeLapseHelper.ACTION_PREVIEW)
                    .putParcelableArrayListExtra(TimeLapseHelper.ARG_POINTS, points), 0, run);
            pumpUntil(() -> gimbal.timeLapseState == 1, 3000);
            pumpUntil(() -> gimbal.timeLapseState == 0, 3000);
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    /** A state the helper reports after the screen has closed no longer reaches its gone tab. */
    @Test
    public void aClosedScreenHearsNoLaterState() throws Exception {
        ActivityController<KylinActivity> screen = openTab();
        screen.pause().stop().destroy();

        // the gimbal stays silent: the helper reports the settings' time-out (state 1)
        gimbal.answering = false;
        app.startService(new Intent(app, TimeLapseHelper.class).setAction(TimeLapseHelper.ACTION_SET_PRAMS));
        long[] left = {300};
        pumpUntil(() -> left[0]-- <= 0, 4000);
    }
}
