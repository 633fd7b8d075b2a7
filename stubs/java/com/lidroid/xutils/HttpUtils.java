// Stands in for xUtils' HttpUtils (com.lidroid.xutils, not served by any registry): downloads a
// URL into a file through the app's OkHttp client, resuming a partial file with a Range request
// when asked, and reports progress and the end on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.brilevex.common.utils.OkHttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * autoResume: an existing partial file is continued (a server answering 416 means it is
     * already whole, reported as a failure with that code). autoRename: the file takes the name
     * the server's Content-Disposition gives, in target's folder.
     */
    public HttpHandler<File> download(String url, final String target, final boolean autoResume,
                                      final boolean autoRename, final RequestCallBack<File> callBack) {
        final File file = new File(target);
        final long have = autoResume && file.exists() ? file.length() : 0;
        Request.Builder request = new Request.Builder().url(url);
        if (have > 0) {
            request.addHeader("Range", "bytes=" + have + "-");
        }
        Call call = OkHttpUtils.getClient().newCall(request.build());
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callBack, new HttpException(e), e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        fail(callBack, new HttpException(response.code(), response.message()), response.message());
                        return;
                    }
                    boolean append = have > 0 && response.code() == 206;
                    File out = file;
                    String disposition = response.header("Content-Disposition");
                    if (autoRename && disposition != null && disposition.contains("filename=")) {
                        String name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
                        out = new File(file.getParentFile(), new File(name).getName());
                    }
                    if (out.getParentFile() != null) {
                        out.getParentFile().mkdirs();
                    }
                    long start = append ? have : 0;
                    long length = response.body().contentLength();
                    final long total = length < 0 ? -1 : start + length;
                    InputStream in = response.body().byteStream();
                    OutputStream os = new FileOutputStream(out, append);
                    try {
                        byte[] buf = new byte[8192];
                        long current = start;
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            os.write(buf, 0, n);
                            current += n;
                            final long now = current;
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onLoading(total, now, false);
                                }
                            });
                        }
                    } finally {
                        os.close();
                    }
                    final ResponseInfo<File> info = new ResponseInfo<>(out, response.code());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(info);
                        }
                    });
                } catch (IOException e) {
                    fail(callBack, new HttpException(e), e.getMessage());
                } finally {
                    response.close();
                }
            }
        });
        return new HttpHandler<>(call);
    }

    private void fail(final RequestCallBack<File> callBack, final HttpException e, final String msg) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(e, msg);
            }
        });
    }
}
