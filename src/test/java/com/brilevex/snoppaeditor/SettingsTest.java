package com.brilevex.snoppaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.snoppaeditor.activity.M2PushMessageActivity;
import com.brilevex.snoppaeditor.activity.M2SettingsActivity;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.mylayout.ScrollSelectLayout;
import com.brilevex.stubs.VendorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings pages change and keep their values, calibration reports its result, the push message opens its page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends M2TestBase {

    private ActivityController<M2SettingsActivity> openSettings() {
        onTop(M2SettingsActivity.class);
        ActivityController<M2SettingsActivity> controller = Robolectric.buildActivity(M2SettingsActivity.class).setup();
        idle(300);
        return controller;
    }

    private void connect() {
        startCameraScreen();
        M2YunTaiHelper.getInstance().setConnect(gimbal.getDevice());
        assertTrue(waitFor(() -> M2YunTaiHelper.getInstance().isBtRealConnect(), 3000));
    }

    @Test
    public void cameraAndGimbalPagesChangeAndKeepTheirValues() {
        connect();
        ActivityController<M2SettingsActivity> settings = openSettings();
        Switch sound = settings.get().findViewById(R.id.m2_shutter_sound);
        boolean before = sound.isChecked();
        sound.performClick();
        assertEquals(!before, AtomAcount.getInstance().userInfo.HcameraParameter.shutter_sound_mode);

        settings.get().findViewById(R.id.yuntai).performClick();
        idle(300);
        ScrollSelectLayout model = settings.get().findViewById(R.id.pickview_model);
        model.findViewById(R.id.scroll_right).performClick();
        waitFor(() -> gimbal.model == 2, 2000);
        assertEquals(2, gimbal.model);
        assertEquals(1, AtomAcount.getInstance().userInfo.HcameraParameter.contextualModelIndex);

        settings.pause().stop().destroy();
        ActivityController<M2SettingsActivity> again = openSettings();
        assertEquals(!before, ((Switch) again.get().findViewById(R.id.m2_shutter_sound)).isChecked());
    }

    @Test
    public void levelCalibrationReportsItsResult() {
        connect();
        ActivityController<M2SettingsActivity> settings = openSettings();
        settings.get().findViewById(R.id.yuntai).performClick();
        idle(300);
        settings.get().findViewById(R.id.level_calibration).performClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.start_ajust_bt).performClick();
        waitFor(() -> gimbal.lastFrame(0x12) != null, 2000);
        idle(500);
        TextView result = dialog.findViewById(R.id.adjust_end_hint);
        assertEquals(app.getString(R.string.m2_adjust_succeed_restart_yuntai), result.getText().toString());
    }

    @Test
    public void pushMessageOpensItsPage() throws Exception {
        VendorService service = new VendorService();
        service.messages.put("123", "/static/m2message.html");
        String base = service.start();
        try {
            connect();
            waitFor(() -> M2YunTaiHelper.getInstance().customer_code != null, 2000);
            ActivityController<M2SettingsActivity> settings = openSettings();
            settings.get().findViewById(R.id.general).performClick();
            idle(300);
            settings.get().findViewById(R.id.app_push_message).performClick();
            Intent[] opened = new Intent[1];
            waitFor(() -> {
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && M2PushMessageActivity.class.getName().equals(next.getComponent().getClassName())) {
                    opened[0] = next;
                }
                return opened[0] != null;
            }, 5000);
            assertNotNull(opened[0]);
            assertEquals(base + "/static/m2message.html", opened[0].getStringExtra("weburl"));

            onTop(M2PushMessageActivity.class);
            M2PushMessageActivity page = Robolectric.buildActivity(M2PushMessageActivity.class, opened[0]).setup().get();
            assertEquals(base + "/static/m2message.html",
                    shadowOf((android.webkit.WebView) page.findViewById(R.id.pushmessagewebview)).getLastLoadedUrl());
        } finally {
            service.stop();
        }
    }

    @Test
    public void firmwareDownloadsAndGoesToTheGimbalInPackets() throws Exception {
        VendorService service = new VendorService();
        byte[] board = VendorService.firmware(200, 40);
        byte[] motor = VendorService.firmware(150, 41);
        service.setRom("28", "V1.2.0", "atom_V1.2.0.zip",
                VendorService.zip("ATOM/AtomD_V1.2.0.bin", motor, "ATOM/AtomC_V1.2.0.bin", board));
        service.start();
        try {
            ActivityController<M2SettingsActivity> settings = openGeneralOnceThePackageIsDownloaded();
            waitFor(SettingsTest::gimbalVersionsKnown, 2000);

            settings.get().findViewById(R.id.btn_check_or_update).performClick();
            assertTrue(waitFor(() -> gimbal.firmwareDone && gimbal.frames.stream()
                    .anyMatch(f -> f[2] == (byte) 0xAD && f[3] == 0x61 && f[4] == 2), 15000));
            assertTrue(java.util.Arrays.equals(motor, gimbal.firmware.toByteArray()));
            idle(500);
            assertEquals("V1.2.0", M2YunTaiHelper.getInstance().yuntaifirmWareVersionInfo.latestVersion);
        } finally {
            service.stop();
        }
    }

    /** A newer firmware is listed, but neither board is older than the downloaded packages: the update flashes neither. */
    @Test
    public void firmwareUpdateFlashesNoBoardAsNewAsItsPackage() throws Exception {
        VendorService service = new VendorService();
        service.setRom("28", "V1.2.0", "atom_V1.2.0.zip", VendorService.zip("ATOM/AtomD_V1.2.0.bin",
                VendorService.firmware(150, 41), "ATOM/AtomC_V1.2.0.bin", VendorService.firmware(200, 40)));
        service.start();
        gimbal.versionB = gimbal.versionM = "1.2.0";
        try {
            ActivityController<M2SettingsActivity> settings = openGeneralOnceThePackageIsDownloaded();
            assertTrue(waitFor(SettingsTest::gimbalVersionsKnown, 2000));

            settings.get().findViewById(R.id.btn_check_or_update).performClick();
            waitFor(() -> false, 2000);
            assertEquals(java.util.List.of(), com.brilevex.common.Recordings.sent(gimbal.frames, 0x61));
        } finally {
            service.stop();
        }
    }

    /** Connected, the general settings open; the rom package is downloaded and unpacked. */
    private ActivityController<M2SettingsActivity> openGeneralOnceThePackageIsDownloaded() throws Exception {
        connect();
        ActivityController<M2SettingsActivity> settings = openSettings();
        settings.get().findViewById(R.id.general).performClick();
        java.io.File motorFile = new java.io.File(com.brilevex.common.utils.UrlUtils.ATOM_FILEABSOLUTEPATH + "ATOM/AtomD_V1.2.0.bin");
        assertTrue(waitFor(motorFile::exists, 5000));
        return settings;
    }

    /** The gimbal's board and motor versions have come in. */
    private static boolean gimbalVersionsKnown() {
        return M2YunTaiHelper.getInstance().yuntaifirmWareVersionInfo != null
                && M2YunTaiHelper.getInstance().yuntaifirmWareVersionInfo.B_latestVersion != null
                && M2YunTaiHelper.getInstance().yuntaifirmWareVersionInfo.M_latestVersion != null;
    }

    /** The firmware dialog was still open when its screen closed (a rotation): the next call shows it on the new screen. */
    @Test
    public void firmwareDialogLeftOpenByAClosedScreenShowsAgainOnTheNextCall() {
        org.robolectric.util.ReflectionHelpers.setStaticField(com.brilevex.snoppaeditor.helper.UpdateVersionUtil.class, "dialog", null);
        ActivityController<android.app.Activity> first = Robolectric.buildActivity(android.app.Activity.class).setup();
        com.brilevex.snoppaeditor.helper.UpdateVersionUtil.showFirmwareUpdateDialog(first.get(), "V1.2.0", false);
        Dialog old = ShadowDialog.getLatestDialog();
        first.pause().stop().destroy();

        ActivityController<android.app.Activity> second = Robolectric.buildActivity(android.app.Activity.class).setup();
        com.brilevex.snoppaeditor.helper.UpdateVersionUtil.showFirmwareUpdateDialog(second.get(), "V1.2.0", false);

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown != old && shown.isShowing());
        assertEquals("V1.2.0", ((TextView) shown.findViewById(R.id.tv_update_title)).getText().toString());
    }
}
