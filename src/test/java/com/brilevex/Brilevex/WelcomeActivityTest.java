package com.brilevex.Brilevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.brilevex.Brilevex.activity.BrilevexActivity;
import com.brilevex.Brilevex.activity.WelcomeActivity;
import com.brilevex.stubs.MediaCodecStandIn;
import com.brilevex.stubs.VendorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper and the app's threads until the home screen is started, at most ~5 s. */
    private Intent waitForHome() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    private int storedFormat() {
        return app.getSharedPreferences("welcome", Context.MODE_PRIVATE).getInt("pixels", -1);
    }

    @Test
    public void firstRunProbesTheGlFormatThenOpensHome() throws Exception {
        MediaCodecStandIn.install();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.surface_view).getVisibility());

        Intent home = waitForHome();

        assertEquals(BrilevexActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(storedFormat() == GLES20.GL_RGB || storedFormat() == GLES20.GL_RGBA);
        // the renderer found the welcome clip's video track and ran its decoder until the probe closed it
        ReflectionHelpers.<Thread>getField(ReflectionHelpers.getField(welcome, "glRenderer"), "mPlayerThread").join(10000);
        assertTrue(ShadowLog.getLogsForTag("GLRenderer").stream().anyMatch(l -> l.msg.equals("run: mMediaCodec.stop();")));
    }

    @Test
    public void laterRunOpensHomeWithoutTheProbe() throws Exception {
        app.getSharedPreferences("welcome", Context.MODE_PRIVATE).edit().putInt("pixels", GLES20.GL_RGBA).commit();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertNotEquals(View.VISIBLE, welcome.findViewById(R.id.surface_view).getVisibility());
        assertEquals(BrilevexActivity.class.getName(), waitForHome().getComponent().getClassName());
    }

    @Test
    public void promoPageShowsAndEnterDeviceOpensHome() throws Exception {
        VendorService service = new VendorService();
        service.showPromo = "1";
        service.start();
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
            shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
            app.getSharedPreferences("welcome", Context.MODE_PRIVATE).edit().putInt("pixels", GLES20.GL_RGBA).commit();

            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            WebView page = welcome.findViewById(R.id.webview);
            for (int i = 0; i < 100 && shadowOf(page).getLastLoadedUrl() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(shadowOf(page).getLastLoadedUrl().contains("landing.html?language="));
            assertEquals(null, shadowOf(app).getNextStartedActivity());

            Object atom = shadowOf(page).getJavascriptInterface("atom");
            java.lang.reflect.Method enter = atom.getClass().getDeclaredMethod("EnterDevice");
            enter.setAccessible(true);
            enter.invoke(atom);
            assertEquals(BrilevexActivity.class.getName(), waitForHome().getComponent().getClassName());
        } finally {
            service.stop();
        }
    }

    @Test
    public void enterTappedBeforeTheFirstRunProbeEndsOpensHomeOnceItEnds() throws Exception {
        MediaCodecStandIn.install();
        VendorService service = new VendorService();
        service.showPromo = "1";
        service.start();
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
            shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
            storedFormat();
            // The probe's end stores the format first, so holding the preferences' lock holds the
            // probe until the page has been shown and Enter tapped.
            synchronized (ReflectionHelpers.getField(app.getSharedPreferences("welcome", Context.MODE_PRIVATE), "mLock")) {
                WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
                WebView page = welcome.findViewById(R.id.webview);
                for (int i = 0; i < 100 && shadowOf(page).getLastLoadedUrl() == null; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
                Object atom = shadowOf(page).getJavascriptInterface("atom");
                java.lang.reflect.Method enter = atom.getClass().getDeclaredMethod("EnterDevice");
                enter.setAccessible(true);
                enter.invoke(atom);
            }
            assertEquals(BrilevexActivity.class.getName(), waitForHome().getComponent().getClassName());
        } finally {
            service.stop();
        }
    }
}
