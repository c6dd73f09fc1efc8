package com.valvoto.temp.baselib.http;

import com.lzy.okgo.model.Response;
import com.valvoto.temp.baselib.CommonAppConfig;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * One OkHttpClient for the app's tagged requests, so cancel(tag) can reach them.
 */
public class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();
    private final OkHttpClient okHttpClient = new OkHttpClient();

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    /**
     * A GET of CommonAppConfig.HOST + url, tagged with tag.
     */
    public GetRequest get(String url, String tag) {
        return new GetRequest(HttpUrl.get(CommonAppConfig.HOST + url).newBuilder(), tag);
    }

    /**
     * Cancels the queued and running calls tagged with tag; their callbacks get onError.
     */
    public void cancel(String tag) {
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }

    public class GetRequest {
        private final HttpUrl.Builder url;
        private final String tag;

        GetRequest(HttpUrl.Builder url, String tag) {
            this.url = url;
            this.tag = tag;
        }

        /**
         * Adds key=value to the query.
         */
        public GetRequest params(String key, Object value) {
            url.addQueryParameter(key, String.valueOf(value));
            return this;
        }

        /**
         * Every HTTP answer reaches onSuccess, whatever its status; a failure reaches onError.
         */
        @SuppressWarnings("unchecked")
        public void execute(HttpCallback callback) {
            okHttpClient.newCall(new Request.Builder().url(url.build()).tag(tag).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError(e);
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) {
                    callback.onSuccess(Response.success(false, response, call, response));
                }
            });
        }
    }
}
