package com.brilevex.kylin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.kylin.activity.KylinActivity;
import com.brilevex.kylin.standin.KylinGimbal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Angles and photo counts start a panorama; the remaining count shows as the gimbal reports. */
@RunWith(RobolectricTestRunner.class)
public class WideAngleTabTest extends KylinTestBase {

    @Test
    public void panoramaRunsWithTheChosenAnglesAndCounts() {
        connectGimbal();
        KyAccount.getInstance().userInfo.statNum = 1;
        KylinActivity activity = Robolectric.buildActivity(KylinActivity.class).setup().get();
        activity.findViewById(R.id.wide_angle_page).performClick();
        idle(500);

        activity.findViewById(R.id.horizontal_picker_add).performClick();
        activity.findViewById(R.id.horizontal_picker_add).performClick();
        activity.findViewById(R.id.vertical_picker_add).performClick();
        View angle = activity.findViewById(R.id.sb_horizontal_angle);
        angle.layout(0, 0, 700, 70);
        ControlTabTest.touch(angle, MotionEvent.ACTION_DOWN, 350, 60);
        ControlTabTest.touch(angle, MotionEvent.ACTION_UP, 350, 60);

        TextView ok = activity.findViewById(R.id.tv_wide_angle_ok);
        TextView remain = activity.findViewById(R.id.wide_angle_remain_count);
        ok.performClick();
        idle(50);
        assertArrayEquals(new int[]{3, 2, 210, 60}, gimbal.panoramaSettings);
        assertEquals(activity.getString(R.string.sp_cancel), ok.getText().toString());

        idle(KylinGimbal.PHOTO_MS);
        assertEquals(activity.getString(R.string.tv_ky_photo_remain_count) + 5, remain.getText().toString());

        idle(5 * KylinGimbal.PHOTO_MS);
        assertEquals(0, gimbal.panoramaRemaining);
        assertEquals(activity.getString(R.string.sp_ky_sure), ok.getText().toString());

        // the tap after a finished run starts the next one
        ok.performClick();
        idle(50);
        assertEquals(6, gimbal.panoramaRemaining);
        assertEquals(activity.getString(R.string.sp_cancel), ok.getText().toString());
    }

    @Test
    public void pickerStillExpandsAfterARun() {
        connectGimbal();
        KyAccount.getInstance().userInfo.statNum = 1;
        KylinActivity activity = Robolectric.buildActivity(KylinActivity.class).setup().get();
        activity.findViewById(R.id.wide_angle_page).performClick();
        idle(500);

        TextView ok = activity.findViewById(R.id.tv_wide_angle_ok);
        ok.performClick();
        idle(50);
        idle(3 * KylinGimbal.PHOTO_MS);
        assertEquals(activity.getString(R.string.sp_ky_sure), ok.getText().toString());

        // pressing the picker after the run expands it and hides the +/- buttons again
        ControlTabTest.touch(activity.findViewById(R.id.horizontal_picker), MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(View.GONE, activity.findViewById(R.id.horizontal_picker_add).getVisibility());
    }
}
