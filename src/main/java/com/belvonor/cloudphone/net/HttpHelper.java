/*
 * Builds a new Retrofit on every call, with Gson for bodies and RxJava 3 call adapters; the
 * no-argument form uses the release server. createSynchronous runs each call on the subscribing
 * thread, so callers choose the thread.
 */
package com.belvonor.cloudphone.net;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 按服务器类型（BaseHost.TYPE）创建 Retrofit。
 */
public class HttpHelper {

    private static final HttpHelper instance = new HttpHelper();

    public static HttpHelper getInstance() {
        return instance;
    }

    public Retrofit getDefault() {
        return getDefault(BaseHost.TYPE.RELEASE_SERVER);
    }

    public Retrofit getDefault(int type) {
        return new Retrofit.Builder()
                .baseUrl(BaseHost.getHost(type))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createSynchronous())
                .build();
    }
}
