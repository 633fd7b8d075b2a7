// Stands in for libpanorama (the native side of com.brilevex.common.utils.Panorama). The stitching
// model is a plain stand-in: stitching writes the pictures' order to panorama.yaml beside them,
// and blend lays them side by side in the job's rows and writes the JPEG.
package com.brilevex.stubs.natives;

import android.graphics.Bitmap;

import com.brilevex.common.utils.ImageStruct;
import com.brilevex.common.utils.Panorama;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(Panorama.class)
public class ShadowPanorama {

    static final String YAML = "panorama.yaml";
    private static final AtomicLong nextHandle = new AtomicLong(1);
    static final Map<Long, Job> jobs = new ConcurrentHashMap<>();

    static class Job {
        int rows = 1;
        String[] paths;
        List<ImageStruct> images;
    }

    @Implementation
    protected static long initpanorama(int count, int rows, int mode, String projection, String outputPath) {
        if (count <= 0 || outputPath == null || outputPath.isEmpty()) {
            return -1;
        }
        Job job = new Job();
        job.rows = Math.max(1, rows);
        job.paths = new String[count];
        long handle = nextHandle.getAndIncrement();
        jobs.put(handle, job);
        return handle;
    }

    @Implementation
    protected static int addimg(long handle, String path, int index) {
        Job job = jobs.get(handle);
        if (job == null || job.paths == null || index < 0 || index >= job.paths.length || path == null || !new File(path).isFile()) {
            return -1;
        }
        job.paths[index] = path;
        return 0;
    }

    /** Writes rows and the pictures in order to panorama.yaml in the first picture's folder. */
    @Implementation
    protected static int stitching(long handle) {
        Job job = jobs.remove(handle);
        if (job == null || job.paths == null || Arrays.asList(job.paths).contains(null)) {
            return -1;
        }
        StringBuilder yaml = new StringBuilder("rows: " + job.rows + "\nimages:\n");
        for (String path : job.paths) {
            yaml.append("  - ").append(path).append('\n');
        }
        try {
            File dir = new File(job.paths[0]).getParentFile();
            Files.write(new File(dir, YAML).toPath(), yaml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return -2;
        }
        return 0;
    }

    @Implementation
    protected static long initfromyaml(String yamlPath, String projection) {
        if (yamlPath == null) {
            return -1;
        }
        File file = new File(yamlPath);
        if (file.isDirectory()) {
            file = new File(file, YAML);
        }
        Job job = new Job();
        List<String> paths = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.startsWith("rows:")) {
                    job.rows = Integer.parseInt(line.substring(5).trim());
                } else if (line.startsWith("- ")) {
                    paths.add(line.substring(2).trim());
                }
            }
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
        if (paths.isEmpty()) {
            return -1;
        }
        job.paths = paths.toArray(new String[0]);
        long handle = nextHandle.getAndIncrement();
        jobs.put(handle, job);
        return handle;
    }

    @Implementation
    protected static int pushimg(long handle, int threads) {
        Job job = jobs.get(handle);
        if (job == null) {
            return -1;
        }
        job.images = Pictures.loadAll(Arrays.asList(job.paths));
        return job.images == null ? -1 : 0;
    }

    @Implementation
    protected static int blend(long handle, String outputPath, boolean release) {
        Job job = jobs.get(handle);
        if (job == null || job.images == null || outputPath == null) {
            return -1;
        }
        if (release) {
            jobs.remove(handle);
        }
        Bitmap panorama = Pictures.toBitmap(Pictures.tile(job.images, job.rows));
        // compressed in memory: Robolectric's native bitmaps can't write to a FileOutputStream
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (!panorama.compress(Bitmap.CompressFormat.JPEG, 95, jpeg)) {
            return -3;
        }
        try {
            Files.write(new File(outputPath).toPath(), jpeg.toByteArray());
            return 0;
        } catch (IOException e) {
            return -2;
        }
    }
}
