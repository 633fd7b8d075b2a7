package com.brilevex.snoppaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brilevex.common.Recordings.sent;
import static com.brilevex.common.Recordings.videoSamples;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.snoppaeditor.activity.M2CameraAcitivity;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.encoder.CameraRender;
import com.brilevex.snoppaeditor.encoder.MyGLSurfaceView;
import com.brilevex.snoppaeditor.mylayout.BottomScrollViewMenu;
import com.brilevex.snoppaeditor.myutils.BottomMenuPictureUtils;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;
import com.brilevex.stubs.CameraStandIn;
import com.brilevex.stubs.M2Gimbal;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The shutter starts and stops each mode's capture on the stand-in camera (and gimbal). */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends M2TestBase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start's graphics mode
    public void recordButtonStartsAndStopsAVideo() throws Exception {
        M2CameraAcitivity activity = startCameraScreen().get();
        assertTrue(AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode);
        assertEquals(R.string.m2_ordinary_film, AppControlModel.getInstance().currentModelID);
        assertTrue(M2Camera2.getInstance().isCameraConfig());

        activity.findViewById(R.id.starcamera).performClick();
        assertTrue(waitFor(() -> BottomMenuVideoUtils.getInstance().currentRecorderStatue
                != BottomMenuVideoUtils.is_Init_Recorder_Statu, 20000));
        File video = recordingFile();
        android.widget.ImageView album = activity.findViewById(R.id.photo_album);
        android.graphics.drawable.Drawable before = album.getDrawable();
        android.widget.TextView time = activity.findViewById(R.id.recoder_time);
        assertTrue(waitFor(() -> "00:00:02".equals(time.getText().toString()), 20000)); // the app keeps two seconds and more
        activity.findViewById(R.id.starcamera).performClick();
        assertTrue(waitFor(() -> BottomMenuVideoUtils.getInstance().currentRecorderStatue
                == BottomMenuVideoUtils.is_Init_Recorder_Statu, 20000));
        waitFor(() -> !M2Camera2.getInstance().getIsRecordering(), 20000); // the recorder stops after the session closes
        assertTrue(video.getPath(), videoSamples(video) > 10);
        // the kept video goes to the album buttons, which Glide decodes on two of its threads at once
        assertTrue(waitFor(() -> album.getDrawable() != before, 20000));
    }

    /** The file the camera's recorder records into, once it records. */
    private File recordingFile() {
        boolean recording = waitFor(() -> M2Camera2.getInstance().getIsRecordering()
                && M2Camera2.getInstance().getmCamera2_recorder() != null, 20000);
        return recording ? new File(M2Camera2.getInstance().getmCamera2_recorder().getOutputPath()) : null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void videoModesStartAndStopTheirCapture() throws Exception {
        M2CameraAcitivity activity = startCameraScreen().get();
        connectGimbal();
        BottomScrollViewMenu menu = activity.findViewById(R.id.bottomscrollviewmenu);
        menu.initPickList(true, false);
        StringBuilder failed = new StringBuilder();
        for (int mode : new int[]{R.string.m2_face_tracking, R.string.m2_object_tracking, R.string.m2_slow_motion}) {
            pick(menu, mode);
            waitFor(() -> false, 1100); // the mode switch settles; one press a second
            activity.findViewById(R.id.starcamera).performClick();
            boolean started = waitFor(() -> BottomMenuVideoUtils.getInstance().currentRecorderStatue
                    != BottomMenuVideoUtils.is_Init_Recorder_Statu, 20000);
            File video = mode == R.string.m2_slow_motion ? null : recordingFile(); // the two tracking modes record
            waitFor(() -> false, 1100);
            activity.findViewById(R.id.starcamera).performClick();
            boolean stopped = waitFor(() -> BottomMenuVideoUtils.getInstance().currentRecorderStatue
                    == BottomMenuVideoUtils.is_Init_Recorder_Statu, 20000);
            waitFor(() -> !M2Camera2.getInstance().getIsRecordering(), 20000); // the recorder stops after the session closes
            if (!started || !stopped) {
                failed.append(activity.getString(mode)).append(started ? " (no stop) " : " (no start) ");
            } else if (mode != R.string.m2_slow_motion && (video == null || !video.exists() || videoSamples(video) < 10)) {
                failed.append(activity.getString(mode)).append(" (no video: ").append(video).append(") ");
            }
        }
        assertEquals("", failed.toString());
    }

    /** Static time-lapse: a still every interval while it runs, encoded into a video when it stops. */
    @Test
    public void staticTimeLapseTakesStillsAndMakesAVideo() throws Exception {
        M2CameraAcitivity activity = startCameraScreen().get();
        BottomScrollViewMenu menu = activity.findViewById(R.id.bottomscrollviewmenu);
        menu.initPickList(true, false);
        int mode = R.string.m2_static_time_delay;
        assertTrue(pick(menu, mode));
        waitFor(() -> false, 1100); // the mode switch settles; one press a second
        AtomAcount.getInstance().userInfo.HcameraParameter.photo_interval = 0.5f;
        activity.findViewById(R.id.starcamera).performClick();
        CameraRender render = ((MyGLSurfaceView) activity.findViewById(R.id.myglsurface)).getCameraRender();
        assertTrue(waitFor(() -> render.isStart() && M2Camera2.getInstance().isCameraConfig(), 20000));
        File video = new File(CameraUtils.getInstance().getCurrentPath());
        File stills = new File(SaveMediaUtils.getBrilevexInternalPath() + "Delay/");
        waitFor(() -> false, 3000); // the camera's frames: the one after each interval is kept; six stills make
        // a video of 200 ms at 30 fps (the app deletes one under 150 ms)
        assertTrue(stills.list().length > 0);
        activity.findViewById(R.id.starcamera).performClick();
        assertTrue(waitFor(() -> BottomMenuVideoUtils.getInstance().currentRecorderStatue
                == BottomMenuVideoUtils.is_Init_Recorder_Statu && !render.isStart() && !stills.exists(), 20000));
        assertTrue(video.length() > 0);
    }

    /**
     * Dynamic time-lapse: the gimbal's trigger key takes a point (with a thumbnail read back from the
     * preview), two points start a run on the gimbal, the record button cancels it.
     */
    @Test
    public void dynamicTimeLapseTakesPointsThenStartsAndStops() throws Exception {
        M2CameraAcitivity activity = startCameraScreen().get();
        connectGimbal();
        BottomScrollViewMenu menu = activity.findViewById(R.id.bottomscrollviewmenu);
        menu.initPickList(true, false);
        int mode = R.string.m2_dynamic_time_delay;
        menu.onSelected(null, modes(menu).indexOf(mode));
        assertTrue(waitFor(() -> AppControlModel.getInstance().currentModelID == mode && M2Camera2.getInstance().isCameraConfig()
                && activity.findViewById(R.id.point_recycerview) != null, 30000));
        waitFor(() -> false, 1100);
        RecyclerView points = activity.findViewById(R.id.point_recycerview);
        int shown = points.getAdapter().getItemCount(); // with the "add" item
        for (int i = 1; i <= 2; i++) {
            gimbal.turnTo(i * 3000, 0);
            gimbal.pressKey(0x12, M2Gimbal.KEY_TRIGGER);
            int count = shown + i;
            assertTrue(waitFor(() -> points.getAdapter().getItemCount() == count, 20000));
        }

        activity.findViewById(R.id.starcamera).performClick();
        assertTrue(waitFor(() -> gimbal.timeLapseRunning && BottomMenuVideoUtils.getInstance().currentRecorderStatue
                != BottomMenuVideoUtils.is_Init_Recorder_Statu, 20000));
        assertEquals(2 * 8, gimbal.timeLapsePoints.length);
        waitFor(() -> false, 1100);
        activity.findViewById(R.id.starcamera).performClick();
        CameraRender render = ((MyGLSurfaceView) activity.findViewById(R.id.myglsurface)).getCameraRender();
        assertTrue(waitFor(() -> !gimbal.timeLapseRunning && BottomMenuVideoUtils.getInstance().currentRecorderStatue
                == BottomMenuVideoUtils.is_Init_Recorder_Statu && encoderReleased(render), 20000));
    }

    /** Dynamic time-lapse of 25 photos: once the gimbal is at the start, the app takes 25 and reports each. */
    @Test
    public void dynamicTimeLapseTakesTheChosenCountOfPhotos() throws Exception {
        M2CameraAcitivity activity = startCameraScreen().get();
        connectGimbal();
        AtomAcount.getInstance().userInfo.HcameraParameter.dy_photo_interval_position = 0; // 0.5 s
        AtomAcount.getInstance().userInfo.HcameraParameter.dy_photo_number_position = 0; // 25 photos
        BottomScrollViewMenu menu = activity.findViewById(R.id.bottomscrollviewmenu);
        menu.initPickList(true, false);
        assertTrue(pick(menu, R.string.m2_dynamic_time_delay));
        waitFor(() -> false, 1100);
        for (int i = 1; i <= 2; i++) {
            gimbal.turnTo(i * 3000, 0);
            gimbal.pressKey(0x12, M2Gimbal.KEY_TRIGGER);
            waitFor(() -> false, 1100);
        }
        activity.findViewById(R.id.starcamera).performClick();
        assertTrue(waitFor(() -> gimbal.timeLapseRunning, 20000));
        gimbal.notifyFrame(M2Gimbal.GIMBAL, (byte) 0x43, (byte) 4); // at the start
        // 5 s after its last photo the app ends the run
        assertTrue(waitFor(() -> sent(gimbal.frames, 0x43).contains("7"), 60000));
        assertEquals(25, sent(gimbal.frames, 0x43).stream().filter(s -> s.startsWith("6 ")).count());
    }

    /** The time-lapse encoder thread has ended and the file is closed (CameraRender released its DelayRender). */
    private static boolean encoderReleased(CameraRender render) {
        Object delayRender = org.robolectric.util.ReflectionHelpers.getField(render, "delayRender");
        return delayRender == null || org.robolectric.util.ReflectionHelpers.getField(delayRender, "encoder") == null;
    }

    /** The photo modes: the shutter takes their stills from the camera and saves each mode's picture. */
    @Test
    public void photoModesTakeAndSaveTheirPictures() throws Exception {
        M2CameraAcitivity activity = startPhotoModes();
        BottomScrollViewMenu menu = activity.findViewById(R.id.bottomscrollviewmenu);
        File album = new File(SaveMediaUtils.getBasePath());
        StringBuilder failed = new StringBuilder();
        for (int mode : new int[]{R.string.m2_ordinary_photo, R.string.m2_light_painting, R.string.m2_light_field,
                R.string.m2_night_exposure}) {
            pick(menu, mode);
            waitFor(() -> false, 1100);
            java.util.Set<String> before = pictures(album);
            activity.findViewById(R.id.starcamera).performClick();
            if (mode == R.string.m2_light_painting) {
                waitFor(() -> false, 1100);
                activity.findViewById(R.id.starcamera).performClick();
            }
            boolean saved = waitFor(() -> {
                CameraStandIn.runFrames(1); // the camera runs its repeating request
                java.util.Set<String> now = pictures(album);
                now.removeAll(before);
                return !BottomMenuPictureUtils.getInstance().isTakingPicture && !AppControlModel.getInstance().compounding
                        && now.stream().anyMatch(p -> !p.contains("/temporary/")); // the mode's picture, not its frames
            }, 30000);
            if (!saved) {
                failed.append(activity.getString(mode)).append("; ");
            }
        }
        assertEquals("", failed.toString());
    }

    /**
     * Panorama (90 degrees) and 3x3: after the start the gimbal turns to each position and reports it, each is
     * shot once and reported taken, and after the last the run ends and the stitch is saved in the mode's folder.
     */
    @Test
    public void panoramaAndThreeByThreeShootEachPositionOnceThenSaveTheStitch() throws Exception {
        M2CameraAcitivity activity = startPhotoModes();
        BottomScrollViewMenu menu = activity.findViewById(R.id.bottomscrollviewmenu);
        Object[][] runs = {{R.string.m2_analog_panoramic, "analogPanoramic", "1 90 0 0 0", 4},
                {R.string.m2_sudoku, "sudoku", "1 60 0 40 0", 9}};
        for (Object[] run : runs) {
            pick(menu, (int) run[0]);
            waitFor(() -> false, 1100);
            File folder = new File(SaveMediaUtils.getBasePath(), (String) run[1]);
            gimbal.frames.clear();
            activity.findViewById(R.id.starcamera).performClick();
            waitFor(() -> {
                CameraStandIn.runFrames(1);
                return folder.list() != null && folder.list().length > 0 && sent(gimbal.frames, 0x42).contains("2")
                        && !BottomMenuPictureUtils.getInstance().isTakingPicture && !AppControlModel.getInstance().compounding;
            }, 60000);
            java.util.List<String> steps = new java.util.ArrayList<>(java.util.List.of((String) run[2]));
            for (int shot = 1; shot < (int) run[3]; shot++) {
                steps.add("3 " + shot);
            }
            steps.add("2");
            assertEquals(steps, sent(gimbal.frames, 0x42));
            assertTrue(android.graphics.BitmapFactory.decodeFile(folder.listFiles()[0].getPath()) != null);
        }
    }

    /** The camera screen with the gimbal connected, switched from video to the photo modes. */
    private M2CameraAcitivity startPhotoModes() {
        M2CameraAcitivity activity = startCameraScreen().get();
        connectGimbal();
        waitFor(() -> false, 1100); // the switch takes one change a second
        activity.findViewById(R.id.video_picture_change).performClick(); // video to photo
        assertTrue(waitFor(() -> !AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode
                && AppControlModel.getInstance().currentModelID == R.string.m2_ordinary_photo
                && M2Camera2.getInstance().isCameraConfig(), 30000));
        return activity;
    }

    /** The pictures in the album and its folders. */
    private static java.util.Set<String> pictures(File dir) {
        java.util.Set<String> names = new java.util.HashSet<>();
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                names.addAll(pictures(f));
            } else if (f.getName().endsWith(".jpg")) {
                names.add(f.getPath());
            }
        }
        return names;
    }

    /** Connects to the stand-in gimbal as the connect dialog's tap does. */
    private void connectGimbal() {
        M2YunTaiHelper.getInstance().setConnect(gimbal.getDevice());
        assertTrue(waitFor(() -> M2YunTaiHelper.getInstance().isBtRealConnect(), 20000));
    }

    /** Picks a mode in the bottom menu; true once it is the mode and its camera is configured. */
    private boolean pick(BottomScrollViewMenu menu, int mode) throws Exception {
        menu.onSelected(null, modes(menu).indexOf(mode));
        return waitFor(() -> AppControlModel.getInstance().currentModelID == mode && M2Camera2.getInstance().isCameraConfig(), 30000);
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<Integer> modes(BottomScrollViewMenu menu) throws Exception {
        java.lang.reflect.Field f = BottomScrollViewMenu.class.getDeclaredField("residList");
        f.setAccessible(true);
        return (java.util.List<Integer>) f.get(menu);
    }
}
