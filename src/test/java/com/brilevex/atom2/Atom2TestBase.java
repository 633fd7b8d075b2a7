package com.brilevex.atom2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brilevex.atom2.communication.Communication;
import com.brilevex.common.Common;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.stubs.Atom2Gimbal;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/** Sets the ATOM2 part up as BrilevexActivity does, with an ATOM2 stand-in in range. */
public abstract class Atom2TestBase {
    protected Application app;
    protected Atom2Gimbal gimbal;

    @Before
    public void setUpAtom2() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Common.initialize(app);
        Atom2Account.createAccount(app);
        Field helper = Communication.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        gimbal = new Atom2Gimbal();
        app.registerReceiver(Communication.getInstance(), Communication.getInstance().getIntentFilter());
        Communication.getInstance().initCommunication(app);
    }

    @After
    public void tearDownAtom2() {
        Communication.getInstance().release();
        Communication.getInstance().disconnectBt();
    }

    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Connects to the stand-in as the connect dialog's tap does, with the camera screen up. */
    protected void connectGimbal() {
        Communication.getInstance().setAtom2ActivityDestroy(false);
        Communication.getInstance().setConnect(gimbal.getDevice());
        idle(200);
    }
}
