/*
 * Login response model: a token, a user id, a time window and an expiry flag, mapped from
 * snake_case JSON keys by Gson. getJWT turns the raw token into a "JWT "-prefixed string.
 */
package com.belvonor.cloudphone.data;

import com.google.gson.annotations.SerializedName;

public class LoginInfo {
    @SerializedName("token")
    public String jwt;
    @SerializedName("user_id")
    public int userId;
    /**
     * Because there is no no-argument constructor, Gson builds instances without running these
     * initializers. A key missing from the JSON then leaves the field null rather than "".
     */
    @SerializedName("start_time")
    public String startTime = "";
    @SerializedName("end_time")
    public String endTime = "";
    @SerializedName("today_expire_time")
    public String todayExpireTime = "";
    @SerializedName("is_expire")
    public boolean isExpire = false;


    /**
     * Sets only the token. The other fields keep their initial values: "" for the strings, 0 for
     * userId and false for isExpire.
     */
    public LoginInfo(String jwt) {
        this.jwt = jwt;
    }


    public LoginInfo(String jwt, int userId, String startTime, String endTime, String todayExpireTime, boolean isExpire) {
        this.jwt = jwt;
        this.userId = userId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.todayExpireTime = todayExpireTime;
        this.isExpire = isExpire;
    }

    /**
     * Prefixes the raw token, so "abc" becomes "JWT abc". A null token becomes "JWT null".
     */
    public String getJWT() {
        return "JWT " + jwt;
    }

    @Override
    public String toString() {
        return "LoginInfo{" +
                "jwt='" + jwt + '\'' +
                ", userId=" + userId +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", todayExpireTime='" + todayExpireTime + '\'' +
                ", isExpire=" + isExpire +
                '}';
    }
}
