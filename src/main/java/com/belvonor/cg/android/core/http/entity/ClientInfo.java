/*
 * Describes the client device and app for Gson. Each @SerializedName binds a Java field to a
 * snake_case JSON key, so renaming a field leaves the JSON unchanged, but editing an annotation
 * value changes the key. toString prints all six fields.
 */
package com.belvonor.cg.android.core.http.entity;

import com.google.gson.annotations.SerializedName;

public class ClientInfo {
    @SerializedName("app_package_name")
    public String packageName;

    /**
     * Key and field differ: terminal_type fills osType, and device_type fills brandName below.
     */
    @SerializedName("terminal_type")
    public String osType;

    @SerializedName("device_type")
    public String brandName;

    @SerializedName("device_id")
    public String deviceId;

    @SerializedName("device_os")
    public String deviceOS;

    @SerializedName("lang")
    public String lang;

    @Override
    public String toString() {
        return "ClientInfo{" +
                "packageName='" + packageName + '\'' +
                ", osType='" + osType + '\'' +
                ", brandName='" + brandName + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceOS='" + deviceOS + '\'' +
                ", lang='" + lang + '\'' +
                '}';
    }
}
