/*
 * Keeps the login Token as JSON in the disk cache through DataUtils, keyed by TAG, which is the
 * simple class name "BaseTokenUtil". setToken stores it, getTokenInfo reads it back or yields
 * null, and clear deletes it.
 */
package com.belvonor.cloudphone.net;

import com.belvonor.cloudphone.data.Token;
import com.blankj.utilcode.util.StringUtils;
import com.google.gson.reflect.TypeToken;

public class BaseTokenUtil {

    public static BaseTokenUtil instance;
    public String TAG = getClass().getSimpleName();

    public static BaseTokenUtil getInstance() {
        if (instance == null) {
            synchronized (BaseTokenUtil.class) {
                if (instance == null) {
                    instance = new BaseTokenUtil();
                }
            }
        }
        return instance;
    }

    public BaseTokenUtil() {
    }

    public void refreshToken() {

    }

    public void setToken(Token token) {
        DataUtils.getInstance().set(TAG, token);
    }

    public Token getTokenInfo() {
        return DataUtils.getInstance().get(TAG, new TypeToken<Token>() {
        }.getType());
    }

    public void clear() {
        DataUtils.getInstance().remove(TAG);
    }

    /**
     * Returns the raw token string, or "" when no Token is cached or its raw value is empty, so
     * callers never get null.
     */
    public String getToken() {
        Token token = getTokenInfo();
        return token == null || StringUtils.isEmpty(token.getRaw()) ? "" : token.getRaw();
    }
}
