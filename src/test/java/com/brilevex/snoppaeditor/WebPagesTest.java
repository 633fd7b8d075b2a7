package com.brilevex.snoppaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.brilevex.common.utils.UrlUtils;
import com.brilevex.snoppaeditor.activity.GuideActivity;
import com.brilevex.snoppaeditor.activity.M2CameraAcitivity;
import com.brilevex.snoppaeditor.activity.WebViewAcitivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The M2's web pages load their URLs (the guide as the camera screen opens it on first use); the gimbal's record key closes them. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends M2TestBase {

    @Test
    public void webViewLoadsTheUrlItIsGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewAcitivity.class)
                .putExtra("weburl", "https://service.brilevex.com/brilevex/static/help.html");
        WebViewAcitivity activity = Robolectric.buildActivity(WebViewAcitivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://service.brilevex.com/brilevex/static/help.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void cameraScreenOpensTheGuideOnFirstUseAndTheRecordKeyClosesIt() {
        M2CameraAcitivity camera = startCameraScreen().get();
        Intent guide = shadowOf(camera).getNextStartedActivity();
        while (guide != null && !GuideActivity.class.getName().equals(guide.getComponent().getClassName())) {
            guide = shadowOf(camera).getNextStartedActivity();
        }
        assertNotNull(guide);
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class, guide).setup();
        WebView webView = controller.get().findViewById(R.id.webview);
        assertEquals(UrlUtils.ATOM_QUICK_START, shadowOf(webView).getLastLoadedUrl());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("record_key"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
