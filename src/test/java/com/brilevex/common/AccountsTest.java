package com.brilevex.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.common.helper.m1.FunctionCamera;
import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.m1.BluetoothModel;

import com.brilevex.stubs.CameraStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The accounts write user info and camera parameters to the database and read them back after a restart. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        restart();
        CameraStandIn.install(app);
        FunctionCamera.createCamera(app);
    }

    /** A new process: the database is opened again and the accounts are read from it. */
    static void restart() {
        if (Common.mLiteOrm != null) {
            Common.mLiteOrm.close();
            Common.getInstance().release();
        }
        Common.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void m1AccountKeepsYunTaiAndBluetoothAfterRestart() {
        M1Account.createAccount(app);
        M1Account.getInstance().updataYunTaiVersion("V1.0.3");
        BluetoothModel bluetooth = new BluetoothModel().setData("00:11:22:33:44:55", "SP:M1");
        M1Account.getInstance().updataCurrentBluetooths(bluetooth);

        restart();
        M1Account.createAccount(app);

        assertEquals("V1.0.3", M1Account.getInstance().userInfo.yunTaiModel.version);
        assertEquals("00:11:22:33:44:55", M1Account.getInstance().userInfo.connectBluetooth.deviceAddress);
    }

    @Test
    public void kyAccountKeepsKylinSettingsAfterRestart() {
        KyAccount.createAccount(app);
        KyAccount.getInstance().userInfo.kyModel.wideAngleHorizontalDegree = 120;
        KyAccount.getInstance().userInfo.statNum = 3;
        KyAccount.getInstance().updataAccount(false);

        restart();
        KyAccount.createAccount(app);

        assertEquals(120, KyAccount.getInstance().userInfo.kyModel.wideAngleHorizontalDegree);
        assertEquals(3, KyAccount.getInstance().userInfo.statNum);
    }

    @Test
    public void atomAccountKeepsCameraParametersAfterRestart() {
        AtomAcount.createAccount(app);
        AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode = "on";
        AtomAcount.getInstance().userInfo.camera2Parameters.setWhiteBalance(3);
        AtomAcount.getInstance().userInfo.LatestBluetoothDevice = "SP:ATOM-01";
        AtomAcount.getInstance().updataAccount(false);

        restart();
        AtomAcount.createAccount(app);

        assertEquals("on", AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode);
        assertEquals(3, AtomAcount.getInstance().userInfo.camera2Parameters.getWhiteBalance());
        assertEquals("SP:ATOM-01", AtomAcount.getInstance().userInfo.LatestBluetoothDevice);
    }

    @Test
    public void atom2AccountKeepsShootingSettingsAfterRestart() {
        Atom2Account.createAccount(app);
        Atom2Account.getInstance().userInfo.currentShootingModel = 5;
        Atom2Account.getInstance().userInfo.cameraParameter.flash_mode = 2;
        Atom2Account.getInstance().updataAccount(false);

        restart();
        Atom2Account.createAccount(app);

        assertEquals(5, Atom2Account.getInstance().userInfo.currentShootingModel);
        assertEquals(2, Atom2Account.getInstance().userInfo.cameraParameter.flash_mode);
    }

    @Test
    public void newerAppVersionClearsStoredAccounts() throws Exception {
        KyAccount.createAccount(app);
        KyAccount.getInstance().userInfo.statNum = 3;
        KyAccount.getInstance().updataAccount(false);

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionCode = 2;
        shadowOf(app.getPackageManager()).installPackage(info);
        restart();
        KyAccount.createAccount(app);

        assertEquals(0, KyAccount.getInstance().userInfo.statNum);
    }
}
