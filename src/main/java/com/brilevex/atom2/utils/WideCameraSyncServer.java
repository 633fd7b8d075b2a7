/*
 * Fetches the list of supported wide cameras from a remote service and caches it through
 * SharedPreferencesUtils. The request is signed by hashing a fixed prefix plus the current time
 * string with MD5. Device ID, timestamp and signature go as headers on a POST with empty params.
 * The response's data array is filtered down to complete entries, and only a non-empty result
 * replaces the cached list. A failed or empty reply therefore leaves the earlier cache, or the
 * built-in defaults, in effect.
 */
package com.brilevex.atom2.utils;

import com.brilevex.common.utils.OkHttpUtils;
import com.brilevex.common.utils.DateUtils;
import android.util.Log;

import com.brilevex.atom2.model.WideCameraInfo;
import com.brilevex.common.BrilevexApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WideCameraSyncServer {

    private static final String TAG = "WideCameraSyncServer";

    /**
     * Delegates to DateUtils. The caller sends this one string as the timestamp header and also
     * hashes it into the signature, so both must come from the same call.
     */
    public static String getTimeStampNew() throws Exception {
        String format = DateUtils.getCurrentDateString();
        return format;
    }

    /**
     * Returns the lowercase hex MD5 of the string's UTF-8 bytes. The result is always 32
     * characters, because each byte is padded to two digits: byte 0x0A gives "0a", and byte -1
     * masks to 255 and gives "ff".
     */
    public static String getMD5Str(String str) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(str.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        }
        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            // Masking with 0xFF first maps a negative byte to 0..255, so toHexString never
            // produces a sign-extended "ffffff" prefix.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            } else {
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }
        }
        return md5StrBuff.toString();
    }


    public static void getSupportWideCameraInfoList() {
        HashMap<String, String> params = new HashMap<>();

        Map<String, String> headMap = new HashMap<>();
        String deviceId = "YOUR_DEVICE_ID";
        // If getting the timestamp fails, time stays null. String concatenation then hashes the
        // literal text "null", while the timestamp header carries null.
        String time = null;
        try {
            time = getTimeStampNew();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String  mdString = getMD5Str("YOUR_AUTH_SALT" + time);
        headMap.put("auth-deviceid", deviceId);
        headMap.put("auth-timestamp", time);
        headMap.put("auth-signature", mdString);

        String url = "https://service.vendor.example/app/user/auth.do?cmd=queryphoneparam";
        
        OkHttpUtils.post(params, url, headMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure is only logged; the cache is left as it was.
                Log.e(TAG, "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body in one go, and the body cannot be read a second
                // time from this response.
                String string = response.body().string();
                try {
                    List<WideCameraInfo> infoList = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(string);
                    // getJSONArray throws when "data" is missing or is not an array. The catch
                    // below then logs the error, and nothing is saved.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject info = jsonArray.getJSONObject(i);
                        Log.d(TAG, "onResponse: info ="+info);

                        String phoneBuildModel = null;
                        String wideCameraID = null;
                        String extraCameraScale = null;
                        if (info.has("phoneBuildModel")){
                            phoneBuildModel = info.getString("phoneBuildModel");
                        }
                        if (info.has("wideCameraID")){
                            wideCameraID = info.getString("wideCameraID");
                        }
                        if (info.has("extraCameraScale")){
                            extraCameraScale = info.getString("extraCameraScale");
                        }

                        // An entry missing any of the three fields is skipped, so no half-filled
                        // entry is stored.
                        if (phoneBuildModel == null || wideCameraID == null || extraCameraScale == null){
                            continue;
                        }
                        WideCameraInfo wideCameraInfo = new WideCameraInfo();
                        wideCameraInfo.setPhoneBuildModel(phoneBuildModel);
                        wideCameraInfo.setWideCameraID(wideCameraID);
                        wideCameraInfo.setExtraCameraScale(extraCameraScale);
                        infoList.add(wideCameraInfo);
                    }

                    // An empty filtered list is not saved, so the existing cache stays; the reader
                    // would replace an empty list with defaults anyway.
                    if (infoList.size()>0){
                        SharedPreferencesUtils.saveWideCameraInfoList(BrilevexApp.getContext(),infoList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
