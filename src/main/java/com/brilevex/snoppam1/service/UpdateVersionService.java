/*
 * Started service that downloads an app package from a URL passed in the start intent and shows
 * progress in one notification with a custom layout. onCreate clears any earlier file at the fixed
 * target path and builds the notification. onStartCommand saves the URL to preferences, posts the
 * notification and starts the xUtils download. The download callbacks rewrite the notification's
 * views and re-post it. A finished download stops the service and launches the install intent, and
 * onDestroy removes the notification.
 */
package com.brilevex.snoppam1.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.utils.PreferenceUtils;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.utils.AppUtils;
import com.brilevex.snoppam1.utils.UpdateVersionUtil;

import java.io.File;

/**
 * 更新版本服务
 */
public class UpdateVersionService extends Service {

    private static final String CHANNEL_ID = "update_version";
    private static HttpHandler<File> httpHandler;
    private NotificationManager nm;
    private Notification notification;
    /**
     * Stays 0, the same id the callbacks pass to notify, so every post replaces one notification
     * and the cancel in onDestroy removes it.
     */
    private int titleId = 0;
    private HttpUtils httpUtils;
    private File updateFile;
    /**
     * Holds the first total size reported by onLoading; later callbacks use it in place of
     * whatever total they receive.
     */
    private long initTotal = 0L;

    public UpdateVersionService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        httpUtils = new HttpUtils();
        updateFile = new File(FileUtil.getBrilevexFile() + "/updateVersion/brilevex_m1.apk");
        if (updateFile.exists()) {
            updateFile.delete();
        }
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel, so a low-importance one is created; older
        // versions use the plain Notification constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "更新版本", NotificationManager.IMPORTANCE_LOW));
            notification = new Notification.Builder(this, CHANNEL_ID).build();
        } else {
            notification = new Notification();
        }
        notification.icon = R.mipmap.brilevex;
        notification.tickerText = "开始下载";
        notification.when = System.currentTimeMillis();
        notification.contentView = new RemoteViews(getPackageName(), R.layout.notifycation_app_update);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, skips the download and returns
        // the default start mode.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        Intent mIntent = intent;
        Bundle data = mIntent.getExtras();
        String url = data.getString("download_latest_app_url");
        PreferenceUtils.putString(this, "download_latest_app_url", url);
        nm.notify(titleId, notification);
        downLoadFile(url);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 下载新版本
     */
    public void downLoadFile(String url) {
        // 开启下载
        httpHandler = httpUtils.download(url, updateFile.getAbsolutePath(), true, false, new RequestCallBack<File>() {

            @Override
            public void onSuccess(ResponseInfo<File> arg0) {
                // After this update, stopSelf leads to onDestroy, which cancels this same
                // notification id, and the install activity is started directly.
                notification.contentView.setTextViewText(R.id.msg, "下载完成!点击安装");
                nm.notify(0, notification);
                stopSelf();
                UpdateVersionUtil.collapseStatusBar(UpdateVersionService.this);
                Intent intent = AppUtils.getInstallIntent(updateFile);
                startActivity(intent);
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                // Code 0 is shown as a network error. With resume enabled, a 416 reply (range not
                // satisfiable) is treated as a file already complete, so the notification becomes
                // a tap-to-install prompt.
                if (arg0.getExceptionCode() == 0) {
                    notification.contentView.setTextViewText(R.id.msg, "网络异常！请检查网络设置！");
                } else if (arg0.getExceptionCode() == 416) {
                    notification.contentView.setTextViewText(R.id.msg, "Brilevex m1");
                    notification.contentView.setTextViewText(R.id.bartext, "检测到新版本已经下载完成，点击即安装!");
                    notification.contentView.setViewVisibility(R.id.progressBar1, View.GONE);
                    // 当用户点击了notification,通知系统安装
                    Intent intent = AppUtils.getInstallIntent(updateFile);
                    // 下载完成,通知系统安装
                    PendingIntent pend = PendingIntent.getActivity(UpdateVersionService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                    // Auto-cancel removes the notification once the user taps it and the
                    // PendingIntent opens the installer.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.contentIntent = pend;
                }
                nm.notify(0, notification);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                if (initTotal == 0L)
                    initTotal = total;
                total = (initTotal != total ? initTotal : total);
                // Integer percentage: 2,500,000 of 10,000,000 bytes gives 25, which becomes the
                // bar's value out of 100.
                long progress = (current * 100) / total;
                notification.contentView.setTextViewText(R.id.msg, "正在下载：brilevex m1");
                notification.contentView.setTextViewText(R.id.bartext, progress + "%");
                notification.contentView.setProgressBar(R.id.progressBar1, 100, (int) progress, false);
                nm.notify(0, notification);
            }

            @Override
            public void onStart() {
                notification.contentView.setTextViewText(R.id.msg, "开始下载：brilevex m1");
                nm.notify(titleId, notification);
            }
        });
    }

    @Override
    public void onDestroy() {
        nm.cancel(titleId);
        stopSelf();
        super.onDestroy();
    }
}
