/*
 * Sends a temperature record to the survey endpoint in two ways. updateTemp issues a GET through
 * the shared HttpClient, with the reading, name, telephone and ID as query parameters, and tags it
 * TAG_UPDATE_TEMP so that cancel can stop it. updateTemp2 posts the same data as a multipart form
 * through a new OkHttpClient and adapts OkHttp's callback to the HttpCallback interface. That
 * callback runs on OkHttp's background thread, so callers must move any UI work to the main
 * thread.
 */
package com.valvoto.temperature.http;

import com.valvoto.temp.baselib.CommonAppConfig;
import com.valvoto.temp.baselib.http.HttpCallback;
import com.valvoto.temp.baselib.http.HttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppHttpUtil {
    public static void updateTemp(float temp, String name, String mobile, String id,HttpCallback callback) {
        HttpClient.getInstance().get(AppHttpConsts.URL_UPDATE_TEMP, AppHttpConsts.TAG_UPDATE_TEMP)
                .params("temp", temp)
                .params("recordName", name)
                .params("telephone", mobile)
                .params("icNum", id)
                .execute(callback);
    }

    public static void updateTemp2(float temp, String name, String mobile, String id,HttpCallback callback) {
        // The reading is sent as String.valueOf(temp), so 36.5f becomes "36.5"; name, mobile and
        // id go in as given.
        MultipartBody mbody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("a_33", String.valueOf(temp))
                .addFormDataPart("a_31", name)
                .addFormDataPart("a_32", mobile)
                .addFormDataPart("a_38", id)
                .addFormDataPart("q_31", "input_text")
                .addFormDataPart("q_32", "input_text")
                .addFormDataPart("q_33", "input_text")
                .addFormDataPart("q_38", "input_text")
                .addFormDataPart("id_list", "0,33,31,32").build();
        // A fresh client is made for each call, and its requests carry no tag, so cancel(tag) does
        // not reach them.
        OkHttpClient client = new OkHttpClient();
        client.newCall(new Request.Builder().url(CommonAppConfig.HOST + AppHttpConsts.URL_UPDATE_TEMP)
                .post(mbody)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call,  Response response) throws IOException {
                // A non-2xx response is closed and reaches onError.
                if (response.isSuccessful()){
                    // A 2xx response is wrapped in an OkGo Response and passed to onSuccess.
                    callback.onSuccess(com.lzy.okgo.model.Response.success(false,response,null,response));
                }else{
                    response.close();
                    callback.onError(new IOException("Unexpected code " + response.code()));
                }

            }
        });
    }

    /**
     * Cancels the requests that HttpClient holds under tag; serial's onDestroy calls it with
     * TAG_UPDATE_TEMP.
     */
    public static void cancel(String tag) {
        HttpClient.getInstance().cancel(tag);
    }
}
