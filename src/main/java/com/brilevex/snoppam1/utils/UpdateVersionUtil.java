/*
 * Asks a remote service for the latest app version with a signed POST, turns the JSON reply into a
 * VersionInfo stored on the M1Account user info, and reports the outcome through UpdateListener as
 * a numeric type code. showWifiDialog asks for confirmation, then either installs an already
 * downloaded package whose version name matches the offered version code or starts
 * UpdateVersionService to download it. showFirmwareUpdateDialog keeps at most one prompt open
 * through the static dialog field, which each of its buttons and its cancel listener reset to null
 * so a later call can show a new one. collapseStatusBar reaches the status bar manager by
 * reflection.
 */
package com.brilevex.snoppam1.utils;

import com.brilevex.common.utils.Logger;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.app.VersionInfo;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.utils.OkHttpUtils;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.activity.SettingFirmwareUpdateActivity;
import com.brilevex.snoppam1.service.UpdateVersionService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateVersionUtil {
    private static String TAG = "UpdateVersionUtil";
    /**
     * Tracks the firmware update prompt that is currently open; while it is non-null,
     * showFirmwareUpdateDialog returns without doing anything, and showWifiDialog does not use it
     * because it declares its own local dialog.
     */
    private static Dialog dialog;
    /**
     * checkVersion and localCheckedVersion take a listener parameter of the same name, which
     * shadows this field inside them.
     */
    public static UpdateVersionUtil.UpdateListener updateListener;

    /**
     * Returns at once; the result reaches updateListener later from the Callback, as 2 with the
     * parsed VersionInfo, -1 for an empty or unparsable body, or 3 when the request itself fails.
     */
    public static void checkVersion(final Context context, final UpdateVersionUtil.UpdateListener updateListener) {
        Map<String, String> params = new HashMap<>();
        params.put("product_id", "96");
        Map<String, String> headers = new HashMap<>();
        String timeStamp = AppUtils.getTimeStamp();
        // The signature is the MD5 of a fixed prefix followed by the same timeStamp sent in
        // auth-timestamp, so both headers must come from this one value.
        String signature = AppUtils.getMD5Str("YOUR_SIGNATURE_SALT" + timeStamp);
        headers.put("auth-deviceid", "YOUR_AUTH_DEVICE_ID");
        headers.put("auth-timestamp", timeStamp);
        headers.put("auth-signature", signature);
        OkHttpUtils.post(params, "https://service.vendor.example/app/user/auth.do?cmd=queryappversion", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only transport-level failures arrive here, reported as type 3 with no version
                // info.
                updateListener.onUpdateReturned(3, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp also delivers HTTP error statuses to onResponse, so an error page that is
                // not JSON ends in the JSONException branch and is reported as -1.
                String body = response.body().string();
                Logger.i(TAG, "checkVersion=" + body);
                JSONObject jObject;
                try {
                    jObject = new JSONObject(body);
                    // A reply of "{}" has no keys and counts as no update information, not as a
                    // successful check.
                    if (jObject.length() < 1) {
                        Log.w(TAG, "app update info is empty");
                        updateListener.onUpdateReturned(-1, null);
                        return;
                    }
                    // Each field is copied only when its key is present, so a reply holding only
                    // app_url still yields type 2; getString coerces numbers, so "app_version": 3
                    // becomes "3".
                    VersionInfo versionInfo = new VersionInfo();
                    if (jObject.has("app_name")) {
                        versionInfo.setVersionName(jObject.getString("app_name"));                     //版本号名字
                    }
                    if (jObject.has("app_version")) {
                        versionInfo.setVersionCode(jObject.getString("app_version"));              //版本号code
                    }

                    if (jObject.has("release_description")) {
                        versionInfo.setVersionDesc(jObject.getString("release_description"));         //版本号描述
                    }

                    if (jObject.has("app_size")) {
                        versionInfo.setVersionSize(jObject.getString("app_size"));                //版本号大小
                    }
                    if (jObject.has("app_url")) {
                        versionInfo.setDownloadUrl(jObject.getString("app_url"));                 //下载地址
                    }
                    // The result is stored on the shared account before the listener runs, so code
                    // reached from the listener can already read it there.
                    M1Account.getInstance().userInfo.versionInfo = versionInfo;
                    updateListener.onUpdateReturned(2, versionInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    updateListener.onUpdateReturned(-1, null);
                }
            }
        });
    }

    //本地检测APK版本
    public static void localCheckedVersion(final Context context, final UpdateVersionUtil.UpdateListener updateListener) {
        try {
            VersionInfo versionInfo = new VersionInfo();
            versionInfo.setDownloadUrl("http://10.0.0.18:8080/okHttpTest/brilevex.apk");
            versionInfo.setVersionDesc("\u68c0\u6d4b\u5230\u65b0\u7248\u672c\u5e94\u7528\uff0c\u5347\u7ea7\u5e94\u7528\u4ee5\u83b7\u5f97\u5b8c\u6574\u529f\u80fd");
            versionInfo.setVersionCode("2");
            versionInfo.setVersionName("v2020");
            versionInfo.setVersionSize("4.1M");
            versionInfo.setId("1");
            AppUtils.getVersionCode(context);
            versionInfo.getVersionCode();
        } catch (Exception e) {
            e.printStackTrace();
            // An exception here reports -1 with null, the same code checkVersion uses for a bad
            // reply.
            updateListener.onUpdateReturned(-1, null);
        }
    }


    public static void showWifiDialog(final Context context, final VersionInfo versionInfo) {
        final Dialog dialog = new Dialog(context, R.style.NoDialogTitle);
        // The OK handler looks for the downloaded package at this fixed path and file name.
        final File file = new File(FileUtil.getBrilevexFile() + "/updateVersion/brilevex-m1.apk");
        dialog.setCancelable(true);
        // The back key closes the dialog, but touches outside it do not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        View view = LayoutInflater.from(context).inflate(R.layout.alter_wifi_dialog, null);
        dialog.setContentView(view);
        TextView btnOk = (TextView) view.findViewById(R.id.continue_ok);
        TextView btnCancel = (TextView) view.findViewById(R.id.cancel_continue);
        if (file.exists()) {
            String name = file.getName();
            name.equals("brilevex-m1.apk");
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first closes the dialog on both the install path and the download
                // path.
                dialog.dismiss();
                // Install the downloaded package if it holds the offered version, otherwise download it
                if (file.exists()) {
                    String name = file.getName();
                    // getPackageArchiveInfo returns null for an archive it cannot parse, such as a
                    // partial download, which then falls through to a fresh download.
                    PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                    // The offered version code is compared with the archive's versionName, e.g.
                    // "2.1" against "2.1" installs the file, while "2.1" against "2.0" downloads
                    // again.
                    if (name.equals("brilevex-m1.apk") && archive != null && versionInfo.getVersionCode().equals(archive.versionName)) {
                        Intent install = AppUtils.getInstallIntent(file);
                        context.startActivity(install);
                        return;
                    }
                }
                // The download URL travels to the service under the extra key
                // download_latest_app_url.
                Intent intent = new Intent(context, UpdateVersionService.class);
                intent.putExtra("download_latest_app_url", versionInfo.getDownloadUrl());
                context.startService(intent);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "btnCancel.setOnClickListener");
                dialog.dismiss();
            }
        });
    }

    /**
     * versionInfo is non-null only with type 2; both -1 and 3 pass null.
     */
    public interface UpdateListener {
        /**
         * 更新回调
         *
         * @param type        2返回版本信息  -1检查出错  3请求失败
         * @param versionInfo
         */
        void onUpdateReturned(int type, VersionInfo versionInfo);
    }

    /**
     * 升级版本弹框
     *
     * @param context
     */
    public static void showFirmwareUpdateDialog(final Context context, String version, boolean isForcedUpdates) {
        // A call made while a prompt is open is ignored entirely, so a different version or forced
        // flag takes effect only after the first prompt is closed.
        if (dialog != null) {
            return;
        }
        dialog = new Dialog(context, R.style.NoDialogTitle);
        // The field is cleared only if the cancelled dialog is still the tracked one, so an older
        // dialog cannot clear a newer prompt.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (dialog == d) {
                    dialog = null;
                }
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        if (!dialog.isShowing()) {
            dialog.show();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.firmware_update_dialog, null);
        dialog.setContentView(view);
        TextView btnOk = (TextView) view.findViewById(R.id.btn_update_id_ok);
        TextView btnCancel = (TextView) view.findViewById(R.id.btn_update_id_cancel);
        TextView tvUpdateTip = (TextView) view.findViewById(R.id.tv_update_tip);
        TextView tvUpdateTitle = (TextView) view.findViewById(R.id.tv_update_title);

        LinearLayout llDecideUpdateContainer = (LinearLayout) view.findViewById(R.id.ll_decide_update_container);
        TextView tvForcedUpdates = (TextView) view.findViewById(R.id.tv_forced_updates);
        tvUpdateTip.setText(context.getString(R.string.sp_dialog_latest_app_describe));
        tvUpdateTitle.setText(version);
        // In forced mode, the choice buttons are hidden and back-key cancelling is disabled, which
        // leaves the forced button, leading to the firmware update screen, as the only way out.
        if (isForcedUpdates) {
            llDecideUpdateContainer.setVisibility(View.GONE);
            tvForcedUpdates.setVisibility(View.VISIBLE);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            llDecideUpdateContainer.setVisibility(View.VISIBLE);
            tvForcedUpdates.setVisibility(View.GONE);
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_update_id_ok) {
                    context.startActivity(new Intent(context, SettingFirmwareUpdateActivity.class));
                }
                // dismiss does not fire the OnCancelListener, so the field has to be cleared here
                // or every later call would return early.
                dialog.dismiss();
                dialog = null;
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "btnCancel.setOnClickListener");
                dialog.dismiss();
                dialog = null;
            }
        });
        tvForcedUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tv_forced_updates) {
                    context.startActivity(new Intent(context, SettingFirmwareUpdateActivity.class));
                }
                dialog.dismiss();
                dialog = null;
            }
        });
    }

    /**
     * Returns true only when the reflective collapse call completes; it returns false when there
     * is no statusbar service or when looking up or invoking the method throws.
     */
    public static boolean collapseStatusBar(Context context) {
        boolean result = true;
        Object statusBarManager = context.getSystemService("statusbar");
        if (statusBarManager == null) {
            return false;
        }
        Class statusbarManager = null;
        Method collapse = null;
        try {
            statusbarManager = Class.forName("android.app.StatusBarManager");
            if (statusbarManager == null) {
                return false;
            }
            // JELLY_BEAN_MR1 is API 17; from that level the method is named collapsePanels, and
            // before it collapse.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                collapse = statusbarManager.getMethod("collapsePanels");
            } else {
                collapse = statusbarManager.getMethod("collapse");
            }
            if (collapse == null) {
                return false;
            }
            // The method found on the class is invoked on the service object obtained from
            // getSystemService.
            collapse.invoke(statusBarManager);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
