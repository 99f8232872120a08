/*
 * Static entry points that create ApiService from HttpHelper's Retrofit and let the caller's
 * listener choose which endpoint to call. Each then subscribes on the io scheduler and delivers
 * results on the main thread. They differ in how the Response is unwrapped: into its BaseObj data,
 * into the raw body, or not at all.
 */
package com.belvonor.cloudphone.net;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.Response;

public class CheckCounterService {


    private CheckCounterService checkCounterService;

    public CheckCounterService(CheckCounterService checkCounterService) {
        this.checkCounterService = checkCounterService;
    }

    /**
     * Emits only the data field of a 200 body; error statuses surface as errors carrying the
     * server message.
     */
    public static <T> Observable<T> getData(SelectListener<T> listener) {
        return listener.selectApi(HttpHelper.getInstance().getDefault()
                        .create(ApiService.class))
                .compose(ResultHelper.io_main())
                .compose(ResultHelper.handleResult());
    }

    /**
     * Emits the body as-is for 200, 201 or 202, and 401 becomes a token error. Example:
     * getDataWithToken(api -> api.login(user)) emits the Token.
     */
    public static <T> Observable<T> getDataWithToken(SelectRawListener<T> listener) {
        return listener.selectApi(HttpHelper.getInstance().getDefault()
                        .create(ApiService.class))
                .compose(ResultHelper.io_main())
                .compose(ResultHelper.handleResultRaw());
    }

    /**
     * Only applies threading; the caller inspects the Response status itself.
     */
    public static <T> Observable<Response<BaseObj<T>>> getResponseData(SelectListener<T> listener) {
        return listener.selectApi(HttpHelper.getInstance().getDefault()
                        .create(ApiService.class))
                .compose(ResultHelper.io_main());
    }

    public static <T> Observable<BaseObj<T>> getRawData(SelectListener<T> listener) {
        return listener.selectApi(HttpHelper.getInstance().getDefault()
                        .create(ApiService.class))
                .compose(ResultHelper.io_main())
                .compose(ResultHelper.handleResultRaw());
    }

    /**
     * Same unwrapping as getDataWithToken, but Retrofit is requested for the UPLOAD_SERVER type.
     */
    public static <T> Observable<T> uploadZip(SelectRawListener<T> listener) {
        return listener.selectApi(HttpHelper.getInstance().getDefault(BaseHost.TYPE.UPLOAD_SERVER)
                        .create(ApiService.class))
                .compose(ResultHelper.io_main())
                .compose(ResultHelper.handleResultRaw());
    }

    public interface SelectListener<T> {
        Observable<Response<BaseObj<T>>> selectApi(ApiService apiService);
    }

    public interface SelectRawListener<T> {
        Observable<Response<T>> selectApi(ApiService apiService);
    }
}
