// Stand-in for Huawei HMS push (com.huawei.hms.aaid): token access; plain, nothing is registered so no token exists.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /** Returns "" since no HMS service is reachable and nothing was ever registered. */
    public String getToken(String appId, String scope) throws ApiException {
        return "";
    }

    /** Nothing is registered, so there is nothing to delete. */
    public void deleteToken(String appId, String scope) throws ApiException {
    }
}
