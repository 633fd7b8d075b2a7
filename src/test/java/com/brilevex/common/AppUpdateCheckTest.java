package com.brilevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.brilevex.common.helper.m1.FunctionCamera;
import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.app.VersionInfo;
import com.brilevex.common.utils.AppUtils;
import com.brilevex.common.utils.UpdateStatus;
import com.brilevex.common.utils.UpdateVersionUtil;
import com.brilevex.stubs.VendorService;

import org.junit.After;
import com.brilevex.stubs.CameraStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app update check as BrilevexActivity runs it: UpdateVersionUtil.checkVersion asks the
 * service, and on UpdateStatus.YES AppUtils.checkAppUpdate compares the app's version name
 * (V1.0.0) with the offered one and shows the forced or optional dialog, or none.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckTest {
    private final VendorService service = new VendorService();
    private Activity activity;
    private int status;
    private VersionInfo versionInfo;

    @Before
    public void setUp() throws Exception {
        service.start();
        activity = Robolectric.setupActivity(Activity.class);
        AccountsTest.restart();
        CameraStandIn.install(BrilevexApp.getContext());
        FunctionCamera.createCamera(BrilevexApp.getContext());
        M1Account.createAccount(BrilevexApp.getContext());
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** checkVersion, then what BrilevexActivity's listener does with status YES. */
    private Dialog checkedVersion() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        UpdateVersionUtil.checkVersion(activity, new UpdateVersionUtil.UpdateListener() {
            @Override
            public void onUpdateReturned(int state, VersionInfo info) {
                status = state;
                versionInfo = info;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (status == UpdateStatus.YES) {
            AppUtils.checkAppUpdate(activity, AppUtils.getVersionName(activity), versionInfo.getVersionCode());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerPatchGivesOptionalDialog() throws Exception {
        service.appVersion = "V1.0.2";

        Dialog dialog = checkedVersion();

        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(com.brilevex.common.R.id.ll_choose_update_mode_container).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(com.brilevex.common.R.id.tv_forced_updates).getVisibility());
        assertEquals("V1.0.2", M1Account.getInstance().userInfo.versionInfo.getVersionCode());
    }

    @Test
    public void newerMinorGivesForcedDialog() throws Exception {
        service.appVersion = "V1.1.0";

        Dialog dialog = checkedVersion();

        assertNotNull(dialog);
        assertEquals(View.VISIBLE, dialog.findViewById(com.brilevex.common.R.id.tv_forced_updates).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(com.brilevex.common.R.id.ll_choose_update_mode_container).getVisibility());
    }

    @Test
    public void sameVersionGivesNoDialog() throws Exception {
        service.appVersion = "V1.0.0";

        assertNull(checkedVersion());
        assertEquals(UpdateStatus.YES, status);
    }

    @Test
    public void unreachableServiceReportsTimeout() throws Exception {
        service.stop();
        // The setting still points at this machine, where nothing listens now.
        System.setProperty(com.brilevex.common.utils.OkHttpUtils.SERVICE_URL_PROPERTY, "http://127.0.0.1:1");

        assertNull(checkedVersion());
        assertEquals(UpdateStatus.TIMEOUT, status);
        assertNull(versionInfo);
    }

    @Test
    public void updateTappedOnAReplyWithoutDownloadUrlOpensNothing() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        VersionInfo offer = new VersionInfo();
        offer.setVersionCode("V1.0.2");
        UpdateVersionUtil.showDialog(activity, offer, false);

        ShadowDialog.getLatestDialog().findViewById(com.brilevex.common.R.id.btn_update_id_ok).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void firmwareDialogClosedWithBackShowsAgainOnTheNextCall() {
        UpdateVersionUtil.showFirmwareKyUpdateDialog(activity, "V1.0.3", false);
        Dialog first = ShadowDialog.getLatestDialog();
        first.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        UpdateVersionUtil.showFirmwareKyUpdateDialog(activity, "V1.0.3", false);

        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
