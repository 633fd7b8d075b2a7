package com.brilevex.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevex.atom2.Atom2TestBase;
import com.brilevex.atom2.R;
import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.dialog.GestureStartStopDialog;
import com.brilevex.atom2.dialog.TakingPictureDialog;
import com.brilevex.atom2.encoder.CameraRender;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.myinterface.TakingPictureInterface;
import com.brilevex.atom2.filter.stickers.bean.DynamicSticker;
import com.brilevex.atom2.presenter.MainPresenter;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.atom2.utils.SharedPreferencesUtils;
import com.huawei.hms.mlkit.gesture.GestureImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The jobs that read the app's assets: the countdown font, the sticker packs. */
@RunWith(RobolectricTestRunner.class)
public class Atom2AssetsTest extends Atom2TestBase {

    @After
    public void noGesture() {
        GestureImpl.show(-1);
    }

    private Atom2Activity cameraScreenIn(int mode) throws InterruptedException {
        Atom2Activity activity = startCameraScreen().get();
        connectGimbal();
        ((com.brilevex.atom2.customview.scrollerview.BitmapScrollPicker)
                activity.findViewById(R.id.secondShootingbitmapScrollPicker)).setSelectedPosition(mode);
        idle(2300);
        waitUntil(() -> M2Camera2.getInstance().isCameraConfig() && M2Camera2.getInstance().getmPreviewSession() != null, 20000);
        return activity;
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void selfTimerPhotoIsSavedAfterTheCountdown() throws Exception {
        Atom2Activity activity = cameraScreenIn(2);
        FrameLayout container = activity.findViewById(R.id.shootingModelContainer);
        GridView countDown = container.getChildAt(0).findViewById(R.id.countDownGrid);
        countDown.performItemClick(null, 1, 1); // 3 s
        String before = CameraUtils.getInstance().getCurrentPath();
        activity.findViewById(R.id.recorder_start_stop).performClick();
        idle(100);
        assertTrue(latestDialog() instanceof TakingPictureDialog);
        assertEquals("3", ((TextView) latestDialog().findViewById(R.id.timer)).getText().toString());
        waitUntil(() -> !CameraUtils.getInstance().getCurrentPath().equals(before)
                && new File(CameraUtils.getInstance().getCurrentPath()).length() > 0, 25000);
        File photo = new File(CameraUtils.getInstance().getCurrentPath());
        assertTrue(photo.getPath(), photo.length() > 0);
        assertNotNull(android.graphics.BitmapFactory.decodeFile(photo.getPath()));
    }

    @Test
    public void okGestureStartsAndStopsRecording() throws Exception {
        // a user who has turned the gesture and rocker hints off (an open hint refuses the gesture)
        SharedPreferencesUtils.saveNeverHintGesture(app);
        SharedPreferencesUtils.saveNeverHintRocker(app);
        Atom2Activity activity = cameraScreenIn(3);
        MainPresenter presenter = ReflectionHelpers.getField(activity, "mainPresenter");
        activity.findViewById(R.id.moreParameter).performClick();
        idle(300);
        activity.findViewById(R.id.gestureOperation).performClick();
        idle(300);

        GestureImpl.show(13);
        waitUntil(() -> latestDialog() instanceof GestureStartStopDialog, 20000);
        Dialog countdown = latestDialog();
        assertTrue(String.valueOf(countdown), countdown instanceof GestureStartStopDialog);
        waitUntil(presenter::isRecorder, 15000);
        assertFalse(countdown.isShowing());
        assertTrue(presenter.isRecorder());

        // the hand leaves for a moment (longer than the shutter's one-second guard against a double
        // press) and shows the sign again: recording stops
        GestureImpl.show(-1);
        long handGone = System.currentTimeMillis();
        waitUntil(() -> (boolean) ReflectionHelpers.getField(activity, "isLoseHand")
                && System.currentTimeMillis() - handGone > 1500, 20000);
        GestureImpl.show(13);
        waitUntil(() -> !presenter.isRecorder(), 20000);
        assertFalse(presenter.isRecorder());
    }

    @Test
    public void chosenStickerReachesTheRenderer() throws Exception {
        Atom2Activity activity = cameraScreenIn(2);
        activity.findViewById(R.id.beauty).performClick();
        idle(300);
        activity.findViewById(R.id.trackMosaicItem).performClick();
        idle(300);
        RecyclerView rows = activity.findViewById(R.id.trackMosaicRecycleView);
        rows.scrollToPosition(2);
        idle(300);
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        CameraRender render = ((MyGLSurfaceView) activity.findViewById(R.id.myglsurface)).getCameraRender();
        waitUntil(() -> ReflectionHelpers.getField(render, "glImageDynamicStickerFilter") != null, 10000);
        Object filter = ReflectionHelpers.getField(render, "glImageDynamicStickerFilter");
        assertNotNull(filter);
        DynamicSticker sticker = ReflectionHelpers.getField(filter, "mSticker");
        assertTrue(sticker.unzipPath, sticker.unzipPath.endsWith("faceover_b"));
        assertEquals("b", sticker.dataList.get(0).stickerName);
        assertTrue(new File(sticker.unzipPath, "b/b_000.png").length() > 0);
    }

    @Test
    public void selfTimerCountdownStopsAtZero() throws Exception {
        int[] countDownCalls = {0};
        new TakingPictureDialog(Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                R.style.NoDialogTitlAndTransparent, 0, 1, false, new TakingPictureInterface() {
            @Override public void startTakePictureTimeout() {}
            @Override public void countDownTime(boolean end) { countDownCalls[0]++; }
            @Override public void startTakePicture() {}
        });
        waitUntil(() -> false, 3500); // the picture starts at 1 s; the shot takes longer
        assertEquals(1, countDownCalls[0]); // the one before the first tick
        assertEquals("0", ((TextView) latestDialog().findViewById(R.id.timer)).getText().toString());
    }
}
