/*
 * Builds an authentication JSON from user id, secret, width, height and density, with Gson writing
 * the Pwd field under the key Token.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Auth {
    String UserId;
    @SerializedName("Token")
    String Pwd;
    int Width;
    int Height;
    int Density;

    public Auth(String userId, String pwd, int width, int height, int density) {
        UserId = userId;
        Pwd = pwd;
        Width = width;
        Height = height;
        Density = density;
    }

    public String toJSON() {
        return new Gson().toJson(this);
    }
}
