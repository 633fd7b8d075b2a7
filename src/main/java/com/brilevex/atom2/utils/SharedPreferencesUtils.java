/*
 * Stores app settings in the private SharedPreferences file "atom2parameter": three one-way "never
 * hint" flags and a JSON list of wide camera entries. Saves are written asynchronously with
 * apply(), and reads return a default when the Context is null. The camera list makes a round trip
 * through Gson. The reader falls back to a built-in two-entry list whenever nothing usable is
 * stored, so a successful read never returns an empty list.
 */
package com.brilevex.atom2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brilevex.atom2.model.WideCameraInfo;

import java.util.ArrayList;
import java.util.List;

public class SharedPreferencesUtils {


    /**
     * Only ever stores true, and no method here clears the key, so once set the flag stays set.
     */
    public static void saveNeverHintGesture(Context ctxt){
        if (ctxt == null) {
            return;
        }
        SharedPreferences sp = ctxt.getSharedPreferences("atom2parameter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("neverhintgesture",true);
        editor.apply();
    }
    /**
     * Returns false when the Context is null or the key has never been saved.
     */
    public static boolean  getNeverHintGesture(Context ctxt){
        if (ctxt == null) {
            return false;
        }
        SharedPreferences sp = ctxt.getSharedPreferences("atom2parameter", Context.MODE_PRIVATE);
        return  sp.getBoolean("neverhintgesture",false);
    }


    /**
     * Same one-way pattern as the gesture flag, under the key "neverhintai".
     */
    public static void saveNeverHintAi(Context ctxt){
        if (ctxt == null) {
            return;
        }
        SharedPreferences sp = ctxt.getSharedPreferences("atom2parameter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("neverhintai",true);
        editor.apply();
    }
    public static boolean  getNeverHintAi(Context ctxt){
        if (ctxt == null) {
            return false;
        }
        SharedPreferences sp = ctxt.getSharedPreferences("atom2parameter", Context.MODE_PRIVATE);
        return  sp.getBoolean("neverhintai",false);
    }

    /**
     * Same one-way pattern, under the key "neverhintrocker".
     */
    public static void saveNeverHintRocker(Context ctxt){
        if (ctxt == null) {
            return;
        }
        SharedPreferences sp = ctxt.getSharedPreferences("atom2parameter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("neverhintrocker",true);
        editor.apply();
    }
    public static boolean  getNeverHintRocker(Context ctxt){
        if (ctxt == null) {
            return false;
        }
        SharedPreferences sp = ctxt.getSharedPreferences("atom2parameter", Context.MODE_PRIVATE);
        return  sp.getBoolean("neverhintrocker",false);
    }

    /**
     * Replaces the whole stored list with infoList as Gson JSON. A null list or Context leaves the
     * stored value as it was. An empty list is saved as "[]", which the reader later turns into
     * the built-in defaults.
     */
    public static void saveWideCameraInfoList(Context ctxt, List<WideCameraInfo> infoList){
        if (ctxt == null || infoList == null) {
            return;
        }
        String listJson = new Gson().toJson(infoList);
        SharedPreferences sp = ctxt.getSharedPreferences("atom2parameter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("wideInfo",listJson);
        editor.apply();
    }

    public static List<WideCameraInfo> getWideCameraInfoList(Context ctxt){
        List<WideCameraInfo> infoList = new ArrayList<>();
        if (ctxt == null) {
            infoList = getInitWideInfo();
            Log.d("TAG", "getWideCameraInfoList: ctxt == null");
            return infoList;
        }
        SharedPreferences sp = ctxt.getSharedPreferences("atom2parameter", Context.MODE_PRIVATE);
        String listJson = sp.getString("wideInfo", "");
        // An empty string means the key was never written, because "" is the default passed to
        // getString.
        if (listJson.equals("")){
            infoList = getInitWideInfo();
            Log.d("TAG", "getWideCameraInfoList: listJson");
        }else {
            // The TypeToken keeps the element type so that Gson builds WideCameraInfo objects.
            // Malformed JSON is not caught here and reaches the caller.
            infoList = new Gson().fromJson(listJson,
                    new TypeToken<List<WideCameraInfo>>() {
                    }.getType());
        }

        // Covers stored "null", which Gson parses to null, and stored "[]", which parses to an
        // empty list.
        if (infoList == null || infoList.size()==0){
            infoList = getInitWideInfo();
        }
        return infoList;

    }

    /**
     * Builds a new list on each call with two fixed entries, each pairing a build model with a
     * camera ID and a scale string. A caller may change the result without affecting later calls.
     */
    private static List<WideCameraInfo> getInitWideInfo() {
        Log.d("TAG", "getInitWideInfo: getWideCameraInfoList ");
        List<WideCameraInfo> infoList;
        infoList = new ArrayList<>();
        WideCameraInfo t4 = new WideCameraInfo();
        t4.setPhoneBuildModel("LYA-AL00");
        t4.setWideCameraID("3");
        t4.setExtraCameraScale("0.6");
        WideCameraInfo t3 = new WideCameraInfo();
        t3.setPhoneBuildModel("TNY-AL00");
        t3.setWideCameraID("4");
        t3.setExtraCameraScale("0.8");
        infoList.add(t4);
        infoList.add(t3);
        return infoList;
    }
}
