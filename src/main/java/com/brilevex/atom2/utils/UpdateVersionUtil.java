package com.brilevex.atom2.utils;

import android.util.Log;

import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.model.BroadcastActionEvent;
import com.brilevex.common.model.atom2.Atom2FirmWareVersionInfo;
import com.brilevex.common.utils.OkHttpUtils;
import com.brilevex.common.utils.UrlUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * ATOM2 firmware: asks the web service for the latest gimbal firmware and compares it with the
 * version the gimbal reported.
 */
public class UpdateVersionUtil {

    private static final String TAG = "UpdateVersionUtil";

    /**
     * 0: no update (or a version is unknown); 2: the server has a newer firmware than the gimbal.
     * (1 would make the dialog force the update; no version answer asks for that.)
     */
    public static int checkVersionUpdate(Atom2FirmWareVersionInfo latestInfo, Atom2FirmWareVersionInfo yuntaiInfo) {
        if (latestInfo == null || yuntaiInfo == null || latestInfo.latestVersion == null || yuntaiInfo.latestVersion == null) {
            return 0;
        }
        return compareVersion(latestInfo.latestVersion, yuntaiInfo.latestVersion) > 0 ? 2 : 0;
    }

    /**
     * Compares two versions by their numbers in order ("V1.2.10" > "V1.2.9").
     */
    static int compareVersion(String a, String b) {
        String[] pa = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] pb = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length && pa[i].length() > 0 ? Long.parseLong(pa[i]) : 0;
            long vb = i < pb.length && pb[i].length() > 0 ? Long.parseLong(pb[i]) : 0;
            if (va != vb) {
                return va > vb ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Queries the latest ATOM2 firmware, stores it in Communication and posts
     * "atom2_query_server_firmaware_return" with checkVersionUpdate's result.
     */
    public static void requestFirmwareInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("product_id", UrlUtils.ATOM2_PRODUCT_ID);
        OkHttpUtils.post(params, UrlUtils.QUERY_ROM_VERSION, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "requestFirmwareInfo: " + e);
                Atom2FirmWareVersionInfo info = new Atom2FirmWareVersionInfo();
                info.state = Atom2FirmWareVersionInfo.FirmWareVersionState.NETWORK_UNAVAILABLE;
                publish(info);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Atom2FirmWareVersionInfo info = new Atom2FirmWareVersionInfo();
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    info.latestVersion = json.optString("current_version", null);
                    info.releaseDate = json.optString("release_date", null);
                    info.releaseDescription = json.optString("release_description", null);
                    String romSize = json.optString("rom_size", "");
                    if (romSize.length() > 0) {
                        info.romSize = romSize;
                    }
                    info.romUrl = json.optString("rom_url", null);
                    info.state = info.latestVersion == null ? Atom2FirmWareVersionInfo.FirmWareVersionState.SERVER_EXCEPTION
                            : Atom2FirmWareVersionInfo.FirmWareVersionState.FIRMWAREVERSION_AVAILABLE;
                } catch (JSONException e) {
                    info.state = Atom2FirmWareVersionInfo.FirmWareVersionState.SERVER_EXCEPTION;
                }
                publish(info);
            }
        });
    }

    private static void publish(Atom2FirmWareVersionInfo info) {
        Communication.getInstance().setLatestFirmWareVersionInfo(info);
        int hasNewFirmware = checkVersionUpdate(info, Communication.getInstance().getYuntaifirmWareVersionInfo());
        EventBus.getDefault().post(new BroadcastActionEvent("atom2_query_server_firmaware_return", hasNewFirmware));
    }
}
