package com.brilevex.snoppaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;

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

/** The album lists the M2's files under date headers; a photo opens in the viewer; selected files are deleted. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest extends M2TestBase {

    private static final long DAY = 24L * 3600 * 1000;

    @org.junit.Rule
    public org.junit.rules.TemporaryFolder storage = new org.junit.rules.TemporaryFolder();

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

    @Test
    public void lightFieldPicksAnotherFocusFrame() throws Exception {
        // the phone's storage root, named as on a phone (no '_' or '.' in it, as the light-field code expects)
        String root = SaveMediaUtils.Internal_SD_Card_Root;
        SaveMediaUtils.Internal_SD_Card_Root = storage.newFolder("storage", "emulated", "0").getAbsolutePath();
        try {
            pickFocusFrame();
        } finally {
            SaveMediaUtils.Internal_SD_Card_Root = root;
        }
    }

    private void pickFocusFrame() throws Exception {
        File dir = new File(SaveMediaUtils.getBrilevexInternalPath() + "lightField/");
        dir.mkdirs();
        String set = dir.getAbsolutePath() + "/brilevex-lightField-picture-20201010-";
        for (String frame : new String[]{"0_0", "1_0", "2_2"}) {
            try (FileOutputStream out = new FileOutputStream(set + frame + ".jpg")) {
                out.write(new byte[]{1});
            }
        }
        Intent intent = new Intent(app, com.brilevex.snoppaeditor.activity.LightFieldActivity.class)
                .putExtra("currentPath", set + "0_0.jpg");
        onTop(com.brilevex.snoppaeditor.activity.LightFieldActivity.class);
        com.brilevex.snoppaeditor.activity.LightFieldActivity activity =
                Robolectric.buildActivity(com.brilevex.snoppaeditor.activity.LightFieldActivity.class, intent).setup().get();
        android.widget.SeekBar focus = activity.findViewById(R.id.sb_light_field_picture);
        assertTrue(waitFor(() -> focus.isEnabled() && focus.getProgress() == 2, 3000));

        focus.setProgress(1);
        idle(100);
        activity.findViewById(R.id.tv_light_field_sure).performClick();
        assertTrue(new File(set + "1_1.jpg").exists());
        assertTrue(new File(set + "2_0.jpg").exists());
        assertTrue(new File(set + "0_0.jpg").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewerShowsTheFilesAndDeletesTheShownOne() throws Exception {
        long now = System.currentTimeMillis();
        File photo = saved("IMG_0003.jpg", now, false);
        File video = saved("VID_0002.mp4", now - 1000, true);
        java.util.ArrayList<ImageTime> list = new java.util.ArrayList<>();
        for (File f : new File[]{photo, video}) {
            ImageTime item = new ImageTime();
            item.setFilePath(f.getAbsolutePath());
            item.setFileName(f.getName());
            item.setVideo(f == video);
            list.add(item);
        }
        Intent intent = new Intent(app, M2MediaActivity.class).putExtra("position", 1).putExtra("from", 0)
                .putExtra("medialist", list);
        onTop(M2MediaActivity.class);
        M2MediaActivity viewer = Robolectric.buildActivity(M2MediaActivity.class, intent).setup().get();
        idle(300);
        androidx.viewpager.widget.ViewPager pages = viewer.findViewById(R.id.view_pager);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());

        viewer.findViewById(R.id.delect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesexit).performClick();
        idle(300);
        assertFalse(video.exists());
        assertTrue(photo.exists());
        assertEquals(1, pages.getAdapter().getCount());
    }

    @Test
    public void selectedVideoIsCompressedIntoANewFile() throws Exception {
        File dir = new File(SaveMediaUtils.getBasePath());
        dir.mkdirs();
        File clip = new File(dir, "VID-003.mp4");
        com.brilevex.stubs.MediaCodecStandIn.writeClip(clip, 320, 240, 10);
        ImageTime record = new ImageTime();
        record.setFilePath(clip.getAbsolutePath());
        record.setFileName(clip.getName());
        record.setTime(clip.lastModified());
        record.setVideo(true);
        record.setVideotime("333");
        Common.getInstance().getmLiteOrm().save(record);

        onTop(PhotoAlbumActivity.class);
        PhotoAlbumActivity activity = Robolectric.buildActivity(PhotoAlbumActivity.class).setup().get();
        ImageAdapter adapter = adapterOf(activity);
        assertTrue(waitFor(() -> adapter.getCount() == 1, 5000));
        Field longClick = PhotoAlbumActivity.class.getDeclaredField("mOnItemLongClick");
        longClick.setAccessible(true);
        ((android.widget.AdapterView.OnItemLongClickListener) longClick.get(activity))
                .onItemLongClick(activity.findViewById(R.id.gv_image), null, 0, 0);
        activity.findViewById(R.id.tv_photo_album_squeeze).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_squeeze_yesexit).performClick();

        File output = new File(dir, "VID-squeeze-003.mp4");
        assertTrue(waitFor(() -> adapter.getCount() == 2, 20000));
        assertTrue(output.length() > 0 && output.length() < clip.length());
        assertTrue(clip.exists());
    }

    @Test
    public void viewerCompressesTheVideoItWasSwipedTo() throws Exception {
        File dir = new File(SaveMediaUtils.getBasePath());
        dir.mkdirs();
        java.util.ArrayList<ImageTime> list = new java.util.ArrayList<>();
        for (String name : new String[]{"VID-005.mp4", "VID-004.mp4"}) {
            File clip = new File(dir, name);
            com.brilevex.stubs.MediaCodecStandIn.writeClip(clip, 320, 240, 10);
            ImageTime item = new ImageTime();
            item.setFilePath(clip.getAbsolutePath());
            item.setFileName(name);
            item.setVideo(true);
            item.setVideotime("333");
            list.add(item);
        }
        Intent intent = new Intent(app, M2MediaActivity.class).putExtra("position", 0).putExtra("from", 1)
                .putExtra("medialist", list);
        onTop(M2MediaActivity.class);
        M2MediaActivity viewer = Robolectric.buildActivity(M2MediaActivity.class, intent).setup().get();
        idle(300);
        androidx.viewpager.widget.ViewPager pages = viewer.findViewById(R.id.view_pager);
        pages.setCurrentItem(1, false);
        idle(300);

        viewer.findViewById(R.id.tv_media_squeeze).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_squeeze_yesexit).performClick();

        File shown = new File(dir, "VID-squeeze-004.mp4");
        assertTrue(waitFor(() -> shown.length() > 0 && viewer.isFinishing(), 20000));
        assertFalse(new File(dir, "VID-squeeze-005.mp4").exists());
    }

    @Test
    public void selectAllAfterALongPressThenDeselectingEveryFileLeavesNothingToDelete() throws Exception {
        long now = System.currentTimeMillis();
        File first = saved("IMG_0005.jpg", now, false);
        File second = saved("IMG_0004.jpg", now - 1000, false);

        onTop(PhotoAlbumActivity.class);
        PhotoAlbumActivity activity = Robolectric.buildActivity(PhotoAlbumActivity.class).setup().get();
        ImageAdapter adapter = adapterOf(activity);
        assertTrue(waitFor(() -> adapter.getCount() == 2, 5000));
        GridView grid = activity.findViewById(R.id.gv_image);
        Field click = PhotoAlbumActivity.class.getDeclaredField("mOnItemClick");
        click.setAccessible(true);
        Field longClick = PhotoAlbumActivity.class.getDeclaredField("mOnItemLongClick");
        longClick.setAccessible(true);
        Field clickTime = PhotoAlbumActivity.class.getDeclaredField("clickTime");
        clickTime.setAccessible(true);

        ((android.widget.AdapterView.OnItemLongClickListener) longClick.get(activity)).onItemLongClick(grid, null, 0, 0);
        activity.findViewById(R.id.selectall_view).performClick();
        // the user taps both files again to deselect them (each tap more than a second apart)
        for (int position = 0; position < 2; position++) {
            clickTime.setLong(activity, 0L);
            ((android.widget.AdapterView.OnItemClickListener) click.get(activity)).onItemClick(grid, null, position, 0);
        }

        assertEquals(android.view.View.GONE, activity.findViewById(R.id.operation_title).getVisibility());
        activity.findViewById(R.id.delect_view).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm == null || !confirm.isShowing());
        assertTrue(first.exists() && second.exists());
    }
}
