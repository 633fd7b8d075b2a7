// Stands in for libAudioMixer (the native side of com.brilevex.common.utils.AudioMixer): mixes two
// 16-bit little-endian PCM buffers in Java.
package com.brilevex.stubs.natives;

import com.brilevex.common.utils.AudioMixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioMixer.class)
public class ShadowAudioMixer {

    /**
     * Writes pcm1 * times1 + pcm2 * times2, sample by sample and clipped to 16 bits, into mixPcm
     * and returns it. Past the end of the shorter input its missing samples count as silence.
     */
    @Implementation
    protected static byte[] audioMix(byte[] pcm1, byte[] pcm2, byte[] mixPcm, float times1, float times2) {
        int length = mixPcm.length & ~1;
        for (int i = 0; i < length; i += 2) {
            float mixed = sample(pcm1, i) * times1 + sample(pcm2, i) * times2;
            int value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(mixed)));
            mixPcm[i] = (byte) value;
            mixPcm[i + 1] = (byte) (value >> 8);
        }
        return mixPcm;
    }

    private static int sample(byte[] pcm, int i) {
        if (pcm == null || i + 1 >= pcm.length) {
            return 0;
        }
        return (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
    }
}
