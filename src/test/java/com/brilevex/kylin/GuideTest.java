package com.brilevex.kylin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.brilevex.kylin.activity.guideWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The guide page loads and Next returns RESULT_OK with code "guide". */
@RunWith(RobolectricTestRunner.class)
public class GuideTest extends KylinTestBase {

    @Test
    public void guideLoadsAndNextReturnsGuide() {
        Intent intent = new Intent(app, guideWebActivity.class).putExtra("IsShow", true);
        ActivityController<guideWebActivity> controller = Robolectric.buildActivity(guideWebActivity.class, intent).setup();
        guideWebActivity activity = controller.get();

        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://guide.example/static/kylinguide.html", shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("guide", shadowOf(activity).getResultIntent().getStringExtra("code"));
        assertEquals(true, com.brilevex.common.KylinBluetooth.KyAccount.getInstance().userInfo.IsstatNum);
    }
}
