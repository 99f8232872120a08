/*
 * Scan result message whose load is the Gson JSON of a ScanResultObj, stored as UTF-8 bytes with
 * their count.
 */
package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.ScanResultObj;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class ScanResultReq  extends BaseMsg {

    public ScanResultReq(String jsonString) {

        super.type = MSG_TYPE_SCAN_RESULT;
        // No null check: a null jsonString throws NullPointerException at getBytes.
        super.load = jsonString.getBytes(StandardCharsets.UTF_8);
        super.loadLength = (short) super.load.length;
    }

    public static ScanResultReq from(ScanResultObj msg){
        Gson gson = new Gson() ;
        String json = gson.toJson( msg );
        return new ScanResultReq( json );
    }
}
