package com.brilevex.atom2.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;

import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.ncnn_thread.GestureThread;
import com.huawei.hms.mlkit.gesture.GestureImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gesture control: the preview frames GestureThread reads back go through GestureRecognition and
 * the vendor's MLGestureAnalyzer (its model the stand-in GestureImpl), and the gesture's code
 * reaches GesturesHelper's listener once it has held for a few recognitions.
 */
@RunWith(RobolectricTestRunner.class)
public class GesturesHelperTest {

    private GesturesHelper helper;

    @After
    public void tearDown() {
        GestureImpl.show(-1);
        if (helper != null) {
            helper.destroy();
        }
    }

    @Test
    public void palmInTheFramesReachesTheListenerAsPalm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<Integer> gestures = new CopyOnWriteArrayList<>();
        helper = new GesturesHelper(null, new ControlView(context), context);
        helper.setOnHelperListener(new OnHelperListener() {
            @Override
            public void onPhotoPicture(boolean isSucces, boolean isShow) {
            }

            @Override
            public void onFailed(String code) {
            }

            @Override
            public void onCompletedPath(String path) {
            }

            @Override
            public void onObjectTrack(Rect rect) {
            }

            @Override
            public void onObjectTrackFailed() {
            }

            @Override
            public void onDelayFrame(int outTime, boolean isOpen) {
            }

            @Override
            public void onLoseHand() {
                gestures.add(-1);
            }

            @Override
            public void onGestureListener(boolean isGestureFail, int labelIndex) {
                if (!isGestureFail && labelIndex != -1) {
                    gestures.add(labelIndex);
                }
            }
        });
        GestureImpl.show(GesturesHelper.PALM_GESTEURES_VALUES);
        helper.createGesturesDetection();

        // the listener GestureThread hands its read-back frames to (RGBA, one int per pixel)
        GestureThread.OnGesturesListener thread = ReflectionHelpers.getField(GestureThread.getInstance(), "onGesturesListener");
        int w = 32, h = 24;
        long end = System.currentTimeMillis() + 20000;
        while (!gestures.contains(GesturesHelper.PALM_GESTEURES_VALUES) && System.currentTimeMillis() < end) {
            int[] pixels = new int[w * h * 4];
            Arrays.fill(pixels, Color.rgb(210, 160, 130));
            thread.onPixelReader(IntBuffer.wrap(pixels), w, h);
            Thread.sleep(2);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Integer.valueOf(GesturesHelper.PALM_GESTEURES_VALUES), gestures.get(gestures.size() - 1));
    }
}
