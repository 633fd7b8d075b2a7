package com.brilevex.snoppaeditor.myview;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brilevex.snoppaeditor.myutils.StringAddBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The M2 camera's mode picker (a list of mode bitmaps, laid out horizontally): a drag selects the
 * next mode; the move listener hears each mode passing the centre and then the settled one.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScrollPickerTest {

    @Test
    public void dragSelectsTheNextModeAndTellsTheListeners() {
        MenuScrollPicker picker = new MenuScrollPicker(RuntimeEnvironment.getApplication(), null);
        List<StringAddBitmap> modes = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            StringAddBitmap mode = new StringAddBitmap();
            mode.setModelNameID(100 + i);
            mode.setModelIma(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
            mode.setSelectmodelIma(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
            modes.add(mode);
        }
        picker.setHorizontal(true);
        picker.setData(modes);
        picker.setSelectedPosition(1);
        final List<String> heard = new ArrayList<>();
        picker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                heard.add("selected " + position);
            }
        });
        picker.setOnMoveSelectedListener(new ScrollPickerView.OnMoveSelectedListener() {
            @Override
            public void onMoveSelected(ScrollPickerView scrollPickerView, int position, boolean isMoving) {
                heard.add((isMoving ? "passing " : "settled ") + position);
            }
        });
        picker.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 300, 60);

        // three 100 px slots; drag 100 px to the left, slowly
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 30, 0));
        for (int i = 1; i <= 10; i++) {
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * i, MotionEvent.ACTION_MOVE, 200 - 10 * i, 30, 0));
        }
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, 30, 0));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("passing 2", "settled 2", "selected 2"), heard);
        assertEquals(102, picker.getSelectedItem().getModelNameID());
    }
}
