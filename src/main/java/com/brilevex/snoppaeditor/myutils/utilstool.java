/*
 * Static Android helpers for the M2 camera screens: they build the broadcast filter used for
 * gimbal and camera events, post signed requests for firmware and push-message data, and read and
 * write settings in the "m2parameter" SharedPreferences file. The firmware query stores its parsed
 * result in the M2YunTaiHelper singleton and then broadcasts "query_server_firmaware_return", an
 * action this filter also carries, so a receiver registered with it learns when the new data is
 * ready. The push-message query caches the first returned URL on the account so a later call with
 * the same client id can skip the network. The SD-card getters chain together: the stored URI is
 * returned only while the stored root plus extra path still exists.
 */
package com.brilevex.snoppaeditor.myutils;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.atom.m2model.FirmWareVersionInfo;
import com.brilevex.common.model.atom.m2model.PushMessageContent;
import com.brilevex.common.utils.AppUtils;
import com.brilevex.common.utils.Logger;
import com.brilevex.common.utils.OkHttpUtils;
import com.brilevex.snoppaeditor.activity.M2PushMessageActivity;
import com.brilevex.atom2.camera2.Device;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;

import java.io.File;
import java.io.IOException;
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

/**
 * Holds only static methods and no instance state, so every piece of shared data lives in
 * SharedPreferences, AtomAcount or M2YunTaiHelper.
 */
public class utilstool {

    private static final String TAG = "utilstool";

    /**
     * Mixes app-defined action strings with platform ones (battery, Bluetooth state, headset
     * plug), so one receiver registered with this filter gets all of them. Because
     * ACTION_BATTERY_CHANGED is sticky, registering with this filter also hands back the last
     * battery intent at once. Dropping an action here silently stops the matching receiver branch
     * from firing, for example the firmware-ready broadcast sent by requestFirmwareInfo.
     */
    public static IntentFilter makeYunTaiReplyIntentFilter() {
        final IntentFilter fi = new IntentFilter();
        fi.addAction("yuntai_battery_message");
        fi.addAction("yuntai_apply_firmware_version_return");

        fi.addAction("change_grid_line");
        fi.addAction(Intent.ACTION_BATTERY_CHANGED);
        fi.addAction("com.brilevex.bluetooth.le.ACTION_GATT_RSSI");
        fi.addAction("change_manual_mode");
        fi.addAction("storage_switch");

        fi.addAction("change_video_size");
        fi.addAction("change_specular_mode");
        fi.addAction("anamorphic_lens_mode");
        fi.addAction("change_picture_quality");


        fi.addAction("click_top_menu_button");
        fi.addAction("timelapse_start_recoder");
        fi.addAction("bottomscrollerviewvisible");

        //M2拍摄相关的广播事件
        fi.addAction("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS");
        fi.addAction("light_painting_strength");
        fi.addAction("light_painting_exposure");
        fi.addAction("preview_thread_status");
        fi.addAction("record_key");
        fi.addAction("pause_or_quit_key");
        fi.addAction("direction_broadcast");

        fi.addAction("lapse_stop_recoder");
        fi.addAction("");
        fi.addAction("yuntai_contextual_model");
        fi.addAction("exit_app");
        fi.addAction("enlargement_key_start");
        fi.addAction("shrink_key_start");
        fi.addAction("enlargement_key_end");
        fi.addAction("shrink_key_end");
        fi.addAction("custom_zoom_key");
        fi.addAction("custom_key_short_press");
        fi.addAction("custom_key_long_press");
        fi.addAction("custom_key_short_press_2");
        fi.addAction("custom_key_long_press_2");
        fi.addAction("take_picture_complete");

        //蓝牙状态改变
        fi.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        fi.addAction("timelapse_cureent_picture");
        fi.addAction("timelapse_remain_view_visible");
        fi.addAction("timelapse_reset_mainview");
        fi.addAction("update_photo_album_icom");
        fi.addAction("recoder_error_to_make_view_reset");

        //耳机插拔广播
        fi.addAction(Intent.ACTION_HEADSET_PLUG);

        fi.addAction("activate_yuntai_broad");
        fi.addAction("dowload_m2_firmware_complete");

        fi.addAction("start_copy_medeia_to_sdcard");
        fi.addAction("end_copy_medeia_to_sdcard");

        fi.addAction("bluetooth_information_changed");

        fi.addAction("timelapse_start_recoder_timer");

        //查询服务器固件信息广播
        fi.addAction("query_server_firmaware_return");

        fi.addAction("customer_code_return");

        fi.addAction("format_flash_status");

        return fi;
    }

    /**
     * Posts the product id with three auth headers, and on success replaces M2YunTaiHelper's
     * latestFirmWareVersionInfo and broadcasts that the data is ready. Failures only log, so the
     * old info stays and no broadcast is sent.
     */
    public static void requestFirmwareInfo(final Context context) {
        String s = "product_id";
        String product_id = "28";
        Map map = new HashMap();
        map.put(s, product_id);

        // The same timestamp is both signed and sent as the auth-timestamp header, so the server
        // can recompute the signature from the header.
        String timeStamp = null;
        try {
            timeStamp = AppUtils.getTimeStampNew();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The signature is the MD5 of the fixed prefix followed by the timestamp, done the same
        // way in querymessage.
        String sss = "YOUR_API_SECRET" + timeStamp;
        String signature = AppUtils.getMD5Str(sss);


        Map map2 = new HashMap();
        map2.put("auth-deviceid", "YOUR_DEVICE_ID");
        map2.put("auth-timestamp", timeStamp);
        map2.put("auth-signature", signature);

        String url = "https://service.vendor.example/app/user/auth.do?cmd=queryromversion";
        OkHttpUtils.post(map, url, map2, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e(TAG, "网络连接失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // A reply of {} holds no fields, so the method returns before touching the
                    // helper, and listeners get no broadcast.
                    if (jsonObject.length() < 1) {
                        Logger.w(TAG, "firmWareVersion update info is empty");
                        return;
                    }

                    //创建一个表示当前版本信息的对象
                    FirmWareVersionInfo firmWareVersionInfo = new FirmWareVersionInfo();

                    if (jsonObject.has("current_version")) {
                        firmWareVersionInfo.latestVersion = jsonObject.getString("current_version");
                    }

                    if (jsonObject.has("release_date")) {
                        firmWareVersionInfo.releaseDate = jsonObject.getString("release_date");
                    }
                    if (jsonObject.has("release_description")) {
                        firmWareVersionInfo.releaseDescription = jsonObject.getString("release_description");
                    }

                    // An empty rom_size string is skipped, leaving romSize at whatever
                    // FirmWareVersionInfo sets by default.
                    if (jsonObject.has("rom_size")) {
                        if (jsonObject.getString("rom_size").length() > 0) {
                            firmWareVersionInfo.romSize = jsonObject.getString("rom_size");
                        }
                    }

                    if (jsonObject.has("rom_url")) {
                        firmWareVersionInfo.romUrl = jsonObject.getString("rom_url");
                    }

                    // The field is set before the broadcast below, so a receiver that reads
                    // M2YunTaiHelper on that broadcast sees the new object.
                    M2YunTaiHelper.getInstance().latestFirmWareVersionInfo = firmWareVersionInfo;

                    Log.d(TAG, "onResponse: firmWareVersionInfo.latestVersion =" + firmWareVersionInfo.latestVersion);

                    // The broadcast needs a context, but the parsed info above is stored even when
                    // the context is null.
                    if (context != null) {
                        Intent intent = new Intent("query_server_firmaware_return");
                        context.sendBroadcast(intent);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Opens M2PushMessageActivity with a "weburl" extra from either the account cache or a fresh
     * server query. When forChina is true, only client id "023" goes on to the query and the cache
     * is never consulted. When forChina is false, any client id may be queried, but a cache hit
     * opens the page right away.
     */
    public static void querymessage(final Context context, final String client_id, boolean forChina) {

        Log.d(TAG, "querymessage:showAppPushMessage client_id =" + client_id);

        if (client_id == null) {
            return;
        }

        if (forChina) {
            if (!client_id.equals("023")) {
                return;
            }
        } else {
            // Cache hit only when the stored customer code equals client_id and push content is
            // non-null; for example, a cached code "045" with client_id "045" opens the cached URL
            // and returns without a request.
            PushMessageContent pushMessageContent = AtomAcount.getInstance().userInfo.HcameraParameter.pushMessageContent;
            if (pushMessageContent != null && pushMessageContent.getCustomer_code() != null &&
                    client_id.equals(pushMessageContent.getCustomer_code())
                    && pushMessageContent.getPushContent() != null) {
                final Intent intent = new Intent(context, M2PushMessageActivity.class);
                String url = pushMessageContent.getPushContent();
                intent.putExtra("weburl", url);
                context.startActivity(intent);
                return;
            }
        }

        // The request body carries the client id as well as the product id, so the server can
        // return messages for that client.
        String product_id = "28";
        Map map = new HashMap();
        map.put("product_id", product_id);
        map.put("client_id", client_id);

        String timeStamp = null;
        try {
            timeStamp = AppUtils.getTimeStampNew();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String sss = "YOUR_API_SECRET" + timeStamp;
        String signature = AppUtils.getMD5Str(sss);


        Map map2 = new HashMap();
        map2.put("auth-deviceid", "YOUR_DEVICE_ID");
        map2.put("auth-timestamp", timeStamp);
        map2.put("auth-signature", signature);

        String url = "https://service.vendor.example/app/user/auth.do?cmd=querymessage";
        OkHttpUtils.post(map, url, map2, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e(TAG, "网络连接失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {

                    JSONObject jsonObject = new JSONObject(json);
                    Log.e(TAG, "onResponse showAppPushMessage : jsonObject =" + jsonObject);
                    // Only entries that have a "content" key are kept; entries without one are
                    // skipped rather than added empty.
                    List<AppMessage> newlist = new ArrayList<>();
                    if (jsonObject.has("result")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            AppMessage appMessage = new AppMessage();
                            JSONObject json2 = jsonArray.getJSONObject(i);
                            if (json2.has("content")) {
                                appMessage.setContent(json2.getString("content"));
                                newlist.add(appMessage);
                            }
                        }
                        // If the result array is empty or no entry has content, nothing is cached
                        // and no page opens.
                        if (newlist.size() == 0) {
                            return;
                        }
                        // Only the first usable entry is shown; the other collected messages are
                        // dropped.
                        String httpurl = newlist.get(0).getContent();

                        if (context != null && httpurl != null) {
                            // Caching under client_id here is what lets the non-China branch above
                            // skip the network next time for the same id.
                            AtomAcount.getInstance().userInfo.HcameraParameter.pushMessageContent = new PushMessageContent();
                            AtomAcount.getInstance().userInfo.HcameraParameter.pushMessageContent.setCustomer_code(client_id);
                            AtomAcount.getInstance().userInfo.HcameraParameter.pushMessageContent.setPushContent(httpurl);
                            Intent intent = new Intent(context, M2PushMessageActivity.class);
                            intent.putExtra("weburl", httpurl);
                            context.startActivity(intent);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Integer division truncates toward zero, so a size of 209,715,199 divided by 1,048,576 gives
     * 199 and fails the check, while 209,715,200 gives exactly 200 and passes.
     */
    public static boolean checkMemory() {
        long checkMemory = (Device.getSDAvailableSize()) / (1024 * 1024L);
        long minMemory = 200L;
        return checkMemory >= minMemory;
    }

    /**
     * Uses apply, which writes asynchronously, so a read right after this call in the same process
     * still sees the new value through the shared preferences object.
     */
    public static void saveLast_Media_Path(final Context context, String last_media_path) {

        Log.d(TAG, "saveLast_Media_Path  : " + last_media_path);

        if (context == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("last_media_path", last_media_path).apply();

    }


    /**
     * A missing context or missing key yields the literal string "null", not a null reference, so
     * callers must compare against that text.
     */
    public static String getLast_Media_Path(final Context context) {
        if (context == null) {
            return "null";
        }
        SharedPreferences sp = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        String last_media_path = sp.getString("last_media_path", "null");

        Log.d(TAG, "getLast_Media_Pathsssssssssssss: path =" + last_media_path);

        return last_media_path;
    }


    /**
     * Stored under "chint"; the getter defaults to true, so the hint shows until false is saved.
     */
    public static void saveFirstShowConnetHint(final Context context, boolean showConnetHint) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("chint", showConnetHint).apply();
    }

    /**
     * Both a null context and an unset key answer true, the same as a first run.
     */
    public static boolean getFirstShowConnetHint(final Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences sp = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        return sp.getBoolean("chint", true);
    }


    /**
     * Same pattern as the connect hint but under "uhint"; saving false is the only way to stop the
     * getter returning true.
     */
    public static void saveFirstShowUpHint(final Context context, boolean first) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("uhint", first).apply();
    }

    public static boolean getFirstShowUpHint(final Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences sp = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        return sp.getBoolean("uhint", true);
    }


    /**
     * Stored under "firstguide"; read back by getFirstFirstGuideActivity with a default of true.
     */
    public static void saveFirstGuideActivity(final Context context, boolean first) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("firstguide", first).apply();
    }

    public static boolean getFirstFirstGuideActivity(final Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences sp = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        return sp.getBoolean("firstguide", true);
    }

    /**
     * The firmaware_version argument is written under "sdcarduri" and later returned by
     * getUseSDCardUri if the saved path still exists.
     */
    public static void saveUseSDCardUri(final Context context, String firmaware_version) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("sdcarduri", firmaware_version).apply();
    }

    /**
     * Returns the saved URI only while the folder built from the saved root and extra paths
     * exists. Otherwise it turns off SD-card use through SaveMediaUtils and returns null, so one
     * call can switch saving back away from the card.
     */
    public static String getUseSDCardUri(final Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        String  uri =  sp.getString("sdcarduri", null);

        if(uri !=null) {
            String path = getUseSDCardExtraPath(context);
            String rootpath = getUseSDCardRootPath(context);

            String newpath = null;

            // The two parts are joined with no separator added, so the extra path must start with
            // one; root "/storage/ABCD" plus extra "/DCIM" gives "/storage/ABCD/DCIM".
            if(path != null){
                //在根路径后追加额外路径
                newpath =  rootpath + path;
            }else{
                newpath = rootpath;
            }

            // A URI saved with neither root nor extra path turns SD-card use off instead of being
            // returned.
            if(newpath == null){
                SaveMediaUtils.setUseSDcard(false);
                return null;
            }

            // The existence check catches a card that was removed or remounted after the paths
            // were saved.
            File file = new File(newpath);
            if(file.exists()){
               return uri;
            }else{
                SaveMediaUtils.setUseSDcard(false);
                return null;
            }
        }
        return null;
    }

    /**
     * Read by getUseSDCardUri as the first part of the path whose existence decides whether the
     * saved URI is still used.
     */
    public static void saveUseSDCardRootPath(final Context context, String path) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("rootpath", path).apply();
    }


    public static String getUseSDCardRootPath(final Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        return sp.getString("rootpath", null);
    }


    /**
     * Appended directly after the root path by getUseSDCardUri, with no separator between them.
     */
    public static void saveUseSDCardExtraPath(final Context context, String path) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("extrapath", path).apply();
    }


    public static String getUseSDCardExtraPath(final Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        return sp.getString("extrapath", null);
    }


    /***
     * 隐藏底部虚拟按键
     */
    public static void dialogSetHideBottomUIMenu(final Dialog dialog) {

        if (dialog == null) {
            return;
        }
        // 隐藏虚拟按键，系统UI变化时再全屏
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        final View decorView = dialog.getWindow().getDecorView();

        // The hide flag alone is cleared by the system when the user touches the screen, so this
        // listener reapplies flags each time visibility changes to keep the navigation bar hidden.
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // A different fixed flag set is chosen below KitKat than on KitKat and
                        // later, and it is applied to the same dialog's decor view.
                        int visibility_sub = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? 1799 : 5894;
                        dialog.getWindow().getDecorView()
                                .setSystemUiVisibility(visibility_sub);
                    }
                });
    }

    /**
     * With a context, the answer is true only when there is an active network and it reports
     * itself available; a missing ConnectivityManager gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isAvailable();
        }
        return false;
    }


}
