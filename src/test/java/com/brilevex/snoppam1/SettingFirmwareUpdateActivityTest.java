package com.brilevex.snoppam1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.m1.FirmWareVersionInfo;
import com.brilevex.common.utils.NetworkUtil;
import com.brilevex.common.utils.UrlUtils;
import com.brilevex.snoppam1.activity.SettingFirmwareUpdateActivity;
import com.brilevex.snoppam1.utils.YunTaiHelper;
import com.brilevex.snoppam1.widget.CircleProgressView;
import com.brilevex.stubs.M1Gimbal;
import com.brilevex.stubs.VendorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingFirmwareUpdateActivityTest {
    private final VendorService vendor = new VendorService();
    private M1Gimbal gimbal;
    private ActivityController<SettingFirmwareUpdateActivity> controller;

    @Before
    public void setUp() throws Exception {
        String base = vendor.start();
        gimbal = M1Setup.start();
        M1Setup.connect(gimbal);
        YunTaiHelper.getInstance().requestYunTaiVersion();
        M1Setup.idle();
        // What CameraActivity takes from the service's queryromversion, and the download the
        // update check starts.
        VendorService.Rom rom = vendor.roms.get("8");
        FirmWareVersionInfo info = new FirmWareVersionInfo();
        info.setLatestVersion(rom.version);
        info.setRomUrl(base + "/files/" + rom.fileName);
        M1Account.getInstance().userInfo.yunTaiModel.firmWareVersionInfo = info;
        NetworkUtil.downLoadFirmware(info.getRomUrl());
        File file = new File(UrlUtils.M1_FIRMWARE_STORE_ADDRESS);
        for (int i = 0; i < 100 && file.length() != rom.data.length; i++) {
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() {
        controller.destroy();
        M1Setup.idle();
        M1Setup.resetHelper();
        vendor.stop();
    }

    @Test
    public void theDownloadedFirmwareGoesToTheGimbalInBlocksUntilItIsDone() {
        assertEquals("1.0.0", M1Account.getInstance().userInfo.yunTaiModel.version);
        // The screen binds YunTaiService as it resumes.
        controller = Robolectric.buildActivity(SettingFirmwareUpdateActivity.class).setup();
        controller.windowFocusChanged(true);
        M1Setup.idle();
        SettingFirmwareUpdateActivity activity = controller.get();

        activity.findViewById(R.id.btn_check_or_update_port).performClick();
        for (int i = 0; i < 600 && !gimbal.firmwareDone; i++) {
            M1Setup.idleFor(100);
        }

        byte[] rom = vendor.roms.get("8").data;
        assertTrue(gimbal.firmwareDone);
        assertEquals((rom.length + 194) / 195, gimbal.firmwareBlocks);
        byte[] received = gimbal.firmware.toByteArray();
        assertArrayEquals(rom, Arrays.copyOf(received, rom.length));
        assertEquals(100, ((CircleProgressView) activity.findViewById(R.id.cpv_circle_progress_view_part)).getProgress());
    }
}
