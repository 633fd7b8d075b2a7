/*
 * Stands in for the start of Android's runtime in NATIVE graphics mode: a phone sets up the JNI
 * constants of libnativehelper (FileDescriptor, the nio buffers) once, on the thread that starts the
 * runtime, before any app thread runs. Robolectric's native runtime sets them up on first use and
 * keeps the caller's JNIEnv in one global while it does: two threads that first use them at once
 * (Glide decoding the M2 album icons of a new video on two threads) mix their JNIEnvs and abort the
 * JVM ("JniConstants: Class not found: java/nio/DoubleBuffer"). Found by Robolectric as its native
 * runtime loader (META-INF/services), this one loads the runtime as Robolectric's does, then has the
 * constants set up on the loading thread by a FileDescriptor the runtime reads (nothing decoded).
 */
package com.brilevex.stubs;

import android.graphics.BitmapFactory;

import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;

public class NativeRuntimeStandIn extends DefaultNativeRuntimeLoader {
    @Override
    public synchronized void ensureLoaded() {
        boolean first = !loaded.get();
        super.ensureLoaded();
        if (first) {
            ReflectionHelpers.callStaticMethod(BitmapFactory.class, "nativeIsSeekable",
                    ClassParameter.from(FileDescriptor.class, new FileDescriptor()));
        }
    }
}
