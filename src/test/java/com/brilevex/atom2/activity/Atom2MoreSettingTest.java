package com.brilevex.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.widget.Switch;
import android.widget.TextView;

import com.brilevex.atom2.Atom2TestBase;
import com.brilevex.atom2.R;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.stubs.Atom2Gimbal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The settings screen's joystick, zoom/focus speed, alignment and calibration reach the gimbal and show its result. */
@RunWith(RobolectricTestRunner.class)
public class Atom2MoreSettingTest extends Atom2TestBase {
    private MoreSettingActivity activity;

    @Before
    public void open() {
        connectGimbal();
        activity = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
    }

    @Test
    public void joystickSpeedAndDirectionGoToTheGimbal() {
        activity.findViewById(R.id.speedFast).performClick();
        ((Switch) activity.findViewById(R.id.horizontalReverseSwitch)).setChecked(true);
        activity.findViewById(R.id.zoomFocusSlow).performClick();
        idle(100);
        assertEquals(2, gimbal.rockerSpeed);
        assertEquals(1, gimbal.rockerHorizontal);
        assertEquals(2, Atom2Account.getInstance().userInfo.yuntaiParam.zoomFoucingSpeedPosition);
    }

    @Test
    public void oneKeyAlignmentShowsTheGimbalsResult() {
        activity.findViewById(R.id.onekeyCalibration).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.start_ajust_bt).performClick();
        idle(300);
        assertTrue(gimbal.lastFrame(0x16) != null);
        assertEquals(activity.getString(R.string.calibration_succeed),
                ((TextView) dialog.findViewById(R.id.adjustResult)).getText().toString());
    }

    /** A report before start (or a late one) shows its progress and keeps the timeout: silence then fails the run. */
    @Test
    public void progressReportOutsideARunShowsAndStillTimesOut() {
        activity.findViewById(R.id.onekeyCalibration).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        gimbal.notifyFrame(Atom2Gimbal.GIMBAL, (byte) 0x39, (byte) 50);
        idle(100);
        assertEquals("50%", ((TextView) dialog.findViewById(R.id.adjustProgress)).getText().toString());
        idle(301 * 1000);
        assertEquals(activity.getString(R.string.calibration_failure),
                ((TextView) dialog.findViewById(R.id.adjustResult)).getText().toString());
    }

    @Test
    public void failedInfraredCalibrationIsShown() {
        gimbal.calibrationPasses = false;
        activity.findViewById(R.id.infraredSensorCalibration).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.start_ajust_btP).performClick();
        idle(300);
        assertEquals(activity.getString(R.string.calibration_failure),
                ((TextView) dialog.findViewById(R.id.adjustResult)).getText().toString());
    }

    @Test
    public void guideOpensInTheWebView() {
        activity.findViewById(R.id.operatingGuide).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewAcitivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("weburl").startsWith("http"));
    }

    @Test
    public void fileChooserResultWithoutIntentOrWithSeveralFilesReachesThePage() {
        WebViewAcitivity page = Robolectric.buildActivity(WebViewAcitivity.class,
                new Intent(app, WebViewAcitivity.class).putExtra("weburl", "https://service.brilevex.com/")).setup().get();
        List<Uri[]> got = new ArrayList<>();
        ReflectionHelpers.setField(page, "mUploadMessage5", (ValueCallback<Uri[]>) got::add);
        page.onActivityResult(WebViewAcitivity.FILECHOOSER_RESULTCODE_FOR_ANDROID_5, Activity.RESULT_OK, null);
        assertNull(got.get(0));

        ReflectionHelpers.setField(page, "mUploadMessage5", (ValueCallback<Uri[]>) got::add);
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        page.onActivityResult(WebViewAcitivity.FILECHOOSER_RESULTCODE_FOR_ANDROID_5, Activity.RESULT_OK, picked);
        assertEquals(2, got.get(1).length);
        assertEquals(Uri.parse("content://media/2"), got.get(1)[1]);
    }
}
