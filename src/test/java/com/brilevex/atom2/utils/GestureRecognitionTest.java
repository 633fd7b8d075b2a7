package com.brilevex.atom2.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.huawei.hms.mlkit.gesture.GestureImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * GestureRecognition's -1 cases: no hand in the frame, or no analyzer (before init, after release).
 */
@RunWith(RobolectricTestRunner.class)
public class GestureRecognitionTest {

    @After
    public void tearDown() {
        GestureImpl.show(-1);
    }

    private static Bitmap frame() {
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(200, 150, 120));
        return frame;
    }

    @Test
    public void noHandOrNoInitGivesMinusOne() {
        GestureRecognition recognition = new GestureRecognition();
        GestureImpl.show(4);
        assertEquals(-1, recognition.Recognition(frame()));

        recognition.init();
        GestureImpl.show(-1);
        assertEquals(-1, recognition.Recognition(frame()));

        // released, the analyzer is gone until init runs again
        recognition.release();
        GestureImpl.show(4);
        assertEquals(-1, recognition.Recognition(frame()));
        recognition.init();
        assertEquals(4, recognition.Recognition(frame()));
        recognition.release();
    }
}
