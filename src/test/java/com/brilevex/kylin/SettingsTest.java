package com.brilevex.kylin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brilevex.kylin.activity.KySettingActivity;
import com.brilevex.kylin.activity.StrengthActivity;
import com.brilevex.kylin.activity.guideWebActivity;
import com.brilevex.kylin.activity.updataKyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Drift and six-face calibration report the gimbal's result; the entries open their screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends KylinTestBase {

    private String calibrate(KySettingActivity activity, int entry, int titleRes) {
        activity.findViewById(entry).performClick();
        idle(100);
        DialogFragment guide = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(titleRes));
        guide.getDialog().findViewById(com.brilevex.common.R.id.bt_slideable_dialog_positive).performClick();
        idle(700);
        Dialog wait = ShadowDialog.getLatestDialog();
        return ((TextView) wait.findViewById(com.brilevex.common.R.id.load_dialog_message_text)).getText().toString();
    }

    @Test
    public void calibrationsReportTheGimbalsResult() {
        connectGimbal();
        KySettingActivity activity = Robolectric.buildActivity(KySettingActivity.class).setup().get();

        String drift = calibrate(activity, R.id.tv_yuntai_adjust, R.string.sp_ky_calibration_drift);
        assertArrayEquals(new byte[]{1, -86, 17, 1, 1}, gimbal.frames.get(gimbal.frames.size() - 1));
        assertEquals(activity.getString(R.string.sp_ky_adjust_success), drift);
        idle(3000);

        String sixFace = calibrate(activity, R.id.tv_yuntai_six_face_adjust, R.string.sp_ky_six_face_adjust);
        assertArrayEquals(new byte[]{1, -86, 0x13, 0x26}, gimbal.frames.get(gimbal.frames.size() - 1));
        assertEquals(activity.getString(R.string.sp_ky_adjust_success), sixFace);
    }

    @Test
    public void entriesOpenTheirScreens() {
        KySettingActivity activity = Robolectric.buildActivity(KySettingActivity.class).setup().get();
        int[] entries = {R.id.tv_strength, R.id.tv_quick, R.id.tv_update};
        Class<?>[] screens = {StrengthActivity.class, guideWebActivity.class, updataKyActivity.class};
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void calibrationWithoutReplyShowsTheFailureBeforeClosing() {
        connectGimbal();
        KySettingActivity activity = Robolectric.buildActivity(KySettingActivity.class).setup().get();
        gimbal.answering = false;

        calibrate(activity, R.id.tv_yuntai_adjust, R.string.sp_ky_calibration_drift);
        Dialog wait = ShadowDialog.getLatestDialog();
        idle(180000);
        assertTrue(wait.isShowing());
        assertEquals(activity.getString(R.string.sp_ky_djust_faultt),
                ((TextView) wait.findViewById(com.brilevex.common.R.id.load_dialog_message_text)).getText().toString());
        idle(1000);
        assertFalse(wait.isShowing());
    }
}
