/*
 * Retries a request once after a 401 by logging in again with the stored username and password. A
 * login answered with HTTP 200 stores the new token and resends the request with it in the
 * Authorization header. A failed login or missing credentials posts a TOKEN_UN_VALID event on
 * EventBus and hands back the original 401 response.
 */
package com.belvonor.cloudphone.api;

import android.text.TextUtils;
import android.util.Log;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.content.CloudPhoneContents;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.data.User;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class CheckTokenInterceptor implements Interceptor {
    private static final String TAG = "OkHttpClient_Interceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl httpUrl = request.url();
        Response response = chain.proceed(request);
        if (response != null && response.code() == 401) {
            LogUtils.iTag(TAG, "url: " + httpUrl + ",token 超时");
            String user = PreferenceUtil.getUsername(PhoneApp.getAppContext());
            String pwd = PreferenceUtil.getPassword(PhoneApp.getAppContext());
            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)) {
                // Uses an uncached client without this interceptor and runs synchronously on the
                // current call's thread. An IOException from this login is not caught here and
                // propagates out of intercept.
                Call<Token> clientCall = ApiClient.getNewClient().create(PhoneService.class)
                        .login(new User(user, pwd));
                retrofit2.Response<Token> retrofitResponse = clientCall.execute();
                int code = retrofitResponse.code();
                // Any code but 200 counts as a failed login, including other 2xx codes.
                if (code != 200) {
                    LogUtils.eTag(TAG, "接口数据异常，重新登录获取的token为空。检查域名解析是否出错。code == " + code);
                    EventBus.getDefault().post(new EventMessageInfo<>(null, CloudPhoneContents.EventMessageType.TOKEN_UN_VALID));
                    return response;
                }
                try {
                    Token token = retrofitResponse.body();
                    PreferenceUtil.savePreToken(PhoneApp.getAppContext(), token);
                    //构造新的Request对象
                    Request newRequest = request.newBuilder().header("Authorization", token.getJWT())
                            .build();
                    LogUtils.iTag(TAG, "token超时重新发送请求，Request:" + newRequest.method() + " " + newRequest.url());
                    //关闭上次请求的响应体
                    response.body().close();
                    //重新发送请求
                    return chain.proceed(newRequest);
                } catch (Exception e) {
                    // A null body or token, or an exception thrown by the retry, ends here, and
                    // the original 401 response is returned.
                    LogUtils.eTag(TAG, Log.getStackTraceString(e));
                    e.printStackTrace();
                    return response;
                }
            } else {
                LogUtils.eTag(TAG, "用户名为空，跳转登录界面。");
                EventBus.getDefault().post(new EventMessageInfo<>(null, CloudPhoneContents.EventMessageType.TOKEN_UN_VALID));
            }

        }
        return response;
    }
}
