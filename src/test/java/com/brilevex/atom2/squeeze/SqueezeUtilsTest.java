package com.brilevex.atom2.squeeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brilevex.atom2.communication.LoadMedia;
import com.brilevex.atom2.presenter.MainPresenter;
import com.brilevex.common.Common;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2AlbumItem;
import com.brilevex.stubs.CameraStandIn;
import com.brilevex.stubs.MediaCodecStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SqueezeUtilsTest {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final int FRAMES = 10;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Double> progress = new ArrayList<>();
    private volatile String completed;
    private volatile String error;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // a fresh app start: the accounts database of this run, not one an earlier test left open
        if (Common.mLiteOrm != null) {
            Common.mLiteOrm.close();
            Common.getInstance().release();
        }
        Common.initialize(context);
        CameraStandIn.install(context);
        MediaCodecStandIn.install();
        Atom2Account.createAccount(context);
    }

    @Test
    public void aShortVideoIsReEncodedIntoASmallerFileWithProgress() throws Exception {
        File source = new File(folder.getRoot(), "VID-001.mp4");
        MediaCodecStandIn.writeClip(source, WIDTH, HEIGHT, FRAMES);
        // the saved video goes to the media scanner as the camera screen hands it on; the scanner's
        // callback puts it into the album, which reads its duration
        LoadMedia.getInstance().release();
        new MainPresenter(null, RuntimeEnvironment.getApplication()).updataMedia(source.getPath());
        List<Atom2AlbumItem> album = LoadMedia.getInstance().getLocalfileInfolocation();
        for (int i = 0; i < 2000 && album.size() < 1; i++) {
            Thread.sleep(5);
        }
        Atom2AlbumItem item = album.get(0);
        assertEquals(source.getPath(), item.getFilePath());
        assertEquals(String.valueOf(FRAMES * 1000 / 30), item.getVideoDuration());

        SqueezeUtils squeezeUtils = new SqueezeUtils(new OnSqueezeListener() {
            @Override
            public void onSqueezeStart(String srcPath, int squeezeSize) {
            }

            @Override
            public void onSqueezeProgress(String srcPath, int squeezeSize, double p) {
                progress.add(p);
            }

            @Override
            public void onSqueezeCompleted(String dstPath, int squeezeSize) {
                completed = dstPath;
            }

            @Override
            public void onSqueezeError(String errorPath, String exception, int squeezeSize) {
                error = exception;
            }
        });
        squeezeUtils.init(item, false);
        squeezeUtils.start();

        long end = System.currentTimeMillis() + 20000;
        while (completed == null && error == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        assertNull(error);
        File output = new File(folder.getRoot(), "VID-squeeze-001.mp4");
        assertEquals(output.getPath(), completed);
        assertTrue(output.length() > 0);
        assertTrue(output.length() < source.length());
        assertTrue(!progress.isEmpty());
    }

    @Test
    public void aVideoWhoseNameHasNoDashIsSqueezedBesideIt() throws Exception {
        File source = new File(folder.getRoot(), "VID001.mp4");
        MediaCodecStandIn.writeClip(source, WIDTH, HEIGHT, FRAMES);
        Atom2AlbumItem item = new Atom2AlbumItem();
        item.setFilePath(source.getPath());
        item.setVideoDuration(String.valueOf(FRAMES * 1000 / 30));
        SqueezeUtils squeezeUtils = new SqueezeUtils(new OnSqueezeListener() {
            public void onSqueezeStart(String srcPath, int squeezeSize) {
            }

            public void onSqueezeProgress(String srcPath, int squeezeSize, double p) {
            }

            public void onSqueezeCompleted(String dstPath, int squeezeSize) {
                completed = dstPath;
            }

            public void onSqueezeError(String errorPath, String exception, int squeezeSize) {
                error = exception;
            }
        });
        squeezeUtils.init(item, false);
        squeezeUtils.start();
        for (int i = 0; i < 4000 && completed == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        assertNull(error);
        File output = new File(folder.getRoot(), "VID001-squeeze.mp4");
        assertEquals(output.getPath(), completed);
        assertTrue(output.length() > 0);
    }
}
