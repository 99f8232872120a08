/*
 * OkHttp interceptor that adds a Content-Type header chosen from the request body. It uses
 * "application/json" when the body text parses as JSON, and otherwise
 * "application/x-www-form-urlencoded" after reading the body as form fields. The request is
 * otherwise forwarded unchanged.
 */
package com.belvonor.cloudphone.net;

import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

public class HttpHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        JsonObject jsonObject = new JsonObject();
        String contentType = "";
        // Any exception here, such as a request with no body or a body that is neither JSON nor a
        // FormBody, is swallowed. It leaves contentType as "", which is still sent as the header
        // value.
        try {
            final Buffer requestBuffer = new Buffer();
            chain.request().body().writeTo(requestBuffer);

            String jsonString = requestBuffer.readString(Charset.forName("UTF-8"));
            if (isGoodJson(jsonString)) {
                jsonObject = new Gson().fromJson(jsonString, JsonObject.class);
                contentType = "application/json";
            } else {
                FormBody requestBody = (FormBody) chain.request().body();
                for (int i = 0; i < requestBody.size(); i++) {
                    jsonObject.addProperty(requestBody.encodedName(i), requestBody.encodedValue(i));
                }
                contentType = "application/x-www-form-urlencoded";
            }
        } catch (Exception e) {
        }
        // 处理请求
        Request originRequest = chain.request();
        Request newRequest = originRequest.newBuilder()
                .addHeader("Content-Type", contentType)
                .build();
        return chain.proceed(newRequest);
    }

    /**
     * Empty text is not JSON; otherwise the text counts as JSON exactly when JsonParser parses it
     * without a JsonParseException.
     */
    public boolean isGoodJson(String json) {
        if (StringUtils.isEmpty(json)) {
            return false;
        }
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(json);
            return true;
        } catch (JsonParseException e) {
            return false;
        }
    }

    public final static String SaltWords = "SALT_PLACEHOLDER";

}
