package com.brilevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrilevexAppTest {
    @Test
    public void lastConnectPositionIsOneUntilSaved() {
        BrilevexApp app = (BrilevexApp) RuntimeEnvironment.getApplication();
        assertTrue(BrilevexApp.getContext() != null);
        assertEquals(1, BrilevexApp.getLastConnectPosition(app));
        BrilevexApp.saveLastConnectPosition(app, 2);
        assertEquals(2, BrilevexApp.getLastConnectPosition(app));
    }
}
