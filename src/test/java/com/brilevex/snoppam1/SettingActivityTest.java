package com.brilevex.snoppam1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brilevex.snoppam1.activity.PolicyActivity;
import com.brilevex.snoppam1.activity.QuickStartActivity;
import com.brilevex.snoppam1.activity.SettingAboutBrilevex;
import com.brilevex.snoppam1.activity.SettingActivity;
import com.brilevex.snoppam1.activity.SettingBluetoothActivity;
import com.brilevex.snoppam1.activity.SettingFirmwareUpdateActivity;
import com.brilevex.snoppam1.activity.SettingOperatingGuideActivity;
import com.brilevex.snoppam1.activity.SettingYunTaiActivity;
import com.brilevex.stubs.M1Gimbal;
import com.brilevex.stubs.VendorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private M1Gimbal gimbal;

    @Before
    public void setUp() {
        gimbal = M1Setup.start();
    }

    @After
    public void tearDown() {
        M1Setup.resetHelper();
    }

    private Class<?>[] openEachRow() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        M1Setup.idle();
        RecyclerView rows = activity.findViewById(R.id.activity_setting_item_listview);
        Class<?>[] opened = new Class<?>[rows.getAdapter().getItemCount()];
        for (int i = 0; i < opened.length; i++) {
            rows.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            opened[i] = next == null ? null : classOf(next);
        }
        return opened;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void eachRowOpensItsScreenAndTheGimbalRowsWaitForAConnection() {
        Class<?>[] opened = openEachRow();
        assertEquals(SettingBluetoothActivity.class, opened[0]);
        assertNull(opened[1]);
        assertEquals(QuickStartActivity.class, opened[2]);
        assertEquals(SettingOperatingGuideActivity.class, opened[3]);
        assertNull(opened[4]);
        assertEquals(PolicyActivity.class, opened[5]);
        assertEquals(SettingAboutBrilevex.class, opened[6]);

        M1Setup.connect(gimbal);
        opened = openEachRow();
        assertEquals(SettingYunTaiActivity.class, opened[1]);
        assertEquals(SettingFirmwareUpdateActivity.class, opened[4]);
    }

    @Test
    public void theGuidePolicyAndAboutScreensOpen() {
        SettingOperatingGuideActivity guide = Robolectric.buildActivity(SettingOperatingGuideActivity.class).setup().get();
        guide.findViewById(R.id.tv_app_use).performClick();
        assertEquals(5, ((ViewPager) guide.findViewById(R.id.vp_looper_guide)).getAdapter().getCount());
        // the title bar's back arrow leaves the guide for the chooser, then the screen
        M1Setup.idle();
        guide.findViewById(R.id.iv_setting_back).performClick();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.ll_guide_choose_container).getVisibility());
        guide.findViewById(R.id.iv_setting_back).performClick();
        assertTrue(guide.isFinishing());

        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        assertTrue(shadowOf((WebView) policy.findViewById(R.id.policy_webview)).getLastLoadedUrl().endsWith("privacy.html"));

        SettingAboutBrilevex about = Robolectric.buildActivity(SettingAboutBrilevex.class).setup().get();
        assertTrue(about.findViewById(R.id.btn_contacts_us_port).hasOnClickListeners());
    }

    @Test
    public void theQuickStartPageLoadsFromTheService() throws Exception {
        VendorService vendor = new VendorService();
        vendor.start();
        try {
            QuickStartActivity quickStart = Robolectric.buildActivity(QuickStartActivity.class).setup().get();
            WebView page = quickStart.findViewById(R.id.quickstart_page);
            for (int i = 0; i < 100 && shadowOf(page).getLastLoadedUrl() == null; i++) {
                Thread.sleep(50);
                M1Setup.idle();
            }
            assertTrue(shadowOf(page).getLastLoadedUrl().contains("/static/quickstart.html"));
        } finally {
            vendor.stop();
        }
    }
}
