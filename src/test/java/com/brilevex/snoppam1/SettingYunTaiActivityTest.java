package com.brilevex.snoppam1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilevex.snoppam1.activity.SettingYunTaiActivity;
import com.brilevex.snoppam1.activity.SpeedAdjusetActivity;
import com.brilevex.snoppam1.widget.CircleProgressView;
import com.brilevex.stubs.M1Gimbal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingYunTaiActivityTest {
    private M1Gimbal gimbal;

    @Before
    public void setUp() {
        gimbal = M1Setup.start();
        M1Setup.connect(gimbal);
    }

    @After
    public void tearDown() {
        M1Setup.resetHelper();
    }

    @Test
    public void sliderValuesGoToTheGimbalAndLevelCalibrationShowsItsResult() {
        SettingYunTaiActivity activity = Robolectric.buildActivity(SettingYunTaiActivity.class).setup().get();
        SeekBar follow = activity.findViewById(R.id.sb_horizontal_follow);
        follow.setProgress(80);
        shadowOf(follow).getOnSeekBarChangeListener().onStopTrackingTouch(follow);
        M1Setup.idle();

        assertArrayEquals(new byte[]{80, 50, 15, 15}, gimbal.parameters);

        activity.findViewById(R.id.tv_yuntai_adjust).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_trash_sure).performClick();
        M1Setup.idle();

        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.sp_adjust_success),
                ((TextView) result.findViewById(R.id.tv_adjust_describe)).getText().toString());
    }

    @Test
    public void theSixCalibrationStepsRunOnTheGimbal() {
        SpeedAdjusetActivity activity = Robolectric.buildActivity(SpeedAdjusetActivity.class).setup().get();
        M1Setup.idle();
        CircleProgressView next = activity.findViewById(R.id.next_btn);
        for (int i = 0; i < 6; i++) {
            next.performClick();
            M1Setup.idle();
        }

        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), gimbal.calibrationSteps);
        assertEquals(100, next.getProgress());
        assertEquals(activity.getString(R.string.sp_complete),
                ((TextView) activity.findViewById(R.id.speed_next_tv)).getText().toString());
    }

    @Test
    public void aFailedStepStartsTheCalibrationAgain() {
        gimbal.calibrationPasses = false;
        SpeedAdjusetActivity activity = Robolectric.buildActivity(SpeedAdjusetActivity.class).setup().get();
        M1Setup.idle();
        activity.findViewById(R.id.next_btn).performClick();
        M1Setup.idle();

        assertEquals("(1/6)", ((TextView) activity.findViewById(R.id.index_tv)).getText().toString());
        assertEquals(0, ((CircleProgressView) activity.findViewById(R.id.next_btn)).getProgress());
    }
}
