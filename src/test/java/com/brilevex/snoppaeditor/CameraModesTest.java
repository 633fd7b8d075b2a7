package com.brilevex.snoppaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.brilevex.snoppaeditor.activity.M2CameraAcitivity;
import com.brilevex.snoppaeditor.fragment.AnalogPanoramicFragment;
import com.brilevex.snoppaeditor.fragment.LightFieldFragment;
import com.brilevex.snoppaeditor.fragment.LightPaintingFragment;
import com.brilevex.snoppaeditor.fragment.NightExposureFragment;
import com.brilevex.snoppaeditor.fragment.NullFragment;
import com.brilevex.snoppaeditor.fragment.SlowMotionFragment;
import com.brilevex.snoppaeditor.fragment.StaticDelayFragment;
import com.brilevex.snoppaeditor.fragment.SudokuFragment;
import com.brilevex.snoppaeditor.fragment.TimeLapseFragment;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.mylayout.BottomScrollViewMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Each mode of the bottom picker opens its fragment on the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraModesTest extends M2TestBase {

    private static final Map<Integer, Class<?>> FRAGMENTS = new HashMap<>();

    static {
        FRAGMENTS.put(R.string.m2_ordinary_photo, NullFragment.class);
        FRAGMENTS.put(R.string.m2_light_painting, LightPaintingFragment.class);
        FRAGMENTS.put(R.string.m2_light_field, LightFieldFragment.class);
        FRAGMENTS.put(R.string.m2_night_exposure, NightExposureFragment.class);
        FRAGMENTS.put(R.string.m2_analog_panoramic, AnalogPanoramicFragment.class);
        FRAGMENTS.put(R.string.m2_sudoku, SudokuFragment.class);
        FRAGMENTS.put(R.string.m2_ordinary_film, NullFragment.class);
        FRAGMENTS.put(R.string.m2_static_time_delay, StaticDelayFragment.class);
        FRAGMENTS.put(R.string.m2_dynamic_time_delay, TimeLapseFragment.class);
        FRAGMENTS.put(R.string.m2_object_tracking, NullFragment.class);
        FRAGMENTS.put(R.string.m2_face_tracking, NullFragment.class);
        FRAGMENTS.put(R.string.m2_slow_motion, SlowMotionFragment.class);
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> modes(BottomScrollViewMenu menu) throws Exception {
        Field f = BottomScrollViewMenu.class.getDeclaredField("residList");
        f.setAccessible(true);
        return (List<Integer>) f.get(menu);
    }

    private void pickEachMode(M2CameraAcitivity activity, BottomScrollViewMenu menu, int expectedCount) throws Exception {
        List<Integer> modes = modes(menu);
        assertEquals(expectedCount, modes.size());
        for (int i = modes.size() - 1; i >= 0; i--) {
            int mode = modes.get(i);
            menu.onSelected(null, i);
            waitFor(() -> mode == AppControlModel.getInstance().currentModelID
                    && activity.getSupportFragmentManager().findFragmentById(R.id.middle_fragment) != null
                    && FRAGMENTS.get(mode) == activity.getSupportFragmentManager().findFragmentById(R.id.middle_fragment).getClass()
                    && M2Camera2.getInstance().isCameraConfig(), 30000);
            assertEquals(activity.getString(mode), activity.getString(AppControlModel.getInstance().currentModelID));
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.middle_fragment);
            assertEquals(activity.getString(mode), FRAGMENTS.get(mode), shown.getClass());
        }
    }

    @Test
    public void everyPhotoAndVideoModeOpensItsFragment() throws Exception {
        M2CameraAcitivity activity = startCameraScreen().get();
        BottomScrollViewMenu menu = activity.findViewById(R.id.bottomscrollviewmenu);
        menu.initPickList(false, false);
        pickEachMode(activity, menu, 6);
        menu.initPickList(true, false);
        pickEachMode(activity, menu, 6);
        assertTrue(activity.getWindow() != null);
    }

    /** A mode left while its screen is still starting: the fragment goes away before it has built its view. */
    @Test
    public void lightFieldModeClosedBeforeItsViewIsBuiltGoesAwayCleanly() {
        ActivityController<androidx.fragment.app.FragmentActivity> screen =
                Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).create();
        LightFieldFragment fragment = new LightFieldFragment();
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.getView() == null);

        screen.destroy();

        assertTrue(screen.get().isDestroyed());
    }
}
