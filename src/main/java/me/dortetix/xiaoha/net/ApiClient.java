/*
 * Sends form POSTs and plain GETs asynchronously over one shared OkHttp client, with both going
 * through enqueue. OkHttp runs the callbacks on its own threads. enqueue therefore reads the body
 * there and then posts either onSuccess with the text or onFailure to the main-looper handler. Any
 * HTTP status counts as success; only transport or read errors reach onFailure.
 */
package me.dortetix.xiaoha.net;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import me.dortetix.xiaoha.net.callback.HttpCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous requests over one client; the callbacks run on the main looper, since the callers
 * touch views.
 */
public class ApiClient {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void post(String url, Map<String, String> params, HttpCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        // Each map entry becomes one form field, in the map's iteration order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.add(param.getKey(), param.getValue());
        }
        enqueue(new Request.Builder().url(url).post(body.build()).build(), callback);
    }

    public static void get(String url, HttpCallback callback) {
        enqueue(new Request.Builder().url(url).build(), callback);
    }

    private static void enqueue(Request request, final HttpCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    // The body is read off the main thread. A read error is routed to onFailure,
                    // so the caller still gets exactly one result.
                    final String body = response.body().string();
                    mainHandler.post(() -> callback.onSuccess(body));
                } catch (IOException e) {
                    onFailure(call, e);
                } finally {
                    // Closes the response whether or not reading succeeded.
                    response.close();
                }
            }

            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(() -> callback.onFailure(call, e));
            }
        });
    }
}
