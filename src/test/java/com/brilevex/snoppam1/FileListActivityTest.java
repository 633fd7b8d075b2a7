package com.brilevex.snoppam1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brilevex.common.utils.FileUtil;
import com.brilevex.snoppam1.activity.newactivity.FileListActivity;
import com.brilevex.snoppam1.dao.BrilevexMediaDBDao;
import com.brilevex.snoppam1.model.BrilevexMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {
    private File dir;

    private void photo(String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Before
    public void setUp() throws IOException {
        M1Setup.start();
        dir = FileUtil.getBrilevexFile();
        photo("2026_1201_10_00_00.jpg");
        new File(dir, "2026_1202_10_00_00.mp4").createNewFile();
        photo("2026_1203_10_00_00.jpg");
    }

    @After
    public void tearDown() {
        M1Setup.resetHelper();
    }

    private static String url(GridView grid, int position) {
        return ((BrilevexMedia) grid.getAdapter().getItem(position)).url;
    }

    @Test
    public void theAppsPhotosAndVideosAreListedNewestFirst() {
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        M1Setup.idle();
        GridView grid = activity.findViewById(R.id.gv_preview);

        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("2026_1203_10_00_00.jpg", url(grid, 0));
        assertEquals("2026_1202_10_00_00.mp4", url(grid, 1));
        assertEquals("2026_1201_10_00_00.jpg", url(grid, 2));
    }

    @Test
    public void aSelectedFileBecomesAFavouriteAndSelectAllThenDeleteRemovesTheRest() {
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        M1Setup.idle();
        GridView grid = activity.findViewById(R.id.gv_preview);
        ListAdapter adapter = grid.getAdapter();
        adapter.getView(0, null, grid).performLongClick();
        activity.findViewById(R.id.pic_favorite).performClick();

        BrilevexMediaDBDao dao = new BrilevexMediaDBDao(RuntimeEnvironment.getApplication());
        dao.openDataBase();
        List<BrilevexMedia> favourites = dao.queryDescFavoriteDataList();
        assertEquals(1, favourites.size());
        assertEquals("2026_1203_10_00_00.jpg", favourites.get(0).url);
        assertEquals(2, grid.getAdapter().getCount());

        activity.findViewById(R.id.tv_cancel_selete).performClick();
        activity.findViewById(R.id.tv_selete).performClick();
        activity.findViewById(R.id.pic_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_trash_sure).performClick();

        assertFalse(new File(dir, "2026_1202_10_00_00.mp4").exists());
        assertFalse(new File(dir, "2026_1201_10_00_00.jpg").exists());
        assertTrue(new File(dir, "2026_1203_10_00_00.jpg").exists());
        assertEquals(1, dao.queryAll().size());
        dao.closeDataBase();
    }

    @Test
    public void selectAllSelectsEveryFileAgainAfterSelectionIsLeftAndEntered() {
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        M1Setup.idle();
        GridView grid = activity.findViewById(R.id.gv_preview);
        TextView selectAll = activity.findViewById(R.id.tv_selete);
        activity.findViewById(R.id.tv_cancel_selete).performClick();
        selectAll.performClick();
        activity.findViewById(R.id.tv_cancel_selete).performClick();
        activity.findViewById(R.id.tv_cancel_selete).performClick();
        selectAll.performClick();

        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertTrue(((BrilevexMedia) grid.getAdapter().getItem(i)).selected);
        }
        assertEquals(activity.getString(R.string.deselect_all), selectAll.getText().toString());
    }
}
