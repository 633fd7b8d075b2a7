package com.brilevex.snoppaeditor.myview.loadimageutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brilevex.common.model.atom.m2model.ImageTime;
import com.brilevex.snoppaeditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The M2 album grid: ImageAdapter's files under one header per day, taps and long presses
 * reaching the file they land on.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumGridTest {

    private MyTrustyGridGridView grid;
    private ImageAdapter adapter;
    private final List<Integer> clicked = new ArrayList<>();
    private final List<Integer> longPressed = new ArrayList<>();

    private static ImageTime file(int day, int hour, String name) {
        Calendar c = Calendar.getInstance();
        c.set(2025, Calendar.MARCH, day, hour, 0, 0);
        ImageTime image = new ImageTime();
        image.setTime(c.getTimeInMillis());
        image.setFilePath("/sdcard/M2/" + name);
        image.setFileName(name);
        return image;
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ImageTime> files = new ArrayList<>();
        files.add(file(5, 12, "c.jpg"));
        files.add(file(5, 11, "b.jpg"));
        files.add(file(5, 10, "a.jpg"));
        files.add(file(4, 18, "e.jpg"));
        files.add(file(4, 9, "d.jpg"));

        grid = new MyTrustyGridGridView(activity);
        grid.setNumColumns(2);
        adapter = new ImageAdapter(activity, files);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked.add(position);
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                longPressed.add(position);
                return true;
            }
        });
        activity.setContentView(grid);
        ShadowLooper.idleMainLooper();
    }

    /** The grid cell showing adapter item position (headers and fillers take cells too). */
    private View cellOf(int position) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getItemPosition(grid.getFirstVisiblePosition() + i) == position) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell for " + position);
    }

    private void touch(View cell, long holdMs) {
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(holdMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void filesOfADayShareOneHeader() {
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(2));
        assertNotEquals(adapter.getHeaderId(2), adapter.getHeaderId(3));
        assertEquals(20250305, adapter.getHeaderId(0));

        // two columns: header row, row of c b, row of a and a filler, header row, row of e d
        List<Integer> cells = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            cells.add(grid.getItemPosition(i));
        }
        assertEquals(java.util.Arrays.asList(-1, -1, 0, 1, 2, -1, -1, -1, 3, 4), cells);

        // each day's header sits on its own row above its files
        View header = grid.getChildAt(0);
        assertEquals(1, ((android.view.ViewGroup) header).getChildCount());
        TextView title = ((android.view.ViewGroup) header).getChildAt(0).findViewById(R.id.tv_time_header);
        assertNotEquals("", title.getText().toString());
        assertTrue(cellOf(0).getTop() >= header.getBottom());
    }

    @Test
    public void tapAndLongPressReachTheFileTheyLandOn() {
        touch(cellOf(3), 10);
        assertEquals(java.util.Collections.singletonList(3), clicked);

        touch(cellOf(1), 1000);
        assertEquals(java.util.Collections.singletonList(1), longPressed);
    }

    @Test
    public void tapOnAHeaderReachesNoFile() {
        touch(grid.getChildAt(0), 10);
        assertEquals(0, clicked.size());
    }
}
