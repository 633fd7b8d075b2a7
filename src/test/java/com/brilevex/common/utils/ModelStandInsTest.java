package com.brilevex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brilevex.common.model.Rect2D;
import com.brilevex.snoppam1.utils.panoramic.PanoramicPicture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracking, face, pose and panorama calls, made as their screens make them, run through the
 * models' stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelStandInsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void trackerFaceAndPoseCallsRunAndFindNothingNew() {
        int[] frame = new int[320 * 320];
        // ObjectTrackHelper: init on the marked box, then follow it
        Rect2D marked = new Rect2D(40, 50, 100, 80, false);
        long tracker = CNNUtils.trackerinit(null, frame, 320, 320, marked, true);
        assertTrue(tracker > 0);
        Rect2D followed = new Rect2D();
        CNNUtils.trackerupdate(tracker, frame, 320, 320, followed);
        assertEquals(40, followed.x, 0);
        assertTrue(followed.isTracked);
        CNNUtils.trackerrelease(tracker);

        // FaceDetectHelper / SimplePoseHelper
        long face = CNNUtils.faceLandmarkinit(null);
        assertEquals(0, CNNUtils.facelandmarkdetectNew(face, Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888), 320, 320).length);
        long pose = CNNUtils.simplePoseInit(null);
        assertEquals(0, CNNUtils.simplePoseUpdateNew(pose, Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888), 352, 288).length);
    }

    @Test
    public void m2TrackerFollowsTheMarkedBox() {
        // BottomMenuVideoUtils: createTracker, initTracker on the first frame, tracking after
        NDKLoader ndkLoader = new NDKLoader();
        ndkLoader.createTracker(1);
        Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        assertEquals(-1, ndkLoader.initTracker(frame, new Rect2D()));
        assertEquals(0, ndkLoader.initTracker(frame, new Rect2D(8, 16, 20, 10, false)));
        Rect2D my2D = new Rect2D();
        ndkLoader.tracking(frame, my2D);
        assertEquals(16, my2D.y, 0);
        ndkLoader.stopTracking();
    }

    @Test
    public void atom2PanoramaJobWritesAPictureOfAllShots() throws Exception {
        // PanoramicHelper: initpanorama, addimg per shot, stitching, then blend from the yaml
        String temporaryPath = folder.getRoot().getPath() + "/";
        String currentPath = new File(folder.getRoot(), "pano.jpg").getPath();
        long handle = Panorama.initpanorama(3, 1, 1, "spherical", currentPath);
        assertTrue(handle > 0);
        for (int i = 1; i <= 3; i++) {
            File shot = new File(temporaryPath + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            assertEquals(0, Panorama.addimg(handle, shot.getPath(), i - 1));
        }
        assertEquals(-1, Panorama.addimg(handle, temporaryPath + "missing.jpg", 0));
        assertEquals(0, Panorama.stitching(handle));

        long blendHandle = Panorama.initfromyaml(temporaryPath, "spherical");
        assertTrue(blendHandle > 0);
        assertEquals(0, Panorama.pushimg(blendHandle, 4));
        assertEquals(0, Panorama.blend(blendHandle, currentPath, true));
        assertEquals(120, BitmapFactory.decodeFile(currentPath).getWidth());
    }

    @Test
    public void m1PanoramicPictureStitchesItsShotsAndReportsSuccess() throws Exception {
        final List<Integer> results = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.what);
            }
        };
        List<Bitmap> bitmaps = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            bitmaps.add(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        }
        new PanoramicPicture(handler, bitmaps).startwork();
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(PanoramicPicture.PANORAMIC_SUCCESS, (int) results.get(0));
    }
}
