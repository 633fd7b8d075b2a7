package com.brilevex.atom2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.brilevex.atom2.Atom2TestBase;
import com.brilevex.atom2.R;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.utils.UpdateVersionUtil;
import com.brilevex.stubs.VendorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** A newer firmware from the web service downloads and goes to the gimbal in packets until done. */
@RunWith(RobolectricTestRunner.class)
public class Atom2FirmwareUpdateTest extends Atom2TestBase {
    private final VendorService service = new VendorService();

    @Before
    public void setUp() throws Exception {
        service.start();
        gimbal.version = "V1.0.0";
        connectGimbal();
    }

    @After
    public void tearDown() {
        service.stop();
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss(); // off the EventBus, which outlives the test
    }

    @Test
    public void newerFirmwareIsSentToTheGimbalInPackets() throws Exception {
        // What Atom2Activity does when the gimbal's version comes back.
        Communication.getInstance().requestYunTaiVersion();
        idle(100);
        UpdateVersionUtil.requestFirmwareInfo();
        waitUntil(() -> Communication.getInstance().getLatestFirmWareVersionInfo() != null, 5000);
        assertNotNull(Communication.getInstance().getLatestFirmWareVersionInfo());
        assertEquals(2, UpdateVersionUtil.checkVersionUpdate(Communication.getInstance().getLatestFirmWareVersionInfo(),
                Communication.getInstance().getYuntaifirmWareVersionInfo()));

        FirmwareUpdateActivity activity = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup().get();
        View startUpdate = activity.findViewById(R.id.startUpdate);
        assertEquals(View.VISIBLE, startUpdate.getVisibility());
        startUpdate.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitUntil(() -> gimbal.firmwareDone, 30000);

        byte[] rom = service.roms.get("29").data;
        assertTrue(gimbal.firmwareDone);
        assertEquals((rom.length + 47) / 48, gimbal.firmwarePackets);
        assertArrayEquals(rom, gimbal.firmware.toByteArray());
        idle(100);
        assertEquals(activity.getString(R.string.update_succeed),
                ((TextView) dialog.findViewById(R.id.updateResultView)).getText().toString());
        assertEquals("V1.1.0", Communication.getInstance().getYuntaifirmWareVersionInfo().latestVersion);
    }

    @Test
    public void lastPacketRefusedOnceIsSentAgain() throws Exception {
        Communication.getInstance().requestYunTaiVersion();
        idle(100);
        UpdateVersionUtil.requestFirmwareInfo();
        waitUntil(() -> Communication.getInstance().getLatestFirmWareVersionInfo() != null, 5000);
        byte[] rom = service.roms.get("29").data;
        gimbal.refusePacketOnce = (rom.length + 47) / 48;
        Robolectric.buildActivity(FirmwareUpdateActivity.class).setup().get().findViewById(R.id.startUpdate).performClick();
        waitUntil(() -> gimbal.firmwareDone, 30000);
        assertArrayEquals(rom, gimbal.firmware.toByteArray());
    }

    @Test
    public void sameVersionOffersNoUpdate() {
        gimbal.version = "V1.1.0";
        Communication.getInstance().requestYunTaiVersion();
        idle(100);
        com.brilevex.common.model.atom2.Atom2FirmWareVersionInfo latest = new com.brilevex.common.model.atom2.Atom2FirmWareVersionInfo();
        latest.latestVersion = "V1.1.0";
        assertEquals(0, UpdateVersionUtil.checkVersionUpdate(latest, Communication.getInstance().getYuntaifirmWareVersionInfo()));
        latest.latestVersion = "V1.10.0";
        assertEquals(2, UpdateVersionUtil.checkVersionUpdate(latest, Communication.getInstance().getYuntaifirmWareVersionInfo()));
    }
}
