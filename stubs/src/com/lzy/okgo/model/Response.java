package com.lzy.okgo.model;

import okhttp3.Call;

/**
 * Stand-in for OkGo's Response (OkGo is not served by any registry): it keeps the OkHttp
 * response that an answer came in, and has only the members that this app calls.
 */
public class Response<T> {
    private okhttp3.Response rawResponse;

    public static <T> Response<T> success(boolean isFromCache, T body, Call rawCall, okhttp3.Response rawResponse) {
        Response<T> response = new Response<>();
        response.rawResponse = rawResponse;
        return response;
    }

    /**
     * The HTTP status.
     */
    public int code() {
        return rawResponse.code();
    }
}
