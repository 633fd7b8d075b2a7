package com.brilevex.atom2.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.brilevex.atom2.encoder.delay_encoder.DelayEncoder;
import com.brilevex.atom2.encoder.delay_encoder.DelayRender;
import com.brilevex.atom2.filter.GPUImageFilter2D;
import com.brilevex.stubs.MediaCodecStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DelayRenderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private int succeeded;
    private int failed;
    private boolean completed;

    /** As CameraRender's time-lapse recording: prepare, one draw per bitmap, release. */
    @Test
    public void timeLapseBitmapsFinishAVideoFile() throws Exception {
        MediaCodecStandIn.install();
        File out = new File(folder.getRoot(), "delay.mp4");
        DelayRender render = new DelayRender();
        render.prepareBuffer(90);
        render.prepareEncoder(320, 240, new GPUImageFilter2D(), null, 30, 1, 320 * 240 * 5, out,
                new DelayEncoder.OnEncoderFrameListener() {
                    @Override
                    public void onFrameSucceed() {
                        succeeded++;
                    }

                    @Override
                    public void onFrameFailed() {
                        failed++;
                    }

                    @Override
                    public void onCompleted() {
                        completed = true;
                    }
                });
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 5; i++) {
            render.setBitmap(bitmap);
            assertTrue(render.draw());
        }
        String path = render.getFilePath();
        render.release();

        assertEquals(out.getPath(), path);
        assertEquals(5, succeeded);
        assertEquals(0, failed);
        assertTrue(completed);
        assertTrue(out.length() > 0);
    }
}
