package com.brilevex.kylin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brilevex.common.Common;
import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.common.KylinBluetooth.YunTaiHelper;
import com.brilevex.common.model.m1.BluetoothModel;
import com.brilevex.kylin.standin.KylinGimbal;
import com.brilevex.kylin.standin.ShadowDiscoveringBluetoothAdapter;
import com.brilevex.stubs.VendorService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Sets the Kylin part up as BrilevexActivity does, with a Kylin M stand-in in range. */
public abstract class KylinTestBase {
    protected Application app;
    protected KylinGimbal gimbal;
    /** The web service KylinActivity asks for the latest firmware. */
    protected final VendorService service = new VendorService();

    @Before
    public void setUpKylin() throws Exception {
        service.start();
        app = RuntimeEnvironment.getApplication();
        Common.initialize(app);
        KyAccount.createAccount(app);
        ShadowDiscoveringBluetoothAdapter.resetDiscoverable();
        gimbal = KylinGimbal.install("SP:ky:Kylin-M", "11:22:33:44:55:66");
        KylinApp.kylinApp = null;
        KylinApp.createKylinApp(app).setType("M");
    }

    @After
    public void tearDownKylin() {
        service.stop();
    }

    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Connects and matches the helper with the stand-in, as the connect dialog's tap does. */
    protected void connectGimbal() {
        BluetoothModel model = new BluetoothModel().setData(gimbal.device.getAddress(), gimbal.device.getName());
        model.password = "000000";
        YunTaiHelper.getInstance().connect(model);
        idle(100);
    }
}
