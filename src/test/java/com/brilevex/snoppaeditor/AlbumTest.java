package com.brilevex.snoppaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.brilevex.common.Common;
import com.brilevex.common.model.atom.m2model.ImageTime;
import com.brilevex.snoppaeditor.activity.M2MediaActivity;
import com.brilevex.snoppaeditor.activity.PhotoAlbumActivity;
import com.brilevex.snoppaeditor.myview.loadimageutils.ImageAdapter;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/** Job 4: the album lists the M2's files under date headers; a photo opens in the viewer; selected files are deleted. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest extends M2TestBase {

    private static final long DAY = 24L * 3600 * 1000;

    private File saved(String name, long time, boolean video) throws Exception {
        File dir = new File(SaveMediaUtils.getBasePath());
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        file.setLastModified(time);
        // Recorded as the camera records what it saves.
        ImageTime record = new ImageTime();
        record.setFilePath(file.getAbsolutePath());
        record.setFileName(name);
        record.setTime(time);
        record.setVideo(video);
        if (video) {
            record.setVideotime("5000");
        }
        Common.getInstance().getmLiteOrm().save(record);
        return file;
    }

    private static ImageAdapter adapterOf(PhotoAlbumActivity activity) throws Exception {
        Field f = PhotoAlbumActivity.class.getDeclaredField("gvAdapter");
        f.setAccessible(true);
        return (ImageAdapter) f.get(activity);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void filesListUnderDateHeadersOpenAndDelete() throws Exception {
        long now = System.currentTimeMillis();
        File photo = saved("IMG_0002.jpg", now, false);
        saved("VID_0001.mp4", now - 1000, true);
        File old = saved("IMG_0001.jpg", now - 3 * DAY, false);

        onTop(PhotoAlbumActivity.class);
        ActivityController<PhotoAlbumActivity> controller = Robolectric.buildActivity(PhotoAlbumActivity.class).setup();
        PhotoAlbumActivity activity = controller.get();
        ImageAdapter adapter = adapterOf(activity);
        assertTrue(waitFor(() -> adapter.getCount() == 3, 5000));
        Set<Long> headers = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            headers.add(adapter.getHeaderId(i));
        }
        assertEquals(2, headers.size());
        Field listed = PhotoAlbumActivity.class.getDeclaredField("fileInfolocation");
        listed.setAccessible(true);
        assertEquals(photo.getAbsolutePath(), ((java.util.List<ImageTime>) listed.get(activity)).get(0).getFilePath());

        // The sticky-header grid hands the listeners positions in the file list.
        GridView grid = activity.findViewById(R.id.gv_image);
        Field click = PhotoAlbumActivity.class.getDeclaredField("mOnItemClick");
        click.setAccessible(true);
        Field longClick = PhotoAlbumActivity.class.getDeclaredField("mOnItemLongClick");
        longClick.setAccessible(true);
        ((android.widget.AdapterView.OnItemClickListener) click.get(activity)).onItemClick(grid, null, 0, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        Intent viewer = opened == null ? null : opened.intent;
        assertEquals(M2MediaActivity.class.getName(), viewer.getComponent().getClassName());

        ((android.widget.AdapterView.OnItemLongClickListener) longClick.get(activity)).onItemLongClick(grid, null, 2, 0);
        activity.findViewById(R.id.delect_view).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.yesexit).performClick();
        assertTrue(waitFor(() -> adapter.getCount() == 2, 5000));
        assertFalse(old.exists());
    }
}
