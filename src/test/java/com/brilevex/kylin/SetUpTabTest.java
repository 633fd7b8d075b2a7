package com.brilevex.kylin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.kylin.activity.KylinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The set-up tab's follow and regulate sliders, zoom speed and camera power reach the gimbal. */
@RunWith(RobolectricTestRunner.class)
public class SetUpTabTest extends KylinTestBase {

    /** Drags a slider 700 px wide to the middle and lets go. */
    static void slideToMiddle(View bar) {
        bar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(70, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 700, 70);
        ControlTabTest.touch(bar, MotionEvent.ACTION_DOWN, 350, 60);
        ControlTabTest.touch(bar, MotionEvent.ACTION_UP, 350, 60);
    }

    @Test
    public void settingsReachTheGimbal() {
        connectGimbal();
        KyAccount.getInstance().userInfo.statNum = 1;
        KylinActivity activity = Robolectric.buildActivity(KylinActivity.class).setup().get();
        activity.findViewById(R.id.re_contact_list).performClick();
        idle(500);

        slideToMiddle(activity.findViewById(R.id.sb_horizontal_follow));
        idle(100);
        slideToMiddle(activity.findViewById(R.id.sb_vertical_regulate));
        idle(100);
        assertEquals(50, gimbal.parameters[0]);
        assertEquals(15, gimbal.parameters[3]);

        slideToMiddle(activity.findViewById(R.id.sb_zoom_adjust));
        idle(100);
        assertEquals(3, gimbal.zoomSpeed);
        assertEquals(3, KyAccount.getInstance().userInfo.kyModel.zoomSpeed);

        ((CompoundButton) activity.findViewById(R.id.swichcompat)).setChecked(true);
        assertTrue(gimbal.cameraPower);
    }

    @Test
    public void slidersKeepTheirValuesWhenTheScreenComesBack() {
        connectGimbal();
        KyAccount.getInstance().userInfo.statNum = 1;
        ActivityController<KylinActivity> controller = Robolectric.buildActivity(KylinActivity.class).setup();
        KylinActivity activity = controller.get();
        activity.findViewById(R.id.re_contact_list).performClick();
        idle(500);

        View bar = activity.findViewById(R.id.sb_horizontal_follow);
        bar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(70, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 700, 70);
        ControlTabTest.touch(bar, MotionEvent.ACTION_DOWN, 560, 60);
        ControlTabTest.touch(bar, MotionEvent.ACTION_UP, 560, 60);
        idle(100);
        int sent = gimbal.parameters[0];
        assertNotEquals(50, sent);

        // the user leaves for another screen and comes back
        controller.pause().stop().restart().start().resume();
        idle(100);
        assertEquals(sent, KyAccount.getInstance().userInfo.kyModel.horizontalFollow);
    }
}
