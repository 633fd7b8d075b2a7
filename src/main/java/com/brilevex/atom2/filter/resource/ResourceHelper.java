package com.brilevex.atom2.filter.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.brilevex.atom2.filter.resource.bean.ResourceData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The sticker packs: zips under assets/resource, unpacked once into the app's files, one folder
 * each. The list is in the order of the zips' names, which the sticker picker follows.
 */
public class ResourceHelper {
    private static final String TAG = "ResourceHelper";
    private static final String ASSETS_FOLDER = "resource";

    private static final List<ResourceData> mResourceList = new ArrayList<>();

    private ResourceHelper() {
    }

    public static String getResourceDirectory(Context context) {
        return new File(context.getFilesDir(), ASSETS_FOLDER).getAbsolutePath();
    }

    public static List<ResourceData> getResourceList() {
        return mResourceList;
    }

    public static void initAssetsResource(Context context) {
        synchronized (mResourceList) {
            mResourceList.clear();
            mResourceList.addAll(unpackAssets(context, ASSETS_FOLDER, getResourceDirectory(context)));
        }
    }

    /**
     * Unpacks each zip of the assets folder into directory/&lt;zip name&gt; (unless already there).
     */
    static List<ResourceData> unpackAssets(Context context, String assetsFolder, String directory) {
        List<ResourceData> list = new ArrayList<>();
        AssetManager assets = context.getAssets();
        String[] names;
        try {
            names = assets.list(assetsFolder);
        } catch (IOException e) {
            Log.e(TAG, "unpackAssets: " + assetsFolder, e);
            return list;
        }
        if (names == null) {
            return list;
        }
        Arrays.sort(names);
        for (String name : names) {
            if (!name.endsWith(".zip")) {
                continue;
            }
            String folder = name.substring(0, name.length() - ".zip".length());
            File target = new File(directory, folder);
            try {
                if (!target.isDirectory()) {
                    try (InputStream in = assets.open(assetsFolder + "/" + name)) {
                        unzip(in, target);
                    } catch (IOException e) {
                        deleteRecursively(target);
                        throw e;
                    }
                }
                list.add(new ResourceData(folder, assetsFolder + "/" + name, folder));
            } catch (IOException e) {
                Log.e(TAG, "unpackAssets: " + name, e);
            }
        }
        return list;
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    static void unzip(InputStream in, File target) throws IOException {
        String root = target.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
