/*
 * Java entry to a native PCM mixer, loaded from the AudioMixer library when the class loads;
 * mixByte picks the inputs and audioMix mixes them natively.
 */
package com.brilevex.common.utils;

public class AudioMixer {
    static {
        System.loadLibrary("AudioMixer");
    }


    public static byte[] mixByte(byte[][] audios, float timesR1, float timesR2) {
        if (audios == null || audios.length == 0) {
            return null;
        }
        byte[] data1 = audios[0];
        if (audios.length == 1) {
            return data1;
        }

        // Only the first two inputs are mixed; the first array is also passed as the mixPcm
        // argument.
        return audioMix(audios[0], audios[1], data1, timesR1, timesR2);

    }

    public native static byte[] audioMix(byte[] btPcm1, byte[] btPcm2, byte[] mixPcm, float btimesR1, float timesR2);
}
