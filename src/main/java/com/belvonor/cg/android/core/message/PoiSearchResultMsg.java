/*
 * Wraps a POI search result as a message: from serializes the object with Gson, and the
 * constructor stores that JSON as UTF-8 load bytes together with their count.
 */
package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.PoiSearchResultObj;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class PoiSearchResultMsg extends BaseMsg {


    public PoiSearchResultMsg(String jsonString) {

        super.type = MSG_TYPE_POI_SEARCH_RES;
        // A null jsonString is not checked and throws NullPointerException at getBytes.
        super.load = jsonString.getBytes(StandardCharsets.UTF_8);
        super.loadLength = (short) super.load.length;
    }

    public static PoiSearchResultMsg from(PoiSearchResultObj msg){
        Gson gson = new Gson() ;
        String json = gson.toJson( msg );
        return new PoiSearchResultMsg( json );
    }
}
