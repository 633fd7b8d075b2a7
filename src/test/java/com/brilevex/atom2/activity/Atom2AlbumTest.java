package com.brilevex.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import com.brilevex.atom2.Atom2TestBase;
import com.brilevex.atom2.R;
import com.brilevex.atom2.adapter.AlbumAdapter;
import com.brilevex.atom2.communication.LoadMedia;
import com.brilevex.atom2.customview.CustomIjkPlayView;
import com.brilevex.atom2.customview.MyTrustyGridGridView;
import com.brilevex.atom2.media.IjkPlayVideoView;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.stubs.MediaCodecStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The album lists the app's photos and videos under date headers; view, delete and edit work. */
@RunWith(RobolectricTestRunner.class)
public class Atom2AlbumTest extends Atom2TestBase {
    private File photoToday, photoOld, video;

    @Before
    public void makeMedia() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Brilevex");
        FileUtil.deleteAllFiles(dir);
        dir.mkdirs();
        photoToday = jpeg(new File(dir, "IMG_today.jpg"), System.currentTimeMillis());
        photoOld = jpeg(new File(dir, "IMG_old.jpg"), System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
        video = new File(dir, "VID_today.mp4");
        MediaCodecStandIn.writeClip(video, 64, 48, 30); // a 1 s recording, as the app's recorder writes one
        video.setLastModified(System.currentTimeMillis() - 60000);
        LoadMedia.getInstance().release();
    }

    private static File jpeg(File f, long time) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        f.setLastModified(time);
        return f;
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(10);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start's graphics mode: pictures are decoded for real
    public void mediaListUnderDateHeadersAndOpensForViewing() throws Exception {
        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class).setup().get();
        AlbumAdapter adapter = ReflectionHelpers.getField(album, "albumAdapter");
        // The grid ends with one closing cell after the media.
        waitUntil(() -> adapter.getCount() == 4);
        assertEquals(3, LoadMedia.getInstance().getLocalfileInfolocation().size());
        assertEquals(4, adapter.getCount());
        // Newest first; the two of today share a header, the old photo has its own.
        assertEquals(photoToday.getAbsolutePath(), LoadMedia.getInstance().getLocalfileInfolocation().get(0).getFilePath());
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
        assertNotEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));

        MyTrustyGridGridView grid = album.findViewById(R.id.ablumgridview);
        // The video's cell shows a frame of it (Glide reads it through the retriever), not the empty placeholder.
        ArrayList<View> cells = new ArrayList<>();
        grid.findViewsWithText(cells, "00:01", View.FIND_VIEWS_WITH_TEXT); // the video's duration
        assertEquals(1, cells.size());
        android.widget.ImageView frame = ((View) cells.get(0).getParent()).findViewById(R.id.iv_image);
        waitUntil(() -> frame.getDrawable() != null);
        assertNotNull(frame.getDrawable());
        ReflectionHelpers.<android.widget.AdapterView.OnItemClickListener>getField(album, "mOnItemClick").onItemClick(grid, null, 1, 1);
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("position", -1));
    }

    @Test
    public void mediaScreenEditsAndDeletes() throws Exception {
        LoadMedia.getInstance().initLoad(app);
        waitUntil(() -> LoadMedia.getInstance().getLocalfileInfolocation().size() == 3);
        Intent open = new Intent(app, MediaActivity.class).putExtra("position", 0);
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, open).setup().get();
        idle(200);

        media.findViewById(R.id.mediaedit).performClick();
        Intent edit = shadowOf(media).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, edit.getAction());
        assertEquals("com.frontrow.vlog", edit.getComponent().getPackageName());
        ArrayList<android.net.Uri> stream = edit.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(photoToday.getAbsolutePath(), stream.get(0).getPath());

        media.findViewById(R.id.delect).performClick();
        media.findViewById(R.id.delect_file).performClick();
        waitUntil(() -> !photoToday.exists() && LoadMedia.getInstance().getLocalfileInfolocation().size() == 2);
        assertFalse(photoToday.exists());
        assertEquals(2, LoadMedia.getInstance().getLocalfileInfolocation().size());
        assertTrue(photoOld.exists());
    }

    @Test
    public void videoPlaysOnTheMediaScreen() throws Exception {
        LoadMedia.getInstance().initLoad(app);
        waitUntil(() -> LoadMedia.getInstance().getLocalfileInfolocation().size() == 3);
        assertEquals(video.getAbsolutePath(), LoadMedia.getInstance().getLocalfileInfolocation().get(1).getFilePath());
        Intent open = new Intent(app, MediaActivity.class).putExtra("position", 1);
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, open).setup().get();
        idle(500);
        CustomIjkPlayView player = media.findViewById(R.id.playerview);
        player.startPlay(true);
        idle(500);
        IjkPlayVideoView view = player.findViewById(R.id.ijkvideoplayview);
        assertTrue(view.isPlaying());
        assertEquals(1000, view.getDuration());
        player.findViewById(R.id.videoplayicon).performClick();
        assertFalse(view.isPlaying());
        player.findViewById(R.id.videoplayicon).performClick();
        idle(1500);
        assertEquals(View.VISIBLE, player.findViewById(R.id.videoreplaycom).getVisibility());
    }
}
