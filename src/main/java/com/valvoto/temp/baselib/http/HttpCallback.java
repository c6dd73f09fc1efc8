package com.valvoto.temp.baselib.http;

import com.lzy.okgo.model.Response;

/**
 * Callbacks run on an OkHttp worker thread, not the main thread.
 */
public interface HttpCallback<T> {
    void onSuccess(Response<T> response);

    void onError(Throwable e);
}
