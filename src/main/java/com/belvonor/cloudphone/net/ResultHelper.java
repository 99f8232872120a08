/*
 * Rx transformers that put network calls on the io scheduler, retry failures within a time window,
 * and turn Retrofit Responses into a stream of one item or one error. Success statuses emit the
 * body or its BaseObj data. Listed error statuses emit an Exception carrying the server's message
 * or raw error body, and anything else emits a generic failure. The private create helpers build
 * these one-shot streams, and their try/catch turns exceptions raised while emitting into onError.
 */
package com.belvonor.cloudphone.net;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

public class ResultHelper {

    /**
     * Subscription and disposal both run on the io scheduler so the request never blocks the main
     * thread, while items and errors arrive on the Android main thread.
     */
    public static <T> ObservableTransformer<T, T> io_main() {
        return observable -> observable.subscribeOn(Schedulers.io())
                //取消订阅操作放在io线程
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

    }

    public static <T> ObservableTransformer<T, T> retryWithDelay(long delay, long maxTime) {
        // The window starts when the transformer is built, not at subscribe, so reusing one
        // transformer later shortens or removes its retries.
        final long start = TimeUtils.getNowMills();
        // Each error either waits delay ms and resubscribes or, once maxTime ms have passed, ends
        // the stream with that error; there is no retry count. Example: delay 1000 and maxTime
        // 5000 retry about once a second for the first five seconds.
        return observable -> observable.retryWhen(throwableObservable -> throwableObservable.flatMap(throwable -> {
            if (TimeUtils.getNowMills() - start < maxTime) {
                return Observable.timer(delay,
                        TimeUnit.MILLISECONDS);
            }
            return Observable.error(throwable);
        }));
    }

    public static <T> ObservableTransformer<Response<BaseObj<T>>, T> handleResult() {
        return responseObservable -> responseObservable.flatMap((Function<Response<BaseObj<T>>, Observable<T>>) response -> {

            int code = response.code();
            switch (code) {
                case 200:
                    // The BaseObj overload of createData is chosen here, so the item is getData(),
                    // and a null body or null data ends in an error instead.
                    return createData(response.body());
                case 404:
                case 422:
                case 429:
                case 500:
                case 400:
                case 401:
                    // Read outside the try, so an IOException here reaches the subscriber as the
                    // stream's error.
                    String result = response.errorBody().string();
                    try {
                        // The error body is parsed as BaseObj<String>. A non-empty message wins;
                        // otherwise, or if parsing throws, the raw text becomes the error message.
                        BaseObj baseObj = new Gson().fromJson(result, new TypeToken<BaseObj<String>> () {
                        }.getType());
                        if (baseObj != null && !StringUtils.isEmpty(baseObj.getMessage())) {
                            return getError(baseObj);
                        }
                        return getError(result);
                    } catch (Exception e) {
                        return getError(result);
                    }
                // Every other status, including 201 and 202, gives the generic failure.
                default:
                    return Observable.error(new Exception("请求失败"));
            }
        });
    }

    /**
     * Same mapping as handleResult, except that 401 yields the fixed token error without reading
     * the body, and a failed body read ends in the generic failure.
     */
    public static <T> ObservableTransformer<Response<BaseObj<T>>, T> handleResultWithToken() {
        return responseObservable -> responseObservable.flatMap((Function<Response<BaseObj<T>>, Observable<T>>) response -> {

            int code = response.code();
            switch (code) {
                case 200:
                    return createData(response.body());
                case 404:
                case 422:
                case 429:
                case 500:
                case 400:
                    try {
                        String str = response.errorBody().string();
                        BaseObj baseObj = new Gson().fromJson(str, new TypeToken<BaseObj<String>> () {
                        }.getType());
                        if (baseObj != null && !StringUtils.isEmpty(baseObj.getMessage())) {
                            return getError(baseObj);
                        }
                        return getError(str);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return Observable.error(new Exception("请求失败"));
                case 401:
                    return getTokenError();
                default:
                    return Observable.error(new Exception("请求失败"));
            }
        });
    }

    /**
     * For bodies not wrapped in BaseObj, 200, 201 and 202 emit the body itself through the generic
     * createData. The listed error statuses use the raw error text as the message without parsing
     * it.
     */
    public static <T> ObservableTransformer<Response<T>, T> handleResultRaw() {
        return responseObservable -> responseObservable.flatMap((Function<Response<T>, Observable<T>>) response -> {

            int code = response.code();
            switch (code) {
                case 200:
                case 201:
                case 202:
                    return createData(response.body());
                case 404:
                case 422:
                case 429:
                case 500:
                case 400:
                    try {
                        String str = response.errorBody().string();
                        return getError(str);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return Observable.error(new Exception("请求失败"));
                case 401:
                    return getTokenError();
                default:
                    return Observable.error(new Exception("请求失败"));
            }
        });
    }

    /**
     * Emits one item and then completes; RxJava rejects null, so a null body ends the stream with
     * an error.
     */
    private static <T> Observable<T> createData(final T t) {
        return Observable.create((ObservableOnSubscribe<T>) emitter -> {
            try {
                emitter.onNext(t);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    private static <T> Observable<T> createData(final BaseObj<T> baseObj) {
        return Observable.create(emitter -> {
            try {
                emitter.onNext(baseObj.getData());
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * The onComplete after onError is ignored by the emitter, since a stream can terminate only
     * once.
     */
    private static <T> Observable<T> getError(final BaseObj<String> baseObj) {
        return Observable.create(emitter -> {
            try {
                emitter.onError(new Exception(baseObj.getMessage()));
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    private static <T> Observable<T> getError(final String error) {

        return Observable.create(emitter -> {
            try {
                emitter.onError(new Exception(error));
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Used for 401 by handleResultWithToken and handleResultRaw, with a fixed message in place of
     * the server's.
     */
    private static <T> Observable<T> getTokenError() {

        return Observable.create(emitter -> {
            try {
                emitter.onError(new Exception("token失效,请重新操作!"));
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

}
