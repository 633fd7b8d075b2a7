/*
 * Handles app and firmware update prompts. checkVersion posts a signed request for the latest app
 * version, parses the JSON into a VersionInfo, stores it on the M1Account user info and reports a
 * status code to the listener. showDialog shows that info, and its update action checks the
 * network type: mobile data asks for confirmation in showWifiDialog, while Wi-Fi goes to
 * openUrlOnBrowser. openUrlOnBrowser tries the Play Store page for this app first and falls back
 * to a browser chooser for the download URL. showFirmwareKyUpdateDialog keeps at most one firmware
 * dialog in the static dialog field and reports confirmation through a listener and a broadcast.
 * collapseStatusBar uses reflection.
 */
package com.brilevex.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevex.common.R;
import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.app.VersionInfo;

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
    private static String TAG = UpdateVersionUtil.class.getSimpleName();

    public static UpdateListener updateListener;
    /**
     * Set from outside; the firmware dialog calls it on confirm only when it is non-null.
     */
    public static OnUpdateKyDialogListener onUpdateKyDialogListener;
    /**
     * The one firmware update dialog that is open, or null. It is cleared on dismiss and by the
     * button handlers.
     */
    public static Dialog dialog;

    /**
     * Returns at once. The result reaches the listener later from inside the okhttp3 Callback, so
     * the listener must not assume it runs on the calling thread.
     */
    public static void checkVersion(final Context context, final UpdateListener updateListener) {
        final Map<String, String> params = new HashMap<>();
        params.put("product_id", UrlUtils.APP_PRODUCT_ID);
        Map<String, String> headrs = new HashMap<>();
        // The signature is the MD5 of the constant prefix joined to this timestamp, so both
        // headers must come from the same timestamp value.
        String timestamp = AppUtils.getTimeStamp();
        String signture = AppUtils.getMD5Str("YOUR_SIGNATURE_SALT" + timestamp);
        headrs.put("auth-deviceid", "YOUR_DEVICE_ID");
        headrs.put("auth-timestamp", timestamp);
        headrs.put("auth-signature", signture);
        OkHttpUtils.post(params, "https://api.example/app/user/auth.do?cmd=queryappversion", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is reported as TIMEOUT with null info, the same as bad or
                // empty responses below.
                updateListener.onUpdateReturned(UpdateStatus.TIMEOUT, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full into a String once, before any parsing.
                String res = response.body().string();
                Logger.i(TAG, "checkVersion=" + res);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(res);
                    // An empty object such as {} counts as a failed check, not as "no update".
                    if (jsonObject.length() < 1) {
                        Log.w(TAG, "app update info is empty");
                        updateListener.onUpdateReturned(UpdateStatus.TIMEOUT, null);
                        return;
                    }
                    // Each key is optional and any missing one is left unset. Any non-empty
                    // object, even {"x":1}, still ends in YES.
                    VersionInfo versionInfo = new VersionInfo();
                    if (jsonObject.has("app_name")) {
                        versionInfo.setVersionName(jsonObject.getString("app_name"));
                    }
                    if (jsonObject.has("app_version")) {
                        versionInfo.setVersionCode(jsonObject.getString("app_version"));
                    }
                    if (jsonObject.has("release_description")) {
                        versionInfo.setVersionDesc(jsonObject.getString("release_description"));
                    }
                    if (jsonObject.has("app_size")) {
                        versionInfo.setVersionSize(jsonObject.getString("app_size"));
                    }
                    if (jsonObject.has("app_url")) {
                        versionInfo.setDownloadUrl(jsonObject.getString("app_url"));
                    }
                    // Stored on the shared account object before the listener runs, so the
                    // listener can read it from there too.
                    M1Account.getInstance().userInfo.versionInfo = versionInfo;
                    updateListener.onUpdateReturned(UpdateStatus.YES, versionInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    updateListener.onUpdateReturned(UpdateStatus.TIMEOUT, null);
                }
            }
        });
    }


    /**
     * With forcedStair true, the choice row is hidden, only the forced update button shows, and
     * the dialog cannot be cancelled by back or an outside touch.
     */
    public static void showDialog(final Context context, final VersionInfo versionInfo, boolean forcedStair) {
        final Dialog dialog = new Dialog(context, R.style.NoDialogTitle);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        View view = LayoutInflater.from(context).inflate(R.layout.app_update_dialog, null);
        dialog.setContentView(view);

        TextView btnOk = (TextView) view.findViewById(R.id.btn_update_id_ok);
        TextView btnCancel = (TextView) view.findViewById(R.id.btn_update_id_cancel);
        TextView updateTip = (TextView) view.findViewById(R.id.tv_update_tip);
        TextView updateTitle = (TextView) view.findViewById(R.id.tv_update_title);
        TextView tvForcedUpdates = (TextView) view.findViewById(R.id.tv_forced_updates);
        LinearLayout llChooseUpdateModeContainer = (LinearLayout)view.findViewById(R.id.ll_choose_update_mode_container);

        updateTip.setText(versionInfo.getVersionDesc());
        // The title is the localized latest-version label, a full-width colon, then the version
        // code.
        updateTitle.setText(context.getString(R.string.sp_latest_version) + "\uff1a" + versionInfo.getVersionCode());
        if (forcedStair) {
            tvForcedUpdates.setVisibility(View.VISIBLE);
            llChooseUpdateModeContainer.setVisibility(View.GONE);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }else {
            tvForcedUpdates.setVisibility(View.GONE);
            llChooseUpdateModeContainer.setVisibility(View.VISIBLE);
        }

        // The forced button and the OK button use the same logic: close the dialog, then branch on
        // network type. Any type other than mobile or Wi-Fi just closes the dialog.
        tvForcedUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (v.getId() == R.id.tv_forced_updates){
                    int net = NetworkUtil.checkedNetWorkType(context);
                    if (net == NetworkUtil.NETWORK_MOBILE) {
                        showWifiDialog(context, versionInfo);
                    } else if (net == NetworkUtil.NETWORK_WIFI) {
                        openUrlOnBrowser(context, versionInfo.getDownloadUrl());
                    }
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                if (arg0.getId() == R.id.btn_update_id_ok) {
                    int net = NetworkUtil.checkedNetWorkType(context);
                    if (net == NetworkUtil.NETWORK_MOBILE) {
                        showWifiDialog(context, versionInfo);
                    } else if (net == NetworkUtil.NETWORK_WIFI) {
                        openUrlOnBrowser(context, versionInfo.getDownloadUrl());
                    }
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Logger.d(TAG, "btnCancel.setOnClickListener");
                dialog.dismiss();
            }
        });
    }

    /**
     * Confirmation shown before downloading over mobile data; Continue opens the download the same
     * way as the Wi-Fi path.
     */
    public static void showWifiDialog(final Context context, final VersionInfo versionInfo) {
        final Dialog dialog = new Dialog(context, R.style.NoDialogTitle);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        View view = LayoutInflater.from(context).inflate(R.layout.alter_wifi_dialog, null);
        dialog.setContentView(view);

        TextView btnContinue = (TextView) view.findViewById(R.id.continue_ok);
        TextView btnCancel = (TextView) view.findViewById(R.id.cancel_continue);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openUrlOnBrowser(context, versionInfo.getDownloadUrl());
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
     * Returns true only when the com.android.vending package exists, its application class name
     * equals the given string and its label is not "Market". A missing package gives false.
     */
    public static boolean isGooglePlayInstalled(Context context) {
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) info.applicationInfo.loadLabel(pm);
            String ACN = info.applicationInfo.className;

            String gniACN = "com.google.android.finsky.application.classic.ClassicProdApplication";
            if (ACN != null && ACN.equals(gniACN)
                    && label != null && !label.equals("Market")) {
                app_installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return app_installed;
    }

    /**
     * Opens this app's market page, limited to the com.android.vending package. Returns true only
     * when an activity resolves and starting it throws no ActivityNotFoundException; otherwise it
     * returns false.
     */
    public static boolean rateNow(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName()));
            intent.setPackage("com.android.vending");

            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);

                return true;
            }
        } catch (ActivityNotFoundException anfe) {
            Log.e("rateNow", "GoogleMarket Intent not found");
        }
        return false;
    }

    /**
     * The store is tried first and the URL is used only if that fails. A null URL then ends with
     * nothing opened.
     */
    private static void openUrlOnBrowser(Context context, String url) {
        if (isGooglePlayInstalled(context)) {
            if (rateNow(context)) {
                return;
            }
        }
        if (url == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // A chooser is shown so the user picks which browser opens the URL.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.sp_choose_browser)));
    }

    public static void showFirmwareKyUpdateDialog(final Context context, String describe,boolean forcedStair) {
        // A dialog whose hosting activity is gone is dropped so a new one can be shown.
        if (dialog != null) {
            // A dialog whose activity cannot be found, or whose activity is still alive, blocks
            // the new one, and the call returns without showing anything.
            Activity owner = findActivity(dialog.getContext());
            if (owner == null || !(owner.isFinishing() || owner.isDestroyed())) {
                return;
            }
            dialog = null;
        }
        dialog = new Dialog(context, R.style.NoDialogTitle);
        // The static field is cleared only if it still points to this dialog, so an older dialog's
        // dismissal cannot clear a newer one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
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
        // The content view is set after show(), so the empty dialog appears first and its views
        // are filled in afterwards.
        dialog.setContentView(view);

        TextView btnOk = (TextView) view.findViewById(R.id.btn_update_id_ok);
        TextView btnCancel = (TextView) view.findViewById(R.id.btn_update_id_cancel);
        TextView updateTip = (TextView) view.findViewById(R.id.tv_update_tip);
        TextView updateTitle = (TextView) view.findViewById(R.id.tv_update_title);
        LinearLayout ll_decide_update_container = (LinearLayout) view.findViewById(R.id.ll_decide_update_container);
        TextView tvForcedUpdates = (TextView) view.findViewById(R.id.tv_forced_updates);
        // The tip always uses the fixed string resource; describe, when non-null, goes into the
        // title.
        updateTip.setText(context.getString(R.string.sp_dialog_latest_app_describe));
        if (describe != null) {
            updateTitle.setText(describe);
        }

        // Forced mode hides the choice row, shows the single forced button and blocks cancelling.
        if (forcedStair) {
            ll_decide_update_container.setVisibility(View.GONE);
            tvForcedUpdates.setVisibility(View.VISIBLE);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }else {
            ll_decide_update_container.setVisibility(View.VISIBLE);
            tvForcedUpdates.setVisibility(View.GONE);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (arg0.getId() == R.id.btn_update_id_ok) {
                    if (onUpdateKyDialogListener != null) {
                        onUpdateKyDialogListener.onUpdate();
                    }
                    // Sent after the listener call; a receiver must register for the
                    // "open_updatekyActivity" action to act on it.
                    context.sendBroadcast(new Intent("open_updatekyActivity"));
                }
                // The field is cleared here directly as well as in the dismiss listener.
                dialog.dismiss();
                dialog = null;
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Logger.d(TAG, "btnCancel.setOnClickListener");
                dialog.dismiss();
                dialog = null;
            }
        });

        tvForcedUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tv_forced_updates){
                    if (onUpdateKyDialogListener != null) {
                        onUpdateKyDialogListener.onUpdate();
                    }
                    context.sendBroadcast(new Intent("open_updatekyActivity"));
                }
                dialog.dismiss();
                dialog = null;
            }
        });
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it finds an Activity. Example: a
     * ContextThemeWrapper around an Activity yields that Activity, and a chain that ends in a
     * non-wrapper context yields null.
     */
    private static Activity findActivity(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    public interface UpdateListener {
        void onUpdateReturned(int state, VersionInfo versionInfo);
    }

    public interface OnUpdateKyDialogListener {
        void onUpdate();
    }

    /**
     * Finds android.app.StatusBarManager and its collapse method by reflection. It looks up
     * collapsePanels on JELLY_BEAN_MR1 and later and collapse before that, and returns false at
     * any failed step. It returns true only after the invoke succeeds.
     */
    public static boolean collapseStatusBar(Context context) {
        Object statusBarManager = context.getSystemService("statusbar");
        if (statusBarManager == null)
            return false;
        Class<?> statusBarManagerClass = null;
        try {
            statusBarManagerClass = Class.forName("android.app.StatusBarManager");
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            return false;
        }
        if (statusBarManagerClass == null)
            return false;
        Method collapse = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                collapse = statusBarManagerClass.getMethod("collapsePanels");
            } else {
                collapse = statusBarManagerClass.getMethod("collapse");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (collapse == null)
            return false;
        try {
            collapse.invoke(statusBarManager);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
