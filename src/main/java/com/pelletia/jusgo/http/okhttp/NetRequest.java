/*
 * Fluent wrapper around one shared OkHttpClient. A static factory fixes the HTTP method, url() may
 * redirect to an override server, jsonObject() sets a JSON body, and build() applies the method
 * and body to the request builder. execute() derives a client with this request's timeouts and
 * runs the call asynchronously. Each result reaches the listener twice, first on the OkHttp worker
 * thread and then on the main thread. jsonObject() must come before build(), because build()
 * captures the body.
 */
package com.pelletia.jusgo.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.pelletia.jusgo.http.okhttp.callback.NetResponse;
import com.pelletia.jusgo.http.okhttp.callback.NetResponseListener;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求（OkHttp）：NetRequest.post().url(..).addHeader(..).jsonObject(..).build()
 * .connTimeOut(..).readTimeOut(..).execute(listener)，回调在主线程。
 * 设置了系统属性 jusgo.server 时，用它替换每个地址的协议、主机和端口。
 */
public class NetRequest {
    /**
     * Base client; each execute derives from it, so every request shares its connection pool and
     * dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final String method;
    private final Request.Builder builder = new Request.Builder();
    private RequestBody body;
    /**
     * Timeouts in milliseconds, 10 seconds each unless changed.
     */
    private long connTimeOut = 10000;
    private long readTimeOut = 10000;

    private NetRequest(String method) {
        this.method = method;
    }

    public static NetRequest get() {
        return new NetRequest("GET");
    }

    public static NetRequest post() {
        return new NetRequest("POST");
    }

    public static NetRequest put() {
        return new NetRequest("PUT");
    }

    public static NetRequest delete() {
        return new NetRequest("DELETE");
    }

    public NetRequest url(String url) {
        // HttpUrl.get throws IllegalArgumentException for a malformed url, and so does the server
        // value below.
        HttpUrl httpUrl = HttpUrl.get(url);
        String server = System.getProperty("jusgo.server");
        if (server != null && !server.isEmpty()) {
            HttpUrl s = HttpUrl.get(server);
            // Only scheme, host and port are replaced, while path and query stay. For example, a
            // server of http with host localhost on port 8080 turns an https url into an http one
            // to localhost:8080 with the same path.
            httpUrl = httpUrl.newBuilder().scheme(s.scheme()).host(s.host()).port(s.port()).build();
        }
        builder.url(httpUrl);
        return this;
    }

    public NetRequest addHeader(String name, String value) {
        builder.addHeader(name, value);
        return this;
    }

    // 参数以 JSON 发送
    public NetRequest jsonObject(Map<String, ?> params) {
        // Serialized with fastjson at this call, so later changes to the map are not sent.
        body = RequestBody.create(JSON_TYPE, JSON.toJSONString(params));
        return this;
    }

    public NetRequest build() {
        // The body is read here, so a jsonObject call made after build() has no effect on this
        // request.
        builder.method(method, body);
        return this;
    }

    public NetRequest connTimeOut(long ms) {
        connTimeOut = ms;
        return this;
    }

    public NetRequest readTimeOut(long ms) {
        readTimeOut = ms;
        return this;
    }

    public void execute(final NetResponseListener listener) {
        // The derived client keeps the shared pool but applies this request's timeouts.
        OkHttpClient client = CLIENT.newBuilder()
                .connectTimeout(connTimeOut, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                .build();
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure the result holds the exception's toString, not a response body.
                deliver(listener, new NetResponse(e.toString()), false);
            }

            @Override
            public void onResponse(Call call, Response res) {
                try {
                    // Every HTTP status, error codes included, lands here and is reported as
                    // success with the body text. string() reads the whole body and closes it.
                    deliver(listener, new NetResponse(res.body().string()), true);
                } catch (IOException e) {
                    // A failed body read is sent down the failure path instead.
                    onFailure(call, e);
                }
            }
        });
    }

    // 先在工作线程回调，再转到主线程
    private static void deliver(final NetResponseListener listener, final NetResponse response, final boolean ok) {
        // The thread callbacks run directly on the OkHttp worker, so slow work there delays the
        // main-thread delivery below.
        if (ok) {
            listener.onThreadSuccess(response);
        } else {
            listener.onThreadFailed(response);
        }
        // The posted callback runs later on the main looper and sees the same response object.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    listener.onSuccess(response);
                } else {
                    listener.onFailed(response);
                }
            }
        });
    }
}
