package com.brilevex.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

/**
 * The native libraries' stand-ins, called the way the app calls them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeStandInsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An I420 frame whose Y bytes are x + 10 * y, U bytes 100 + x + 10 * y and V bytes 200 + ... */
    private static byte[] i420(int w, int h) {
        byte[] f = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) f[y * w + x] = (byte) (x + 10 * y);
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) {
                f[w * h + y * w / 2 + x] = (byte) (100 + x + 10 * y);
                f[w * h * 5 / 4 + y * w / 2 + x] = (byte) (200 + x + 10 * y);
            }
        }
        return f;
    }

    @Test
    public void yuvEncodeHelperCropScaleAndNv12GiveThePlanesOfTheCroppedFrame() {
        // as YuvEncodeHelper.encode: crop 4x4 at (2, 2) of an 8x8 frame, scale to 2x2, then NV12
        byte[] frame = i420(8, 8);
        byte[] crop = new byte[4 * 4 * 3 / 2];
        byte[] scaled = new byte[frame.length];
        byte[] nv12 = new byte[2 * 2 * 3 / 2];
        YuvUtil.cropYUV(frame, 8, 8, crop, 4, 4, 2, 2);
        YuvUtil.scalei420(crop, 4, 4, scaled, 2, 2, 0);
        YuvUtil.i420ToNv12(scaled, nv12, 2, 2);

        assertArrayEquals(new byte[]{22, 23, 24, 25, 32, 33, 34, 35, 42, 43, 44, 45, 52, 53, 54, 55, 111, 112, 121, 122, (byte) 211, (byte) 212, (byte) 221, (byte) 222}, crop);
        // nearest pixel of each 2x2 block (the lower right one), chroma interleaved U V
        assertArrayEquals(new byte[]{33, 35, 53, 55, 122, (byte) 222}, nv12);
    }

    @Test
    public void functionCameraNv21FrameBecomesI420() {
        // NV21: Y, then V U pairs; as FunctionCamera's preview callback converts it
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, (byte) 200, 100, (byte) 201, 101};
        byte[] i420 = new byte[nv21.length];
        YuvUtil.nv21ToI420(nv21, i420, 4, 2);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 100, 101, (byte) 200, (byte) 201}, i420);
    }

    @Test
    public void nightSceneAveragesTheFramesItTook() throws Exception {
        // NightSceneHelper writes each frame of the burst to the temporary folder as a JPEG
        int[] greys = {30, 60, 120};
        for (int i = 0; i < greys.length; i++) {
            Bitmap frame = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(greys[i], greys[i], greys[i]));
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
            Files.write(new File(folder.getRoot(), i + ".jpg").toPath(), jpeg.toByteArray());
        }
        String temporaryPath = folder.getRoot().getPath() + "/";

        ImageStruct imageStruct = new ImageStruct();
        int result = NDKLoader.alignAndAverage(temporaryPath + "*.jpg", imageStruct, 1);
        assertEquals(0, result);
        Bitmap bitmap = NDKLoader.struct2Bitmap(imageStruct, true);

        assertEquals(16, bitmap.getWidth());
        int pixel = bitmap.getPixel(5, 5);
        assertEquals(70, Color.red(pixel), 2);
        assertEquals(70, NDKLoader.getAvgBrightness(bitmap), 2);
    }

    @Test
    public void nightSceneAverageFailsWithoutFrames() {
        assertEquals(-1, NDKLoader.alignAndAverage(folder.getRoot().getPath() + "/*.jpg", new ImageStruct(), 1));
    }

    @Test
    public void twoPcmBuffersMixWithTheirWeights() {
        // 16-bit little-endian samples: 1000 and -2000 in the first, 3000 and 32000 in the second
        byte[] first = {(byte) 0xe8, 0x03, 0x30, (byte) 0xf8};
        byte[] second = {(byte) 0xb8, 0x0b, 0x00, 0x7d};
        byte[] mixed = AudioMixer.mixByte(new byte[][]{first, second}, 1.0f, 1.0f);
        // 4000, and -2000 + 32000 = 30000
        assertArrayEquals(new byte[]{(byte) 0xa0, 0x0f, 0x30, 0x75}, mixed);

        byte[] loud = {(byte) 0xff, 0x7f};
        byte[] clipped = AudioMixer.mixByte(new byte[][]{loud, new byte[]{(byte) 0xff, 0x7f}}, 1.0f, 1.0f);
        assertArrayEquals(new byte[]{(byte) 0xff, 0x7f}, clipped);
    }

    @Test
    public void soundTouchAtDoubleTempoGivesHalfTheSamples() {
        long handle = NDKLoader.newSTInstance();
        NDKLoader.setSTChannels(handle, 1);
        NDKLoader.setSTSampleRate(handle, 44100);
        NDKLoader.setSTTempo(handle, 2.0f);
        short[] in = new short[100];
        for (int i = 0; i < in.length; i++) in[i] = (short) (i * 10);
        NDKLoader.putSTShortSample(handle, in, 0, in.length, 1);
        short[] out = new short[100];
        int n = NDKLoader.receiveSTShortSample(handle, out, out.length, 1);
        double ratio = NDKLoader.getInputOutputRatio(handle);
        NDKLoader.deleteSTInstance(handle);

        assertEquals(50, n);
        assertEquals(20, out[1]);
        assertEquals(980, out[49]);
        assertEquals(0.5, ratio, 0);
    }
}
