/*
 * Stands in for the phone's storage statistics (android.os.StatFs; Robolectric's report 0 bytes
 * for a folder nobody registered): the size and free space of the file system that holds the
 * folder, as java.io.File reads them (for a folder not made yet, its nearest existing parent), in
 * blocks of 4096 bytes, for the members the app reads; the rest stay Robolectric's.
 */
package com.brilevex.stubs;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@Implements(StatFs.class)
public class ShadowStatFsStandIn extends ShadowStatFs {
    private static final long BLOCK = BLOCK_SIZE;
    private File folder;

    @Implementation
    @Override
    protected void __constructor__(String path) {
        super.__constructor__(path);
        folder = new File(path).getAbsoluteFile();
        while (!folder.exists() && folder.getParentFile() != null) {
            folder = folder.getParentFile();
        }
    }

    @Implementation
    @Override
    protected long getBlockSizeLong() {
        return BLOCK;
    }

    @Implementation
    @Override
    protected int getBlockCount() {
        return (int) Math.min(Integer.MAX_VALUE, folder.getTotalSpace() / BLOCK);
    }

    @Implementation
    @Override
    protected long getAvailableBlocksLong() {
        return folder.getUsableSpace() / BLOCK;
    }

    @Implementation
    @Override
    protected long getAvailableBytes() {
        return getAvailableBlocksLong() * BLOCK;
    }

    @Implementation
    @Override
    protected long getTotalBytes() {
        return folder.getTotalSpace() / BLOCK * BLOCK;
    }
}
