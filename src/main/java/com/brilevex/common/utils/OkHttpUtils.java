package com.brilevex.common.utils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous form posts and HEAD requests to the vendor's web service, over one shared OkHttp
 * client.
 *
 * When the system property {@link #SERVICE_URL_PROPERTY} holds a base URL (for example
 * "http://127.0.0.1:8080"), every request the app makes through this client goes to that scheme,
 * host and port instead, with its own path and query: that is how the service is pointed at a
 * replacement.
 */
public class OkHttpUtils {
    public static final String SERVICE_URL_PROPERTY = "brilevex.service.url";

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            return chain.proceed(serviceRequest(chain.request()));
                        }
                    })
                    .build();
        }
        return client;
    }

    /** The request with its scheme, host and port replaced when the service setting is set. */
    public static Request serviceRequest(Request request) {
        String base = System.getProperty(SERVICE_URL_PROPERTY);
        HttpUrl target = base == null || base.isEmpty() ? null : HttpUrl.parse(base);
        if (target == null) {
            return request;
        }
        HttpUrl url = request.url().newBuilder()
                .scheme(target.scheme()).host(target.host()).port(target.port()).build();
        return request.newBuilder().url(url).build();
    }

    /** Posts params as a form. */
    public static void post(Map<String, String> params, String url, Callback callback) {
        post(params, url, null, callback);
    }

    /** Posts params as a form with the given headers. */
    public static void post(Map<String, String> params, String url, Map<String, String> headers, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    body.add(e.getKey(), e.getValue());
                }
            }
        }
        Request.Builder request = new Request.Builder().url(url).post(body.build());
        addHeaders(request, headers);
        getClient().newCall(request.build()).enqueue(callback);
    }

    /** Posts an empty form with the given headers. */
    public static void post(String url, Map<String, String> headers, Callback callback) {
        post(null, url, headers, callback);
    }

    public static void head(String url, Callback callback) {
        getClient().newCall(new Request.Builder().url(url).head().build()).enqueue(callback);
    }

    private static void addHeaders(Request.Builder request, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                request.addHeader(e.getKey(), e.getValue());
            }
        }
    }
}
