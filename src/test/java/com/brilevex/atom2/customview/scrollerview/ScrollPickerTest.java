package com.brilevex.atom2.customview.scrollerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ATOM2 professional-mode pickers (ISO list, white-balance list): drags, flings and taps bring
 * an item to the centre and the listener hears it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollPickerTest {

    private final List<String> picked = new ArrayList<>();
    private final List<Integer> passed = new ArrayList<>();
    private Context context;

    private final ScrollPickerView.OnPickerViewListener listener = new ScrollPickerView.OnPickerViewListener() {
        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {
            picked.add(String.valueOf(scrollPickerView.getData().get(position)));
        }

        @Override
        public void onMoveSelected(ScrollPickerView scrollPickerView, int position) {
            passed.add(position);
        }

        @Override
        public void onTouchDown() {
        }

        @Override
        public void onTouchUp() {
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Five items of 100 px stacked in a 100 x 500 view, the centre one selected. */
    private void layOut(ScrollPickerView<?> picker) {
        picker.setVisibleItemCount(5);
        picker.setCenterPosition(2);
        picker.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 100, 500);
    }

    /** Drags from y0 to y1 in ten steps, stepMs apart, and lets the picker settle. */
    private void drag(View picker, float y0, float y1, long stepMs) {
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
        for (int i = 1; i <= 10; i++) {
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t + i * stepMs, MotionEvent.ACTION_MOVE, 50, y0 + (y1 - y0) * i / 10, 0));
        }
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * stepMs, MotionEvent.ACTION_UP, 50, y1, 0));
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void dragOnIsoListSelectsTheItemBroughtToTheCentre() {
        LineBgScrollPicker iso = new LineBgScrollPicker(context, null);
        iso.setData(Arrays.asList("Auto", "100", "200", "400", "800", "1600"));
        iso.setOnPickerViewListener(listener);
        layOut(iso);

        // two items up, slowly: no fling
        drag(iso, 300, 100, 200);

        assertEquals(Arrays.asList("200"), picked);
        assertEquals(Arrays.asList(1, 2), passed);
        assertEquals(2, iso.getSelectedPosition());
    }

    @Test
    public void flingOnIsoListMovesFurtherThanTheFingerAndStopsAtAnItem() {
        LineBgScrollPicker iso = new LineBgScrollPicker(context, null);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            values.add(String.valueOf(100 * i));
        }
        iso.setData(values);
        iso.setOnPickerViewListener(listener);
        layOut(iso);

        drag(iso, 400, 250, 5);

        assertEquals(1, picked.size());
        int selected = iso.getSelectedPosition();
        assertTrue("fling went past the dragged item: " + selected, selected > 2);
        assertEquals(values.get(selected), picked.get(0));
        assertEquals(0f, iso.getMoveLength(), 0f);
    }

    @Test
    public void tapOnWhiteBalanceItemBringsItToTheCentre() {
        WBScrollPicker wb = new WBScrollPicker(context, null);
        wb.setData(Arrays.asList("Auto", "Incandescent", "Fluorescent", "Daylight", "Cloudy"));
        wb.setOnPickerViewListener(listener);
        layOut(wb);

        // the slot right under the centre one (y 300..400) holds item 1
        long t = SystemClock.uptimeMillis();
        wb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 350, 0));
        wb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 350, 0));
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        assertEquals(Arrays.asList("Incandescent"), picked);
        assertEquals(1, wb.getSelectedPosition());
    }

    @Test
    public void setSelectedPositionTellsUnlessAskedNotTo() {
        WBScrollPicker wb = new WBScrollPicker(context, null);
        wb.setData(Arrays.asList("Auto", "Incandescent", "Fluorescent", "Daylight", "Cloudy"));
        wb.setOnPickerViewListener(listener);

        wb.setSelectedPositionNoInformLisenter(3);
        assertEquals(3, wb.getSelectedPosition());
        assertTrue(picked.isEmpty());

        wb.setSelectedPosition(4);
        assertEquals(Arrays.asList("Cloudy"), picked);
    }

    @Test
    public void dragStopsAtTheEndsOfAListThatDoesNotWrap() {
        LineBgScrollPicker ev = new LineBgScrollPicker(context, null);
        ev.setData(Arrays.asList("-1.0", "0.0", "1.0"));
        ev.setOnPickerViewListener(listener);
        layOut(ev);

        drag(ev, 100, 450, 200);

        assertEquals(0, ev.getSelectedPosition());
        assertEquals(Arrays.asList("-1.0"), picked);
    }
}
