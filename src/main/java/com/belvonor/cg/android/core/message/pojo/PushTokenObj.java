/*
 * Holds a push token and a client device string with getters and setters. SerializedName maps them
 * to the JSON keys PushToken and ClientDevice, so the lower-case Java field names don't change the
 * wire format.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.google.gson.annotations.SerializedName;

public class PushTokenObj {

    @SerializedName("PushToken")
    String pushToken;

    @SerializedName("ClientDevice")
    String clientDevice;

    public PushTokenObj(String pushToken, String clientDevice) {
        this.pushToken = pushToken;
        this.clientDevice = clientDevice;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public String getClientDevice() {
        return clientDevice;
    }

    public void setClientDevice(String clientDevice) {
        this.clientDevice = clientDevice;
    }
}
