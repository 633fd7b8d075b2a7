package com.brilevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.brilevex.common.utils.AppUtils;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.utils.NetworkUtil;
import com.brilevex.common.utils.UrlUtils;
import com.brilevex.stubs.VendorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Firmware downloads land where the product's update screen reads them, and the broadcast that
 * screen waits for is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareDownloadTest {
    private final VendorService service = new VendorService();
    private final List<Intent> received = new ArrayList<>();
    private Context app;

    @Before
    public void setUp() throws Exception {
        service.start();
        app = RuntimeEnvironment.getApplication();
        Common.initialize(app);
        FileUtil.deleteAllFiles(new File(UrlUtils.KY_FILEABSOLUTEPATH));
        FileUtil.deleteAllFiles(new File(UrlUtils.ATOM_FILEABSOLUTEPATH));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("showFirmwareKyUpdateDialog");
        filter.addAction("dowload_m2_firmware_complete");
        app.registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void waitForBroadcast(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void kylinUpdateDownloadsBoardFilesAndAsksForTheDialog() throws Exception {
        // As KylinActivity's msg_old_board_check runs it, with the rom_url the service gave.
        AppUtils.checkKyNum = 0;
        AppUtils.NeedDownloadCount = 0;
        AppUtils.HasdDownloadCount = 0;
        AppUtils.checkKyFirmwareUpdate(app, "V1.0.1", "V1.0.3",
                "https://service.vendor.example/files/kylin_V1.0.3.zip");

        waitForBroadcast(10000);

        assertEquals(1, received.size());
        assertEquals("showFirmwareKyUpdateDialog", received.get(0).getAction());
        // What updataKyActivity reads: the KYxx files in the Kylin folder, the package removed.
        assertEquals("KY01_V1.0.3.bin", FileUtil.GetFileName(UrlUtils.KY_FILEABSOLUTEPATH, "KY01"));
        assertEquals("KY02_V1.0.3.bin", FileUtil.GetFileContain(UrlUtils.KY_FILEABSOLUTEPATH, "KY02"));
        assertFalse(new File(UrlUtils.KY_FIRMWARE_STORE_ADDRESS).exists());
    }

    @Test
    public void m2DownloadFillsTheAtomFolderAndTellsTheCameraScreen() throws Exception {
        // As SettingsGeneralFragment.prepareUpdateFile starts it.
        NetworkUtil.downLoadM2Num = 0;
        NetworkUtil.downLoadM2Firmware("https://service.vendor.example/files/atom_V1.2.0.zip", app, true);

        waitForBroadcast(10000);

        assertEquals("dowload_m2_firmware_complete", received.get(0).getAction());
        assertTrue(received.get(0).getBooleanExtra("forcesUpdate", false));
        String dir = UrlUtils.ATOM_FILEABSOLUTEPATH + UrlUtils.ATOM_FIREWARE_NAME;
        assertTrue(FileUtil.IsFile(dir));
        Vector<String> files = FileUtil.GetM2FileNames(dir);
        assertTrue(files.contains("AtomD_V1.2.0.bin"));
        assertTrue(files.contains("AtomB_V1.2.0.bin"));
    }

    @Test
    public void m2FirmwareWithALowerMajorIsNotForced() throws Exception {
        // As M2YunTaiHelper runs it after the service named the latest M2 firmware.
        com.brilevex.common.model.atom.m2model.FirmWareVersionInfo latest = new com.brilevex.common.model.atom.m2model.FirmWareVersionInfo();
        latest.romUrl = "https://service.vendor.example/files/atom_V1.2.0.zip";
        com.brilevex.snoppaeditor.helper.M2YunTaiHelper.getInstance().latestFirmWareVersionInfo = latest;
        NetworkUtil.downLoadM2Num = 0;
        try {
            com.brilevex.snoppaeditor.helper.AppUtils.checkM2FirmwareUpdate(app, "V2.1.0", "V1.2.0");
        } finally {
            com.brilevex.snoppaeditor.helper.M2YunTaiHelper.getInstance().latestFirmWareVersionInfo = null;
        }

        waitForBroadcast(10000);

        assertEquals("dowload_m2_firmware_complete", received.get(0).getAction());
        assertFalse(received.get(0).getBooleanExtra("forcesUpdate", true));
    }

    @Test
    public void missingFileIsTriedThreeTimesAndNothingLands() throws Exception {
        NetworkUtil.downLoadM2Num = 0;
        NetworkUtil.downLoadM2Firmware("https://service.vendor.example/files/no_such.zip", app, false);

        waitForBroadcast(1500);

        assertTrue(received.isEmpty());
        assertEquals(3, NetworkUtil.downLoadM2Num);
        assertNull(FileUtil.GetM2FileNames(UrlUtils.ATOM_FILEABSOLUTEPATH + UrlUtils.ATOM_FIREWARE_NAME));
    }

    @Test
    public void failedBoardDownloadStartedWithTheOthersIsTriedThreeTimes() throws Exception {
        // A Kylin update starts the main, A and B board downloads together; B's file is missing.
        String missing = "/files/KY0B_V1.0.9.bin";
        NetworkUtil.downKyloadNum = 0;
        NetworkUtil.downLoadKyFirmware("https://service.vendor.example/files/kylin_V1.0.3.zip", null);
        NetworkUtil.downLoadKyFirmware_A("https://service.vendor.example/files/KY0A_V1.0.2.bin", "V1.0.2", null);
        NetworkUtil.downLoadKyFirmware_B("https://service.vendor.example" + missing, "V1.0.9", null);

        int tries = 0;
        for (long end = System.currentTimeMillis() + 5000; tries < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            synchronized (service.requests) {
                tries = java.util.Collections.frequency(service.requests, missing);
            }
        }
        assertEquals(3, tries);
    }
}
