package com.brilevex.Brilevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brilevex.Brilevex.activity.BrilevexActivity;
import com.brilevex.Brilevex.activity.bluetoothConnectDialogActivity;
import com.brilevex.Brilevex.dialog.PermissionsDialog;
import com.brilevex.atom2.Atom2InitMainActivity;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.Common;
import com.brilevex.common.control.PermissionsManager;
import com.brilevex.common.view.dialog.TipsDialog;
import com.brilevex.kylin.KylinApp;
import com.brilevex.kylin.activity.guideWebActivity;
import com.brilevex.snoppaeditor.activity.M2CameraAcitivity;
import com.brilevex.snoppaeditor.activity.WebViewAcitivity;
import com.brilevex.snoppam1.activity.CameraActivity;
import com.brilevex.stubs.CameraStandIn;
import com.brilevex.stubs.VendorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The home pager, as WelcomeActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class BrilevexActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final VendorService service = new VendorService();
    private ActivityController<BrilevexActivity> controller;

    @Before
    public void setUp() throws Exception {
        service.start();
        CameraStandIn.install(app);
        KylinApp.kylinApp = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        if (Common.mLiteOrm != null) {
            Common.mLiteOrm.close();
            Common.getInstance().release();
        }
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private BrilevexActivity home() {
        shadowOf(app).grantPermissions(PermissionsManager.PERMISSIONS);
        controller = Robolectric.buildActivity(BrilevexActivity.class).setup();
        return controller.get();
    }

    private static String name(BrilevexActivity home) {
        return ((TextView) home.findViewById(R.id.main_name)).getText().toString();
    }

    private void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    @Test
    public void pagesWrapPastTheEndsAndTheLastEnteredIsRestored() {
        BrilevexApp.saveLastConnectPosition(app, 4);
        BrilevexActivity home = home();
        ViewPager pager = home.findViewById(R.id.myviewpager);
        assertEquals(4, pager.getCurrentItem());
        assertEquals(app.getString(R.string.name_kylinpro), name(home));

        home.findViewById(R.id.banner_right_btn).performClick();
        assertEquals(app.getString(R.string.name_m1), name(home));
        home.findViewById(R.id.banner_right_btn).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("ATOM2", name(home));
        home.findViewById(R.id.banner_left_btn).performClick();
        assertEquals(5, pager.getCurrentItem());

        pager.setCurrentItem(6, false);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0, false);
        assertEquals(5, pager.getCurrentItem());
        pager.setCurrentItem(2, false);
        assertEquals("M2", name(home));
    }

    @Test
    public void missingPermissionsAreListedThenRequestedAndARefusalLeadsToSettings() {
        controller = Robolectric.buildActivity(BrilevexActivity.class).setup();
        BrilevexActivity home = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionsDialog);
        GridView list = dialog.findViewById(R.id.gridview);
        assertEquals(6, list.getAdapter().getCount());
        assertTrue(Common.mLiteOrm == null);

        dialog.findViewById(R.id.sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(home).getLastRequestedPermission());

        int code = shadowOf(home).getLastRequestedPermission().requestCode;
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        int[] refused = new int[asked.length];
        java.util.Arrays.fill(refused, android.content.pm.PackageManager.PERMISSION_DENIED);
        home.onRequestPermissionsResult(code, asked, refused);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TipsDialog);
        assertTrue(Common.mLiteOrm == null);

        // Granted in the app's settings, then back to the home screen: the start-up init runs.
        shadowOf(app).grantPermissions(PermissionsManager.PERMISSIONS);
        controller.pause().resume();
        assertNotNull(Common.mLiteOrm);
    }

    @Test
    public void aCancelledPermissionRequestReadsAsDenied() {
        controller = Robolectric.buildActivity(BrilevexActivity.class).setup();
        BrilevexActivity home = controller.get();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TipsDialog);
        assertTrue(Common.mLiteOrm == null);
    }

    private Intent enterPage(int page) {
        BrilevexActivity home = home();
        ((ViewPager) home.findViewById(R.id.myviewpager)).setCurrentItem(page, false);
        home.findViewById(R.id.enter).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachPageEntersItsProduct() {
        assertEquals(Atom2InitMainActivity.class.getName(), enterPage(1).getComponent().getClassName());
        assertEquals(M2CameraAcitivity.class.getName(), enterPage(2).getComponent().getClassName());
        assertEquals(CameraActivity.class.getName(), enterPage(5).getComponent().getClassName());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enterPage(4).getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent guide = enterPage(3);
        assertEquals(guideWebActivity.class.getName(), guide.getComponent().getClassName());
        Intent connect = enterPage(4);
        assertEquals(bluetoothConnectDialogActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("Pro", connect.getStringExtra("type"));
    }

    @Test
    public void kylinGuideResultLeadsToTheConnectDialog() {
        Intent guide = enterPage(3);
        BrilevexActivity home = controller.get();
        shadowOf(controller.get()).receiveResult(guide, android.app.Activity.RESULT_OK, new Intent().putExtra("code", "guide"));
        Intent connect = shadowOf(app).getNextStartedActivity();
        assertEquals(bluetoothConnectDialogActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("M", connect.getStringExtra("type"));
        assertFalse(home.isFinishing());
    }

    @Test
    public void helpGuideVersionAndUpdateCheckAnswerFromTheHomeScreen() throws Exception {
        service.appVersion = "V1.0.1";
        BrilevexActivity home = home();
        settle();
        Dialog update = ShadowDialog.getLatestDialog();
        assertNotNull(update.findViewById(R.id.btn_update_id_ok));

        home.findViewById(R.id.customer_service).performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewAcitivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("weburl").endsWith("help.html"));

        ((ViewPager) home.findViewById(R.id.myviewpager)).setCurrentItem(1, false);
        home.findViewById(R.id.guide_click).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("weburl").endsWith("atom2guide.html"));

        home.findViewById(R.id.app_version_show).performClick();
        Dialog version = ShadowDialog.getLatestDialog();
        assertEquals("Brilevex App V1.0.0", ((TextView) version.findViewById(R.id.current_version)).getText().toString());
    }
}
