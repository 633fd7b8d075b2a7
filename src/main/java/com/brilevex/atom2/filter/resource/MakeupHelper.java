package com.brilevex.atom2.filter.resource;

import android.content.Context;

import com.brilevex.atom2.filter.resource.bean.ResourceData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The makeup packs: zips under assets/makeup, unpacked once into the app's files.
 */
public class MakeupHelper {
    private static final String ASSETS_FOLDER = "makeup";

    private static final List<ResourceData> mMakeupList = new ArrayList<>();

    private MakeupHelper() {
    }

    public static String getMakeupDirectory(Context context) {
        return new File(context.getFilesDir(), ASSETS_FOLDER).getAbsolutePath();
    }

    public static List<ResourceData> getMakeupList() {
        return mMakeupList;
    }

    public static void initAssetsMakeup(Context context) {
        synchronized (mMakeupList) {
            mMakeupList.clear();
            mMakeupList.addAll(ResourceHelper.unpackAssets(context, ASSETS_FOLDER, getMakeupDirectory(context)));
        }
    }
}
