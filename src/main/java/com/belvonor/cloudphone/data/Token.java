/*
 * Serializable wrapper around one token string, read from the "token" JSON key. It reports whether
 * a token is present and returns it either raw or with a "JWT " prefix.
 */
package com.belvonor.cloudphone.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Token implements Serializable {

    @SerializedName("token")
    String jwt;

    /**
     * Leaves jwt null, so isValid returns false until a token is set, for example by Gson.
     */
    public Token() {
    }

    public Token(String jwt) {
        this.jwt = jwt;
    }

    /**
     * Returns false for null or "", and true for any other string, including whitespace such as "
     * ".
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(this.jwt);
    }

    public String getRaw() {
        return jwt;
    }

    /**
     * getRaw returns the bare token, while this returns "JWT " plus the token, for example "JWT
     * abc".
     */
    public String getJWT() {
        return "JWT " + jwt;
    }
}
