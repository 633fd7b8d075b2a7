package com.brilevex.atom2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.brilevex.atom2.activity.Atom2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start checks permissions, probes the GL read-back format once, then opens the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class Atom2InitMainActivityTest extends Atom2TestBase {

    @Test
    public void firstStartProbesTheFormatOnceThenOpensTheCameraScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.VIBRATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK);
        SharedPreferences prefs = app.getSharedPreferences("welcome", Context.MODE_PRIVATE);
        Atom2InitMainActivity first = Robolectric.buildActivity(Atom2InitMainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (prefs.getInt("pixels", -1) == -1 && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(20);
        }
        idle(50);
        assertEquals(GLES20.GL_RGBA, prefs.getInt("pixels", -1));
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(Atom2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // The stored format is used from then on: no probe, the camera screen opens at once.
        Atom2InitMainActivity second = Robolectric.buildActivity(Atom2InitMainActivity.class).setup().get();
        assertEquals(Atom2Activity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    @Test
    public void deniedPermissionsOpenNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Atom2InitMainActivity activity = Robolectric.buildActivity(Atom2InitMainActivity.class).setup().get();
        idle(200);
        // Only the permission request goes out; the camera screen is not opened.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next.getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
